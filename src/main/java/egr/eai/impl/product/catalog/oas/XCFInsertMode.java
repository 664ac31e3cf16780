/*
 * Insert modes of XCF catalog entries, each pairing an XCF code string with a distinct
 * power-of-two flag bit so that modes can be combined into a Flags set. fromXCFValue maps a code
 * to its constant through a map built on first use, and fromOrdinal maps a declaration index back
 * to its constant.
 */
package egr.eai.impl.product.catalog.oas;

import egr.generic.Flag;
import egr.generic.Flags;
import egr.generic.InvalidOrdinalEnumValueException;

import java.util.HashMap;
import java.util.Locale;

enum XCFInsertMode implements Flag<XCFInsertMode>
{
    /**
     * Undefined has the empty code and bit 0; it is left out of the code map, so fromXCFValue
     * never returns it.
     */
    Undefined("", 0),
    Standard("S", 1),
    Preconfiguration("P", 2),
    Symbol("Y", 4),
    MethodCall("MC", 8),
    PartialPlanning("PD", 16),
    Geometry("G", 32),
    Hierarchy("H", 64),
    AttrSel("A", 128),
    Block("B", 256),
    CADBlock("C", 512),
    MetaPlanning("MP", 1024),
    AutoLispScript("LS", 2048),
    FunctionCall("FC", 4096),
    PEContainer("PEC", 8192);

    private final String m_xcfValue;

    private final int m_flagBit;

    private final Flags<XCFInsertMode> m_flags;

    private XCFInsertMode(final String xcfValue, final int flagBit)
    {
        m_xcfValue = xcfValue;

        m_flagBit = flagBit;

        // A one-mode Flags set built once per constant and returned by flags().
        m_flags = new Flags<>(this);
    }

    String getXCFValue()
    {
        return m_xcfValue;
    }

    public int value()
    {
        return m_flagBit;
    }

    public Flags<XCFInsertMode> flags()
    {
        return m_flags;
    }

    static XCFInsertMode fromOrdinal(int ordinal)
        throws InvalidOrdinalEnumValueException
    {
        // Ordinals run from 0 to 14, so 14 yields PEContainer and 15 throws.
        if (ordinal >= 0 && ordinal < s_values.length)
            return s_values[ordinal];
        else
            throw new InvalidOrdinalEnumValueException(ordinal);
    }

    static XCFInsertMode fromXCFValue(final String xcfValue)
        throws IllegalArgumentException
    {
        // Threads racing on first use may each build an identical map; the volatile write
        // publishes only a fully filled one.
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

        // String keys match exactly, so "mc" or an empty string is rejected with
        // IllegalArgumentException.
        final XCFInsertMode insertMode = byXCFValue.get(xcfValue);

        if (insertMode != null)
            return insertMode;
        else
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                "'%s' is not a valid insert type", xcfValue));
    }

    private static final XCFInsertMode[] s_values = values();

    private static volatile HashMap<String, XCFInsertMode> s_byXCFValue;
}
