package egr.eai.basket;

import egr.eai.util.xml.AttributeParser;

/**
*All possible values that are related to the begin of rounding
*/
public enum
SwedishRoundingBegin
{
    /** No such value */
    Undefined,
    
    /** Swedish rounding disabled */
    None,    

    /** Swedish rounding begins with single sales price */
    SingleSalesPrice,

    /** Swedish rounding begins with total position net price (in case Net calculation) */
    TotalPositionNetPrice;
    
    //
    //public methods
    //
    /**
    *Delivers the string that represents this value that is used in the OBX file.
    */
    public String
    toOBXString()
    {
        // Each string equals the constant name, and fromOBXString accepts exactly these, so the
        // two methods round-trip.
        switch (this)
        {
            case Undefined:
                return "Undefined";
                
            case None:
                return "None";
                
            case SingleSalesPrice:
                return "SingleSalesPrice";

            case TotalPositionNetPrice:
                return "TotalPositionNetPrice";
                
            default:
                throw new AssertionError();
        }//switch
    }//toOBXString

    /**
    *Delivers the enum value related to the given OBX xml string value.
    */
    public static SwedishRoundingBegin
    fromOBXString(String str) throws IllegalArgumentException
    {
        // Matching is case-sensitive; a null str throws NullPointerException from the string
        // switch.
        switch (str)
        {
            case "Undefined":
                return Undefined;
                
            case "None":
                return None;            

            case "SingleSalesPrice":
                return SingleSalesPrice;
                
            case "TotalPositionNetPrice":
                return TotalPositionNetPrice;
                
            default:
                throw new IllegalArgumentException("str: invalid begin of swedish rounding: " + str);
        }//switch
    }//fromOBXString
    
    //
    //static methods
    //
    public static AttributeParser<SwedishRoundingBegin>
    parser()
    {
        AttributeParser<SwedishRoundingBegin> p = s_parser;
        // Built on first use; concurrent first calls may each build one, and whichever is stored
        // last is kept.
        if (p == null)
        {
            p = new AttributeParser<SwedishRoundingBegin>()
            {
                @Override public SwedishRoundingBegin
                parse(String s) throws IllegalArgumentException
                {
                    // Undefined is accepted by fromOBXString but rejected as an attribute value,
                    // so parsed attributes are never Undefined.
                    SwedishRoundingBegin v = fromOBXString(s);
                    if (v == Undefined) throw new IllegalArgumentException();
                    return v;
                }//parse
            };//new AttributeParser
            
            s_parser = p;
        }//if
        return p;
    }//parser
    
    private static volatile AttributeParser<SwedishRoundingBegin> s_parser = null;
    
}//enum SwedishRoundingBegin
