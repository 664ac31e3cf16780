/*
 * Converts the nine print control settings to and from OBX attribute strings, each identical to
 * its constant's name. parser() lazily caches one AttributeParser that calls fromOBXString, so XML
 * attribute readers share a single converter.
 */
package egr.eai.basket.pricing;

import egr.eai.util.xml.AttributeParser;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PrintControl")
public enum PrintControl {
	Never,
	PositionAlways,
	PositionNonZero,
	PositionChanged,
	PositionChangedNonZero,
	HeaderAlways,
	HeaderNonZero,
	HeaderChanged,
	HeaderChangedNonZero;
	
	/**
	 * Because the strings are literals, renaming a constant alone leaves its OBX spelling as it
	 * was.
	 */
	public String toOBXString() {
		switch (this) {
		case Never:		   			return "Never";
		case PositionAlways:		return "PositionAlways";
		case PositionNonZero:		return "PositionNonZero";
		case PositionChanged:		return "PositionChanged";
		case PositionChangedNonZero:	return "PositionChangedNonZero";
		case HeaderAlways:		   	return "HeaderAlways";
		case HeaderNonZero:	   		return "HeaderNonZero";
		case HeaderChanged:	   		return "HeaderChanged";
		case HeaderChangedNonZero:	return "HeaderChangedNonZero";
		}   
		// Reached only if a constant is added without a case above.
		throw new AssertionError();
	}

	/**
	 * Matching is exact and case-sensitive; "never" or a null str is rejected, the first with
	 * IllegalArgumentException and the second with NullPointerException from the string switch.
	 */
	public static PrintControl fromOBXString(String str) throws IllegalArgumentException {
		switch (str) {
		case "Never":		return Never;
		case "PositionAlways":	return PositionAlways;
		case "PositionNonZero":	return PositionNonZero;
		case "PositionChanged":	return PositionChanged;
		case "PositionChangedNonZero":	return PositionChangedNonZero;
		case "HeaderAlways":	return HeaderAlways;
		case "HeaderNonZero":	return HeaderNonZero;
		case "HeaderChanged":	return HeaderChanged;
		case "HeaderChangedNonZero":	return HeaderChangedNonZero;
		}   
		throw new IllegalArgumentException("str: invalid print control: " + str);
	}

	/**
	 * Volatile, so other threads see a fully built parser; concurrent first calls may each create
	 * one, which does no harm because all of them behave alike.
	 */
	private static volatile AttributeParser<PrintControl> s_parser;

	public static AttributeParser<PrintControl> parser()
	{
		AttributeParser<PrintControl> parser = s_parser;
		if (parser == null) {
			s_parser = parser = new AttributeParser<PrintControl>() {
				@Override public PrintControl parse(String str) throws IllegalArgumentException {
					return fromOBXString(str);
				}
			};
		}
		return parser;
	}

}
