// Stand-in for the bot host's type of the same name; the host program is served by no registry.
package plugin_interfaces;

import java.io.IOException;

import exceptions.PluginException;

/** One method an event the chat server sends. */
public interface EventCallback {
	void talk(String user, String statstring, int ping, int flags) throws IOException, PluginException;

	void emote(String user, String statstring, int ping, int flags) throws IOException, PluginException;

	void whisperFrom(String user, String statstring, int ping, int flags) throws IOException, PluginException;

	void whisperTo(String user, String statstring, int ping, int flags) throws IOException, PluginException;

	void userShow(String user, String statstring, int ping, int flags) throws IOException, PluginException;

	void userJoin(String user, String statstring, int ping, int flags) throws IOException, PluginException;

	void userLeave(String user, String statstring, int ping, int flags) throws IOException, PluginException;

	void userFlags(String user, String statstring, int ping, int flags) throws IOException, PluginException;

	void error(String user, String statstring, int ping, int flags) throws IOException, PluginException;

	void info(String user, String statstring, int ping, int flags) throws IOException, PluginException;

	void broadcast(String user, String statstring, int ping, int flags) throws IOException, PluginException;

	void channel(String user, String statstring, int ping, int flags) throws IOException, PluginException;
}
