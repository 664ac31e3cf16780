/*
 * Item types of XCF catalog entries with their one-letter codes. It uses the same lookup scheme as
 * XCFInsertMode: ordinal lookup through a cached values array, and code lookup through a map built
 * lazily that leaves out Undefined.
 */
package egr.eai.impl.product.catalog.oas;

import egr.generic.InvalidOrdinalEnumValueException;

import java.util.HashMap;
import java.util.Locale;

enum XCFItemType
{
    Undefined(""),
    Article("A"),
    Folder("F"),
    Information("I");

    private final String m_xcfValue;

    private XCFItemType(final String xcfValue)
    {
        m_xcfValue = xcfValue;
    }

    String getXCFValue()
    {
        return m_xcfValue;
    }

    static XCFItemType fromOrdinal(int ordinal)
        throws InvalidOrdinalEnumValueException
    {
        // Valid ordinals are 0 to 3; any other value throws.
        if (ordinal >= 0 && ordinal < s_values.length)
            return s_values[ordinal];
        else
            throw new InvalidOrdinalEnumValueException(ordinal);
    }

    static XCFItemType fromXCFValue(final String xcfValue)
        throws IllegalArgumentException
    {
        // The map is built once and published through the volatile field; a race at most builds it
        // twice with the same contents.
        var byXCFValue = s_byXCFValue;

        if (byXCFValue == null)
        {
            byXCFValue = new HashMap<>();

            for (final var value : values())
            {
                if (value != Undefined)
                    byXCFValue.put(value.getXCFValue(), value);
            }

            s_byXCFValue = byXCFValue;
        }

        // The match is exact and case-sensitive, so "a" does not yield Article.
        final XCFItemType itemType = byXCFValue.get(xcfValue);

        if (itemType != null)
            return itemType;
        else
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                "'%s' is not a valid insert type", xcfValue));
    }

    private static final XCFItemType[] s_values = values();

    private static volatile HashMap<String, XCFItemType> s_byXCFValue;
}
