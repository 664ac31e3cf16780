package egr.eai.fapi;

/**
 * State type.
 */
public enum StateType
{
	/** Start state. */
	Start,
	/** Stop state. */
	Stop
}
