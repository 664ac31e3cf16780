/*
 * Flag enum of optional calculation features, each carrying a single-bit value, with conversion
 * between feature sets and the comma-separated names used in XML attributes. formatFeatureSet and
 * parseFeatureSet rely on the names from toOBXString and fromOBXString, and parser wraps
 * parseFeatureSet for attribute reading. Unrecognized names map to Unknown instead of failing,
 * while formatting a set that contains Unknown throws AssertionError, since Unknown has no name.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.util.xml.AttributeParser;
import egr.generic.Flag;
import egr.generic.Flags;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;

enum Feature implements Flag<Feature> {

    /**
     * Produced by parsing an unrecognized name. It has no external name and is not part of
     * SUPPORTED.
     */
    Unknown,
    
    /**
     * Support for the level tree algorithm for calculation lines.
     */
    LevelTree,

    /**
     * Support for pricing procedure line fields marking lines as margin lines or excluding
     * them from margin conditions, and corresponding line matching conditions.
     */
    MarginLine,

    /**
     * Support for mutable group condition calculation rules.
     */
    MutableCalcRule;



    static final Flags<Feature> SUPPORTED = new Flags<>(Feature.LevelTree,
                                                        Feature.MarginLine,
                                                        Feature.MutableCalcRule);



    Feature () {
        // Each constant gets bit 1 << ordinal: Unknown 1, LevelTree 2, MarginLine 4,
        // MutableCalcRule 8. Reordering the constants changes these values.
        m_value = 1 << ordinal();
        m_flags = new Flags<>(this);
    }

    
    public int value () { return m_value; }



    public Flags<Feature> flags () { return m_flags; }



    String toOBXString () {
        switch (this) {
        case LevelTree:        return "LevelTree";
        case MarginLine:       return "MarginLine";
        case MutableCalcRule:  return "MutableCalcRule";
        }

        throw new AssertionError();
    }

    static Feature fromOBXString (String name) {
        switch (name) {
        case "LevelTree":       return LevelTree;
        case "MarginLine":      return MarginLine;
        case "MutableCalcRule": return MutableCalcRule;
        }
        return Unknown;
    }

    /**
     * Emits names in declaration order, separated by commas without spaces. For example,
     * {MutableCalcRule, LevelTree} gives "LevelTree,MutableCalcRule". The builder is created only
     * for a second name, and an empty set yields "".
     */
    static String formatFeatureSet (Flags<Feature> features) {
        String resStr = null;
        StringBuilder resBuf = null;

        for (Feature feature : values()) {
            if (features.test(feature)) {
                if (resStr == null) {
                    resStr = feature.toOBXString();
                } else {
                    if (resBuf == null) resBuf = new StringBuilder(resStr);
                    resBuf.append(',').append(feature.toOBXString());
                }
            }
        }

        return resBuf != null ? resBuf.toString() : resStr != null ? resStr : "";
    }

    /**
     * An empty string yields the empty set. After each identifier the next character must be the
     * end of input or a comma: "LevelTree,Foo" gives {LevelTree, Unknown}, while
     * "LevelTree;MarginLine" throws ParseException.
     */
    static Flags<Feature> parseFeatureSet (String str) throws ParseException {
        Flags<Feature> res = Flags.empty();

        final CharacterIterator it = new StringCharacterIterator(str);
        if (it.current() != CharacterIterator.DONE) {
            while (true) {
                final String name = Strings.gParseAnsiCIdentifier(it);
                final Feature feature = fromOBXString(name);
                res = res.set(feature);

                final char ch = it.current();
                if (ch == CharacterIterator.DONE) break;
                if (ch != ',') {
                    throw egr.generic.Util.gNewParseException(it, "',' expected as feature separator");
                }
                it.next();
            }
        }

        return res;
    }

    /**
     * Lazily creates one shared parser that delegates to parseFeatureSet and keeps it in the
     * volatile field.
     */
    static AttributeParser<Flags<Feature>> parser () {
        AttributeParser<Flags<Feature>> res = s_parser;
        if (res == null) s_parser = res = new AttributeParser<>() {
            @Override
            public Flags<Feature> parse (String str) throws ParseException {
                return parseFeatureSet(str);
            }
        };
        return res;
    }



    private final int m_value;
    private final Flags<Feature> m_flags;
    private static volatile AttributeParser<Flags<Feature>> s_parser;
}
