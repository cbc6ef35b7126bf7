// Stand-in for the bot host's type of the same name; the host program is served by no registry.
package exceptions;

public class PluginException extends Exception {
}
