// Stand-in for the bot host's type of the same name; the host program is served by no registry.
package plugin_interfaces;

/** Each text the bot sends passes through these, in this order. */
public interface OutgoingTextCallback {
	String queuingText(String text, Object data);

	void queuedText(String text, Object data);

	String nextInLine(String text, Object data);

	/** Milliseconds to wait before the text goes out. */
	long getDelay(String text, Object data);

	/** False stops the text from being sent. */
	boolean sendingText(String text, Object data);

	void sentText(String text, Object data);
}
