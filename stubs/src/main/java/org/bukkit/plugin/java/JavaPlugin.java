// Stand-in for the Bukkit API: the base of a plugin's main class; the server hands it itself, its description and a logger.
package org.bukkit.plugin.java;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin
{
	private Server server;
	private PluginDescriptionFile description;
	private Logger logger;

	public void init(final Server server, PluginDescriptionFile description)
	{
		this.server = server;
		this.description = description;
		final String name = description.getName();
		logger = new Logger(name, null)
		{
		};
		// Records bypass parent handlers and are printed to the server output as "[name] LEVEL:
		// message", rather than passing to the server's logger as Bukkit's plugin logger does.
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler()
		{
			public void publish(LogRecord record)
			{
				server.print("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
	}

	public void onEnable()
	{
	}

	public void onDisable()
	{
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		return false;
	}

	public Logger getLogger()
	{
		return logger;
	}

	public Server getServer()
	{
		return server;
	}

	public PluginDescriptionFile getDescription()
	{
		return description;
	}

	public String getName()
	{
		return description.getName();
	}
}
