// Stand-in for the bot host's type of the same name; the host program is served by no registry.
package plugin_interfaces;

import java.util.Properties;

import callback_interfaces.PluginCallbackRegister;
import callback_interfaces.PublicExposedFunctions;
import callback_interfaces.StaticExposedFunctions;

/** What the host calls on a plugin it has loaded by name. */
public abstract class GenericPluginInterface {
	public abstract void load(StaticExposedFunctions staticFuncs);

	public abstract void activate(PublicExposedFunctions out, PluginCallbackRegister register);

	public abstract void deactivate(PluginCallbackRegister register);

	public abstract String getName();

	public abstract String getVersion();

	public abstract String getAuthorName();

	/** The plugin's settings and their values before the user changes any. */
	public abstract Properties getDefaultSettingValues();
}
