package egr.eai.fapi;

import egr.generic.Flags;

/**
 * System callbacks.
 * System callbacks come with application context, and must be regarded as such.
 * Using classes should implement this as {@code final} class.
 * Instance of this class should be filled by user and registered in EAI environment
 * using function {@link EAI.registerSystemCallbacks}. This registration is needed to be done only once.
 */
public interface ISystemCallbacks
{
	/**
	 * Lookup package callback method.
	 * Caller provides either resource name or class information and this callback returns fully
	 * qualified name of the package.
	 *
	 * @param type Resource id or class name.
	 * @param flags Resource specification flags (e.g. 0x0001 means resource id).
	 */
	String lookupLibraryCB(String type, int flags);

	/**
	 * Load library callback method.
	 * Caller provides resource name and this callback loads dynamic library
	 * or the executable which is referred by that name.
	 *
	 * @param packageName Package name (might contain path and/or resource name).
	 * @return String Package tag in format: fully_qualified_package_name(?tag).
	 */
	String loadLibraryCB(String packageName);

	/**
	 * Reload library callback method.
	 * Caller provides resource name and this callback reloads dynamic library
	 * or the executable which is referred by that name. This method is invoked when for example
	 * package that is associated with resource is changed (possibly by rebuilding it).
	 *
	 * @param content Package tag in format: fully_qualified_package_name(?tag).
	 *
	 */
	void reloadLibraryCB(String content);

	/**
	 * System callback method.
	 *
	 * @param flags Inout operation flags.
	 *        flag FmtEval implies negative (resp. positive) (+/-1) result.
	 *        Internal function means that result is determined/returned only when vin is empty.
	 * @param klic Supplemental key.
	 * @param arg Argument (should not be modified).
	 * @param vin Input string. Value returned by some function may be reused (think while, when, ...).
	 * @return String Value (mostly irrelevant).
	 */
	String systemCB(Flags<SystemCBFlag> flags, int klic, int arg, String vin) throws IllegalArgumentException;
}
