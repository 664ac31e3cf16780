package egr.eai.fapi;

/**
 * Output callbacks.
 * Function console should be called in GUI application, while in console-like
 * application should be called where applicable.
 * This is subinterface of interface {@link ISystemCallbacks}.
 */
public interface IOutputCallbacks
{
	/**
	 * Output callback method.
	 *
	 * @param clrflag 0 - clear, 1 - clear error output, 2 - do not clear,
	 *        3 - do not clear error output.
	 * @param sbuf Data to output (can be empty).
	 * @param stag Optional tag is id or any other data which might be used by agents
	 *        (currently Emet recognizes "helpdrop" for dropped help file,
	 *        and "ddld" for agent step back activities).
	 */
	void outputCB(int clrflag, String sbuf, String stag);

    /**
     * Question callback method called by internal VM mechanism.
     * See notes for output callback for hints about ddld directive. 
     */
    String questionCB(String str, String stag);

}
