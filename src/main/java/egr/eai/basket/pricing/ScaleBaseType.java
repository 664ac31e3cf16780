/*
 * Converts scale base types to and from OBX attribute strings and caches an AttributeParser for
 * them. Invalid is the one constant that has no OBX spelling: it can be neither written nor
 * parsed.
 */
package egr.eai.basket.pricing;

import egr.eai.util.xml.AttributeParser;

public enum ScaleBaseType
{
	Invalid,
	None,
	Value,
	Quantity,
	GrossWeight,
	NetWeight,
	Volume;
	
	/**
	 * Invalid has no case, so calling this on Invalid throws AssertionError.
	 */
	public String toOBXString() {
		switch (this) {
		case None:		return "None";
		case Value:		return "Value";
		case Quantity:	return "Quantity";
		case GrossWeight:	return "GrossWeight";
		case NetWeight:	return "NetWeight";
		case Volume:	return "Volume";
		}
		throw new AssertionError();
	}

	/**
	 * Never returns Invalid; the string "Invalid" throws IllegalArgumentException like any other
	 * unknown text.
	 */
	public static ScaleBaseType fromOBXString(String str) throws IllegalArgumentException {
		switch (str) {
		case "None":		return None;
		case "Value":	return Value;
		case "Quantity":	return Quantity;
		case "GrossWeight":	return GrossWeight;
		case "NetWeight":	return NetWeight;
		case "Volume":	return Volume;
		}
		throw new IllegalArgumentException("str: invalid scale base type: " + str);
	}

	/**
	 * Lazily created; concurrent first calls may each make a parser, and all of them just call
	 * fromOBXString.
	 */
	private static volatile AttributeParser<ScaleBaseType> s_parser;

	public static AttributeParser<ScaleBaseType> parser()
	{
		AttributeParser<ScaleBaseType> parser = s_parser;
		if (parser == null) {
			s_parser = parser = new AttributeParser<ScaleBaseType>() {
				@Override public ScaleBaseType parse(String str) throws IllegalArgumentException {
					return fromOBXString(str);
				}
			};
		}
		return parser;
	}

}
