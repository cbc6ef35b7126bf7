// Stand-in for the bot host's type of the same name; the host program is served by no registry.
package callback_interfaces;

import java.io.IOException;
import java.util.TimerTask;

public interface PublicExposedFunctions {
	String getLocalSetting(String plugin, String key);

	String getLocalSettingDefault(String plugin, String key, String defaultValue);

	/** The bot's name. */
	String getName();

	void sendText(String text) throws IOException;

	/** Runs the task again and again, every period milliseconds. */
	void schedule(TimerTask task, long period);

	void unschedule(TimerTask task);

	/** True when the user holds any of the flags. */
	boolean dbHasAny(String user, String flags, boolean option);
}
