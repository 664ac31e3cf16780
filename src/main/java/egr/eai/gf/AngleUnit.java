/*
 * Binds each angle unit to its XML attribute value, "deg" or "rad", and converts back, with a
 * lazily built AttributeParser cached in a volatile static field.
 */
package egr.eai.gf;

import egr.eai.util.xml.AttributeParser;

/** used when user is asked to input angle to tell if he uses Degrees and/or Radians */
public enum AngleUnit
{
	Degrees("deg"),
	Radians("rad");

	AngleUnit(String xmlValue)
    {
	    m_xmlValue = xmlValue;
    }
	
	private final String m_xmlValue;
	public String getXMLValue()
	{
	    return m_xmlValue;
	}
	
	/**
	 * Exact, case-sensitive match; "Deg" or any other text throws IllegalArgumentException, and
	 * null throws NullPointerException from the string switch.
	 */
	public static AngleUnit fromXMLValue(String xmlValue)
	    throws IllegalArgumentException
	{
	    switch (xmlValue)
	    {
	        case "deg":
	            return Degrees;
	        case "rad":
	            return Radians;
	        default:
	            throw new IllegalArgumentException("str: invalid angle unit: " + xmlValue);
	    }
	}
	
	public static AttributeParser<AngleUnit> parser()
	{
	    // The local copy reads the volatile field once; racing first calls may each store a
	    // parser, and all of them forward to fromXMLValue.
	    AttributeParser<AngleUnit> parser = AngleUnit.s_parser;
	    
	    if (parser == null)
	    {
	        parser = new AttributeParser<AngleUnit>()
            {
                public AngleUnit parse(String xmlValue)
                    throws IllegalArgumentException
                {
                    return AngleUnit.fromXMLValue(xmlValue);
                }
            };
            
            AngleUnit.s_parser = parser;
	    }
	    
	    return parser;
	}
	
	private static volatile AttributeParser<AngleUnit> s_parser;
}
