/*
 * Converts column types to and from the short string codes used in OBX documents, and offers that
 * conversion as an attribute parser that is created once and then reused. getOBXValue and
 * fromOBXValue are inverse mappings over all seven constants.
 */
package egr.eai.basket;

import egr.eai.util.xml.AttributeParser;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ColumnType")
public enum ColumnType
{
    Undefined,
    Builtin,
    Text,
    Number,
    Boolean,
    Image,
    EClass,
    ;

    public String getOBXValue()
    {
        switch (this)
        {
            case Builtin: return "builtin";
            case Text:    return "text";
            case Number:  return "number";
            case Boolean: return "bool";
            case Image:   return "image";
            case EClass:  return "eclass";
            // Only Undefined reaches this branch, so it yields "undef", which fromOBXValue maps
            // back to Undefined.
            default:      return "undef";
        }
    }

    public static ColumnType fromOBXValue(final String value) throws IllegalArgumentException
    {
        final ColumnType type;
        // Matching is exact and case-sensitive, so "Text" throws; a null value throws
        // NullPointerException from the string switch.
        switch (value)
        {
            case "undef":   type = Undefined; break;
            case "builtin": type = Builtin; break;
            case "text":    type = Text; break;
            case "number":  type = Number; break;
            case "bool":    type = Boolean; break;
            case "image":   type = Image; break;
            case "eclass":  type = EClass; break;
            default:
                throw new IllegalArgumentException("str: invalid column type: " + value);
        }
        return type;
    }

    private static volatile AttributeParser<ColumnType> s_parser;

    public static AttributeParser<ColumnType> parser()
    {
        // The volatile field is read once into a local; threads racing here may each build a
        // parser, and any of them works since it holds no state.
        AttributeParser<ColumnType> s_parser = ColumnType.s_parser;

        if (s_parser == null)
        {
            s_parser = new AttributeParser<ColumnType>()
            {
                @Override
                public ColumnType parse(final String value) throws IllegalArgumentException
                {
                    return ColumnType.fromOBXValue(value);
                }
            };
            ColumnType.s_parser = s_parser;
        }
        return s_parser;
    }
}
