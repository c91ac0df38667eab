/*
 * Holds every setting as a public field whose initializer is the default. ConfigFile finds these
 * fields by reflection, so each public field name is a key in currencyapi_lite_config.yml. The
 * constructor loads that file when it exists and LoadConfig allows, and otherwise writes the
 * defaults out.
 */
package evrotix.CurrencyAPILITE;

import java.io.File;

public class Config extends ConfigFile
{	
	public String VersionMessage = "CurrencyAPI_LITE for common tasks, by ExampleDev (%s)";

	public String FileName = "karmapass.yml";
	public int DefaultKarma = 100;
	public int KarmaKick = 0;
	public int KarmaBan = -20;
	public String KarmaBanMessage = "§cYou were banned because your karma level is too low!";
	public String KarmaKickMessage = "§cYou were kicked because your karma level is too low!";

	public boolean ShowDebugLog = true;
	public boolean BlockPluginsMessage = true;
	public boolean UseMultiFile = true;
	public boolean UseExpBarForKarma = true;
	public boolean UseBanIP = true;
	public boolean UseBanNick = false;
	public boolean UseScoreboard = true;
	public boolean ScoreboardOverride = false;
	public boolean UsePermissionSysForUser = true;
	public String YouHaveNKarma = "You have %d karma points!";
	public String PlayerHasNKarma = "%s has %d karma points!";
	public String YouHaveNCards = "You have %d cards!";
	public String PlayerHasNCards = "%s has %d cards!";
	public String CardSetted = "§aCard count setted!";
	public String CardAdded = "§aCard count added!";
	public String KarmaSetted = "§aKarma setted!";
	public String KarmaAdded = "§aKarma added";
	public String CommandCantBeUsedFromConsole = "Sorry, you can't use this command from the console";
	public String FormatException = "Excepted a number at parameter %d";

	/**
	 * Base directory for the per-player files of multi-file mode, resolved against the working
	 * directory.
	 */
	public String MultiFileDirectory = "CurrencyAPI\\";

	public Config(API api)
	{
		//Config things
		File cfgfile = new File("currencyapi_lite_config.yml");
		// Save with null instead of a key list writes unconditionally; with LoadConfig false an
		// existing file is neither read nor rewritten.
		if (cfgfile.isFile())
		{
			if (api.LoadConfig == true)
				this.Load(api, "currencyapi_lite_config.yml");
		}
		else
		{
			api.getLogger().info("[Config] No config file found, saving default values!");
			this.Save(api, "currencyapi_lite_config.yml", null);
		}
	}

	/**
	 * With the default text, ArgNumber 2 yields Excepted a number at parameter 2.
	 */
	public String GetFormatException(int ArgNumber)
	{
		return String.format(this.FormatException, ArgNumber);
	}
}
