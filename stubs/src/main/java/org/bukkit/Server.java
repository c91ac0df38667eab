// Stand-in for a Minecraft server: loads one plugin by its plugin.yml and takes console lines that stand for players.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server
{
	public final List<String> output = new ArrayList<String>();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final Set<String> bannedIPs = new HashSet<String>();
	private final Set<String> bannedNames = new HashSet<String>();
	private final Set<String> ops = new HashSet<String>();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final World world = new World("world");
	private final CommandSender console = new CommandSender()
	{
		public void sendMessage(String message)
		{
			print(message);
		}

		public boolean hasPermission(String permission)
		{
			return true;
		}
	};
	private JavaPlugin plugin;

	public Server()
	{
		Bukkit.setServer(this);
	}

	public static void main(String[] args) throws Exception
	{
		Server server = new Server();
		server.load(new File(args[0]));
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread()
		{
			public void run()
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				try
				{
					for (String line; (line = in.readLine()) != null;)
						lines.add(line);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				lines.add("stop");
			}
		};
		reader.setDaemon(true);
		reader.start();
		long nextTick = System.currentTimeMillis() + 50;
		while (true)
		{
			String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			try
			{
				if (line != null && !server.dispatch(line))
					break;
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
			for (; nextTick <= System.currentTimeMillis(); nextTick += 50)
				server.tick(1);
		}
		server.stop();
	}

	public static UUID offlineId(String name)
	{
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public JavaPlugin load(File jarOrFolder) throws Exception
	{
		URLClassLoader loader = new URLClassLoader(new URL[] { jarOrFolder.toURI().toURL() }, getClass().getClassLoader());
		InputStream in = loader.findResource("plugin.yml").openStream();
		PluginDescriptionFile description = new PluginDescriptionFile(in);
		in.close();
		plugin = (JavaPlugin) loader.loadClass(description.getMain()).newInstance();
		plugin.init(this, description);
		plugin.onEnable();
		return plugin;
	}

	public void stop()
	{
		plugin.onDisable();
	}

	public void tick(int ticks)
	{
		for (int i = 0; i < ticks; i++)
			scheduler.tick();
	}

	/** Runs one console line; false for stop. */
	public boolean dispatch(String line)
	{
		String[] words = line.trim().split(" +", 3);
		if (words[0].equals("stop"))
			return false;
		if (words[0].equals("op") && words.length == 2)
			ops.add(words[1]);
		else if (words[0].equals("join") && words.length == 3)
			join(words[1], words[2]);
		else if ((words[0].equals("chat") || words[0].equals("quit")) && words.length >= 2 && !players.containsKey(words[1]))
			print("No player " + words[1] + " is online");
		else if (words[0].equals("chat") && words.length == 3)
			chat(players.get(words[1]), words[2]);
		else if (words[0].equals("quit") && words.length == 2)
			leave(players.get(words[1]), words[1] + " left");
		else if (!line.trim().isEmpty())
			command(console, line);
		return true;
	}

	private void join(String name, String address)
	{
		InetSocketAddress socket;
		try
		{
			socket = new InetSocketAddress(InetAddress.getByName(address), 25565);
		}
		catch (IOException e)
		{
			print("No address " + address);
			return;
		}
		if (bannedNames.contains(name) || bannedIPs.contains(socket.getAddress().getHostAddress()))
		{
			print(name + " can't join: banned");
			return;
		}
		Player player = new Player(this, name, socket);
		players.put(name, player);
		print(name + " joined");
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	private void chat(Player player, String text)
	{
		if (text.startsWith("/"))
		{
			command(player, text.substring(1));
			return;
		}
		PlayerChatEvent event = new PlayerChatEvent(player, text);
		pluginManager.callEvent(event);
		if (!event.isCancelled())
			broadcastMessage("<" + player.getName() + "> " + text);
	}

	private void command(CommandSender sender, String line)
	{
		String[] words = line.trim().split(" +");
		String name = words[0].toLowerCase();
		// Commands are looked up only by their lower-cased name under commands in plugin.yml.
		// Bukkit also matches a command's aliases.
		Map<String, Object> entry = plugin == null ? null : plugin.getDescription().getCommands().get(name);
		// When onCommand returns false, the usage is sent as written, or as the text null if there
		// is none. Bukkit replaces <command> with the label and sends nothing for an empty usage.
		if (entry == null)
			sender.sendMessage("Unknown command");
		else if (!plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length)))
			sender.sendMessage(String.valueOf(entry.get("usage")));
	}

	public void print(String line)
	{
		output.add(line);
		System.out.println(line);
	}

	public boolean grants(Player player, String permission)
	{
		Map<String, Object> entry = plugin.getDescription().getPermissions().get(permission);
		// Here an op gets every permission, even one whose default is false, and anyone else gets
		// only those with default true. Bukkit also honours the op and not op defaults and
		// withholds default-false permissions from ops.
		return ops.contains(player.getName()) || (entry != null && "true".equals(String.valueOf(entry.get("default"))));
	}

	public void banName(String name, boolean banned)
	{
		if (banned && bannedNames.add(name))
			print("Banned " + name);
	}

	public void leave(Player player, String message)
	{
		pluginManager.callEvent(new PlayerQuitEvent(player));
		players.remove(player.getName());
		print(message);
	}

	public Collection<Player> getOnlinePlayers()
	{
		return new ArrayList<Player>(players.values());
	}

	public Player getPlayer(UUID id)
	{
		for (Player player : players.values())
			if (player.getUniqueId().equals(id))
				return player;
		return null;
	}

	public void banIP(String address)
	{
		bannedIPs.add(address);
		print("Banned IP " + address);
	}

	public void broadcastMessage(String message)
	{
		for (Player player : getOnlinePlayers())
			player.sendMessage(message);
		print(message);
	}

	public World getWorld(String name)
	{
		// Only the one world named world exists here, and any other name gives null; Bukkit
		// returns whichever loaded world has that name.
		return world.getName().equals(name) ? world : null;
	}

	public PluginManager getPluginManager()
	{
		return pluginManager;
	}

	public BukkitScheduler getScheduler()
	{
		return scheduler;
	}
}
