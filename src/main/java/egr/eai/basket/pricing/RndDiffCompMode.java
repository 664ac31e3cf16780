/*
 * Maps the three rounding-difference compensation modes to and from OBX strings that equal the
 * constant names. parser() caches one AttributeParser that delegates to fromOBXString.
 */
package egr.eai.basket.pricing;

import egr.eai.util.xml.AttributeParser;

public enum RndDiffCompMode
{
	None,
	LargestValue,
	Distribute;

	public String toOBXString() {
		switch (this) {
		case None:			return "None";
		case LargestValue:		return "LargestValue";
		case Distribute:		return "Distribute";
		}
		// Reached only for a constant that has no case; the constant is put in the error.
		throw new AssertionError(this);
	}

	/**
	 * An unknown or differently cased string throws IllegalArgumentException, and a null one
	 * throws NullPointerException.
	 */
	public static RndDiffCompMode fromOBXString(String str) throws IllegalArgumentException {
		switch (str) {
		case "None":	return None;
		case "LargestValue":	return LargestValue;
		case "Distribute":	return Distribute;
		}
		throw new IllegalArgumentException("str: invalid rounding difference compensation mode: " + str);
	}

	/**
	 * A race on first use may create more than one parser, and each behaves the same.
	 */
	private static volatile AttributeParser<RndDiffCompMode> s_parser;

	public static AttributeParser<RndDiffCompMode> parser()
	{
		AttributeParser<RndDiffCompMode> parser = s_parser;
		if (parser == null) {
			s_parser = parser = new AttributeParser<RndDiffCompMode>() {
				@Override public RndDiffCompMode parse(String str) throws IllegalArgumentException {
					return fromOBXString(str);
				}
			};
		}
		return parser;
	}

}
