package egr.eai.fapi;

/**
 * URL callbacks.
 * Some agents fetch their data by calling built in array of URL methods.
 * Implementation of those methods is caller's responsibility.
 * This is subinterface of interface {@link ISystemCallbacks}.
 */
public interface IURLCallbacks
{
	/**
	 * Stream reply callback method.
	 *
	 * @param header Request header.
	 * @param mime Request mime.
	 * @param content Request content (or whatever).
	 * @return String Reply.
	 */
	String fetchURLCB(String header, String mime, String[] content);
}
