package egr.eai.fapi;

/**
 * Interface for tests.
 * This is subinterface of interface {@link IFApiShell}.
 */
public interface IFApiTests
{
	/**
	 * Check for object existence.
	 *
	 * @param id Object id.
	 */
	public boolean objectExists(String id) throws FApiException, FApiShellException;

	/**
	 * Check if object has given set of properties.
	 *
	 * @param id Object id.
	 * @param properties Properties string.
	 */
	public boolean hasMember(String id, String properties) throws FApiException, FApiShellException;
    
}
