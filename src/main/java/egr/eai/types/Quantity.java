package egr.eai.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.xml.XML;
import egr.eai.xml.IXMLWriter;
import egr.epr.Checksum;
import egr.epr.ieee754.Decimal;
import egr.epr.ieee754.Decimal64;
import egr.generic.NullArgumentException;
import egr.generic.gdr.GDRDataMismatchException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.ListIterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@GDCType(
    module="egr.eai.rpc.types",
    uuid="af93e894-799d-478c-a591-6c97aab7a452",
    extensible=false,
    factoryClass=Quantity.GDCFactory.class)
public final class Quantity extends Value {

    /**
     * Zero with unit ZZ. isNull() is true only for this value and unit pair.
     */
    public static final Quantity NULL = new Quantity(Decimal64.ZERO, UnitOfMeasure.ZZ);

    /**
     * NaN with unit ZZ. The constructor gives every NaN value this unit.
     */
    public static final Quantity INVALID = new Quantity(Decimal64.NaN, UnitOfMeasure.ZZ);

    public static final Quantity ONE_PIECE = new Quantity(Decimal64.ONE, UnitOfMeasure.C62);

    static final String XML_TYPE = "quantity";

    private final Decimal64 m_value;
    private final UnitOfMeasure m_unit;

    public Quantity(Decimal64 value, UnitOfMeasure unit)
    {
        if (value == null) {
            throw new NullArgumentException("value");
        }
        if (unit == null) {
            throw new NullArgumentException("unit");
        }
        // Keeps the class invariant: a NaN value always has unit ZZ, and unit ZZ only holds zero
        // or NaN. A nonzero or infinite value with ZZ becomes NaN, so 5 with ZZ gives an invalid
        // quantity.
        if (value.isNaN()) {
            // analogous to the rule applied to check attributes during parsing
            unit = UnitOfMeasure.ZZ;
        }
        else if ((unit == UnitOfMeasure.ZZ) && (!value.isZero())) {
            value = Decimal64.NaN;
        }

        m_value = value;
        m_unit = unit;
    }

    //----
    // final java.lang.Object class overrides
    //----

    public String toString()
    {
        if (isInvalid()) return "(invalid)";
        return (m_value.toString() + " " + m_unit.toString());
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof Quantity)) {
            return false;
        }
        Quantity q = (Quantity) obj;
        // Units compare by reference, which matches the == checks used throughout this class.
        return (m_value.equals(q.m_value) && (m_unit == q.m_unit));
    }

    /**
     * Uses the same two fields as equals, so equal quantities hash alike. Any int overflow just
     * wraps.
     */
    public int hashCode()
    {
        int h = 5;
        h = h * 37 + m_value.hashCode();
        h = h * 37 + m_unit.hashCode();
        return h;
    }

    //----
    // Formatting
    //----

   public void formatTo(Formatter fmt, int flags, int width, int prec)
    {
        String s = (m_unit !=  null) ? m_unit.toString() : "";
        format(fmt, flags, width, prec, m_value,
               new Value.FormatData(s));
    }

    //----
    // egr.eai.types.Value class overrides
    //----

    @GDCElement(
        id=1)
    public Decimal64 getValue()
    {
        return m_value;
    }

    public UnitOfMeasure getUnit()
    {
        return m_unit;
    }

    public boolean isValid()
    {
        return (!m_value.isNaN());
    }

    public boolean isInvalid()
    {
        return (m_value.isNaN());
    }

    /**
     * A zero in a real unit, such as 0 KGM, is zero but not null.
     */
    public boolean isNull()
    {
        return ((m_unit == UnitOfMeasure.ZZ)
             && (m_value.isZero()));
    }

    public boolean isZero()
    {
        return m_value.isZero();
    }

    public boolean isNonZero()
    {
        // NaN and both zeros fall through to false.
        switch (m_value.fpClass()) {
            case NegativeInfinity:
            case NegativeNormal:
            case NegativeSubnormal:
            case PositiveSubnormal:
            case PositiveNormal:
            case PositiveInfinity:
                return true;
        }
        return false;
    }

    public int signum()
    {
        // NaN and zeros return 0, so a signum of 0 does not mean the quantity is valid.
        switch (m_value.fpClass()) {
            case NegativeInfinity:
            case NegativeNormal:
            case NegativeSubnormal:
                return -1;
            case PositiveSubnormal:
            case PositiveNormal:
            case PositiveInfinity:
                return 1;
        }
        return 0;
    }

    public boolean isPositive()
    {
        // Zero and NaN are neither positive nor negative.
        switch (m_value.fpClass()) {
            case PositiveSubnormal:
            case PositiveNormal:
            case PositiveInfinity:
                return true;
        }
        return false;
    }

    public boolean isNegative()
    {
        switch (m_value.fpClass()) {
            case NegativeInfinity:
            case NegativeNormal:
            case NegativeSubnormal:
                return true;
        }
        return false;
    }

    public boolean isFinite()
    {
        return m_value.isFinite();
    }

    public boolean isInfinite()
    {
        return m_value.isInfinite();
    }

    /**
     * The unit text goes in before the value, so the same number in two units gives different
     * checksums. Changing this order changes every checksum.
     */
    public void update(Checksum cs)
    {
        cs.updateUTF16(m_unit.toString());
        m_value.update(cs);
    }

    public void writeAttributes(IXMLWriter writer)
        throws IOException
    {
        // An invalid quantity writes no attributes, and unit ZZ is left out. read() restores both
        // cases from its defaults.
        if (isValid()) {
            writer.attribute("value", (Decimal)m_value);
            if (m_unit != UnitOfMeasure.ZZ) {
                writer.attribute("unit", m_unit.toString());
            }
        }
    }

    /**
     * Reads what writeAttributes writes. An invalid quantity writes no attributes and reads back
     * through the NaN default. NULL writes value 0 with no unit and reads back as the shared NULL
     * instance.
     */
    public static Quantity read(XMLStreamReader reader)
        throws XMLStreamException,
               XMLSchemaException
    {
        assert(reader.isStartElement());

        // Parse (and validate) the attributes.

        Decimal64 value = XML.getDecimal64Attribute(reader, "value", Decimal64.NaN);
        UnitOfMeasure unit = XML.<UnitOfMeasure>getAttribute(
            reader,
            "unit",
            UnitOfMeasure.parser(),
            UnitOfMeasure.ZZ);

        Quantity q;
        // A unit other than ZZ requires a value that is present and not NaN.
        if (unit != UnitOfMeasure.ZZ) {
            if (value.isNaN()) {
                throw XML.newSchemaException(
                    reader,
                    "if the 'unit' attribute is neither missing nor 'ZZ',"
                    + " the 'value' attribute must exist and must not be NaN");
            }
            q = new Quantity(value, unit);
        }
        else if (value.isZero()) {
            q = Quantity.NULL;
        }
        else if (value.isNaN()) {
            // NaN is also the default for a missing 'value' attribute
            q = Quantity.INVALID;
        }
        else {
            throw XML.newSchemaException(
                reader,
                "if the 'unit' attribute is missing or 'ZZ',"
                + " the 'value' attribute must be missing, zero or NaN");
        }

        // Skip any element children.

        XML.skipElement(reader);

        return q;
    }

    /**
     * Normalizes the value of this quantity instance by converting it
     * to a standard unit for the same group (e.g., to KGM for any
     * mass unit).
     * 
     * @return this quantity converted to a standard unit or this quantity if
     * the unit of measure is not recognized.
     */
    public Quantity normalize()
    {
        // Units that are not in the map, including ZZ and therefore every NULL and invalid
        // quantity, come back unchanged.
        ConversionFactor fct = s_conversionMap.get(m_unit);
        if (fct == null) {
            // Not recognized unit of measure
            return this;
        }
        else if (fct.factor == null) {
            // A scale-only entry multiplies by 10^scale. For example, 2 KMT with scale 3 becomes
            // 2e3 MTR.
            return new Quantity(m_value.scaleB(fct.scale), fct.unit);
        }
        else {
            // An explicit factor, for example 2 LBR × 45359237e-8 = 0.90718474 KGM.
            return new Quantity(m_value.multiply(fct.factor), fct.unit);
        }
    }

    /**
     * Attempts to convert the value of this instance to the indicated unit
     * of measure.
     * <p>
     * If this instance cannot be converted to the requested unit of measure
     * (e.g., kilograms to meters), this function returns an invalid
     * quantity.
     *
     * @param toUnit the unit of measure to which this quantity is to be
     * converted.
     *
     * @return a converted quantity or an invalid quantity if the quantity
     * cannot be converted to the requested unit of measure.
     *
     * @throws egr.generic.NullArgumentException class NullArgumentException if
     * toUnit is null.
     */
    public Quantity convertTo(UnitOfMeasure toUnit)
        throws NullArgumentException
    {
        if (toUnit == null) {
            throw new NullArgumentException("toUnit");
        }
        Decimal64 value = m_value;
        // A NaN value returns this, even for an unmapped target unit. The same unit also returns
        // this, even when it is not mapped.
        if (value.isNaN() || (m_unit == toUnit)) {
            // trivial case
            return this;
        }
        // ZZ has no entry, so converting any valid quantity to ZZ gives INVALID.
        ConversionFactor toCF = s_conversionMap.get(toUnit);
        if (toCF == null) {
            // No conversion supported for destination unit
            return Quantity.INVALID;
        }
        // A ZZ source is zero here because NaN returned above. The result is a zero in the target
        // unit, not NULL.
        if (m_unit == UnitOfMeasure.ZZ) {
            // A valid ZZ quantity is always zero; it stays zero in the
            // destination unit.
            assert(value.isZero());
        }
        else {
            ConversionFactor fromCF = s_conversionMap.get(m_unit);
            // Two units are in the same group only when both entries name the same standard unit.
            if ((fromCF == null) || (fromCF.unit != toCF.unit)) {
                // No conversion definition or both units are not in the
                // same group
                return Quantity.INVALID;
            }
            // When both entries are scale-only, one shift by the scale difference is enough. For
            // example, 3 KMT to CMT is 3 × 10^(3 − (−2)) = 3e5 CMT.
            if ((fromCF.factor == null) && (toCF.factor == null)) {
                // A streamlined conversion when neither From nor To
                // units are exceptional for the group:
                value = value.scaleB(fromCF.scale - toCF.scale);
            }
            else {
                // The value goes to the group's standard unit first, then the target factor is
                // divided out or the target scale undone. For example, 12 INH to FOT: 12 × 254e-4
                // = 0.3048 MTR, then 0.3048 / 3048e-4 = 1 FOT.
                Decimal64 tmp = (fromCF.factor != null)
                              ? value.multiply(fromCF.factor)
                              : value.scaleB(fromCF.scale);
                value = (toCF.factor != null)
                      ? tmp.divide(toCF.factor)
                      : tmp.scaleB(-toCF.scale);
            }
        }
        return new Quantity(value, toUnit);
    }

    /**
     * Indicates whether a quantity with one unit of measure could be
     * converted to a quantity in a second unit of measure.
     * <p>
     * Two units are convertible if they are the same or if both are
     * known and belong to the same measure group.
     * <p>
     * For instance, milligrams are convertible to ounces because they
     * both belong to the mass group. But milligrams are not convertible
     * to degree Fahrenheit because they belong to two different groups.
     */
    public static boolean isConvertible(UnitOfMeasure unit1, UnitOfMeasure unit2)
    {
        // Identical units are always convertible, even unmapped ones such as ZZ. Otherwise both
        // units must map to the same standard unit.
        if (unit1 == unit2) {
            return true;
        }
        ConversionFactor fct1 = s_conversionMap.get(unit1);
        ConversionFactor fct2 = s_conversionMap.get(unit2);
        return ((fct1 != null) && (fct2 != null) && (fct1.unit == fct2.unit));
    }

    /**
     * Multiplies the value of this quantity (the multiplicand) by the
     * specified value (the multiplier) and returns the product in the
     * multiplicand's unit of measure.
     *
     * @param multiplier the multiplier value.
     *
     * @return the multiplication product in the multiplicand's unit. If
     * the multiplicand quantity is invalid or if the multiplier is NaN,
     * this method returns an invalid quantity.
     */
    public Quantity multiply(Decimal64 multiplier)
    {
        // There is no unit check to perform. The product uses the
        // multiplicand's unit of measure. The semantic validity of
        // the product is the caller's responsibility.

        return new Quantity(m_value.multiply(multiplier), m_unit);
    }

    /**
     * Divides the value of this quantity (the dividend) by the value of
     * the specified quantity (the divisor) and returns the quotient
     * as an IEEE 754 Decimal-64 value.
     * <p>
     * If the units of measure of the dividend and the divisor differ,
     * both quantities are normalized first. If their units still differ,
     * this method returns a NaN.
     *
     * @param q the divisor quantity.
     *
     * @return the quotient of the division of this quantity by the
     * specified quantity, calculated using the Decimal64.divide(Decimal64)
     * method, or a NaN if the units of measure cannot be matched.
     *
     * @see egr.epr.ieee754.Decimal64#divide(Decimal64)
     */
    public Decimal64 divide(Quantity q)
    {
        Quantity dividend = this;
        Quantity divisor = q;
        // Equal units divide directly, including unmapped units. NULL divided by NULL passes two
        // zeros to Decimal64.divide.
        if (dividend.m_unit != divisor.m_unit) {
            // Bring both quantities to the standard unit of their group.
            dividend = dividend.normalize();
            divisor = divisor.normalize();
            // normalize() returns unmapped units unchanged, so two different unmapped units also
            // end here.
            if (dividend.m_unit != divisor.m_unit) {
                // Quantities are from different measure groups. Return a NaN
                return Decimal64.NaN;
            }
        }
        // Division by zero and rounding follow Decimal64.divide.
        return dividend.m_value.divide(divisor.m_value);
    }

    /**
     * Add another quantity to this quantity and returns the sum.
     *
     * Both units of measure must be the same otherwise this function
     * returns an invalid quantity, unless one of the quantities is null.
     *
     * @param q the quantity to add to this one.
     *
     * @return the sum of this quantity with the second quantity or an
     * invalid quantity if either quantity is invalid or the unit of
     * measure of the second quantity differs from this quantity's
     * unit of measure.
     */
    public Quantity add(Quantity q)
    {
        // Invalid operands are checked before the NULL shortcut, so NULL + INVALID is INVALID.
        if (isInvalid() || q.isInvalid()) {
            return Quantity.INVALID;
        }
        // No conversion is attempted. 1 KMT + 1 MTR gives INVALID even though both units share a
        // group.
        if (m_unit != q.m_unit) {
            if (isNull()) {
                // NULL acts as the additive identity whatever the other unit is.
                return q;  // q is not null so unit compatibility is OK
            }
            if (q.isNull()) {
                return this;  // this is not null so unit compatibility OK
            }
            // Quantities in different units are not added.
            return Quantity.INVALID;
        }
        // This covers equal units, including both ZZ, so NULL + NULL gives 0 ZZ again.
        Decimal64 value = m_value.add(q.m_value);
        return new Quantity(value, m_unit);
    }

    /**
     * Calls normalize() on each item of a list of Quantity instances
     * and replaces the items in place.
     *
     * @param quantities the list of quantities to normalize.
     *
     * @return true if at least one item of the list was replaced.
     */
    public static boolean normalize(ArrayList<Quantity> quantities)
    {
        // The list is modified in place and must support set().
        boolean mayHaveIncompatibleQuantities = false;
        if (!quantities.isEmpty()) {
            ListIterator<Quantity> it = quantities.listIterator();
            while (it.hasNext()) {
                Quantity src = it.next();
                Quantity res = src.normalize();
                // This compares references. normalize() builds a new instance for every mapped
                // unit, even a standard one such as KGM. So the result is true whenever any item
                // has a mapped unit, not only when a unit changed.
                if (res != src) {
                    mayHaveIncompatibleQuantities = true;
                    it.set(res);
                }
            }
        }
        return mayHaveIncompatibleQuantities;
    }

    /**
     * Implements the required egr.eai.types.Value class abstract
     * method.
     */
    @Override
    protected String getXMLType()
    {
        return XML_TYPE;
    }

    /**
     * Returns the string representation of this quantity's unit of
     * measure.
     */
    @GDCElement(
        name="unit",
        id=2)
    private String gdcGetUnit()
    {
        return m_unit.toString();
    }

    //----
    // Internal logic for the normalize() and convertTo() methods
    //----

    private static final class ConversionFactor {

        /**
         * Factor entry: value × factor gives the standard unit. scale stays 0 and is not used.
         */
        ConversionFactor(Decimal64 factor, UnitOfMeasure unit)
        {
            assert((factor != null) && (unit != null));

            this.factor = factor;
            this.scale = 0;
            this.unit = unit;
        }

        /**
         * Scale-only entry: value × 10^scale gives the standard unit. A null factor selects this
         * path in normalize and convertTo.
         */
        ConversionFactor(int scale, UnitOfMeasure unit)
        {
            assert(unit != null);

            this.factor = null;
            this.scale = scale;
            this.unit = unit;
        }

        final Decimal64 factor;
        final int scale;
        /**
         * The group's standard unit. Two units share a group when this is the same instance for
         * both.
         */
        final UnitOfMeasure unit;
    } // inner class ConversionFactor

    /**
     * Filled once during class initialization and only read afterwards. The constants above are
     * built before this map exists. That works because the constructor never reads it.
     */
    private static final HashMap<UnitOfMeasure, ConversionFactor> s_conversionMap = buildConversionMap();

    private static HashMap<UnitOfMeasure, ConversionFactor> buildConversionMap()
    {
        HashMap<UnitOfMeasure, ConversionFactor> convMap
            = new HashMap<UnitOfMeasure, ConversionFactor>();

        // Common mass conversions.

        // 1 LBR = 45359237e-8 KGM.

        {
            UnitOfMeasure unit = UnitOfMeasure.KGM;
            addConvMapEntry(convMap, "2U", 3, unit);
            addConvMapEntry(convMap, "APZ", 3110348, -8, unit);
            addConvMapEntry(convMap, "CGM", -5, unit);
            addConvMapEntry(convMap, "CNT", 45359237, -6, unit);
            addConvMapEntry(convMap, "CWA", 453592, -4, unit);
            addConvMapEntry(convMap, "CWI", 5080235, -5, unit);
            addConvMapEntry(convMap, "DG", -4, unit);
            addConvMapEntry(convMap, "DJ", -2, unit);
            addConvMapEntry(convMap, "DTN", 2, unit);
            addConvMapEntry(convMap, "F13", 1459390, -5, unit);
            addConvMapEntry(convMap, "GRM", -3, unit);
            addConvMapEntry(convMap, "GRN", 6479891, -11, unit);
            addConvMapEntry(convMap, "HGM", -1, unit);
            // The standard unit maps to itself with scale 0, so it can be a source or a target in
            // convertTo.
            addConvMapEntry(convMap, "KGM", 0, unit);  // self-referenced
            addConvMapEntry(convMap, "KTN", 6, unit);
            addConvMapEntry(convMap, "LBR", 45359237, -8, unit);
            addConvMapEntry(convMap, "LTN", 1016047, -3, unit);
            addConvMapEntry(convMap, "M85", 2916667, -8, unit);
            addConvMapEntry(convMap, "M86", 5, -1, unit);
            addConvMapEntry(convMap, "MC", -9, unit);
            addConvMapEntry(convMap, "MGM", -6, unit);
            addConvMapEntry(convMap, "ONZ", 2834952, -8, unit);
            addConvMapEntry(convMap, "QTR", 1270059, -5, unit);
            addConvMapEntry(convMap, "STI", 6350293, -6, unit);
            addConvMapEntry(convMap, "STN", 9071847, -4, unit);
            addConvMapEntry(convMap, "TNE", 3, unit);
            addConvMapEntry(convMap, "TV", 3, unit);
        }

        // Common Length and linear distance conversions

        {
            final UnitOfMeasure unit = UnitOfMeasure.MTR;

            addConvMapEntry(convMap, "77", 254, -7, unit);
            addConvMapEntry(convMap, "4H", -6, unit);  // micrometre (aka micron)
            addConvMapEntry(convMap, "A11", -10, unit);  // ångström (aka angstrom)
            addConvMapEntry(convMap, "A12", 149597870, 3, unit);  // astronomical unit
            addConvMapEntry(convMap, "A45", 1, unit);
            addConvMapEntry(convMap, "A71", -15, unit);
            addConvMapEntry(convMap, "AK", 18288, -4, unit);  // fathom
            addConvMapEntry(convMap, "B57", 946073, 10, unit);  // light year
            addConvMapEntry(convMap, "C45", -9, unit);
            addConvMapEntry(convMap, "C52", -12, unit);  // picometre
            addConvMapEntry(convMap, "C63", 3085678, 10, unit);  // parsec (astronomical)
            addConvMapEntry(convMap, "CMT", -2, unit);  // centimetre
            addConvMapEntry(convMap, "DMT", -1, unit);  // decimetre
            addConvMapEntry(convMap, "E33", 3048, -7, unit);
            addConvMapEntry(convMap, "F49", 5029210, -6, unit);
            addConvMapEntry(convMap, "FOT", 3048, -4, unit);  // foot
            addConvMapEntry(convMap, "H79", 333333333, -12, unit);
            addConvMapEntry(convMap, "H80", 4445, -5, unit);
            addConvMapEntry(convMap, "H82", 3527778, -10, unit);
            addConvMapEntry(convMap, "HMT", 2, unit);  // hectometre
            addConvMapEntry(convMap, "INH", 254, -4, unit);  // inch
            addConvMapEntry(convMap, "KMT", 3, unit);  // kilometre
            addConvMapEntry(convMap, "KTM", 3, unit);  // kilometre
            addConvMapEntry(convMap, "M49", 2011684, -5, unit);
            addConvMapEntry(convMap, "M50", 201168, -3, unit);  // furlong
            addConvMapEntry(convMap, "M51", 3048006, -7, unit);  // foot (US survey)
            addConvMapEntry(convMap, "M52", 1609347, -3, unit);  // mile (US survey)
            addConvMapEntry(convMap, "M7", 254, -10, unit);
            addConvMapEntry(convMap, "MAM", 6, unit);  // megametre
            addConvMapEntry(convMap, "MMT", -3, unit);
            addConvMapEntry(convMap, "MQ", 3, unit);
            addConvMapEntry(convMap, "MTR", 0, unit);  // self-referenced
            addConvMapEntry(convMap, "NMI", 1852, 0, unit);
            addConvMapEntry(convMap, "R1", 4217518, -9, unit);
            addConvMapEntry(convMap, "SMI", 1609344, -3, unit);  // mile (statute mile)
            addConvMapEntry(convMap, "X1", 201168, -4, unit);  // chain
            addConvMapEntry(convMap, "YRD", 9144, -4, unit);
        }

        // Common volume and capacity conversions

        {
            final UnitOfMeasure unit = UnitOfMeasure.MTQ;

            addConvMapEntry(convMap, "4G", -9, unit);
            addConvMapEntry(convMap, "5I", 4672, -3, unit);
            addConvMapEntry(convMap, "A44", -2, unit);
            addConvMapEntry(convMap, "BLD", 115627, -6, unit);
            addConvMapEntry(convMap, "BLL", 1589873, -7, unit);  // Barrel (US petroleum)
            addConvMapEntry(convMap, "BUA", 3523907, -8, unit);
            addConvMapEntry(convMap, "BUI", 3636872, -8, unit);  // Bushel (British)
            addConvMapEntry(convMap, "CLT", -5, unit);  // centilitre (aka centiliter)
            addConvMapEntry(convMap, "CMQ", -6, unit);  // cubic centimetre
            addConvMapEntry(convMap, "D40", 0, unit);
            addConvMapEntry(convMap, "DLT", -4, unit);  // decilitre (aka deciliter)
            addConvMapEntry(convMap, "DMA", 3, unit);
            addConvMapEntry(convMap, "DMQ", -3, unit);  // cubic decimetre
            addConvMapEntry(convMap, "FTQ", 2831685, -8, unit);  // cubic foot (International)
            addConvMapEntry(convMap, "G21", 2365882, -10, unit);
            addConvMapEntry(convMap, "G23", 8809768, -9, unit);
            addConvMapEntry(convMap, "G24", 1478676, -11, unit);
            addConvMapEntry(convMap, "G25", 4928922, -12, unit);
            addConvMapEntry(convMap, "G26", 0, unit);
            addConvMapEntry(convMap, "GIA", 1182941, -10, unit);
            addConvMapEntry(convMap, "GII", 1420653, -10, unit);
            addConvMapEntry(convMap, "GLD", 4404884, -9, unit);
            addConvMapEntry(convMap, "GLI", 4546092, -9, unit);  // gallon (imperial)
            addConvMapEntry(convMap, "GLL", 3785412, -9, unit);  // gallon (US, liquid)
            addConvMapEntry(convMap, "H19", 6, unit);  // million cubic metre
            addConvMapEntry(convMap, "H20", 9, unit);  // billion cubic metre
            addConvMapEntry(convMap, "HLT", -1, unit);  // hectolitre (aka hectoliter)
            addConvMapEntry(convMap, "INQ", 16387064, -12, unit);  // cubic inch
            addConvMapEntry(convMap, "J57", 15911315, -8, unit);
            addConvMapEntry(convMap, "K6", 0, unit);
            addConvMapEntry(convMap, "L43", 9092181, -9, unit);
            addConvMapEntry(convMap, "L61", 5506105, -10, unit);
            addConvMapEntry(convMap, "L62", 1101221, -9, unit);
            addConvMapEntry(convMap, "L84", 11893, -4, unit);
            addConvMapEntry(convMap, "L86", 11326, -4, unit);
            addConvMapEntry(convMap, "LTR", -3, unit);  // litre (aka liter)
            addConvMapEntry(convMap, "M67", 1233489, -3, unit);
            addConvMapEntry(convMap, "M68", 3624556, -6, unit);
            addConvMapEntry(convMap, "M69", 4168182, 3, unit);
            addConvMapEntry(convMap, "M70", 2831685, -6, unit);
            addConvMapEntry(convMap, "MAL", 3, unit);
            
            addConvMapEntry(convMap, "MLT", -6, unit);  // millilitre (aka milliliter)
            addConvMapEntry(convMap, "MMQ", -9, unit);  // cubic millimetre
            addConvMapEntry(convMap, "MTQ", 0, unit);  // self-referenced
            addConvMapEntry(convMap, "OZA", 2957353, -11, unit);  // ounce (US, liquid)
            addConvMapEntry(convMap, "OZI", 2841306, -11, unit);  // ounce (British, aka imperial)
            addConvMapEntry(convMap, "PT", 473176, -9, unit);  // Pint (US, liquid)
            addConvMapEntry(convMap, "PTD", 5506105, -10, unit);  // pint (US, dry)
            addConvMapEntry(convMap, "PTI", 568261, -9, unit);  // pint (Imperial)
            addConvMapEntry(convMap, "PTL", 4731765, -10, unit);  // pint (US, liquid, aka US liquid pint)
            addConvMapEntry(convMap, "QT", 9463529, -10, unit);  // quart (US, liquid, aka US liquid quart)
            addConvMapEntry(convMap, "QTD", 1101221, -9, unit);  // quart (US, dry)
            addConvMapEntry(convMap, "QTI", 11365225, -10, unit);  // quart (British, aka imperial)
            addConvMapEntry(convMap, "QTL", 9463529, -10, unit);
            addConvMapEntry(convMap, "R9", 3, unit);
            addConvMapEntry(convMap, "T6", 3785412, -6, unit);
            addConvMapEntry(convMap, "WCD", 363, -2, unit);  // Cord
            addConvMapEntry(convMap, "WSD", 4672, -3, unit);
            addConvMapEntry(convMap, "YDQ", 764555, -6, unit);  // cubic yard
        }

        return convMap;
    }

    private static void addConvMapEntry(
        HashMap<UnitOfMeasure, ConversionFactor> convMap,
        String fromUnit,
        int factor,
        UnitOfMeasure toUnit)
    {
        // Here factor is a power-of-ten exponent, not a multiplier, so 3 means × 1000.
        addConvMapEntry(convMap, fromUnit, new ConversionFactor(factor, toUnit));
    }

    private static void addConvMapEntry(
        HashMap<UnitOfMeasure, ConversionFactor> convMap,
        String fromUnit,
        int factorCoeff,
        int factorExp,
        UnitOfMeasure toUnit)
    {
        // The factor is factorCoeff × 10^factorExp. For example, 45359237 and −8 give 0.45359237.
        addConvMapEntry(convMap, fromUnit, new ConversionFactor(new Decimal64(factorCoeff, factorExp), toUnit));
    }

    private static void addConvMapEntry(
        HashMap<UnitOfMeasure, ConversionFactor> convMap,
        String fromUnit,
        ConversionFactor conversionFactor)
    {
        final UnitOfMeasure fromUnit2 = UnitOfMeasure.getInstance(fromUnit);
        // A repeated code overwrites its earlier entry. An exception from getInstance here makes
        // initialization of Quantity fail.
        convMap.put(fromUnit2,  conversionFactor);
    }

    //----------------
    // Quantity.GDCFactory class
    //----------------

    static final class GDCFactory {

        private GDCFactory()
        {
        }

        Quantity createInstance()
            throws GDRDataMismatchException
        {
            // An unknown unit string is reported as a data mismatch. The constructor rules still
            // apply, so a NaN value gives an invalid quantity.
            try {
                final UnitOfMeasure unit = UnitOfMeasure.getInstance(this.unit);
                return new Quantity(this.value, unit);
            }
            catch (IllegalArgumentException e) {
                throw new GDRDataMismatchException(
                    "decoded string is not a valid unit of measure");
            }
        }

        public Decimal64 value;
        public String unit;
    } // class GDCFactory
}
