/*
 * Models the three coordinate axes as single-bit flags and maps int bit masks to axis sets. Each
 * constant owns its one-element Flags set, and the eight possible combinations of X, Y and Z are
 * kept as shared constants. flag turns a single bit back into an axis, while flags turns any mask
 * into a set, reusing those constants for masks 0 to 7 and handing other values to Flags.decode.
 */
package egr.eai.types;

import egr.generic.Flag;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlType;

@XmlType (name = "Axis")
public enum Axis
    implements Flag<Axis>
{
    // Each value is a distinct bit, so OR-ing them gives masks 0 to 7, all covered by the
    // constants below.
    X           (0x00000001),
    Y           (0x00000002),
    Z           (0x00000004),
    ;

    public static final Flags<Axis> NoAxis     = Flags.empty();
    // Enum constants are built before these static fields, so X.flags() already holds the set made
    // in the constructor.
    public static final Flags<Axis> XAxis       = X.flags();
    public static final Flags<Axis> YAxis       = Y.flags();
    public static final Flags<Axis> ZAxis       = Z.flags();
    public static final Flags<Axis> XYAxes      = new Flags<> (X, Y);
    public static final Flags<Axis> XZAxes      = new Flags<> (X, Z);
    public static final Flags<Axis> YZAxes      = new Flags<> (Y, Z);
    public static final Flags<Axis> AllAxes     = new Flags<> (X, Y, Z);

    private final int m_value;
    private final Flags<Axis> m_flags;

    private Axis (int value)
    {
        m_value = value;
        // Each constant builds its own one-element set once, and flags() returns that same set
        // every time.
        m_flags = new Flags<> (this);
    }

    @Override public int value ()                                   { return m_value;               }
    @Override public Flags<Axis> flags ()                           { return m_flags;               }

    // Only exact single-bit values match; a combined mask such as 3 gives null, not an axis.
    public static Axis flag (int value)
    {
        switch (value) {
            case 0x00000001:                                                        return X;
            case 0x00000002:                                                        return Y;
            case 0x00000004:                                                        return Z;
            default:                                                                return null;
        }
    }

    // For example, 5 is bit 1 plus bit 4, so it returns the shared XZAxes set; a value such as 8
    // goes to Flags.decode.
    public static Flags<Axis> flags (int value)
    {
        switch (value) {
            case 0x00000000:                                                        return NoAxis;
            case 0x00000001:                                                        return XAxis;
            case 0x00000002:                                                        return YAxis;
            case 0x00000003:                                                        return XYAxes;
            case 0x00000004:                                                        return ZAxis;
            case 0x00000005:                                                        return XZAxes;
            case 0x00000006:                                                        return YZAxes;
            case 0x00000007:                                                        return AllAxes;
            default:                                                                return Flags.decode (Axis.class, value);
        }
    }
}
