/*
 * Routes the plugin's commands by their registered name. The admin command, checked first, shows
 * usage or the version, and the karma and cardcount commands report the sender's own counters
 * through API's static getters. Any other combination from a player returns false, and every
 * unhandled command from a non-player gets the console message.
 */
package evrotix.CurrencyAPILITE;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandHandler 
{	
	/**
	 * Holds the plugin instance; because the field shares the class's name, API.config and
	 * API.GetKarma below reach the static members.
	 */
	public API API;
	
	public CommandHandler(API api) 
	{
		API = api;
	}
	
	public boolean HandleCommand(CommandSender sender, String Cmd, String[] args)
	{
		if (Cmd.equalsIgnoreCase("currencyapi_lite") && sender.hasPermission("currencyapi_lite.admin"))
		{
			if (args.length == 0)
			{
				ShowUsage(sender);
				return true;
			}
			else if (args[0].equalsIgnoreCase("version"))
			{
				sender.sendMessage(API.GetVersion());
				return true;
			}
		}
		// Admin calls that fall through, such as /currencyapi_lite with an unknown argument, reach
		// these checks too; a player then gets false, which makes the server print the command's
		// usage.
		if (sender instanceof Player)
		{
			if (Cmd.equalsIgnoreCase("karma") && (!API.config.UsePermissionSysForUser || sender.hasPermission("currencyapi_lite.karma")))
			{
				sender.sendMessage(String.format(API.config.YouHaveNKarma, API.GetKarma(((Player)sender).getUniqueId())));
				return true;
			}
			else if (Cmd.equalsIgnoreCase("cardcount") && (!API.config.UsePermissionSysForUser || sender.hasPermission("currencyapi_lite.cardcount")))
			{
				sender.sendMessage(String.format(API.config.YouHaveNCards, API.GetCardCount(((Player)sender).getUniqueId())));
				return true;
			}
			return false;
		}
		else
		{
			sender.sendMessage(API.config.CommandCantBeUsedFromConsole);
			return true;
		}
	}
	
	/**
	 * Prints usage message to the sender
	 * @param sender	The sender
	 */
	private void ShowUsage(CommandSender sender)
	{
		sender.sendMessage("§7-§l=§r§7- §currencyapi_lite Commands §7-§l=§r§7-");
		sender.sendMessage("§9/currencyapi_lite version                            §7Shows the version");
		sender.sendMessage("§9/karma                                               §7Shows players karma");
		sender.sendMessage("§9/cardcount                                           §7Shows players cards");
	}
}
