/*
 * Converts the four scale types to and from OBX strings identical to the constant names, and hands
 * out a lazily cached AttributeParser that delegates to fromOBXString.
 */
package egr.eai.basket.pricing;

import egr.eai.util.xml.AttributeParser;

public enum ScaleType {
	None,
	FromScale,
	ToScale,
	IntervalScale;
	
	public String toOBXString() {
		switch (this) {
		case None:		return "None";
		case FromScale:		return "FromScale";
		case ToScale:		return "ToScale";
		case IntervalScale:	return "IntervalScale";
		}
		// Reached only if a constant is added without a matching case.
		throw new AssertionError();
	}

	/**
	 * Case-sensitive; an unknown string throws IllegalArgumentException, and null throws
	 * NullPointerException.
	 */
	public static ScaleType fromOBXString(String str) throws IllegalArgumentException {
		switch (str) {
		case "None":	   	return None;
		case "FromScale":	return FromScale;
		case "ToScale":		return ToScale;
		case "IntervalScale":	return IntervalScale;
		}
		throw new IllegalArgumentException("str: invalid scale type: " + str);
	}

	/**
	 * Volatile, so a parser created by one thread is seen fully built by others.
	 */
	private static volatile AttributeParser<ScaleType> s_parser;

	public static AttributeParser<ScaleType> parser()
	{
		AttributeParser<ScaleType> parser = s_parser;
		if (parser == null) {
			s_parser = parser = new AttributeParser<ScaleType>() {
				@Override public ScaleType parse(String str) throws IllegalArgumentException {
					return fromOBXString(str);
				}
			};
		}
		return parser;
	}

}
