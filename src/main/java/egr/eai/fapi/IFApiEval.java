package egr.eai.fapi;

/**
 * Interface for object calls.
 * This is subinterface of interface {@link IFApiShell}.
 */
public interface IFApiEval
{
	/**
	 * Evaluate expression.
	 *
	 * @param expression Expression to evaluate.
	 * @return String Expression value (possibly empty).
	 */
	public String eval(String expression) throws FApiException, FApiShellException;

	/**
	 * Call object for selection.
	 * This function will call specified object for selection.
	 *
	 * @param name Function's id (name).
	 * @param argument Optional function's argument (pass empty string if not required).
	 * @return String Temporary object id (same as "argument").
	 */
	public String callObject(String name, String argument) throws FApiException, FApiShellException;

	/**
	 * Call object for current handle.
	 * This is compatibility function with (Fusion III).
	 * Note that there is no current handle in Fusion V.
	 * Because of that first selection element is used as current.
	 *
	 * @param name Function's id (name).
	 * @param argument Optional function's argument (pass empty string if not required).
	 */
	public void callObjectCH(String name, String argument) throws FApiException, FApiShellException;

	/**
	 * Call object for current handle.
	 * This is compatibility function with (Fusion II).
	 * Note that there is no current handle in Fusion V.
	 * Because of that first selection element is used as current.
	 *
	 * @param name Function's id (name).
	 * @param argument Optional function's string argument (pass empty string if not required).
	 * @param argument2 Second function's string argument.
	 * @param layer Function's numeric argument.
	 */
	public void callObjectCH2(String name, String argument, String argument2, int layer) throws FApiException, FApiShellException;
    
}
