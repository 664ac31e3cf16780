/*
 * Converts the four pricing line types to and from their OBX attribute strings. It also hands out
 * a shared AttributeParser that turns an attribute string into a constant by calling
 * fromOBXString.
 */
package egr.eai.basket.pricing;

import egr.eai.util.xml.AttributeParser;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "LineType")
public enum LineType {
	Condition,
	Subtotal,
	Text,
	CalculationBreak;

	public String toOBXString() {
		switch (this) {
		case Condition:		   		return "Condition";
		case Subtotal:		   		return "Subtotal";
		case Text:			   		return "Text";
		case CalculationBreak:		return "CalculationBreak";
		}
		// Reached only if a constant is added without a matching case above.
		throw new AssertionError();
	}

	/**
	 * Matching is case-sensitive, and a null str makes the string switch throw
	 * NullPointerException.
	 */
	public static LineType fromOBXString(String str) throws IllegalArgumentException {
		switch (str) {
		case "Condition":		return Condition;
		case "Subtotal":		return Subtotal;
		case "Text":			return Text;
		case "CalculationBreak":	return CalculationBreak;
		}
		throw new IllegalArgumentException("str: invalid line type: " + str);
	}

	private static volatile AttributeParser<LineType> s_parser;

	/**
	 * Concurrent first calls may each build a parser, and the last write wins; each instance only
	 * delegates to fromOBXString.
	 */
	public static AttributeParser<LineType> parser()
	{
		AttributeParser<LineType> parser = s_parser;
		if (parser == null) {
			s_parser = parser = new AttributeParser<LineType>() {
				@Override public LineType parse(String str) throws IllegalArgumentException {
					return fromOBXString(str);
				}
			};
		}
		return parser;
	}

}
