/*
 * Runs the VIP-watch plugin end to end: each test writes a VIP list to a temporary file or serves
 * it over HTTP, starts a BotHost that loads PluginMain with the shared settings, feeds it typed
 * chat events, and then checks both the printed output and what Database reads back. Standard
 * output goes into one buffer between setUp and tearDown, so the "-> " lines BotHost prints for
 * each sent text can be searched and counted. Each start() stops the previous host before building
 * the next one, so only one plugin instance is active at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JCheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Drives the plugin through the stand-in host against the MariaDB that .ci/run starts. */
public class VIPWatchTest {
	/**
	 * The buffer is never cleared, so contains and count checks cover every host started within
	 * one test.
	 */
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private final PrintStream realOut = System.out;
	private final Properties settings = new Properties();
	private BotHost host;
	private Database db;
	private File list;

	@Before
	public void setUp() throws Exception {
		try (FileReader reader = new FileReader("stubs/bot.properties")) {
			settings.load(reader);
		}
		// The tests expect the plugin's table to be named after the bot, which is why the same
		// name is dropped below and passed to Database.
		settings.setProperty("bot.name", "testbot");
		// A Delay of 1 keeps the whois cycle quick enough for the limits in await and for the 1.5
		// s sleeps below.
		settings.setProperty("Delay", "1");
		list = File.createTempFile("vip", ".txt");
		list.deleteOnExit();
		settings.setProperty("VIP list", list.getPath());
		String url = "jdbc:mysql://localhost/" + settings.getProperty("Mysql Database Name");
		String user = settings.getProperty("Mysql Database user");
		String password = settings.getProperty("User Password");
		// Dropping the table left by an earlier test means the first start in each test finds no
		// table and creates one.
		try (Connection con = DriverManager.getConnection(url, user, password)) {
			con.createStatement().execute("DROP TABLE IF EXISTS testbot");
		}
		db = new Database(url, user, password, "testbot");
		// Output is redirected only after the database setup, so the console holds just what the
		// host and plugin print.
		System.setOut(new PrintStream(console, true));
	}

	@After
	public void tearDown() {
		// Output is restored before the host stops, so anything printed during deactivation goes
		// to the real console.
		System.setOut(realOut);
		if (host != null) {
			host.stop();
		}
	}

	private void writeList(String... lines) throws Exception {
		Files.write(list.toPath(), Arrays.asList(lines));
	}

	/**
	 * With no lines this writes an empty file, which the HTTP test relies on while the setting
	 * points at a URL; the BotHost constructor then loads and activates the plugin with the
	 * current settings.
	 */
	private void start(String... lines) throws Exception {
		writeList(lines);
		if (host != null) {
			host.stop();
		}
		host = new BotHost(settings);
	}

	private String printed() {
		return console.toString();
	}

	private int count(String text) {
		// Split with limit -1 keeps trailing empty pieces, so n matches always give n+1 pieces: "a
		// X b X" split on "X" gives three pieces, so the count is 2.
		return printed().split(text, -1).length - 1;
	}

	private void await(String text, int times) throws Exception {
		// Polls every 10 ms for at most 500 rounds (about 5 s), then fails with the whole output
		// as the message.
		for (int i = 0; i < 500 && count(text) < times; i++) {
			Thread.sleep(10);
		}
		assertTrue(printed(), count(text) >= times);
	}

	@Test
	public void activationStoresEachVIPAndKeepsStatusOnRankChange() throws Exception {
		// The trailing empty line must be skipped, not stored as a VIP.
		start("Bob Admin,x:BobB", "Alice Moderator,y:AliceW", "");
		assertTrue(printed().contains("making new table"));
		VIP bob = db.getVIPbyName("Bob");
		assertEquals("Admin", bob.getRank());
		assertEquals("BobB", bob.getBAccount());
		assertEquals("Not checked yet!", bob.getStatus());
		assertFalse(bob.getOnline());
		assertEquals("AliceW", db.getVIPbyName("Alice").getBAccount());

		// The status reads back as "In game", so its first letter is upper-cased somewhere between
		// setStatus and the database read; the restart then changes the rank and account but keeps
		// the status.
		bob.setStatus("in game", true);
		db.updateStatus(bob);
		start("Bob Chief,x:BobC");
		assertTrue(printed().contains("table already made"));
		bob = db.getVIPbyName("Bob");
		assertEquals("Chief", bob.getRank());
		assertEquals("BobC", bob.getBAccount());
		assertEquals("In game", bob.getStatus());

		settings.setProperty("User Password", "wrong");
		start("Bob Admin,x:BobB");
		assertTrue(printed().contains("Error with database configuration"));
		// BotHost prints the stack trace of any exception a callback throws, so no "Exception" in
		// the output shows that the error event is handled even without a working database.
		host.event("error - Unknown user.");
		assertFalse(printed(), printed().contains("Exception"));
	}

	@Test
	public void listIsReadOverHttp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/vip.txt", exchange -> {
			byte[] body = "Bob Admin,x:BobB\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			settings.setProperty("VIP list", base + "/vip.txt");
			start();
			assertEquals("BobB", db.getVIPbyName("Bob").getBAccount());
			// HttpServer answers 404 for a path with no context, and the plugin reports that as
			// Bad URL Syntax.
			settings.setProperty("VIP list", base + "/missing.txt");
			start();
			assertTrue(printed().contains("Bad URL Syntax"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void startOnConnectCyclesWhoisInListOrder() throws Exception {
		settings.setProperty("Start On Connect", "true");
		start("Bob Admin,x:BobB", "Alice Moderator,y:AliceW");
		// Two whois lines for Bob mean the cycle has wrapped once, so the order must be Bob,
		// Alice, Bob.
		await("-> /whois Bob", 2);
		String out = printed();
		int alice = out.indexOf("-> /whois Alice");
		assertTrue(out.indexOf("-> /whois Bob") < alice);
		assertTrue(alice < out.lastIndexOf("-> /whois Bob"));

		// With an empty list, info and error events arrive with no VIP sent yet; "-" becomes a
		// null user, and the rest of the line is the text.
		start();
		host.event("info - Bob is using The Frozen Throne in game dota");
		host.event("error - Unknown user.");
		Thread.sleep(1500);
		writeList("Carol Member,z:Carol");
		// Start On Connect left the check running, so after the reload Carol must be polled
		// without another ?start.
		host.event("whisperFrom admin ?reloadvip");
		await("-> /whois Carol", 1);
		assertFalse(printed(), printed().contains("Exception"));
	}

	@Test
	public void infoWithThroneStoresStatusOfLastVIPSent() throws Exception {
		start("Bob Admin,x:BobB", "Alice Moderator,y:AliceW");
		// The admin user is expected to hold flag A through flags.admin in stubs/bot.properties,
		// which dbHasAny reads.
		host.event("whisperFrom admin ?start");
		await("-> /whois Alice", 1);
		// An info line without the throne phrase leaves the stored status unchanged.
		host.event("info - Alice is away");
		assertEquals("Not checked yet!", db.getVIPbyName("Alice").getStatus());
		// BotHost trims the whole text, and the stored "In game dota" shows the plugin also trims
		// the extra space after the phrase. The status goes to Alice, the last VIP sent, while
		// Bob, sent first, stays unchecked.
		host.event("info - Alice is using The Frozen Throne  in game dota ");
		VIP alice = db.getVIPbyName("Alice");
		assertEquals("In game dota", alice.getStatus());
		assertTrue(alice.getOnline());
		assertEquals("Not checked yet!", db.getVIPbyName("Bob").getStatus());
	}

	@Test
	public void errorStoresOfflineAndKeepsLastOnline() throws Exception {
		start("Bob Admin,x:BobB");
		host.event("whisperFrom admin ?start");
		await("-> /whois Bob", 1);
		host.event("info - Bob is using The Frozen Throne in channel");
		// Seeing the VIP online sets a real last-online time, which the later Offline result must
		// not overwrite.
		String lastOnline = db.getVIPbyName("Bob").getLastOnline();
		assertNotEquals("Unknown", lastOnline);
		host.event("error - Unknown user.");
		VIP bob = db.getVIPbyName("Bob");
		assertEquals("Offline", bob.getStatus());
		assertFalse(bob.getOnline());
		assertEquals(lastOnline, bob.getLastOnline());
	}

	@Test
	public void startAndStopAnswerOnlyFlagA() throws Exception {
		start("Bob Admin,x:BobB");
		// Neither a talk nor a whisper from bob gets any "/w" answer.
		host.event("talk bob ?start");
		host.event("whisperFrom bob ?start");
		assertFalse(printed().contains("-> /w "));
		host.event("whisperFrom admin ?start");
		// The second ?start finds the check already running and answers accordingly.
		host.event("talk admin ?start");
		assertTrue(printed().contains("-> /w admin Starting the /whois check"));
		assertTrue(printed().contains("-> /w admin Alreading running /whois check"));
		await("-> /whois Bob", 1);
		host.event("talk admin ?stop");
		assertTrue(printed().contains("-> /w admin Stopped the /whois check"));
		// After ?stop the number of whois lines must stay the same over 1.5 s.
		int sent = count("-> /whois");
		Thread.sleep(1500);
		assertEquals(sent, count("-> /whois"));
		host.event("talk admin ?stop");
		assertTrue(printed().contains("-> /w admin Not running the /whois check"));
	}

	@Test
	public void reloadDropsRemovedVIPsAndKeepsOldListWhenUnreadable() throws Exception {
		start("Bob Admin,x:BobB", "Alice Moderator,y:AliceW", "Carol Member,z:Carol");
		writeList("Bob Admin,x:BobB", "Dave Member,w:Dave", "Erin Member,v:Erin");
		host.event("whisperFrom admin ?reloadvip");
		assertTrue(printed().contains("-> /w admin Reloaded VIP list " + list.getPath()));
		assertNull(db.getVIPbyName("Alice"));
		assertNull(db.getVIPbyName("Carol"));
		assertEquals("Dave", db.getVIPbyName("Dave").getBAccount());

		// With the file gone, the reload fails with a message, and the old list stays in the
		// database and keeps being polled.
		list.delete();
		host.event("whisperFrom admin ?reloadvip");
		assertTrue(printed().contains("Err resolving local filename"));
		assertEquals("Dave", db.getVIPbyName("Dave").getBAccount());
		host.event("whisperFrom admin ?start");
		await("-> /whois Dave", 1);
	}

	@Test
	public void settingsEachHaveADescriptionAndCheckBoxesForFlags() {
		PluginMain plugin = new PluginMain();
		// Each setting with a default has a description, and boolean settings get a check box that
		// shows the given value; Delay gets none.
		assertEquals(plugin.getDefaultSettingValues().keySet(), plugin.getSettingsDescription().keySet());
		assertTrue(((JCheckBox) plugin.getComponent("Debug", "true")).isSelected());
		assertFalse(((JCheckBox) plugin.getComponent("Start On Connect", "false")).isSelected());
		assertNull(plugin.getComponent("Delay", "10"));
	}

	@Test
	public void massAddStoresEveryVIP() throws Exception {
		// No host is running here, so the table is made directly before massAdd fills it.
		db.makeTable();
		db.massAdd(new ArrayList<VIP>(Arrays.asList(new VIP("Bob", "Admin", "x", "BobB", true),
				new VIP("Alice", "Moderator", "y", "AliceW", false))));
		assertTrue(db.getVIPbyName("Bob").getOnline());
		assertEquals("AliceW", db.getVIPbyName("Alice").getBAccount());
		assertNull(db.getVIPbyName("Nobody"));
	}

	@Test
	public void vipRules() {
		VIP bob = new VIP("Bob", "Admin", "x", "BobB", false);
		// Only the exact time format is accepted; any trailing text is rejected.
		assertTrue(bob.setLastOnline("2026.12.12 at 06:49:55"));
		assertFalse(bob.setLastOnline("2026.12.12 at 06:49:55 later"));
		// Equality compares names without regard to case and ignores rank, account and online
		// state.
		assertTrue(bob.equals(new VIP("BOB", "Member", "y", "Other", true)));
	}
}
