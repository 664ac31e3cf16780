/*
 * Area units with conversion to and from XML attribute values and a lazily created, cached
 * AttributeParser. Only the seven named units, mm2 through sq_yd, have XML values; the
 * underscore-prefixed constants have none.
 */
package egr.eai.gf;

import egr.eai.util.xml.AttributeParser;

public enum AreaUnit
{
	MM2 , CM2, DM2, M2, SQ_IN, SQ_FT, SQ_YD , _QMM, _QCM, _QDM, _QM;
    
    /**
     * Switches on the constant itself: MM2 gives "mm2", SQ_FT gives "sq_ft"; _QMM, _QCM, _QDM and
     * _QM fall to default and throw AssertionError.
     */
    public String getXMLValue()
    {
        switch (this)
        {
            case MM2:
                return "mm2";
            case CM2:
                return "cm2";
            case DM2:
                return "dm2";
            case M2:
                return "m2";
            case SQ_IN:
                return "sq_in";
            case SQ_FT:
                return "sq_ft";
            case SQ_YD:
                return "sq_yd";
            default:
                throw new AssertionError(name() + " cannot be converted to XML value");
        }
    }
    
    /**
     * Inverse of getXMLValue for the seven mapped units, so fromXMLValue(SQ_IN.getXMLValue())
     * returns SQ_IN; unknown text throws IllegalArgumentException and null throws
     * NullPointerException.
     */
    public static AreaUnit fromXMLValue(String xmlValue)
        throws IllegalArgumentException
    {
        switch (xmlValue)
        {
            case "mm2":
                return MM2;
            case "cm2":
                return CM2;
            case "dm2":
                return DM2;
            case "m2":
                return M2;
            case "sq_in":
                return SQ_IN;
            case "sq_ft":
                return SQ_FT;
            case "sq_yd":
                return SQ_YD;
            default:
                throw new IllegalArgumentException("str: invalid area unit: " + xmlValue);
        }
    }
    
    public static AttributeParser<AreaUnit> parser()
    {
        // Reads the volatile cache once and builds a new delegating parser only while it is still
        // null.
        AttributeParser<AreaUnit> parser = AreaUnit.s_parser;
        
        if (parser == null)
        {
            parser = new AttributeParser<AreaUnit>()
            {
                public AreaUnit parse(String xmlValue)
                    throws IllegalArgumentException
                {
                    return AreaUnit.fromXMLValue(xmlValue);
                }
            };
            
            AreaUnit.s_parser = parser;
        }
        
        return parser;
    }

    private static volatile AttributeParser<AreaUnit> s_parser;
}
