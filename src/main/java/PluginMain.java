/*
 * Tracks whether the VIPs named in a list are online, as a chat-bot plugin. activate reads the
 * settings, opens the database, parses the list from a local file or an http URL, and can schedule
 * the Callback timer. Each timer tick sends "/whois" for the next VIP in round-robin order. The
 * reply comes back through info (online) or error (offline) and is applied to the VIP asked most
 * recently, found one place behind checkIndex, then written through Database. Users that pass the
 * "A" check control the loop with ?reloadvip, ?start and ?stop, and the timer and event callbacks
 * share VIPlist, checkIndex, delay and doWhois.
 */
import callback_interfaces.PluginCallbackRegister;
import callback_interfaces.PublicExposedFunctions;
import callback_interfaces.StaticExposedFunctions;

import exceptions.PluginException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Scanner;
import java.util.TimerTask;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import plugin_interfaces.EventCallback;
import plugin_interfaces.GenericPluginInterface;
import plugin_interfaces.OutgoingTextCallback;

public class PluginMain extends GenericPluginInterface implements
		OutgoingTextCallback, EventCallback {
	private PublicExposedFunctions out;
	/**
	 * Replaced as a whole by parseVIPList. Its order sets the /whois order that checkIndex walks
	 * through.
	 */
	public ArrayList<VIP> VIPlist = new ArrayList<VIP>();
	private boolean logging = true;
	/**
	 * Position of the next VIP to query. The reply handlers read position checkIndex - 1, or the
	 * last VIP when this is 0.
	 */
	private int checkIndex = 0;
	private boolean onStartup = true;
	/**
	 * Null means no check is scheduled; ?start and ?stop test this to decide what to do.
	 */
	Callback doWhois;
	/**
	 * Returned by getDelay for queued outgoing text. It is set to 5 before a command reply and
	 * back to 0 by each timer tick.
	 */
	private int delay = 0;
	private Database DB;
	
    /**
     * Initial status given to every VIP parsed from the list.
     */
    public final String unchecked = "Not checked yet!";
    public final String errcheck = "Error Checking";
	public final String offline = "Not Online";
	

	public void load(StaticExposedFunctions staticFuncs) {
	}

	public void activate(PublicExposedFunctions out,
			PluginCallbackRegister register) {
		this.out = out;
		doWhois = null;
		
        register.registerOutgoingTextPlugin(this, null);
        register.registerEventPlugin(this, null);

		//initialize the database;
		try {
			String mysqlURL = "jdbc:mysql://localhost/" + out.getLocalSetting(this.getName(),"Mysql Database Name");
			String mysqlUser = out.getLocalSetting(this.getName(), "Mysql Database user");
			String mysqlPW = out.getLocalSetting(this.getName(), "User Password");
			DB = new Database(mysqlURL,mysqlUser,mysqlPW,out.getName());
			//see if the table is just being created, or if it already exists;
			if (DB.makeTable()) {
				System.out.println("making new table");
			} else {
				System.out.println("table already made");
			}

		} catch (Exception ex) {
			// Any failure is caught here, so DB can stay null; every later database call first
			// checks DB != null.
			System.out.println("Error with database configuration");
			ex.printStackTrace();
		}
		
		
		this.logging = Boolean.parseBoolean(out.getLocalSettingDefault(this.getName(), "Debug", "true"));
		// An empty old list means nothing is deleted from the table on this first load.
		this.parseVIPList(out.getLocalSettingDefault(this.getName(), "VIP list",
				"http://viplist.example/vip.php"),new ArrayList<VIP>());
		this.onStartup = Boolean.parseBoolean(out.getLocalSettingDefault(
				this.getName(), "Start On Connect", "false"));
		if (this.logging) {
			System.out.println("reading from"
					+ out.getLocalSettingDefault(this.getName(), "VIP list",
							"http://viplist.example/vip.php"));
		}
        
        if (this.VIPlist != null && this.onStartup) {
        	doWhois = new Callback();
        	// The Delay setting is in seconds; the default "10" is passed as 10000. A non-numeric
        	// value makes parseInt throw out of activate.
        	out.schedule(doWhois,1000 * Integer.parseInt(out.getLocalSettingDefault(this.getName(), "Delay", "10")));
	}

	}

	public void deactivate(PluginCallbackRegister register) {
	}

	public String getName() {
		return "VIPWatch";
	}

	public String getVersion() {
		return "2.2";
	}

	public String getAuthorName() {
		return "pluginauthor";
	}

	public String getAuthorWebsite() {
		return "www.author-forum.example/phpBB3";
	}

	public String getAuthorEmail() {
		return "author@mail.example";
	}

	public String getLongDescription() {
		return  "Periodically checks an online *or local* VIP list (wc3banlist format) to see if the people are online, and generates an html page with their status!";
	}

	public Properties getDefaultSettingValues() {
		Properties p = new Properties();
		p.setProperty("VIP list", "http://viplist.example/vip.php");
		p.setProperty("Output file", (System.getProperty("user.dir")+ "/whosonline.html"));
		p.setProperty("Delay", "10");
		p.setProperty("Debug", "false");
		p.setProperty("Start On Connect", "false");
		p.setProperty("Mysql Database Name", "vipwatch");
		p.setProperty("Mysql Database user", "javaop2");
		p.setProperty("User Password", "");
		return p;
	}

	public Properties getSettingsDescription() {
		Properties p = new Properties();
		p
				.setProperty(
						"VIP list",
						"This is the location of the VIP LIST to parse and check for online-ness, can be http:// or a local URI");
		p
				.setProperty(
						"Output file",
						"This is the location that this plugin will output the html file to, you should enter where you want it on your webserver");
		p
				.setProperty(
						"Delay",
						"How long the bot will pause in between /whois checks, you can make it longer if your bot is getting disconnected");
		p
				.setProperty("Debug",
						"Display error messages in console or not, (can get a bit messy)");
		p
				.setProperty(
						"Start On Connect",
						"Sets whether the bot will start with /whois after it connects, or you have to start with \"?start\"");
		p
				.setProperty(
						"Mysql Database Name",
						"The name of the database you want to store the information in");
		p.setProperty("Mysql Database user",
		"A user with execute + select + create access in the above database");
		p.setProperty("User Password",
		"That user's password");
		
		return p;
	}

	/**
	 * The two true/false settings get check boxes, ticked when the value is "true" in any case;
	 * every other setting gets null.
	 */
	public JComponent getComponent(String settingName, String value) {
		if (settingName.equalsIgnoreCase("Debug")) {

			return new JCheckBox("", value.equalsIgnoreCase("true"));
		} else if (settingName.equalsIgnoreCase("Start On Connect")) {
			return new JCheckBox("", value.equalsIgnoreCase("true"));
		}
		return null;
	}

	public Properties getGlobalDefaultSettingValues() {
		Properties p = new Properties();
		return p;
	}

	public Properties getGlobalSettingsDescription() {
		Properties p = new Properties();

		return p;
	}

	public JComponent getGlobalComponent(String settingName, String value) {
		return null;
	}

	// the timertask that is periodically called to /whois people on the vip
	// list
	private class Callback extends TimerTask {
		/**
		 * Set by respondToCommand while a whisper reply is being sent.
		 */
		public boolean pause = false;

		public void run() {
			try {
				// While a command reply is being whispered, or while the list is empty, the tick
				// sends nothing, and checkIndex does not advance.
				if (pause || VIPlist.isEmpty()) {
					return;
				}
				// Wraps back to the first VIP after the last one.
				if (checkIndex >= VIPlist.size()) {
					checkIndex = 0;
				}

				VIP theVIP = VIPlist.get(checkIndex);
				// The index advances before sending, so when the reply arrives, the queried VIP
				// sits at checkIndex - 1.
				checkIndex++;

				out.sendText("/whois " + theVIP.getName());
				delay = 0;

			} catch (IOException e) {
				// The index has already moved on, so a VIP whose /whois failed to send waits until
				// the next round.
				System.out.println(e);
			}

		}
	}

	// /////////////////////////////////////
	//
	// Interface Methods
	//
	// /////////////////////////////////////////////////

	public String queuingText(String text, Object data) {
		return text;
	}

	public void queuedText(String text, Object data) {
	}

	public String nextInLine(String text, Object data) {
		return text;
	}

	public long getDelay(String text, Object data) {
		// Supplies the shared delay value to the outgoing queue for each line of text.
		return delay;
	}

	public boolean sendingText(String text, Object data) {
		return true;
	}

	public void sentText(String text, Object data) {
	}

	public void talk(String user, String statstring, int ping, int flags)
			throws IOException, PluginException {

		// talk and whisperFrom both reach doTrigger, so commands work whether they are said in the
		// channel or whispered.
		doTrigger(user, statstring);
	}

	public void whisperFrom(String user, String statstring, int ping, int flags)
			throws IOException, PluginException {

		doTrigger(user, statstring);
	}

	public void info(String user, String statstring, int ping, int flags)
			throws IOException, PluginException {
		// Only info lines containing "Throne" are whois replies; the text after the first "Throne"
		// becomes the status. With an empty list there is no VIP to match.
		if (statstring.contains("Throne") && !VIPlist.isEmpty()) {
			// For example, with checkIndex 3 the reply belongs to VIPlist.get(2); with 0 it goes
			// to the last VIP.
			VIP tmpVIP;
			if (checkIndex > 0)
				tmpVIP = VIPlist.get(checkIndex - 1);
			else
				tmpVIP = VIPlist.get(VIPlist.size() - 1);

			// setStatus trims the text and capitalises its first letter; because the text is not
			// "Offline", lastOnline is set to now.
			tmpVIP.setStatus(statstring
					.split("Throne")[1],true);
			// DB stays null when the database could not be reached at activation.
			if (DB != null)
				DB.updateStatus(tmpVIP);
		}
	}

	/**
	 * Every error line is taken as the answer to the last /whois.
	 */
	public void error(String user, String statstring, int ping, int flags)
			throws IOException, PluginException {
		VIP tmpVIP;
		if (VIPlist.isEmpty())
			return;
		if (checkIndex > 0)
			tmpVIP = VIPlist.get(checkIndex - 1);
		else
			tmpVIP = VIPlist.get(VIPlist.size() - 1);

		// "Offline" matches the value that VIP.setStatus checks, so lastOnline keeps the time the
		// VIP was last seen.
		tmpVIP.setStatus("Offline",false);
		if (DB != null)
			DB.updateStatus(tmpVIP);
	}

	public void doTrigger(String user, String command) {
		// Only users for whom dbHasAny(user, "A", true) holds are answered. Commands are trimmed
		// and matched without regard to case, and other text is ignored.
		if (out.dbHasAny(user, "A", true)) {
			if (command.trim().equalsIgnoreCase("?reloadvip")) {
				if (this.logging) {
					System.out.println("reloading vip list...");
				}
				String list = out.getLocalSettingDefault(this.getName(),
						"VIP list", "http://viplist.example/vip.php");
				// Passing the current list as the old one deletes the table rows of VIPs that are
				// no longer listed.
				parseVIPList(list,VIPlist);
				respondToCommand(user, "Reloaded VIP list " + list);
			} else if (command.trim().equalsIgnoreCase("?start")) {
				if (doWhois == null) {
					if (this.logging) {
						System.out.println("Starting the /whois check");
					}
					doWhois = new Callback();
					// When the Delay setting is missing, this path defaults to 5 seconds.
					out.schedule(doWhois,1000 * Integer.parseInt(out.getLocalSettingDefault(this.getName(), "Delay", "5")));
					respondToCommand(user, "Starting the /whois check");
				} else
					respondToCommand(user, "Alreading running /whois check");
			} else if (command.trim().equalsIgnoreCase("?stop")) {
				if (doWhois != null) {
					respondToCommand(user, "Stopped the /whois check");
					out.unschedule(doWhois);
					// Clearing the field lets a later ?start schedule a new Callback.
					doWhois = null;
				} else
					respondToCommand(user, "Not running the /whois check");
			}
		}
	}

	public void respondToCommand(String user, String response) {
		try {
			// The pause stops ticks from sending /whois during the whisper. With no timer, doWhois
			// is null, and the NullPointerException branch sends the whisper unpaused, ignoring
			// any failure there.
			doWhois.pause = true;
			delay = 5;
			out.sendText("/w " + user + " " + response);
			doWhois.pause = false;
		} catch (IOException e) {
			doWhois.pause = false;
		} catch (NullPointerException e3) {
			try {
				out.sendText("/w " + user + " " + response);

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each line is "name rank,...:banlistName"; a line missing the space, the comma or the colon,
	 * such as a blank line, is skipped.
	 */
	private void parseVIPList(String url,ArrayList<VIP> oldvips) {
		Scanner scan = null;
		ArrayList<VIP> VIPs = new ArrayList<VIP>();
			//try and do it just as a file, not as a url

		if (!url.toLowerCase().startsWith("http")) {
			try {
			scan = new Scanner(new File(url));
			} catch (FileNotFoundException e) { 
				System.out.println("Err resolving local filename"); 
				// An early return leaves VIPlist and the table unchanged.
				return;
			}			
		} else {
			try {
				URLConnection urlConn = new URL(url).openConnection();
				urlConn.setDoInput(true);
				urlConn.setUseCaches(false);
				scan = new Scanner(new DataInputStream(urlConn
						.getInputStream()));
			} catch (Exception e1) {
				System.out.println("Bad URL Syntax");
				e1.printStackTrace();
				return;
			}
		}

		while (scan.hasNextLine()) {
			String cur_line = scan.nextLine();
			try {
				// The name runs up to the first space, the rank up to the next comma, and the
				// banlist name is everything after the next colon, trimmed; "Foo Chief,x:FooAlt"
				// gives "Foo", "Chief" and "FooAlt".
				String[] pieces = cur_line.split(" ", 2);
				String vipName = pieces[0];
				pieces = pieces[1].split(",", 2);
				String vipRank = pieces[0];
				pieces = pieces[1].split(":", 2);
				String vipBAccount = pieces[1].trim();
				VIP thisVIP = new VIP(vipName, vipRank, unchecked, vipBAccount,false);
				VIPs.add(thisVIP);
				//db add each new vip as we see it
				if (DB != null)
					DB.addVIP(thisVIP);
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		}
		scan.close();
		scan = null;
		//check and see if we need to clean up any bad entries in the db
		for (VIP vip : oldvips) {
			// indexOf uses VIP.equals, which compares names ignoring case, so only names absent
			// from the new list are deleted.
			if (VIPs.indexOf(vip) < 0 && DB != null) {
				DB.delVIP(vip);
			}
		}
		// The list is swapped in only at the end, and checkIndex is not reset; a shorter list is
		// handled by the wrap in Callback.run.
		VIPlist = VIPs;
	}

	public void emote(String user, String statstring, int ping, int flags)
			throws IOException, PluginException {
	}

	public void whisperTo(String user, String statstring, int ping, int flags)
			throws IOException, PluginException {

	}

	public void userShow(String user, String statstring, int ping, int flags)
			throws IOException, PluginException {

	}

	public void userJoin(String user, String statstring, int ping, int flags)
			throws IOException, PluginException {
	}

	public void userLeave(String user, String statstring, int ping, int flags)
			throws IOException, PluginException {
	}

	public void userFlags(String user, String statstring, int ping, int flags)
			throws IOException, PluginException {
	}

	public void broadcast(String user, String statstring, int ping, int flags)
			throws IOException, PluginException {
	}

	public void channel(String user, String statstring, int ping, int flags)
			throws IOException, PluginException {
	}
	// /////////////////////// end Event Plugin
	// Interface Methods/////////////////////////////
}
