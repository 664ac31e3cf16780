package egr.eai.fapi;

/**
 * Interface for undo/redo control.
 * This is subinterface of {@link IFApiShell} interface.
 */
public interface IFApiHistory
{
	/**
	 * Redo last action.
	 */
	public void redo() throws FApiException, FApiShellException;

	/**
	 * Undo last action.
	 */
	public void undo() throws FApiException, FApiShellException;

	/**
	 * Clear undo/redo buffer.
	 */
	public void clearHistory() throws FApiException, FApiShellException;

	/**
	 * Push action onto undo/redo stack.
	 */
	public void pushHistory() throws FApiException, FApiShellException;

	/**
	 * Pop action from undo/redo stack.
	 */
	public void popHistory() throws FApiException, FApiShellException;
    
}
