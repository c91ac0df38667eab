/*
 * Drives the plugin end to end through the Server stub: each test loads the compiled classes,
 * sends console lines (join, chat, quit, op or a command), then checks the server's recorded
 * output, the files left in the working folder and the plugin's static API. API keeps its switches
 * and config in static fields, and the plugin keeps its data in files, so CleanFolder must run
 * before each test to reset both. Start is what makes API.config usable; PlayerFile and the static
 * karma and card calls depend on it having run. The last test instead opens Database directly and
 * captures what it prints to standard output.
 */
package evrotix.CurrencyAPILITE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.junit.Before;
import org.junit.Test;

/** Runs the plugin as the stand-in server loads it, in the scratch folder that Maven runs the tests in. */
public class PluginTest
{
	private static final String CONFIG = "currencyapi_lite_config.yml";
	private static final String NOTICE = "§cThis server is running CurrencyAPI Lite";
	private static final UUID STEVE = Server.offlineId("Steve");
	private static final UUID ALEX = Server.offlineId("Alex");
	private Server server;
	private API plugin;

	@Before
	public void CleanFolder()
	{
		// Removes everything the plugin or earlier tests wrote, so that each Start begins from the
		// plugin's defaults.
		for (String name : new String[] { CONFIG, "karmapass.yml", "useUTF8.api", "CurrencyAPI\\", "db.yml" })
			Delete(new File(name));
		// API's static switches outlive any one plugin and server, and a later test turns UseUTF8
		// on. Resetting them here keeps the logged values at 87 and 88 true.
		API.UseUTF8 = false;
		API.WorkaroundForAmperChar = true;
	}

	/**
	 * listFiles gives null for a plain file or a missing path, so only folders recurse. Children
	 * go first because File.delete fails on a folder that still has entries. Any failed delete is
	 * ignored.
	 */
	private static void Delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				Delete(child);
		file.delete();
	}

	/**
	 * With no lines, no config file exists after CleanFolder, so the plugin writes its defaults.
	 * Each call makes a new Server, which also re-points Bukkit's static server and starts an
	 * empty output list.
	 */
	private void Start(String... configLines) throws Exception
	{
		if (configLines.length > 0)
			Files.write(new File(CONFIG).toPath(), Arrays.asList(configLines));
		server = new Server();
		// The cast holds only while the main entry of plugin.yml names API.
		plugin = (API) server.load(new File("../classes"));
	}

	private void Run(String... lines)
	{
		for (String line : lines)
			server.dispatch(line);
	}

	/**
	 * The match is against whole recorded lines, not parts of them; the expected line doubles as
	 * the failure message.
	 */
	private void Saw(String line)
	{
		assertTrue(line, server.output.contains(line));
	}

	private static String Read(String file) throws Exception
	{
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Gives the per-player storage path, for example the player's UUID folder under
	 * MultiFileDirectory holding Karma.dat. It reads API.config, so it works only after Start.
	 */
	private static String PlayerFile(UUID player, String key)
	{
		return API.config.MultiFileDirectory + "/" + player + "/" + key + ".dat";
	}

	@Test
	public void StartWritesEverySettingAndGivesOnlinePlayersTheirLevel() throws Exception
	{
		server = new Server();
		// Steve joins before the plugin is loaded, so no listener sees this join. The level line
		// at 90 therefore shows the plugin setting levels for players already online when it
		// starts.
		Run("join Steve 127.0.0.1");
		server.load(new File("../classes"));
		Saw("[CurrencyAPI_LITE] INFO: WorkaroundForAmperChar = true");
		Saw("[CurrencyAPI_LITE] INFO: UseUTF8 = false");
		Saw("[CurrencyAPI_LITE] INFO: LoadConfig = true");
		Saw("Steve's level is now 100");
		String config = Read(CONFIG);
		// getFields returns only public fields, so each public Config field must have been written
		// as a key.
		for (Field f : Config.class.getFields())
			assertTrue(f.getName(), config.contains("\n" + f.getName() + ": "));
	}

	@Test
	public void ConfigIsReadBackWithAmpersandsAndMissingKeysWrittenBack() throws Exception
	{
		// KarmaBan is left out on purpose, so 104 can check that the missing key was added back
		// with its default. The &a in the kick message comes back with the ampersand turned into
		// §.
		Start("DefaultKarma: 7", "KarmaKickMessage: &aBye");
		Run("join Steve 127.0.0.1", "chat Steve /karma");
		Saw("[Steve] You have 7 karma points!");
		// Setting karma to 0 kicks with the configured message, as 103 checks.
		API.SetKarma(STEVE, 0);
		Saw("Steve was kicked: §aBye");
		assertTrue(Read(CONFIG).contains("\nKarmaBan: -20"));
	}

	@Test
	public void UseUTF8FileSwitchesFilesToUTF8() throws Exception
	{
		// The mere presence of this file switches UseUTF8 on, before any config exists.
		new File("useUTF8.api").createNewFile();
		Start();
		Saw("[CurrencyAPI_LITE] INFO: UseUTF8 = true");
		assertTrue(Read(CONFIG).contains("\nKarmaBanMessage: §cYou were banned"));
	}

	@Test
	public void SingleFileKeepsKarmaAndCardsInKarmapass() throws Exception
	{
		// Single-file storage keys each value as karma_ or card_ followed by the player's UUID,
		// all in karmapass.yml.
		Files.write(new File("karmapass.yml").toPath(), Arrays.asList("karma_" + ALEX + ": 9", "card_" + ALEX + ": 2"));
		Start("UseMultiFile: false");
		assertEquals(9, API.GetKarma(ALEX));
		assertEquals(2, API.GetCardCount(ALEX));
		API.SetKarma(STEVE, 42);
		API.SetCardCount(STEVE, 3);
		String file = Read("karmapass.yml");
		assertTrue(file, file.contains("karma_" + STEVE + ": 42") && file.contains("card_" + STEVE + ": 3"));
		// No per-player file may appear while UseMultiFile is false.
		assertFalse(new File(PlayerFile(STEVE, "Karma")).exists());
	}

	@Test
	public void AdminCommandShowsUsageAndVersion() throws Exception
	{
		Start();
		String version = "CurrencyAPI_LITE for common tasks, by ExampleDev (" + plugin.getDescription().getVersion() + ")";
		// Steve is not an op yet, so he gets only the usage line. After op at 139 he is answered
		// with the version, like the console.
		Run("currencyapi_lite", "currencyapi_lite version", "join Steve 127.0.0.1", "chat Steve /currencyapi_lite version");
		Saw("§9/karma                                               §7Shows players karma");
		Saw(version);
		Saw("[Steve] /currencyapi_lite [version]");
		Run("op Steve", "chat Steve /currencyapi_lite version");
		Saw("[Steve] " + version);
		assertEquals(version, plugin.GetVersion());
	}

	@Test
	public void KarmaCommand() throws Exception
	{
		Start();
		Run("join Steve 127.0.0.1", "chat Steve /karma");
		Saw("[Steve] You have 100 karma points!");
	}

	@Test
	public void CardCountCommand() throws Exception
	{
		Start();
		Run("join Steve 127.0.0.1", "chat Steve /cardcount");
		Saw("[Steve] You have 0 cards!");
	}

	@Test
	public void ConsoleCantUsePlayerCommands() throws Exception
	{
		Start();
		Run("karma", "cardcount");
		// Both player-only commands answer the console with the same sentence, so exactly two
		// copies must appear.
		assertEquals(2, Collections.frequency(server.output, "Sorry, you can't use this command from the console"));
	}

	@Test
	public void JoinShowsLevelAndBansAddressAtKarmaBan() throws Exception
	{
		Start();
		// Alex is offline, so nothing happens until he joins. On join, karma of -20 bans his
		// address and kicks him.
		API.SetKarma(ALEX, -20);
		Run("join Steve 127.0.0.1", "join Alex 127.0.0.2");
		Saw("Steve's level is now 100");
		Saw("Banned IP 127.0.0.2");
		Saw("Alex was kicked: §cYou were banned because your karma level is too low!");
		// UseBanNick is off by default, so only the address is banned. The rejoin at 178 is
		// refused by the stub's IP check.
		assertFalse(server.output.contains("Banned Alex"));
		Run("join Alex 127.0.0.2");
		Saw("Alex can't join: banned");
	}

	@Test
	public void QuitRunsTheQuitListener() throws Exception
	{
		Start();
		Run("join Steve 127.0.0.1", "quit Steve");
		Saw("Steve left");
		assertNull(server.getPlayer(STEVE));
	}

	@Test
	public void DebugWordIsAnsweredAndNotBroadcast() throws Exception
	{
		Start();
		// The bare word currencyapi_lite is answered to Steve alone and its chat event cancelled,
		// so Alex never sees it. Plain chat still reaches Alex as "[Alex] <Steve> hello".
		Run("join Steve 127.0.0.1", "join Alex 127.0.0.2", "chat Steve currencyapi_lite", "chat Steve hello");
		Saw("[Steve] [currencyapi_lite] [Debug]");
		assertFalse(server.output.contains("[Alex] <Steve> currencyapi_lite"));
		Saw("[Alex] <Steve> hello");
	}

	@Test
	public void LiteNoticeAfter1200TicksThenEvery2400() throws Exception
	{
		Start();
		// The first notice comes on tick 1200: after 1199 ticks there is none, and one more tick
		// brings it. The next comes 2400 ticks later, at 3600: 2399 more ticks still leave one
		// copy, and the final tick makes two.
		server.tick(1199);
		assertFalse(server.output.contains(NOTICE));
		server.tick(1);
		Saw("§cGet the pro version §7NOW!");
		server.tick(2399);
		assertEquals(1, Collections.frequency(server.output, NOTICE));
		server.tick(1);
		assertEquals(2, Collections.frequency(server.output, NOTICE));
	}

	@Test
	public void KarmaForOtherPluginsSetsLevelKicksAndBans() throws Exception
	{
		// UseBanNick makes a ban cover the name as well as the address, as 228 checks.
		Start("UseBanNick: true");
		Run("join Steve 127.0.0.1");
		// 100 by default plus 5 gives 105, shown as the level and written to Karma.dat.
		API.AddKarma(STEVE, 5);
		Saw("Steve's level is now 105");
		assertEquals("105", Read(PlayerFile(STEVE, "Karma")).trim());
		API.SetKarma(STEVE, 0);
		Saw("Steve was kicked: §cYou were kicked because your karma level is too low!");
		// The kick at 223 took Steve offline, so he must rejoin for the ban at 226 to have someone
		// to kick.
		Run("join Steve 127.0.0.1");
		API.SetKarma(STEVE, -20);
		Saw("Banned IP 127.0.0.1");
		Saw("Banned Steve");
		Saw("Steve was kicked: §cYou were banned because your karma level is too low!");
		assertEquals(-20, API.GetKarma(STEVE));
	}

	@Test
	public void CardsForOtherPlugins() throws Exception
	{
		Start();
		// Adds accumulate from 0: 0 + 2 + 2 = 4, both in memory and in CardCount.dat.
		API.AddCardCount(STEVE, 2);
		API.AddCardCount(STEVE, 2);
		assertEquals(4, API.GetCardCount(STEVE));
		assertEquals("4", Read(PlayerFile(STEVE, "CardCount")).trim());
	}

	@Test
	public void DatabaseSkipsCommentsReportsBrokenLinesAndKeepsLocations() throws Exception
	{
		// Makes a Server so that Bukkit's static calls have one; no plugin is loaded in this test.
		server = new Server();
		// The comment line and the blank line are skipped; broken has no key separator and is
		// reported with its 1-based line number, 4.
		Files.write(new File("db.yml").toPath(), Arrays.asList("# a: comment", "", "count: 5", "broken"));
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Database reports bad lines on standard output, not to the server output, so that stream
		// is captured. The finally block restores it even if the constructor throws.
		System.setOut(new PrintStream(captured, true));
		Database db;
		try
		{
			db = new Database("db.yml");
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(captured.toString().contains("Error while reading line 4 --> broken"));
		assertEquals(Collections.singleton("count"), db.Map.keySet());
		assertEquals(5, db.GetInt("count"));
		// 1.7, 64.2 and -3.5 are floored to blocks 1, 64 and -4 when read back. Yaw and pitch must
		// survive exactly.
		db.Set("spawn", new Location(server.getWorld("world"), 1.7, 64.2, -3.5, 90f, 10f));
		// Reopening db.yml at 265 shows that the saved location went to that file.
		db.Save("saved");
		Location spawn = new Database("db.yml").GetLocation("spawn");
		assertEquals("world", spawn.getWorld().getName());
		assertEquals(Arrays.asList(1, 64, -4, 90f, 10f), Arrays.<Object>asList(spawn.getBlockX(), spawn.getBlockY(), spawn.getBlockZ(), spawn.getYaw(), spawn.getPitch()));
		assertNull(db.GetLocation("missing"));
		API.UseUTF8 = true;
		// ä written in ISO-8859-1 is not valid UTF-8. Reading with UseUTF8 on must still yield the
		// other keys.
		Files.write(new File("db.yml").toPath(), "name: J\u00e4ger\ncount: 7\n".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(7, new Database("db.yml").GetInt("count"));
	}

	@Test
	public void FormatExceptionAndDebugLog() throws Exception
	{
		Start();
		assertEquals("Excepted a number at parameter 3", API.config.GetFormatException(3));
		plugin.LogDebug("one");
		Saw("[CurrencyAPI_LITE] INFO: [DEBUG] one");
		// Start makes a new Server, so the output searched at 283 holds only the second run.
		Start("ShowDebugLog: false");
		plugin.LogDebug("two");
		assertFalse(server.output.contains("[CurrencyAPI_LITE] INFO: [DEBUG] two"));
	}

	@Test
	public void StopAndRestartKeepKarmaAndCards() throws Exception
	{
		Start();
		API.SetKarma(STEVE, 42);
		API.SetCardCount(STEVE, 3);
		// stop runs onDisable. No CleanFolder happens before the second Start, so 295 and 296 show
		// that the values were kept in files across restarts.
		server.stop();
		Start();
		Run("join Steve 127.0.0.1", "chat Steve /karma", "chat Steve /cardcount");
		Saw("[Steve] You have 42 karma points!");
		Saw("[Steve] You have 3 cards!");
	}
}
