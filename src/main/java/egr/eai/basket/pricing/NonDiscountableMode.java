/*
 * Maps the four non-discountable modes to and from OBX attribute strings that spell each
 * constant's name. parser() lazily creates and caches one AttributeParser that delegates to
 * fromOBXString.
 */
package egr.eai.basket.pricing;

import egr.eai.util.xml.AttributeParser;

public enum NonDiscountableMode
{
	Ignore,
	Hide,
	NoAmount,
	ReadOnly;

	public String toOBXString() {
		switch (this) {
		case Ignore:		return "Ignore";
		case Hide:			return "Hide";
		case NoAmount:		return "NoAmount";
		case ReadOnly:		return "ReadOnly";
		}
		// Passing the constant makes the error name any mode that was added without a case.
		throw new AssertionError(this);
	}

	/**
	 * An unknown spelling, such as "hide" in lower case, throws IllegalArgumentException.
	 */
	public static NonDiscountableMode fromOBXString(String str) throws IllegalArgumentException {
		switch (str) {
		case "Ignore":	return Ignore;
		case "Hide":	return Hide;
		case "NoAmount":	return NoAmount;
		case "ReadOnly":	return ReadOnly;
		}
		throw new IllegalArgumentException("invalid non-discountable mode: " + str);
	}

	/**
	 * Volatile, so a parser set by one thread is seen fully built by others; a race only creates
	 * duplicates that behave alike.
	 */
	private static volatile AttributeParser<NonDiscountableMode> s_parser;

	public static AttributeParser<NonDiscountableMode> parser()
	{
		AttributeParser<NonDiscountableMode> parser = s_parser;
		if (parser == null) {
			s_parser = parser = new AttributeParser<NonDiscountableMode>() {
				@Override public NonDiscountableMode parse(String str) throws IllegalArgumentException {
					return fromOBXString(str);
				}
			};
		}
		return parser;
	}

}
