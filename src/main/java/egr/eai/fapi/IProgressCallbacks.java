package egr.eai.fapi;

/**
 * Progress callbacks.
 * This is subinterface of interface {@link ISystemCallbacks}.
 */
public interface IProgressCallbacks
{
	/**
	 * Event callback method.
	 *
	 * @param name Name of event to trigger.
	 * @param type State type (one of {@link StateType.Start} or {@link StateType.Stop}).
	 */
	void stateCB(String name, StateType type);

	/**
	 * Progress callback method.
	 *
	 * @param percentage Percentage of entire time slot.
	 */
	void progressCB(int percentage) ;
}
