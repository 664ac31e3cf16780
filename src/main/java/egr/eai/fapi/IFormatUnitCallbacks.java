package egr.eai.fapi;

/**
 * Format unit callbacks.
 * This class defines callback functions which support various
 * basic numerical formatting tasks. The use of callbacks allows
 * scripter to define different formatting styles for dimension
 * lines, popups, status bars and other entities which deal with
 * measuring units.
 * This is subinterface of interface {@link ISystemCallbacks}.
 */
public interface IFormatUnitCallbacks
{
	/**
	 * Format unit callback method.
	 *
	 * @param type Unit type.
	 * @param value Current value for formatting.
	 * @param pixels Tolerance in pixels.
	 * @param opus_units Tolerance in world coordinates.
	 * @return String Formatted value.
	 */
	String formatUnitCB(UnitFormatType type, double value, double pixels, double opus_units);
}
