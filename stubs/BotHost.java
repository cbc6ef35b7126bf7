// Stand-in for the bot host, and for the chat server whose events a person types: it loads the
// plugin by name, gives it its settings, a timer and an outgoing queue that prints what is sent.
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import callback_interfaces.PluginCallbackRegister;
import callback_interfaces.PublicExposedFunctions;
import callback_interfaces.StaticExposedFunctions;
import plugin_interfaces.EventCallback;
import plugin_interfaces.GenericPluginInterface;
import plugin_interfaces.OutgoingTextCallback;

public class BotHost implements PublicExposedFunctions, PluginCallbackRegister, StaticExposedFunctions {
	private final GenericPluginInterface plugin;
	private final Properties settings;
	private final Timer timer = new Timer(true);
	private final ArrayList<OutgoingTextCallback> outgoing = new ArrayList<OutgoingTextCallback>();
	private final ArrayList<EventCallback> events = new ArrayList<EventCallback>();

	/** Settings file: the plugin's settings, "bot.name", and "flags.<user>" for each user's flags. */
	public static void main(String[] args) throws Exception {
		Properties file = new Properties();
		try (FileReader reader = new FileReader(args[0])) {
			file.load(reader);
		}
		BotHost host = new BotHost(file);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			host.event(line);
		}
		host.stop();
	}

	public BotHost(Properties file) throws Exception {
		plugin = (GenericPluginInterface) Class.forName("PluginMain").getDeclaredConstructor().newInstance();
		settings = new Properties(plugin.getDefaultSettingValues());
		settings.putAll(file);
		System.out.println("Loaded " + plugin.getName() + " " + plugin.getVersion() + " by " + plugin.getAuthorName());
		plugin.load(this);
		plugin.activate(this, this);
	}

	/** One typed event, "<event> <user> <text>", where "-" stands for no user. */
	public void event(String line) throws Exception {
		String[] parts = (line.trim() + "  ").split(" ", 3);
		String user = parts[1].equals("-") ? null : parts[1];
		try {
			for (EventCallback callback : events) {
				EventCallback.class.getMethod(parts[0], String.class, String.class, int.class, int.class)
						.invoke(callback, user, parts[2].trim(), 0, 0);
			}
		} catch (NoSuchMethodException e) {
			System.out.println("Unknown event " + parts[0]);
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace(System.out);
		}
	}

	public void stop() {
		plugin.deactivate(this);
		timer.cancel();
	}

	public String getLocalSetting(String plugin, String key) {
		return settings.getProperty(key);
	}

	public String getLocalSettingDefault(String plugin, String key, String defaultValue) {
		return settings.getProperty(key, defaultValue);
	}

	public String getName() {
		return settings.getProperty("bot.name");
	}

	public synchronized void sendText(String text) throws IOException {
		for (OutgoingTextCallback callback : outgoing) {
			text = callback.queuingText(text, null);
			callback.queuedText(text, null);
			text = callback.nextInLine(text, null);
			try {
				Thread.sleep(callback.getDelay(text, null));
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			if (!callback.sendingText(text, null)) {
				return;
			}
		}
		System.out.println("-> " + text);
		for (OutgoingTextCallback callback : outgoing) {
			callback.sentText(text, null);
		}
	}

	public void schedule(TimerTask task, long period) {
		timer.schedule(task, period, period);
	}

	public void unschedule(TimerTask task) {
		task.cancel();
	}

	public boolean dbHasAny(String user, String flags, boolean option) {
		String held = settings.getProperty("flags." + user, "");
		for (char flag : flags.toCharArray()) {
			if (held.indexOf(flag) >= 0) {
				return true;
			}
		}
		return false;
	}

	public void registerOutgoingTextPlugin(OutgoingTextCallback callback, Object data) {
		outgoing.add(callback);
	}

	public void registerEventPlugin(EventCallback callback, Object data) {
		events.add(callback);
	}
}
