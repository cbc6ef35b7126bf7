// Stand-in for the bot host's type of the same name; the host program is served by no registry.
package callback_interfaces;

import plugin_interfaces.EventCallback;
import plugin_interfaces.OutgoingTextCallback;

public interface PluginCallbackRegister {
	void registerOutgoingTextPlugin(OutgoingTextCallback callback, Object data);

	void registerEventPlugin(EventCallback callback, Object data);
}
