/*
 * Lists the text types a text list row can have, with predicates that group them and a mapping to
 * DescrType for article descriptions. parser() lazily builds one shared AttributeParser that reads
 * the attribute words "short", "long", "variant" and "app". That parser never yields Undefined.
 */
package egr.eai.basket;

import egr.eai.util.xml.AttributeParser;

import javax.xml.bind.annotation.XmlType;

/**
*Purpose: defines possible text types
*/
@XmlType(name="TMTextType")
public enum
TMTextType
{
    Undefined,
    Short,
    Long,
    Features,
    Extra;
    
    //
    //public methods
    //
    public boolean
    isShortOrLongText()
    {
        return ((this == Short) || (this == Long));
    }//isShortOrLongText
    
    public boolean
    isProductDataText()
    {
        // Product data texts are Short, Long and Features. Extra and Undefined are not.
        return (isShortOrLongText() || (this == Features));
    }//isProductDataText

    public DescrType
    getArticleDescriptionType()
    {
        // Undefined maps to DescrType.Default. Every constant has its own case, so no current
        // value reaches the default branch.
        switch (this)
        {
            case Undefined:
                return DescrType.Default;
                
            case Short:
                return DescrType.Short;

            case Long:
                return DescrType.Long;

            case Features:
                return DescrType.Features;
                
            case Extra:
                return DescrType.Extra;
                
            default:
                return null;
        }//switch
    }//getArticleDescriptionType
    
    //
    //static methods
    //
    public static AttributeParser<TMTextType>
    parser()
    {
        // The volatile field makes a published parser visible to other threads. Two threads may
        // each build one and the last write wins, which does no harm because the parser keeps no
        // state.
        AttributeParser<TMTextType> p = s_parser;
        if (p == null)
        {
            p = new AttributeParser<TMTextType>()
            {
                @Override public TMTextType
                parse(String s) throws IllegalArgumentException
                {
                    // Matching is case-sensitive and on attribute words, not constant names:
                    // "variant" gives Features and "app" gives Extra, while "Short" or "Undefined"
                    // throw IllegalArgumentException. A null s makes the string switch throw
                    // NullPointerException.
                    switch (s)
                    {
                        case "short":
                            return Short;

                        case "long":
                            return Long;

                        case "variant":
                            return Features;

                        case "app":
                            return Extra;

                        default:
                            throw new IllegalArgumentException("invalid text type attribute: " + s);
                    }//switch
                }//parse
            };//new AttributeParser
            
            s_parser = p;
        }//if 
        return p;
    }//parser
    
    private static volatile AttributeParser<TMTextType> s_parser = null;
    
}//enum TMTextType
