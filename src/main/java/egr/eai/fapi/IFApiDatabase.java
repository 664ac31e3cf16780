package egr.eai.fapi;

/**
 * Interface for EGR DB Lib extensions.
 * This is subinterface of interface {@link IFApiShell}.
 */
public interface IFApiDatabase
{
	/**
	 * Reload catalog type.
	 *
	 * @param path Path to catalog.
	 * @param type Category to be loaded (one of: "music", "text", "containers",
	 *        "figures", "surfaces", "misc", "objects", "planes", "openings",
	 *        "rooms", "groups", "symbols", "materials", "floors" or "wfloors").
	 */
	public void reload(String path, DataCategory type) throws FApiException, FApiShellException;

	/**
	 * Get database item resource.
	 *
	 * @param name Name of format.
	 * @param id Database code to obtain.
	 * @return String Database item.
	 */
	public String getStringResource(String name, String id) throws FApiException, FApiShellException;

	/**
	 * Load RSC resource.
	 * This function can be used to load RSC resources via resource manager.
	 *
	 * @param name Name of library.
	 */
	public void loadLibrary(String name) throws FApiException, FApiShellException;

	/**
	 * Get value of library attribute.
	 * It is caller's responsibility to make sure that such library is loaded.
	 *
	 * @param name Name of library.
	 * @param attr Attribute name to request.
	 * @return String Attribute value.
	 */
	public String getLibraryAttr(String name, String attr) throws FApiException, FApiShellException;
    
}
