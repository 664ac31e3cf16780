/*
 * Holds a percentage as an immutable Decimal64 count of hundredths, with NaN as the invalid state
 * that newPercentage and read collapse into the shared INVALID constant. Arithmetic delegates to
 * Decimal64 and passes each result through newPercentage. Multiply and divide rescale by a power
 * of ten because both operands are already in hundredths. Rounding, truncation and formatting use
 * helpers inherited from Value, with three fraction digits by default. XML output writes a "value"
 * attribute only for valid values, and read defaults a missing attribute to NaN, so an invalid
 * value reads back as INVALID.
 */
package egr.eai.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.xml.XML;
import egr.eai.xml.IXMLWriter;
import egr.epr.Checksum;
import egr.epr.ieee754.Decimal;
import egr.epr.ieee754.Decimal64;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Formatter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * <code>Percentage</code> is an immutable number expressed in the context of
 * 100 parts.
 */
@GDCType(
        extensible = false,
        uuid = "9be2297f-95c3-4f62-ba63-20fa2c555bf1",
        module = "egr.eai.rpc.types",
        factoryClass = Percentage.GDCFactory.class
)
public final class Percentage extends Value implements Comparable<Percentage>
{
    /**
     * Shared constants for 0 % and 100 %; because instances are immutable they can be handed out
     * freely.
     */
    public static final Percentage ZERO = new Percentage(Decimal64.ZERO);
    public static final Percentage ONE_HUNDRED = new Percentage(Decimal64.ONE_HUNDRED);

    /**
     * Shared NaN-backed instance that newPercentage and read return for any NaN result; the public
     * constructors still accept NaN and build separate instances.
     */
    public static final Percentage INVALID = new Percentage(Decimal64.NaN);

    /**
     * Default number of fractional digits when constructing a string
     * representation of a {@code Percentage}.
     */
    public static final int DEFAULT_FRACTION_DIGITS = 3;

    /**
     * Element type name reported through getXMLType.
     */
    static final String XML_TYPE = "percentage";

    /**
     * Non-null when set by the Decimal64 constructor, which rejects null; the BigDecimal
     * constructor stores whatever Decimal64.valueOf returns.
     */
    private final Decimal64 m_value;

    /**
     * Formatting data with a "%" marker, shared by every instance and handed to format in
     * formatTo.
     */
    private static final FormatData s_pcFmtData = new FormatData("%");

    public Percentage(Decimal64 value)
    {
        if (value == null) {
            throw new NullArgumentException("value");
        }
        m_value = value;
    }

    /**
     * Unlike the Decimal64 constructor, this one performs no null check of its own and leaves the
     * conversion to Decimal64.valueOf.
     */
    public Percentage(BigDecimal value)
    {
        m_value = Decimal64.valueOf(value);
    }

    /**
     * Compares with Decimal64.equals, unlike isEqual, which uses Decimal64.isEqual; hashCode adds
     * a fixed offset to the same Decimal64 hash, so values equal here hash alike.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Percentage that)) {
            return false;
        }
        return m_value.equals(that.m_value);
    }

    @Override
    public int hashCode()
    {
        return 0x1f1 + m_value.hashCode();
    }

    /**
     * Prints the Decimal64 text followed by a space and a percent sign, or "(invalid)" for NaN.
     */
    @Override
    public String toString()
    {
        if (m_value.isNaN()) {
            return "(invalid)";
        }
        return m_value.toString() + " %";
    }

    /**
     * Formatter passes a precision of -1 when none is given, so "%s" prints three fraction digits
     * while "%.1s" prints one.
     */
    @Override
    public void formatTo(Formatter fmt, int flags, int width, int prec)
    {
        format(fmt, flags, width, (prec >= 0 ? prec : DEFAULT_FRACTION_DIGITS),
                m_value, s_pcFmtData);
    }

    @Override
    public int compareTo(Percentage that)
    {
        return m_value.compareTo(that.m_value);
    }

    @Override
    @GDCElement(id = 1)
    public Decimal64 getValue() { return m_value; }

    @Override
    public boolean isValid()
    {
        return !m_value.isNaN();
    }

    @Override
    public boolean isInvalid()
    {
        return m_value.isNaN();
    }

    @Override
    public boolean isNull()
    {
        return false;
    }

    @Override
    public boolean isZero()
    {
        return m_value.isZero();
    }

    /**
     * NaN is neither zero nor non-zero here, while both infinities count as non-zero.
     */
    @Override
    public boolean isNonZero()
    {
        return switch (m_value.fpClass()) {
            case NaN, PositiveZero, NegativeZero -> false;
            default -> true;
        };
    }

    /**
     * NaN and both signed zeros yield 0.
     */
    @Override
    public int signum()
    {
        return switch (m_value.fpClass()) {
            case PositiveNormal, PositiveSubnormal, PositiveInfinity -> 1;
            case NegativeNormal, NegativeSubnormal, NegativeInfinity -> -1;
            default -> 0;
        };
    }

    /**
     * Zeros and NaN return false here and in isNegative.
     */
    @Override
    public boolean isPositive()
    {
        return switch (m_value.fpClass()) {
            case PositiveNormal, PositiveSubnormal, PositiveInfinity -> true;
            default -> false;
        };
    }

    @Override
    public boolean isNegative()
    {
        return switch (m_value.fpClass()) {
            case NegativeNormal, NegativeSubnormal, NegativeInfinity -> true;
            default -> false;
        };
    }

    @Override
    public boolean isFinite()
    {
        return m_value.isFinite();
    }

    @Override
    public boolean isInfinite()
    {
        return m_value.isInfinite();
    }

    /**
     * Passes -3, the same argument that normalize gives Decimal64.normalize.
     */
    @Override
    public void update(Checksum cs)
    {
        m_value.update(cs, -3);
    }

    @Override
    public void writeAttributes(IXMLWriter writer) throws IOException
    {
        // An invalid value writes no attribute; read then defaults the missing attribute to NaN
        // and returns INVALID.
        if (isValid()) {
            writer.attribute("value", (Decimal) m_value);
        }
    }

    /**
     * Convenience form that also consumes the rest of the element.
     */
    public static Percentage read(XMLStreamReader reader)
            throws XMLStreamException, XMLSchemaException
    {
        return read(reader, true);
    }

    public static Percentage read(XMLStreamReader reader, boolean skipElement)
            throws XMLStreamException, XMLSchemaException
    {
        // Precondition: the reader must sit on the element's start tag, where its attributes are
        // readable; this is checked only when assertions are enabled.
        assert reader.isStartElement();

        final Decimal64 value = XML.getDecimal64Attribute(reader,
                "value", Decimal64.NaN);

        final Percentage result;
        if (value.isNaN()) {
            result = INVALID;
        } else {
            result = new Percentage(value);
        }

        // With skipElement false, this method does not advance the reader, and the element's
        // content and end tag are left to the caller.
        if (skipElement) {
            XML.skipElement(reader);
        }

        return result;
    }

    /**
     * Uses three fraction digits and Money's default rounding mode; the overloads below fill in an
     * omitted scale or mode the same way.
     */
    public Percentage round()
    { return round(DEFAULT_FRACTION_DIGITS); }

    public Percentage round(int scale)
    {
        return new Percentage(round(m_value, scale, Money.getDefaultRoundingMode()));
    }

    public Percentage round(RoundingMode rndMode)
    {
        return round(DEFAULT_FRACTION_DIGITS, rndMode);
    }

    public Percentage round(int scale, RoundingMode rndMode)
    {
        return new Percentage(round(m_value, scale, rndMode));
    }

    /**
     * Truncates this value to the default number of fractional digits.
     *
     * @return
     *  Truncated value.
     */
    public Percentage truncate()
    { return truncate(DEFAULT_FRACTION_DIGITS); }

    /**
     * Truncates this value towards zero to the specified number of fractional
     * digits.
     *
     * @param scale
     *  number of fractional digits.
     *
     * @return
     *  The truncated value.
     */
    public Percentage truncate(int scale)
    { return new Percentage(truncate(m_value, scale)); }

    /**
     * Normalizes this value.
     *
     * @return
     *  the normalized value
     */
    public Percentage normalize()
    {
        // NaN and infinities are returned unchanged.
        if (!isFinite()) {
            return this;
        }

        final Decimal64 res = m_value.normalize(-3);
        // When Decimal64.normalize returns the same instance nothing changed, so this object is
        // reused rather than reallocated.
        if (res == m_value) {
            return this;
        }

        return newPercentage(res);
    }

    public Percentage plus()
    { return this; }

    public Percentage negate()
    { return newPercentage(m_value.negate()); }

    /**
     * Relies on isNegative, so NaN and negative zero are returned as they are rather than negated.
     */
    public Percentage abs()
    {
        return isNegative() ? negate() : this;
    }

    /**
     * Compares numerically through Decimal64.isEqual rather than equals; the ordering methods
     * below likewise compare through Decimal64.
     */
    public boolean isEqual(Percentage that)
    {
        return m_value.isEqual(that.m_value);
    }

    public boolean isNotEqual(Percentage that)
    { return !isEqual(that); }

    public boolean isLess(Percentage that)
    {
        return m_value.isLess(that.m_value);
    }

    public boolean isLessEqual(Percentage that)
    {
        return m_value.isLessEqual(that.m_value);
    }

    public boolean isGreaterEqual(Percentage that)
    {
        return m_value.isGreaterEqual(that.m_value);
    }

    public boolean isGreater(Percentage that)
    {
        return m_value.isGreater(that.m_value);
    }

    public Percentage add(Percentage that)
    { return newPercentage(m_value.add(that.m_value)); }

    /**
     * Delegates to Money.add, so the result is a Money, not a Percentage.
     */
    public Money add(Money that)
    { return that.add(this); }

    public Percentage subtract(Percentage that)
    { return newPercentage(m_value.subtract(that.m_value)); }

    /**
     * The raw product of two percentages is in ten-thousandths, so scaleB(-2) divides it by 100:
     * 50 % times 20 % gives 1000, then 10 %.
     */
    public Percentage multiply(Percentage that)
    { return newPercentage(m_value.multiply(that.m_value).scaleB(-2)); }

    public Money multiply(Money that)
    {
        return that.multiply(this);
    }

    /**
     * The raw quotient is a plain ratio, so scaleB(2) multiplies it by 100: 50 % divided by 20 %
     * gives 2.5, then 250 %.
     */
    public Percentage divide(Percentage that)
    { return newPercentage(m_value.divide(that.m_value).scaleB(2)); }

    @Override
    protected String getXMLType() { return XML_TYPE; }

    /**
     * Maps any NaN result onto the shared INVALID instance.
     */
    private static Percentage newPercentage(Decimal64 value)
    {
        return value.isNaN() ? Percentage.INVALID : new Percentage(value);
    }

    /**
     * Named as factoryClass in the GDCType annotation. The value field is populated first, and
     * createInstance then builds the percentage, throwing NullArgumentException if value was left
     * null.
     */
    static final class GDCFactory
    {
        public Decimal64 value;

        private GDCFactory() {}

        Percentage createInstance()
        {
            return new Percentage(value);
        }
    }
}
