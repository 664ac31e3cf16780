package egr.eai.gf;

/** DCC: defines how object is drawn in detailed view. Used in DXF export, including graphics data files */
public enum DCCMode
{
	/**
	 * Undefined is declared first, so its ordinal is 0.
	 */
	Undefined,    // is default, means that call proc asks instance
	Interactive,
	WholeType,
	NoWholeType;
};
