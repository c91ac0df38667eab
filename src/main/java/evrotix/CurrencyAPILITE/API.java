/*
 * Runs as the server plugin that stores two integer counters per player UUID, karma and card
 * count, and acts on karma thresholds. onEnable sets the two static encoding flags, then builds
 * Config, which reads them. It then loads the single-file store, starts a repeating broadcast,
 * refreshes online players and registers the event handlers last. The static getters and setters
 * choose a backend from config.UseMultiFile: either one small file per player and key, or the
 * static karma and passes maps, which Save copies to one Database file after every change. Karma
 * changes flow through UpdateKarmas to the experience level, kicks and bans, so config must exist
 * before any of them is called.
 */
package evrotix.CurrencyAPILITE;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class API extends JavaPlugin implements Listener
{
	//Datas
	private static HashMap<String, Integer> karma = new HashMap<String, Integer>(); //<Player UUID, Karma>
	private static HashMap<String, Integer> passes = new HashMap<String, Integer>();//<Player UUID, Card count>
	/**
	 * Set once in onEnable; every static method below reads it, so calling them before onEnable
	 * throws NullPointerException.
	 */
	public static Config config;
	/**
	 * Read by ConfigFile when loading and saving; onEnable flips both when a file named
	 * useUTF8.api exists in the working directory.
	 */
	public static boolean WorkaroundForAmperChar = true;
	public static boolean UseUTF8 = false;
	/**
	 * When false, Config ignores an existing config file and keeps its built-in defaults.
	 */
	public boolean LoadConfig = true;
	private CommandHandler cmdHandler;
	/**
	 * Keyed by player name; onPlayerLeave drops the quitting player's entry.
	 */
	private HashMap<String, Boolean> inEditmode = new HashMap<String, Boolean>();

	public boolean cancel = false;
	public boolean canelEnderPearlTps = false;
	public HashMap<Integer, Double> damages = new HashMap<Integer, Double>();
	public HashMap<Integer, Double> explosions = new HashMap<Integer, Double>();

	@Override
	public void onEnable() 
	{
		try {
			// This check must come before Config is built below, because Config's loading and
			// saving read both flags.
			if (new File("useUTF8.api").isFile()) {
				API.UseUTF8 = true;
				API.WorkaroundForAmperChar = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.getLogger().info("WorkaroundForAmperChar = " + API.WorkaroundForAmperChar);
		this.getLogger().info("UseUTF8 = " + API.UseUTF8);
		this.getLogger().info("LoadConfig = " + this.LoadConfig);
		// Built before Load, which reads config.UseMultiFile and config.FileName.
		config = new Config(this);

		//Create objects
		this.cmdHandler = new CommandHandler(this);

		//Load files
		this.Load();

		//Auto message
		this.AutoMessage();

		//Update karmas
		for (Player p : this.getServer().getOnlinePlayers()) {
			// Covers players already online when the plugin is enabled, who get no join event; a
			// player at or below KarmaBan is kicked here.
			UpdateKarmas(p);
		}

		//Register events
		this.getServer().getPluginManager().registerEvents(this, this);
	}

	@Override
	public void onDisable()
	{
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		// Passes only the command's registered name, so aliases reach the same branch; the label
		// is not used.
		return cmdHandler.HandleCommand(sender, cmd.getName(), args);
	}

	@EventHandler (priority = EventPriority.HIGHEST)
	public void onPlayerJoin(PlayerJoinEvent event)
	{
		// Shows the stored karma as the experience level, or bans and kicks at the threshold, as
		// soon as the player joins.
		this.UpdateKarma(event.getPlayer().getUniqueId());
	}

	@EventHandler (priority = EventPriority.HIGHEST)
	public void onPlayerLeave(PlayerQuitEvent event)
	{
		if (inEditmode.containsKey(event.getPlayer().getName()))
			inEditmode.remove(event.getPlayer().getName());
	}

	@EventHandler
	public void OnPlayerChat(PlayerChatEvent event)
	{
		String debug = "[currencyapi_lite] " + "[Debug]";
		// A chat message of exactly currencyapi_lite, in any case, is answered privately and
		// cancelled so it is not broadcast.
		if (event.getMessage().equalsIgnoreCase("currencyapi_lite"))
		{
			event.getPlayer().sendMessage(debug);
			event.setCancelled(true);
		}
	}


	// <-- Loadings -->
	private void Load()
	{
		// Only single-file mode keeps data in memory; in multi-file mode every read goes to disk,
		// so there is nothing to load.
		if (!config.UseMultiFile)
		{
			this.getLogger().info("Loading files...");
			Database db = new Database(this.GetFileName());
			for (Map.Entry<String, String> kv : db.Map.entrySet())
			{
				// Keys carry their counter type as a prefix, so card_<uuid> fills the passes entry
				// for <uuid>; a value that isn't an integer throws NumberFormatException out of
				// Load and so out of onEnable.
				if (kv.getKey().startsWith("card_") == true) //Cards
					passes.put(kv.getKey().substring("card_".length()), Integer.parseInt(kv.getValue()));
				if (kv.getKey().startsWith("karma_") == true) //Karma
					karma.put(kv.getKey().substring("karma_".length()), Integer.parseInt(kv.getValue()));
			}
		}
	}

	private static void Save()
	{
		//Save data
		if (!config.UseMultiFile)
		{
			// Rebuilds the file from both maps, so each single-file setter rewrites every player's
			// data.
			Database db = new Database(GetFileName(), true);
			for (Map.Entry<String, Integer> kv : passes.entrySet())
			{
				db.Map.put("card_" + kv.getKey(), kv.getValue().toString());
			}
			for (Map.Entry<String, Integer> kv : karma.entrySet())
			{
				db.Map.put("karma_" + kv.getKey(), kv.getValue().toString());
			}
			db.Save();
		}
	}

	private static int GetFileValue(String PlayerUUID, String Key, int DefaultValue)
	{
		// Data lives at <MultiFileDirectory>/<uuid>/<Key>.dat, and the directories are created
		// even on a read.
		File baseDirectory = new File(config.MultiFileDirectory);
		File playerDirectory = new File(baseDirectory,PlayerUUID);

		playerDirectory.mkdirs();
		File file = new File(playerDirectory, Key + ".dat");
		// A missing file, a read error or an empty file all yield DefaultValue; only the first
		// line is parsed.
		if (!file.isFile())
			return DefaultValue;

		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), Charset.defaultCharset());
		} catch (IOException e) {
			e.printStackTrace();
			return DefaultValue;
		}

		if (lines.size() == 0)
			return DefaultValue;

		return Integer.parseInt(lines.get(0));
	}

	private static void SetFileValue(String PlayerUUID, String Key, int Value)
	{
		File baseDirectory = new File(config.MultiFileDirectory);
		File playerDirectory = new File(baseDirectory,PlayerUUID);

		playerDirectory.mkdirs();
		File file = new File(playerDirectory, Key + ".dat");
		List<String> lines = new ArrayList<String>();
		// Stored as one decimal line, the format GetFileValue parses back.
		lines.add(Value + "");
		try {
			Files.write(file.toPath(), lines, Charset.defaultCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// <-- Getter & Setter -->
	public String GetVersion()
	{
		// VersionMessage needs one %s, which is filled with the version from the plugin
		// description.
		return String.format(config.VersionMessage, this.getDescription().getVersion());
	}

	public static String GetFileName()
	{
		return config.FileName;
	}

	public static int GetCardCount(UUID PlayerUUID)
	{
		if (config.UseMultiFile)
		{
			// Reads CardCount.dat in the player's directory; players with no file have 0 cards.
			return GetFileValue(PlayerUUID.toString(), "CardCount", 0);
		}
		else
		{
			if (passes.containsKey(PlayerUUID.toString()))
				return passes.get(PlayerUUID.toString());
			else
				return 0;
		}
	}

	public static void SetCardCount(UUID PlayerUUID, int Count)
	{
		if (config.UseMultiFile)
		{
			SetFileValue(PlayerUUID.toString(), "CardCount", Count);
		}
		else
		{
			// The map is updated before Save so the file gets the new count.
			passes.put(PlayerUUID.toString(), Count);
			Save();
		}
	}

	public static void AddCardCount(UUID PlayerUUID, int Add)
	{
		// Read, add, write: 3 cards with Add 2 stores 5; a negative Add lowers the count.
		SetCardCount(PlayerUUID, GetCardCount(PlayerUUID) + Add);
	}

	public static void UpdateKarma(UUID PlayerUUID)
	{
		// When the experience bar option is off this does nothing, so no threshold ban happens
		// through this path.
		if (config.UseExpBarForKarma)
		{
			Player p = Bukkit.getServer().getPlayer(PlayerUUID);
			if (p != null)
			{
				UpdateKarmas(p);
			}
		}
	}

	public static void UpdateKarmas(Player player)
	{
		if (config.UseExpBarForKarma)
		{
			int karmaLevel = GetKarma(player.getUniqueId());
			// Karma at or below KarmaBan bans according to the two flags and then kicks; with the
			// default -20, karma -25 triggers it, and the level is not updated.
			if (karmaLevel <= config.KarmaBan)
			{
				if (config.UseBanIP)
					Bukkit.getServer().banIP(player.getAddress().getAddress().getHostAddress());

				if (config.UseBanNick)
					player.setBanned(true);

				player.kickPlayer(config.KarmaBanMessage);
				return;
			}

			player.setLevel(karmaLevel);
		}
	}

	public static int GetKarma(UUID PlayerUUID)
	{
		if (config.UseMultiFile)
		{
			// Players without a Karma.dat start at DefaultKarma, 100 by default.
			return GetFileValue(PlayerUUID.toString(), "Karma", config.DefaultKarma);
		}
		else
		{
			if (karma.containsKey(PlayerUUID.toString()))
				return karma.get(PlayerUUID.toString());
			else
				return config.DefaultKarma;
		}
	}

	public static void SetKarma(UUID PlayerUUID, int Count)
	{
		if (config.UseMultiFile)
		{
			SetFileValue(PlayerUUID.toString(), "Karma", Count);
		}
		else
		{
			karma.put(PlayerUUID.toString(), Count);
			Save();
		}

		// UpdateKarma may already ban and kick at KarmaBan; the check below kicks at the milder
		// KarmaKick threshold, so with defaults karma -5 shows level -5 and then kicks, while 5
		// only updates the level.
		UpdateKarma(PlayerUUID);
		if (Count <= config.KarmaKick)
		{
			Player p = Bukkit.getServer().getPlayer(PlayerUUID);
			if (p != null)
				p.kickPlayer(config.KarmaKickMessage);
		}
	}

	public static void AddKarma(UUID PlayerUUID, int Add)
	{
		// With 100 karma and Add -30 the stored karma becomes 70, followed by the same level
		// update and threshold checks as SetKarma.
		SetKarma(PlayerUUID, GetKarma(PlayerUUID) + Add);
	}



	// <--- Logging stuff --->
	public void LogDebug(String Message)
	{
		// Silent unless ShowDebugLog is set in the config.
		if (!config.ShowDebugLog)
			return;

		this.getLogger().info("[DEBUG] " + Message);
	}

	public void AutoMessage()
	{
		// Sync repeating task: first run after 1200 ticks, then every 2400 ticks, roughly one and
		// two minutes at 20 ticks per second.
		Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			public void run() 
			{
				Bukkit.broadcastMessage("§cThis server is running CurrencyAPI Lite");
				Bukkit.broadcastMessage("§cGet the pro version §7NOW!");
			}
		}, 1200L, 2400L);
	}
}
