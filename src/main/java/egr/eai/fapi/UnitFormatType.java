package egr.eai.fapi;

/**
 * Unit format type.
 */
public enum UnitFormatType
{
	/** Length (dimensions). */
	Length,
	/** Angle (dimensions). */
	Angle,
	/** Area (dimensions). */
	Area
}
