package egr.eai.dsr;

import egr.eai.util.xml.AttributeParser;

public enum ProductDbType
{

	/** Undefined. */
	Undefined,

	/** Product does not participate in any product database. */
	None,

	/** Product participates in some unspecified product database. */
	Other,

	/** Product is part of the ePDF product database. */
	EPDF,
	
	/** Product is part of the ePL product database. */
	EPL,
	
	/** Product is part of the OCD product database. */
	OCD;


	/**
	 * Converts this product database enumeration value to an all-lowercase
	 * identifier that can be used within OBX files.
	 * @return
	 * an all-lowercase string representing this product database value.
	 */
	public String toOBXString()
	{
		// Each value maps to exactly one lowercase token. These tokens must stay in step with
		// fromOBXString so that values round-trip.
		switch (this)
		{
		case Undefined:	return "undef";
		case None:		return "none";
		case Other:		return "other";
		case EPDF:		return "epdf";
		case EPL:		return "epl";
		case OCD:		return "ocd";
		default:
			// Reached only if a constant is added without a matching case here.
			throw new AssertionError();
		}
	}
	
	
	/**
	 * Parses a product database enumeration value from an all-lowercase
	 * identifier such as appearing in OBX files.
	 * @param str
	 * a string of all-lowercase characters representing a product database
	 * enumeration value.
	 * @return
	 * a product database value.
	 * @throws IllegalArgumentException
	 * {@code str} did not contain a sequence of lowercase characters that could
	 * be interpreted as a product database enumeration value.
	 */
	public static ProductDbType fromOBXString(String str)
		throws IllegalArgumentException
	{
		// Matching is exact and case-sensitive, so "EPL" is rejected. A null str throws
		// NullPointerException from the string switch.
		switch (str)
		{
		case "undef":	return Undefined;
		case "none":	return None;
		case "other":	return Other;
		case "epdf":	return EPDF;
		case "epl":		return EPL;
		case "ocd":		return OCD;
		default:
			throw new IllegalArgumentException("str: invalid product DB type: " + str);
		}
	}


	public static AttributeParser<ProductDbType> parser()
	{
		// Lazy initialization without locking. Concurrent first calls may each build a parser and
		// the last write wins, which is harmless because all of them behave the same.
		AttributeParser<ProductDbType> parser = s_parser;
		if (parser == null)
		{
			parser = new AttributeParser<ProductDbType>()
			{
				@Override
				public ProductDbType parse(String str)
					throws IllegalArgumentException
				{
					return ProductDbType.fromOBXString(str);
				}
			};
			
			s_parser = parser;
		}
		
		return parser;
	}
	
	
	private static volatile AttributeParser<ProductDbType> s_parser;
	
	
}
