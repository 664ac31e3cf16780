package egr.eai.gf;

public enum GroupSelType
{
	/**
	 * Undefined is declared first, so its ordinal is 0.
	 */
	Undefined,    // invalid type (default flag)
	List,         // last group as list
	Restore,      // last group with reference line
	AtLine,       // all objects at a line
	Between,      // area between lines
	Area;         // area from previous area selection
}
