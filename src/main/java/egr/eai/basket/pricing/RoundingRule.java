/*
 * Converts the four rounding rules to and from OBX attribute strings spelled like the constant
 * names, and lazily caches a shared AttributeParser for reading them from XML attributes. Writing
 * a rule with toOBXString and reading it with fromOBXString returns the same constant.
 */
package egr.eai.basket.pricing;

import egr.eai.util.xml.AttributeParser;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RoundingRule")
public enum RoundingRule {
	NoRounding,
	RoundToNearest,
	RoundUp,
	RoundDown;
	
	public String toOBXString() {
		switch (this) {
		case NoRounding:		return "NoRounding";
		case RoundToNearest:		return "RoundToNearest";
		case RoundUp:		   		return "RoundUp";
		case RoundDown:		   		return "RoundDown";
		}
		// Reached only if a constant is added without a matching case.
		throw new AssertionError();
	}

	/**
	 * Case-sensitive: "RoundUp" is accepted and "roundup" throws IllegalArgumentException; a null
	 * str throws NullPointerException from the switch.
	 */
	public static RoundingRule fromOBXString(String str) throws IllegalArgumentException {
		switch (str) {
		case "NoRounding":	return NoRounding;
		case "RoundToNearest":	return RoundToNearest;
		case "RoundUp":		return RoundUp;
		case "RoundDown":	return RoundDown;
		}
		throw new IllegalArgumentException("str: invalid rounding rule: " + str);
	}

	/**
	 * Volatile publication lets every thread see a fully built parser.
	 */
	private static volatile AttributeParser<RoundingRule> s_parser;

	public static AttributeParser<RoundingRule> parser()
	{
		AttributeParser<RoundingRule> parser = s_parser;
		if (parser == null) {
			s_parser = parser = new AttributeParser<RoundingRule>() {
				@Override public RoundingRule parse(String str) throws IllegalArgumentException {
					return fromOBXString(str);
				}
			};
		}
		return parser;
	}

}
