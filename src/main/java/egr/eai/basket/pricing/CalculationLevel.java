package egr.eai.basket.pricing;

import egr.eai.util.xml.AttributeParser;

public enum CalculationLevel {
    Item,
    Document,
    SetArticle,
    ItemGroup,
    ConditionGroup,
    Aggregate;


    /** Determines whether this is an aggregating calculation level, i.e. any level other than
      * `Item`.
      */
    public boolean isAggregating() {
        // Every level except Item aggregates, so a newly added constant counts as aggregating
        // unless this check changes.
        return this != Item;
    }


    /** Determines whether this is an abstract calculation level (condition group or aggregate).
      */
    public boolean isAbstract() {
        // The abstract levels are a subset of the aggregating ones, since neither is Item.
        return this == ConditionGroup || this == Aggregate;
    }


    public String toOBXString() {
        switch (this) {
            case Item:
                return "Item";
            case Document:
                return "Document";
            case SetArticle:
                return "SetArticle";
            case ItemGroup:
                return "ItemGroup";
            case ConditionGroup:
                // ConditionGroup is written as "CondGroup", not its constant name, so name() and
                // valueOf() cannot replace these two methods.
                return "CondGroup";
            case Aggregate:
                return "Aggregate";
            default:
                throw new AssertionError();
        }
    }


    public static CalculationLevel fromOBXString(String str)
    throws IllegalArgumentException {
        // A null str throws NullPointerException from the String switch; "ConditionGroup" is
        // rejected, and only "CondGroup" maps to that level.
        switch (str) {
            case "Item":
                return Item;
            case "Document":
                return Document;
            case "SetArticle":
                return SetArticle;
            case "ItemGroup":
                return ItemGroup;
            case "CondGroup":
                return ConditionGroup;
            case "Aggregate":
                return Aggregate;
            default:
                throw new IllegalArgumentException("str: invalid calculation level: " + str);
        }
    }



    private static volatile AttributeParser<CalculationLevel> s_parser;

    /** Gets the shared parser instance, created on first use.  This parser expects the string
      * returned by `toOBXString()` on the enum constants as values.
      */
    public static AttributeParser<CalculationLevel> parser() {
        // Lazy creation without locking: concurrent first calls may create several stateless
        // parsers, and any of them is correct.
        AttributeParser<CalculationLevel> parser = s_parser;
        if (parser == null) {
            parser = new AttributeParser<CalculationLevel>() {
                @Override
                public CalculationLevel parse(String str)
                throws IllegalArgumentException {
                    return fromOBXString(str);
                }
            };
            s_parser = parser;
        }
        return parser;
    }
}
