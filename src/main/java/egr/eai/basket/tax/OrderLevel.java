package egr.eai.basket.tax;

import egr.eai.util.xml.AttributeParser;

public enum OrderLevel {

    Undef,
    Unit,
    Position,
    Header,
    None;


    /**
     * Lower-case OBX spelling; must stay the exact inverse of fromOBXValue so values round-trip.
     */
    public String getOBXValue() {
        switch(this) {
        case Undef:
            return "undef";
        case Unit:
            return "unit";
        case Position:
            return "position";
        case Header:
            return "header";
        case None:
            return "none";

        default:
            throw new AssertionError();
        }
    }
    /**
     * Parses the string representation of an order level for a tax type in OBX.
     * @param str The OBX value.
     * @return The matching order level.
     * @throws IllegalArgumentException If the value is not a known order level.
     */
    public static OrderLevel fromOBXValue(String str)
        throws IllegalArgumentException
    {
        // Matching is case-sensitive, so "Unit" is rejected; a null str throws
        // NullPointerException from the string switch.
        switch(str) {
        case "undef":
            return Undef;
        case "unit":
            return Unit;
        case "position":
            return Position;
        case "header":
            return Header;
        case "none":
            return None;

        default:
            throw new IllegalArgumentException("str: invalid order level: " + str);
        }
    }


    private static volatile AttributeParser<OrderLevel> s_parser;

    /**
     * Lazy creation without locking: concurrent callers may each build a parser, which does no
     * harm since they behave the same; volatile publishes the instance fully built.
     */
    public static AttributeParser<OrderLevel> parser() {
        AttributeParser<OrderLevel> result = s_parser;
        if (result == null) {
            result = new AttributeParser<OrderLevel>() {
                @Override
                public OrderLevel parse(String val) throws IllegalArgumentException {
                    return OrderLevel.fromOBXValue(val);
                }
            };
            s_parser = result;
        }
        return result;
    }
}
