package egr.eai.fapi;

/**
 * Interface for destructors.
 * This is subinterface of interface {@link IFApiShell}.
 */
public interface IFApiDestroy
{
	/**
	 * Delete selection.
	 */
	public void destroy() throws FApiException, FApiShellException;

	/**
	 * Destroy object.
	 * This function deletes any object (including internal).
	 * Value returned by function "callObject" should not be argument for this function.
	 * This function remains in API only for backwards compatibility.
	 * New projects should use "destroy".
	 *
	 * @param name Object's name (id) to delete.
	 */
	public void destroyObject(String name) throws FApiException, FApiShellException;
    
}
