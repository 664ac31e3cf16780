/*
 * Holds an immutable RGB color whose three float components are clamped into 0 to 1 at
 * construction. It renders as "#RRGGBB" or bare hex by scaling each component to 0 to 255. Exact
 * equality and hashing sit beside a tolerant eq, and it also offers scaling and building a color
 * from three half-precision values.
 */
package egr.eai.types;

import egr.epr.ieee754.Binary16;
import egr.generic.Algorithm;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType (name = "Color")
public final class Color
{
    @XmlAttribute public final float red;
    @XmlAttribute public final float green;
    @XmlAttribute public final float blue;

    // The one-argument constructor gives a grey, so BLACK and WHITE set all three components to 0
    // and 1.
    public static final Color BLACK = new Color (0.0f);
    public static final Color RED   = new Color (1.0f, 0.0f, 0.0f);
    public static final Color GREEN = new Color (0.0f, 1.0f, 0.0f);
    public static final Color BLUE  = new Color (0.0f, 0.0f, 1.0f);
    public static final Color WHITE = new Color (1.0f);

    // Upper-case digits, so components render as, for example, "FF" rather than "ff".
    private final static char[] s_hexDigits =
    {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    public Color (float v)
    {
        float vv = clamp (v);
        red = vv;
        green = vv;
        blue = vv;
    }

    public Color (float r, float g, float b)
    {
        red = clamp (r);
        green = clamp (g);
        blue = clamp (b);
    }

    @Override
    public String toString ()
    {
        // Seven chars: the '#' and two hex digits per component; RED gives "#FF0000".
        char[] s = new char[7];

        s[0] = '#';
        fmtColCompAsInt (s, 1, red);
        fmtColCompAsInt (s, 3, green);
        fmtColCompAsInt (s, 5, blue);

        return new String (s);
    }

    @Override
    public boolean equals (Object obj)
    {
        if (!(obj instanceof Color)) {
            return false;
        }

        final Color other = (Color) obj;
        // Exact float comparison; use eq for comparison through Algorithm.gEQ.
        return (red == other.red) && (green == other.green) && (blue == other.blue);
    }

    @Override
    public int hashCode ()
    {
        int hash = 5;

        // clamp returns 0.0f for any v <= 0, so -0.0f is stored as positive zero and this
        // bit-based hash agrees with the == test in equals.
        hash = 79 * hash + Float.floatToIntBits (red);
        hash = 79 * hash + Float.floatToIntBits (green);
        hash = 79 * hash + Float.floatToIntBits (blue);
        return hash;
    }

    public String toHexString ()
    {
        char[] s = new char[6];
        fmtColCompAsInt (s, 0, red);
        fmtColCompAsInt (s, 2, green);
        fmtColCompAsInt (s, 4, blue);

        return new String (s);
    }

    public boolean eq (Color other)
    {
        return Algorithm.gEQ (red, other.red) &&
               Algorithm.gEQ (green, other.green) &&
               Algorithm.gEQ (blue, other.blue);
    }

    public String toString (char delim)
    {
        StringBuilder sb = new StringBuilder (32);

        sb.append (red)
          .append (delim)
          .append (green)
          .append (delim)
          .append (blue);

        return sb.toString ();
    }

    public Color mul (float s)
    {
        // The products are clamped again, so scaling a mid grey by 3 saturates each component at
        // 1.
        return new Color (red * s, green * s, blue * s);
    }

    // Reads only indices 0 to 2, as red, green and blue; the array needs at least three entries.
    public static Color fromRGB (Binary16[] vals)
    {
        return new Color (vals[0].floatValue (),
                          vals[1].floatValue (),
                          vals[2].floatValue ());
    }

    private static float clamp (float v)
    {
        return (v <= 0.0f) ? 0.0f : (v > 1.0f) ? 1.0f :  v;
    }

    private static void fmtColCompAsInt (char[] buf, int start, float v)
    {
        // Clamping keeps b within 0 to 255, so both nibbles index the 16 digits; 0.5f gives
        // round(127.5) = 128, written as "80".
        int b = java.lang.Math.round (v * 255);

        buf[start++] = s_hexDigits[b >>> 4];
        buf[start]   = s_hexDigits[b & 0x0F];
    }
}
