/*
 * Formats lengths, areas, angles, plain numbers, points, vectors and on/off or yes/no flags as
 * locale-aware display text, taking values in the base units whose factor is 1 (metre, square
 * metre, radian). Each quantity keeps its own settings in mutable fields: unit, immutable
 * FormatParameters and unit display, plus zero direction, maximum and sense for angles. Each
 * format method picks its unit array and passes it to the shared format helper, which splits off
 * whole leading units, converts the rest by the unit factor and calls formatFloat. formatFloat
 * either formats through a DecimalFormat cached in LocaleData or builds a fraction string. The
 * constructor fills the unit tables, then applies session property overrides through the setters,
 * and a locale-change listener swaps LocaleData; settings round-trip through an XML element with
 * length, angle and area children.
 */
package egr.eai.impl.gf;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.Event;
import egr.eai.fw.IEventListener;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.LocaleChangeEvent;
import egr.eai.gf.AngleUnit;
import egr.eai.gf.AreaUnit;
import egr.eai.gf.IUnitFormatter;
import egr.eai.gf.IUnitFormatterSettings;
import egr.eai.gf.LengthUnit;
import egr.eai.gf.UnitFormatException;
import egr.eai.gf.UnitFormatterFactory;
import egr.eai.gf.UnitRepresentation;
import egr.eai.types.Vector2;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Translator;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.ieee754.Decimal64;
import egr.generic.Algorithm;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.CharacterIterator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * One object implements both the formatting interface and its settings interface, so the setters
 * that fetchDefaultConfiguration finds by reflection act directly on the fields the format methods
 * read.
 */
class UnitFormatter implements IUnitFormatter, IUnitFormatterSettings {

    ///////////////////////////////////////////////////////////////////////////
    // UnitFormatter
    //

    private UnitFormatter(ISession session) {

        if (session == null) {
            throw new NullArgumentException("session");
        }

        m_session = session;
        // Number symbols come from the session's current Java locale; localeChanged later replaces
        // this object, and with it the DecimalFormat cache.
        m_localeData = new LocaleData(m_session.getLocale().getJavaLocale());

        // Unit abbreviations and boolean words are resolved to strings here, once; localeChanged
        // does not rebuild these tables, so they keep this text for the life of the instance.
        setupLengthUnits();
        setupAreaUnits();
        setupAngleUnits();
        setupBoolStrings();

        // The listener ignores the event's content and only rebuilds the locale data.
        IEventListener localeChangeListener = (final Event event) -> {
            localeChanged();
        };
        m_session.getEventDispatcher().addEventListener(LocaleChangeEvent.class, localeChangeListener);

        // Runs last so that session properties override the field defaults, and each one passes
        // through its public setter and that setter's validation.
        fetchDefaultConfiguration();
    }

    ///////////////////////////////////////////////////////////////////////////
    // IUnitFormatter interface
    //

    @Override
    public String formatNumber(final double number) {
        // Auto with six significant digits, so chooseAutoFormat decides between fixed and
        // scientific notation separately for each value.
        return formatFloat(number, NUMBER_FMT_PARAMS);
    }

    @Override
    public double parseIncrNumber(final double refNumber, final String text) throws UnitFormatException {
        throw new UnsupportedOperationException();
    }

    @Override
    public double parseNumber(final String text) throws UnitFormatException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String formatLength(final double length) {

        FormatParameters fmtParams = m_lengthFmtParams;
        LengthUnit[] units = new LengthUnit[] { m_lengthUnit };
        String unitSeparator = "";

        // Architectural lengths become whole feet plus inches joined by '-', and any non-Fraction
        // representation is replaced by 1/32 fractions; units are printed even when unit display
        // is off, because format forces them once it splits. Example: 1.0 m gives 3 ft with 0.0856
        // m left, which is 3.37 in and rounds to 3 3/8, so with the untranslated abbreviations the
        // text is 3'-3 3/8".
        if (m_lengthUnit == LengthUnit.Architectural) {
            if (fmtParams.getRepresentation() != UnitRepresentation.Fraction) {
                fmtParams = DEFAULT_ARCHITECTURAL_FMT_PARAMS;
            }
            units = new LengthUnit[] { LengthUnit.FT_SQ, LengthUnit.IN_DQ };
            unitSeparator = "-";
        }

        return format(length, fmtParams, m_lengthUnits, units, m_lengthUnitDisplayed, unitSeparator);
    }

    @Override
    public double parseLength(final String text) throws UnitFormatException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String formatAngle(final double angle) {
        // The zero direction is subtracted first, so an angle equal to it shows as 0 before
        // formatRelativeAngle applies the sense and range rules.
        return formatRelativeAngle(angle - m_angleZeroDirection);
    }

    @Override
    public String formatRelativeAngle(double angle) {

        // When math-positive is off, angles are shown clockwise by flipping the sign before range
        // reduction.
        if (!m_angleMathPositive) {
            angle = -angle;
        }

        // Whole turns are removed only once the magnitude reaches 2π; Java's % keeps the sign of
        // the dividend.
        if (Math.abs(angle) >= 6.283185307179586) {
            angle %= 6.283185307179586; // -TWO_PI < angle < TWO_PI
        }
        // Places the angle in the one-turn window ending at m_maxAngle: values above it lose a
        // turn, and negatives gain one only if that stays within it. With the default maximum 2π
        // the result lies in [0, 2π), so -π/2 shows as 270 deg; with maximum π, 3π/2 becomes -π/2,
        // and -π/2 stays negative because 3π/2 > π.
        if (angle > m_maxAngle) {
            angle -= 6.283185307179586;
        } else if (angle < 0) {
            if (angle + 6.283185307179586 <= m_maxAngle) {
                angle += 6.283185307179586;
            }
        }

        // Angles always use a single unit; zero direction and maximum are compared in radians
        // whatever unit is displayed.
        final AngleUnit[] units = new AngleUnit[] { m_angleUnit };

        return format(angle, m_angleFmtParams, m_angleUnits, units, m_angleUnitDisplayed, "");
    }

    @Override
    public double parseAngle(final String text) throws UnitFormatException {
        throw new UnsupportedOperationException();
    }

    @Override
    public double parseRelativeAngle(final String text) throws UnitFormatException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String formatPoint(final Vector2 pt) {

        // Both coordinates use the length settings; the LocaleData separator is ';' in locales
        // whose decimal separator is ',', so it does not clash with the decimals.
        final StringBuilder ss = new StringBuilder();

        ss.append(formatLength(pt.x));
        ss.append(m_localeData.getUnitSeparator());
        ss.append(formatLength(pt.y));

        return ss.toString();
    }

    @Override
    public Vector2 parsePoint(final String text) throws UnitFormatException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String formatVector(final Vector2 vec) {

        final StringBuilder ss = new StringBuilder();

        // Same as formatPoint apart from the leading '@'.
        ss.append('@');
        ss.append(formatLength(vec.x));
        ss.append(m_localeData.getUnitSeparator());
        ss.append(formatLength(vec.y));

        return ss.toString();
    }

    @Override
    public Vector2 parseVector(final String text) throws UnitFormatException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String formatOnOff(final boolean on) {
        // The translation is looked up on every call, unlike the unit abbreviations, which were
        // fixed when the tables were built.
        return (on ? i18n("on") : i18n("off")).toString();
    }

    @Override
    public String formatYesNo(final boolean yes) {
        return (yes ? i18n("yes") : i18n("no")).toString();
    }

    @Override
    public boolean parseBoolean(final String text) throws UnitFormatException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String formatArea(final double area) {

        // Area always uses one unit, so format prints one number and, if enabled, one
        // abbreviation.
        final AreaUnit[] units = { m_areaUnit };

        return format(area, m_areaFmtParams, m_areaUnits, units, m_areaUnitDisplayed, "");
    }

    @Override
    public double parseArea(final String text) throws UnitFormatException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLengthUnit(final LengthUnit unit) {

        if (unit == null) {
            throw new NullArgumentException("unit");
        }

        m_lengthUnit = unit;
        valueChanged();
    }

    @Override
    public LengthUnit getLengthUnit() {
        return m_lengthUnit;
    }

    @Override
    public void setLengthRepresentation(final UnitRepresentation representation) {

        // FormatParameters is immutable and returns itself when nothing changes, so this identity
        // test detects a real change and valueChanged fires only then; the other parameter setters
        // rely on the same rule.
        FormatParameters fmtParams = m_lengthFmtParams.setRepresentation(representation);

        if (m_lengthFmtParams != fmtParams) {
            m_lengthFmtParams = fmtParams;
            valueChanged();
        }
    }

    @Override
    public UnitRepresentation getLengthRepresentation() {
        return m_lengthFmtParams.getRepresentation();
    }

    @Override
    public void setLengthPrecision(final int precision) {

        // A negative precision makes FormatParameters.setPrecision throw IllegalArgumentException;
        // fetchDefaultConfiguration reports that case as an invalid property.
        FormatParameters fmtParams = m_lengthFmtParams.setPrecision(precision);

        if (m_lengthFmtParams != fmtParams) {
            m_lengthFmtParams = fmtParams;
            valueChanged();
        }
    }

    @Override
    public int getLengthPrecision() {
        return m_lengthFmtParams.getPrecision();
    }

    @Override
    public void setLengthGrouping(final boolean enabled) {

        FormatParameters fmtParams = m_lengthFmtParams.setGrouping(enabled);

        if (m_lengthFmtParams != fmtParams) {
            m_lengthFmtParams = fmtParams;
            valueChanged();
        }
    }

    @Override
    public boolean getLengthGrouping() {
        return m_lengthFmtParams.getGrouping();
    }

    @Override
    public void setLengthUnitDisplayed(final boolean enabled) {
        // Affects single-unit output only; architectural lengths print their units regardless of
        // this flag.
        m_lengthUnitDisplayed = enabled;
        valueChanged();
    }

    @Override
    public boolean isLengthUnitDisplayed() {
        return m_lengthUnitDisplayed;
    }

    @Override
    public void setLengthUpperCase(final boolean enabled) {

        FormatParameters fmtParams = m_lengthFmtParams.setUpperCase(enabled);

        if (m_lengthFmtParams != fmtParams) {
            m_lengthFmtParams = fmtParams;
            valueChanged();
        }
    }

    @Override
    public boolean getLengthUpperCase() {
        return m_lengthFmtParams.getUpperCase();
    }

    @Override
    public void setAngleUnit(final AngleUnit unit) {

        if (unit == null) {
            throw new NullArgumentException("unit");
        }

        m_angleUnit = unit;
        valueChanged();
    }

    @Override
    public AngleUnit getAngleUnit() {
        return m_angleUnit;
    }

    @Override
    public void setAnglePrecision(final int precision) {

        FormatParameters fmtParams = m_angleFmtParams.setPrecision(precision);

        if (m_angleFmtParams != fmtParams) {
            m_angleFmtParams = fmtParams;
            valueChanged();
        }
    }

    @Override
    public int getAnglePrecision() {
        return m_angleFmtParams.getPrecision();
    }

    @Override
    public void setAngleZeroDirection(final double angle) {
        // Stored reduced by whole turns, keeping the sign: -7 becomes about -0.717, not a positive
        // angle.
        m_angleZeroDirection = angle % 6.283185307179586;

        valueChanged();
    }

    @Override
    public double getAngleZeroDirection() {
        return m_angleZeroDirection;
    }

    @Override
    public void setMaxAngle(final double angle) {

        // Neither reduced nor checked; formatRelativeAngle uses it, in radians, as the upper end
        // of the displayed range.
        m_maxAngle = angle;

        valueChanged();
    }

    @Override
    public double getMaxAngle() {
        return m_maxAngle;
    }

    @Override
    public void setAngleUnitDisplayed(final boolean enabled) {

        m_angleUnitDisplayed = enabled;

        valueChanged();
    }

    @Override
    public boolean isAngleUnitDisplayed() {
        return m_angleUnitDisplayed;
    }

    @Override
    public void setAngleMathPositive(final boolean enabled) {

        m_angleMathPositive = enabled;

        valueChanged();
    }

    @Override
    public boolean isAngleMathPositive() {
        return m_angleMathPositive;
    }

    @Override
    public void setAreaUnit(final AreaUnit unit) {

        if (unit == null) {
            throw new NullArgumentException("unit");
        }

        // Units whose enum name starts with '_' are present in the area table but cannot be chosen
        // as the display unit here.
        final String name = unit.name();

        if (name.charAt(0) == '_') {
            throw new IllegalArgumentException("unit: " + name + " reserved for internal use");
        }

        m_areaUnit = unit;
        valueChanged();
    }

    @Override
    public AreaUnit getAreaUnit() {
        return m_areaUnit;
    }

    @Override
    public void setAreaRepresentation(final UnitRepresentation representation) {

        FormatParameters fmtParams = m_areaFmtParams.setRepresentation(representation);

        if (m_areaFmtParams != fmtParams) {
            m_areaFmtParams = fmtParams;
            valueChanged();
        }
    }

    @Override
    public UnitRepresentation getAreaRepresentation() {
        return m_areaFmtParams.getRepresentation();
    }

    @Override
    public void setAreaPrecision(final int precision) {

        FormatParameters fmtParams = m_areaFmtParams.setPrecision(precision);

        if (m_areaFmtParams != fmtParams) {
            m_areaFmtParams = fmtParams;
            valueChanged();
        }
    }

    @Override
    public int getAreaPrecision() {
        return m_areaFmtParams.getPrecision();
    }

    @Override
    public void setAreaGrouping(final boolean enabled) {

        FormatParameters fmtParams = m_areaFmtParams.setGrouping(enabled);

        if (m_areaFmtParams != fmtParams) {
            m_areaFmtParams = fmtParams;
            valueChanged();
        }
    }

    @Override
    public boolean getAreaGrouping() {
        return m_areaFmtParams.getGrouping();
    }

    @Override
    public void setAreaUnitDisplayed(final boolean enabled) {
        m_areaUnitDisplayed = enabled;
        valueChanged();
    }

    @Override
    public boolean isAreaUnitDisplayed() {
        return m_areaUnitDisplayed;
    }

    @Override
    public void setAreaUpperCase(final boolean enabled) {

        FormatParameters fmtParams = m_areaFmtParams.setUpperCase(enabled);

        if (m_areaFmtParams != fmtParams) {
            m_areaFmtParams = fmtParams;
            valueChanged();
        }
    }

    @Override
    public boolean getAreaUpperCase() {
        return m_areaFmtParams.getUpperCase();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Serialisation
    //

    @Override
    public void write(final IXMLWriter xmlWriter, final String name) throws IOException {

        // Writes one child element per quantity. Precision, grouping and upper case are taken from
        // the FormatParameters getters, so a zero precision, or a flag the representation ignores,
        // is saved in its resolved form.
        xmlWriter.startElement(name, ElementFormat.MultiLine);

        xmlWriter.startElement("length", ElementFormat.SingleLine);
        xmlWriter.attribute("unit", m_lengthUnit.getXMLValue());
        writeFormatParameters(xmlWriter, m_lengthFmtParams);
        xmlWriter.attribute("showUnit", m_lengthUnitDisplayed);
        xmlWriter.endElement(); // length

        xmlWriter.startElement("angle", ElementFormat.SingleLine);
        xmlWriter.attribute("unit", m_angleUnit.getXMLValue());
        writeFormatParameters(xmlWriter, m_angleFmtParams);
        xmlWriter.attribute("zeroDirection", m_angleZeroDirection);
        xmlWriter.attribute("maximum", m_maxAngle);
        xmlWriter.attribute("showUnit", m_angleUnitDisplayed);
        xmlWriter.attribute("mathPositive", m_angleMathPositive);
        xmlWriter.endElement(); // angle

        xmlWriter.startElement("area", ElementFormat.SingleLine);
        xmlWriter.attribute("unit", m_areaUnit.getXMLValue());
        writeFormatParameters(xmlWriter, m_areaFmtParams);
        xmlWriter.attribute("showUnit", m_areaUnitDisplayed);
        xmlWriter.endElement(); // area

        xmlWriter.endElement(); // <name>
    }

    @Override
    public void read(final XMLStreamReader reader) throws XMLStreamException, XMLSchemaException {

        // Expects the reader on the parent start tag and reads its children; fields are assigned
        // directly rather than through the setters, so valueChanged is not called.
        assert reader.isStartElement();
        String tagId;
        while ((tagId = XML.readNextStartElementTag(reader)) != null) {
            switch (tagId) {

                case "length":

                    m_lengthUnit = XML.getAttribute(reader, "unit", LengthUnit.parser());

                    m_lengthFmtParams = getFormatParameterAttributes(reader);

                    m_lengthUnitDisplayed = XML.getBooleanAttribute(reader, "showUnit");
                    break;

                case "angle":
                    m_angleUnit = XML.getAttribute(reader, "unit", AngleUnit.parser());

                    m_angleFmtParams = getFormatParameterAttributes(reader);

                    m_angleZeroDirection = XML.getDoubleAttribute(reader, "zeroDirection");
                    m_maxAngle = XML.getDoubleAttribute(reader, "maximum");
                    m_angleUnitDisplayed = XML.getBooleanAttribute(reader, "showUnit");
                    m_angleMathPositive = XML.getBooleanAttribute(reader, "mathPositive");
                    break;

                case "area":

                    m_areaUnit = XML.getAttribute(reader, "unit", AreaUnit.parser());

                    m_areaFmtParams = getFormatParameterAttributes(reader);

                    m_areaUnitDisplayed = XML.getBooleanAttribute(reader, "showUnit");
                    break;
            }
            // Every child, recognised or not, is handed to skipElement after its attributes have
            // been taken.
            XML.skipElement(reader);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Protected
    //

    protected ILogger log() {
        return Logger.get(m_session, LOG_FACILITY.get());
    }

    /**
     * Hook called after each setter that changes a value; it does nothing here.
     */
    protected void valueChanged() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private
    //

    private void localeChanged() {
        // The new LocaleData starts with an empty DecimalFormat cache, so no format built for the
        // old locale is reused.
        m_localeData = new LocaleData(m_session.getLocale().getJavaLocale());
    }

    /**
     * Factors are metres per unit, and format divides by them: 0.25 m shown in CM is 0.25 / 0.01 =
     * 25. IN and IN_DQ, like FT and FT_SQ, share a factor and differ only in abbreviation; the
     * quote-mark pair is what the architectural feet-inches display uses.
     */
    private void setupLengthUnits() {

        m_lengthUnits.clear();

        addLengthUnit(LengthUnit.MM, 0.001, i18n("mm"));
        addLengthUnit(LengthUnit.CM, 0.01, i18n("cm"));
        addLengthUnit(LengthUnit.DM, 0.1, i18n("dm"));
        addLengthUnit(LengthUnit.M, 1.0, i18n("m"));

        addLengthUnit(LengthUnit.IN, 0.0254, i18n("in"));
        addLengthUnit(LengthUnit.FT, 0.3048, i18n("ft"));
        addLengthUnit(LengthUnit.IN_DQ, 0.0254, i18n("\""));
        addLengthUnit(LengthUnit.FT_SQ, 0.3048, i18n("'"));

        addLengthUnit(LengthUnit.YD, 0.9144, i18n("yd"));
    }

    /**
     * A second entry for the same key replaces the first.
     */
    private void addLengthUnit(final LengthUnit key, final double factor, final MsgStr abbrev) {
        assert (key != null) && (factor > 0);
        m_lengthUnits.put(key, new UnitData(factor, abbrev.toString()));
    }

    private void setupAreaUnits() {

        m_areaUnits.clear();

        // Factors are square metres per unit; the reserved entries after SQ_YD repeat the metric
        // factors under other names and abbreviations.
        addAreaUnit(AreaUnit.MM2, 1e-06, i18n("mm^2"));
        addAreaUnit(AreaUnit.CM2, 0.0001, i18n("cm^2"));
        addAreaUnit(AreaUnit.DM2, 0.01, i18n("dm^2"));
        addAreaUnit(AreaUnit.M2, 1.0, i18n("m^2"));
        addAreaUnit(AreaUnit.SQ_IN, 0.00064516, i18n("sq in"));
        addAreaUnit(AreaUnit.SQ_FT, 0.09290304, i18n("sq ft"));
        addAreaUnit(AreaUnit.SQ_YD, 0.83612736, i18n("sq yd"));

        // reserved for internal use:
        addAreaUnit(AreaUnit._QMM, 1e-06, i18n("qmm"));
        addAreaUnit(AreaUnit._QCM, 0.0001, i18n("qcm"));
        addAreaUnit(AreaUnit._QDM, 0.01, i18n("qdm"));
        addAreaUnit(AreaUnit._QM, 1.0, i18n("qm"));

    }

    private void addAreaUnit(final AreaUnit key, final double factor, final MsgStr abbrev) {
        assert (key != null) && (factor > 0);
        m_areaUnits.put(key, new UnitData(factor, abbrev.toString()));
    }

    private void setupAngleUnits() {

        m_angleUnits.clear();

        // Factors are radians per unit; the degree factor is π/180.
        addAngleUnit(AngleUnit.Degrees, 0.017453292519943295, i18n("deg"));
        addAngleUnit(AngleUnit.Radians, 1.0, i18n("rad"));

    }

    private void addAngleUnit(final AngleUnit key, final double factor, final MsgStr abbrev) {
        assert (key != null) && (factor > 0);
        m_angleUnits.put(key, new UnitData(factor, abbrev.toString()));
    }

    /**
     * Entries alternate false-like and true-like words for three vocabularies, so an even index
     * pairs with false and an odd one with true.
     */
    private void setupBoolStrings() {
        m_boolStrings.clear();
        m_boolStrings.add(i18n("false").toString());
        m_boolStrings.add(i18n("true").toString());
        m_boolStrings.add(i18n("off").toString());
        m_boolStrings.add(i18n("on").toString());
        m_boolStrings.add(i18n("no").toString());
        m_boolStrings.add(i18n("yes").toString());

    }

    /**
     Applies session properties named after the setters of IUnitFormatterSettings.
     */
    @SuppressWarnings("unchecked")
    private void fetchDefaultConfiguration() {

        // getDeclaredMethods returns methods in no specified order, so the order in which
        // properties are applied is not fixed.
        final Method[] methods = IUnitFormatterSettings.class.getDeclaredMethods();

        for (Method method : methods) {
            final String name;

            // Only void methods whose name starts with "set" and that take exactly one parameter
            // count as settings; everything else is skipped.
            if (method.getReturnType() != Void.TYPE) {
                continue;
            }
            name = method.getName();
            if (!name.startsWith("set")) {
                continue;
            }

            final Class<?>[] params = method.getParameterTypes();

            if (params.length != 1) {
                continue;
            }

            // The property name is a fixed prefix plus the setter name without "set", so
            // setLengthPrecision reads egr.eai.gf.UnitFormatter.LengthPrecision. A missing or
            // empty property leaves the field default in place.
            final String propName = "egr.eai.gf.UnitFormatter." + name.substring(3);
            final String propStr = Funcs.getProperty(m_session, propName, "");

            if (propStr.isEmpty()) {
                continue;
            }

            // The text is converted by parameter type: boolean, int, double or any enum; for any
            // other type val stays null.
            final Class<?> param = params[0];
            Object val = null;
            try {
                if (param == boolean.class) {
                    val = Boolean.valueOf(Strings.gParseBoolean(propStr));
                } else if (param == int.class) {
                    val = Integer.valueOf(Strings.gParseInt(propStr));
                } else if (param == double.class) {
                    val = Double.valueOf(Strings.gParseDouble(propStr));
                } else if (param.isEnum()) {
                    // Enum constants are matched case-insensitively against their toString.
                    val = parseEnum((Class<Enum<?>>) param, propStr);
                }
            } catch (ParseException err) {
                // Text that cannot be parsed is logged at config level and only that setting is
                // skipped; later properties are still applied.
                log().config("invalid session configuration property: %s=%s", propName, propStr);
                continue;
            }

            try {
                // The interface Method dispatches to this class's setter, so its checks run, and
                // any exception the setter throws arrives wrapped in InvocationTargetException.
                method.invoke(this, val);
            } catch (IllegalAccessException err) {
                log().debug(err);
            } catch (InvocationTargetException err) {
                // Setter rejections, such as a negative precision or a reserved area unit, are
                // reported as invalid properties; any other failure is logged only at debug level.
                if (err.getCause() instanceof IllegalArgumentException) {
                    log().config("invalid session configuration property: %s=%s", propName, propStr);
                } else {
                    log().debug(err);
                }
            }
        }
    }

    private static Enum<?> parseEnum(final Class<Enum<?>> claz, final String propStr) throws ParseException {
        // Input is trimmed first, so " M " matches a constant whose toString is M. No match gives
        // a ParseException with error offset -1, which the caller handles like any other parse
        // failure.
        final String val = Strings.gTrim(propStr);
        for (Enum<?> each : claz.getEnumConstants()) {
            if (each.toString().equalsIgnoreCase(val)) {
                return each;
            }
        }
        throw new ParseException(String.format(Locale.ROOT, "'%s' cannot be converted to '%s'", val, claz.getSimpleName()), -1);
    }

    /**
     * Skips whitespace from the iterator's current position and reports whether nothing else was
     * left; the iterator ends on the first non-whitespace character or on DONE.
     */
    private boolean atEndOfStr(final CharacterIterator cit) {

        char ch = cit.current();

        while (Character.isWhitespace(ch)) {
            ch = cit.next();
        }

        return ch == CharacterIterator.DONE;
    }

    /**
     * Formats val over up to three units. Each unit before the last gets a whole count, its
     * abbreviation and unitSeparator, and the last gets the remainder in fmtParams; at most two
     * leading units are split. Units are always shown once more than one is given, whatever
     * showUnit says.
     */
    private <T> String format(double val, final FormatParameters fmtParams, final Map<T, UnitData> unitMap,
                              final T[] units, boolean showUnit, final String unitSeparator) {

        final StringBuilder ss = new StringBuilder();
        int i = 0;

        // In Java 0.0 == -0.0, so both zeros become positive zero. Negative values are made
        // positive with a single '-' written in front, so the unit split works on a non-negative
        // value; NaN passes both tests unchanged.
        if (val == -0.0) {
            val = 0;
        } else if (val < 0) {
            val = -val;
            ss.append('-');
        }

        // A negative value means the tolerance has not been computed yet; it is computed at most
        // once, and only when leading units exist.
        double maxDiff = -1.0;

        while ((i < 2) && (i + 1 < units.length)) {
            // integer part of every unit but the last
            showUnit = true;
            if (maxDiff < 0) {
                maxDiff = getAbsolutePrecision(fmtParams, unitMap, units) / 2;
            }
            final double valPerUnit = unitMap.get(units[i]).getFactor();
            // Whole count of this unit; the remainder stays in base units for the next unit.
            double unitCount = Math.floor(val / valPerUnit);
            val -= unitCount * valPerUnit;
            // Remainders within maxDiff of zero become 0, and those within maxDiff of a full unit
            // carry one into this unit. Example with feet and 1/32 inch: maxDiff is 0.0254 / 32 /
            // 2 ≈ 0.000397 m, and 0.3046 m gives 0 ft with 0.3046 m left, which is at least 0.3048
            // - 0.000397, so the result is 1 ft and a remainder of 0.
            if (val < maxDiff) {
                val = 0;
            } else if (Algorithm.gCompare(val, valPerUnit - maxDiff) >= 0) {
                //
                // Round value of this unit from val to unitCount+1
                //
                ++unitCount;
                val = 0;
            }
            // Whole counts use Fixed with no decimals and no grouping.
            ss.append(formatFloat(unitCount, INTEGER_FMT_PARAMS));
            appendUnit(ss, unitMap.get(units[i]).getAbbrev());
            ss.append(unitSeparator);
            ++i;
        }

        // The remaining base-unit amount is divided by the last unit's factor to express it in
        // that unit.
        ss.append(formatFloat(val/unitMap.get(units[i]).getFactor(), fmtParams));
        if (showUnit) {
            appendUnit(ss, unitMap.get(units[i]).getAbbrev());
        }
        return ss.toString();
    }

    /**
     * Converts to Decimal64, the type the Auto choice and formatFraction work with.
     */
    private String formatFloat(final double value, final FormatParameters fmtParams) {
        return formatFloat(Decimal64.valueOf(value), fmtParams);
    }

    private String formatFloat(Decimal64 value, FormatParameters fmtParams) {

        if (value.isZero()) {
            value = Decimal64.ZERO; // remove -0
        }
        // Auto resolves to Fixed or Scientific for this value, so the switch below never receives
        // Auto.
        if (fmtParams.getRepresentation() == UnitRepresentation.Auto) {
            fmtParams = fmtParams.chooseAutoFormat(value);
        }

        final DecimalFormat df;

        switch (fmtParams.getRepresentation()) {
            case Fixed:
                df = m_localeData.getFixedPointFormat(fmtParams);
                break;
            case Scientific:
                df = m_localeData.getScientificFormat(fmtParams);
                break;
            case Fraction:
                // Fraction uses the precision as the denominator, e.g. 32 for thirty-seconds; it
                // bypasses DecimalFormat, so locale symbols and grouping do not apply.
                return formatFraction(value, fmtParams.getPrecision());
            default:
                throw new AssertionError();
        }

        // DecimalFormat instances are shared through the LocaleData cache, and DecimalFormat is
        // not thread-safe, so each use locks the instance.
        synchronized (df) {
            return df.format(value.fmtValue());
        }
    }

    /**
     * Formats the magnitude as a whole part plus a fraction over n reduced to lowest terms,
     * rounding to the nearest 1/n with ties going to the even numerator. Examples with n=4: 2.7
     * gives 2 3/4; 0.625 is 2.5 quarters, a tie that stays on the even 2 and prints 1/2; 0.99
     * rounds to 4/4, which carries and prints 1. n comes from getPrecision, which is at least 1
     * for Fraction.
     */
    private static String formatFraction(Decimal64 val, final int n) {
        final boolean negative = val.isSignMinus();
        val = val.abs();
        Decimal64 wholePart = val.roundDown();
        val = val.subtract(wholePart);
        // Round to one of the number of subdivisions per unit.
        final Decimal64 nn = Decimal64.valueOf(n);
        val = val.multiply(nn);
        Decimal64 roundedVal = val.roundDown();
        val = val.subtract(roundedVal);
        Decimal64 zaehler = roundedVal;
        if (val.isGreater(Dp0_5)) {
            zaehler = zaehler.add(Dp1_);
        } else if (val.isEqual(Dp0_5) && !zaehler.modulo(Dp2_).isZero()) {
            // round half to even
            zaehler = zaehler.add(Dp1_);
        }
        // A numerator equal to n means the fraction rounded up to a whole unit.
        if (zaehler.isEqual(nn)) {
            zaehler = Decimal64.ZERO;
            wholePart = wholePart.add(Dp1_);
        }
        // reduce the fraction
        Decimal64 teiler = greatestCommonDivisor(zaehler, nn);
        zaehler = zaehler.divide(teiler);
        Decimal64 nenner = nn.divide(teiler);

        final StringBuilder ss = new StringBuilder();
        if (negative) {
            ss.append('-');
        }
        // The whole part is printed when it is nonzero or when there is no fraction, so zero
        // prints as 0. A space separates it from a following fraction, and a pure fraction such as
        // 3/8 has no leading 0.
        if (!wholePart.isZero() || zaehler.isZero()) {
            appendIntegerDigits(ss, wholePart);
            if (!zaehler.isZero()) {
                ss.append(' ');
            }
        }
        if (!zaehler.isZero()) {
            appendIntegerDigits(ss, zaehler); // no minus sign ever in zaehler, teiler
            ss.append('/');
            appendIntegerDigits(ss, nenner);
        }
        return ss.toString();
    }

    @SuppressWarnings("unused")
    private double parseValueUnit(final String text, final List<UnitData> unitList,
                                  final int defaultUnit) {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unused")
    private double parse(final String text, final List<UnitData> unitList, final long[] unitsFound,
                         final int defaultUnit, final String separator) {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unused")
    private double parseFraction(final CharacterIterator cit) {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unused")
    private double parseFloat(final CharacterIterator cit) {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unused")
    private Double parseDigits(final CharacterIterator cit) {
        throw new UnsupportedOperationException();
    }

    /**
     * Euclid's algorithm on integer-valued Decimal64 numbers. It stops once the divisor is no
     * greater than 0.5, which for whole numbers means 0, and each remainder is rounded half up to
     * stay integral. Example: (12, 32) steps through (32, 12), (12, 8), (8, 4), (4, 0) and returns
     * 4; with p = 0 it returns q, so a zero numerator reduces to 0/1.
     */
    private static Decimal64 greatestCommonDivisor(final Decimal64 p, final Decimal64 q) {
        Decimal64 aNew = p.abs();
        Decimal64 bNew = q.abs();
        do {
            Decimal64 a = aNew;
            Decimal64 b = bNew;
            if (b.isGreater(Dp0_5)) {
                aNew = b;
                bNew = a.modulo(b).roundHalfUp();
            } else {
                return a;
            }
        } while (true);
    }

    @SuppressWarnings("unused")
    private int matchString(final String text, final List<String> stringList) {
        throw new UnsupportedOperationException();
    }

    /**
     * An abbreviation starting with a letter gets a separating space, while others such as quote
     * marks attach directly: 12.5 mm versus 3'.
     */
    private void appendUnit(final StringBuilder ss, final String unit) {

        if (Strings.gIsNullOrEmpty(unit)) {
            return;
        }

        if (Character.isLetter(unit.charAt(0))) {
            ss.append(' ');
        }
        ss.append(unit);

    }

    /**
     * Gives the tolerance base for snapping in format, scaled by the last unit's factor. Auto and
     * Scientific return 0, which disables snapping; Fraction returns one 1/n step of the last
     * unit, e.g. 0.0254 / 32 m for 1/32 inch.
     */
    private <T> double getAbsolutePrecision(final FormatParameters fmtParams, final Map<T, UnitData> unitMap,
                                            final T[] units) {
        //
        // Max. difference to the value can be achieved with the current precision setting
        //
        final double val = unitMap.get(units[units.length - 1]).getFactor();
        switch (fmtParams.getRepresentation()) {
            case Auto:
            case Scientific:
                return 0;
            case Fixed:
                return val * Math.pow(10, fmtParams.getPrecision());
            case Fraction:
                return fmtParams.getPrecision() > 0 ? val / fmtParams.getPrecision() : val;
        }
        throw new AssertionError();
    }

    /**
     * These attribute names must match those read by getFormatParameterAttributes.
     */
    private void writeFormatParameters(final IXMLWriter xmlWriter, final FormatParameters fmtParams) throws IOException {

        xmlWriter.attribute("representation", fmtParams.getRepresentation().getXMLValue());
        xmlWriter.attribute("precision", fmtParams.getPrecision());
        xmlWriter.attribute("grouping", fmtParams.getGrouping());
        xmlWriter.attribute("upperCase", fmtParams.getUpperCase());
    }

    /**
     * Rebuilds the parameters through the public constructor, so noTrailingZeros is always false
     * after reading.
     */
    private FormatParameters getFormatParameterAttributes(final XMLStreamReader reader) throws XMLSchemaException {

        final UnitRepresentation representation = XML.getAttribute(reader, "representation", UnitRepresentation.parser());

        final int precision = XML.getIntegerAttribute(reader, "precision");

        final boolean grouping = XML.getBooleanAttribute(reader, "grouping");

        final boolean upperCase = XML.getBooleanAttribute(reader, "upperCase");

        return new FormatParameters(representation, precision, grouping, upperCase );
    }

    /**
     * Appends the plain text of number and cuts it at the last '.', leaving only the integer
     * digits; the backward scan stops only at '.', so the plain text is expected to contain one.
     */
    private static void appendIntegerDigits(final StringBuilder ss, final Decimal64 number) {
        ss.append(number.toPlainString());
        int y = ss.length() - 1;
        while (ss.charAt(y) != '.') {
            --y;
        }
        ss.setLength(y);
    }

    /**
     * Looks up msgKey among the translations associated with this class.
     */
    private static MsgStr i18n(final String msgKey) {
        return Translator.i18n(UnitFormatter.class, msgKey);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Member data
    //

    private final ISession m_session;
    /**
     * volatile makes a replacement by localeChanged visible to threads that format afterwards.
     */
    private volatile LocaleData m_localeData;

    private FormatParameters m_lengthFmtParams = DEFAULT_LENGTH_FMT_PARAMS;
    private LengthUnit m_lengthUnit = LengthUnit.M;
    private boolean m_lengthUnitDisplayed = true;

    private FormatParameters m_areaFmtParams = DEFAULT_AREA_FMT_PARAMS;
    private AreaUnit m_areaUnit = AreaUnit.M2;
    private boolean m_areaUnitDisplayed = true;

    private FormatParameters m_angleFmtParams = DEFAULT_ANGLE_FMT_PARAMS;
    private AngleUnit m_angleUnit = AngleUnit.Degrees;
    private double m_angleZeroDirection = 0;
    /**
     * Upper end of the displayed angle range, in radians; the default 2π yields angles in [0, 2π).
     */
    private double m_maxAngle = 6.283185307179586;
    private boolean m_angleUnitDisplayed = true;
    private boolean m_angleMathPositive = true;

    /**
     * Unit tables keyed by enum; each factor is how many base units (metre, square metre, radian)
     * make one of that unit.
     */
    private final EnumMap<LengthUnit, UnitData> m_lengthUnits = new EnumMap<>(LengthUnit.class);
    private final EnumMap<AreaUnit, UnitData> m_areaUnits = new EnumMap<>(AreaUnit.class);
    private final EnumMap<AngleUnit, UnitData> m_angleUnits = new EnumMap<>(AngleUnit.class);
    private final ArrayList<String> m_boolStrings = new ArrayList<>();

    private static final FormatParameters DEFAULT_LENGTH_FMT_PARAMS = new FormatParameters(
        UnitRepresentation.Fixed,
        3, // precision
        true, // grouping
        true);

    private static final FormatParameters DEFAULT_AREA_FMT_PARAMS = new FormatParameters(
        UnitRepresentation.Fixed,
        2, // precision
        true, // grouping
        true);

    /**
     * Angles default to whole numbers of the display unit, e.g. 90 deg.
     */
    private static final FormatParameters DEFAULT_ANGLE_FMT_PARAMS = new FormatParameters(
        UnitRepresentation.Fixed,
        0, // precision
        true, // grouping
        true);

    /**
     * For Auto, a precision of 6 means six significant digits.
     */
    private static final FormatParameters NUMBER_FMT_PARAMS = new FormatParameters(
        UnitRepresentation.Auto,
        6, // precision
        true, // grouping
        true);

    /**
     * Formats the whole counts of leading units in format; grouping is off, so a count never gets
     * a separator.
     */
    private static final FormatParameters INTEGER_FMT_PARAMS = new FormatParameters(
        UnitRepresentation.Fixed,
        0, // precision
        false, // grouping
        false);

    /**
     * Substituted for non-Fraction length parameters in architectural mode; grouping and upper
     * case play no part in fractions.
     */
    private static final FormatParameters DEFAULT_ARCHITECTURAL_FMT_PARAMS = new FormatParameters(
        UnitRepresentation.Fraction,
        32, // precision: 1/32
        false, // grouping
        false);

    /**
     * Decimal constants for the tie test in formatFraction and the stop test in
     * greatestCommonDivisor.
     */
    private static Decimal64 Dp0_5 = new Decimal64(5, -1); // 0.5
    private static Decimal64 Dp1_ = new Decimal64(1);
    private static Decimal64 Dp2_ = new Decimal64(2);

    ///////////////////////////////////////////////////////////////////////////
    // UnitData

    private static final class UnitData {

        /**
         * Immutable table entry holding the base-unit amount in one display unit and the already
         * translated abbreviation; only the abbreviation is checked for null here.
         */
        UnitData(final double factor, final String abbrev) {

            if (abbrev == null) {
                throw new NullArgumentException("abbrev");
            }

            m_factor = factor;
            m_abbrev = abbrev;
        }

        double getFactor() {
            return m_factor;
        }

        String getAbbrev() {
            return m_abbrev;
        }

        private final double m_factor;
        private final String m_abbrev;
    }

    ///////////////////////////////////////////////////////////////////////////
    // FormatParameters

    private static final class FormatParameters {

        /**
         * Immutable formatting choice that also serves as the DecimalFormat cache key in
         * LocaleData. This constructor always sets noTrailingZeros false, and only
         * chooseAutoFormat sets it true. Precision means decimals for Fixed, mantissa decimals for
         * Scientific, the denominator for Fraction and significant digits for Auto.
         */
        FormatParameters(final UnitRepresentation representation,
                         final int precision,
                         final boolean grouping,
                         final boolean upperCase) {
            this(representation, precision, grouping, upperCase, false);
        }

        /**
         Constructs parameters for number formatting. If <code>precision</code> is
         omitted, i.e replaced by zero, then the default value is used.

         @param representation Required
         @param precision Number of fraction digits (for Fixed), digits of mantissa (for Scientific). May be zero or positive.
         @param grouping only used for Fixed.
         @param upperCase only used for Scientific.
         */
        private FormatParameters(final UnitRepresentation representation,
                                 final int precision,
                                 final boolean grouping,
                                 final boolean upperCase,
                                 final boolean noTrailingZeros) {

            assert representation != null;
            assert precision >= 0;
            assert !noTrailingZeros || representation == UnitRepresentation.Fixed || representation == UnitRepresentation.Scientific;

            m_representation = representation;
            m_precision = precision;
            m_grouping = grouping;
            m_upperCase = upperCase;
            m_noTrailingZeros = noTrailingZeros;
        }

        @Override
        public boolean equals(final Object obj) {
            // Compares through the getters, which resolve a zero precision, ignore grouping
            // outside Fixed and ignore upper case in Fixed, so parameters that format alike are
            // equal and share one cached DecimalFormat; Scientific with grouping true equals
            // Scientific with grouping false.
            if (!(obj instanceof FormatParameters)) {
                return false;
            }
            final FormatParameters other = (FormatParameters) obj;
            return (this.m_representation == other.m_representation)
                && (this.getPrecision() == other.getPrecision())
                && (this.getGrouping() == other.getGrouping())
                && (this.getUpperCase() == other.getUpperCase())
                && (this.m_noTrailingZeros == other.m_noTrailingZeros);
        }

        @Override
        public int hashCode() {
            // Hashes the same resolved values that equals compares, keeping the two consistent for
            // the HashMap cache.
            int hash = 7;
            hash = 97 * hash + this.m_representation.hashCode();
            hash = 97 * hash + this.getPrecision();
            hash = 97 * hash + (this.getGrouping() ? 1 : 0);
            hash = 97 * hash + (this.getUpperCase() ? 1 : 0);
            hash = 97 * hash + (this.m_noTrailingZeros ? 1 : 0);
            return hash;
        }

        /**
         * Resolves Auto for one value into Fixed or Scientific with trailing zeros suppressed. The
         * value is first rounded to m_precision significant digits so that a carry into the next
         * power of ten is detected: with 6 digits, 999999.7 rounds to 1000000, whose exponent 6 is
         * not below 6, so it becomes Scientific with 5 mantissa decimals and prints as 1E06.
         */
        FormatParameters chooseAutoFormat(final Decimal64 num) {
            assert m_representation == UnitRepresentation.Auto;
            // NaN and infinities go to Fixed with no decimals and skip the exponent arithmetic.
            if (!num.isFinite()) {
                return new FormatParameters(UnitRepresentation.Fixed, 0, m_grouping, m_upperCase, true); // NaN or Infinity
            }
            final int logVal = num.logB() + 1;
            final int ndigits = m_precision - (logVal);
            final int numberOfDecimals = num.scaleB(ndigits).roundHalfEven().scaleB(-ndigits).logB();
            // Exponents below -4, or at least the precision, switch to Scientific; otherwise Fixed
            // gets just enough decimals for the remaining significant digits. Example: 1234.5 has
            // exponent 3, so 6 - 4 = 2 decimals, giving 1,234.5 with grouping.
            if (numberOfDecimals < -4 || numberOfDecimals >= m_precision) {
                return new FormatParameters(
                    UnitRepresentation.Scientific,
                    m_precision - 1, // precision
                    m_grouping,
                    m_upperCase,
                    true);
            }
            final int precision = Math.max(m_precision - (numberOfDecimals + 1), 0);
            return new FormatParameters(
                UnitRepresentation.Fixed,
                precision,
                m_grouping,
                m_upperCase,
                true);
        }

        UnitRepresentation getRepresentation() {
            return m_representation;
        }

        /**
         * Returns this when nothing changes, so callers can detect a change by identity; any new
         * instance from these setters has noTrailingZeros false.
         */
        FormatParameters setRepresentation(final UnitRepresentation representation) {

            if (representation == null) {
                throw new NullArgumentException("representation");
            }

            if (m_representation == representation) {
                return this;
            }

            return new FormatParameters(representation, m_precision, m_grouping, m_upperCase);
        }

        /**
         * A stored 0 means the default: 0 for Fixed and Scientific, 1 for Auto and Fraction, so a
         * Fraction denominator is never 0.
         */
        int getPrecision() {

            if (m_precision > 0) {
                return m_precision;
            }

            switch (m_representation) {
                case Auto:
                    return 1;
                case Fixed:
                case Scientific:
                    return 0;
                default:
                    return 1;
                case Fraction:
                    return 1;
            }
        }

        FormatParameters setPrecision(int precision) {

            if (precision < 0) {
                throw new IllegalArgumentException("precision: must not be negative");
            }

            if (m_precision == precision) {
                return this;
            }

            return new FormatParameters(m_representation, precision, m_grouping, m_upperCase);
        }

        /**
         * Grouping applies only to Fixed; the stored flag is kept and takes effect again if the
         * representation returns to Fixed.
         */
        boolean getGrouping() {
            return (m_representation == UnitRepresentation.Fixed) ? m_grouping : false;
        }

        FormatParameters setGrouping(final boolean grouping) {

            if (m_grouping == grouping) {
                return this;
            }

            return new FormatParameters(m_representation, m_precision, grouping, m_upperCase);
        }

        /**
         * Upper case matters only outside Fixed, where it sets the case of the Scientific exponent
         * separator.
         */
        boolean getUpperCase() {
            return (m_representation != UnitRepresentation.Fixed) ? m_upperCase : false;
        }

        FormatParameters setUpperCase(final boolean upperCase) {

            if (m_upperCase == upperCase) {
                return this;
            }

            return new FormatParameters(m_representation, m_precision, m_grouping, upperCase);
        }

        /**
         * True only for parameters produced by chooseAutoFormat; it makes LocaleData use '#'
         * rather than '0' for decimals.
         */
        boolean getNoTrailingZeros() {
            return m_noTrailingZeros;
        }

        private final UnitRepresentation m_representation;
        private final int m_precision;
        private final boolean m_grouping;
        private final boolean m_upperCase;
        private final boolean m_noTrailingZeros;
    }

    ///////////////////////////////////////////////////////////////////////////
    // LocaleData

    private static final class LocaleData {

        /**
         * Holds the locale's symbols and a lazily filled DecimalFormat cache. The grouping size
         * comes from the locale's default NumberFormat; it is 0 when that format is not a
         * DecimalFormat or does not group, and then grouping is switched off for every fixed
         * format.
         */
        LocaleData(final Locale jl) {

            assert jl != null;

            m_locale = jl;
            m_decimalSymbols = DecimalFormatSymbols.getInstance(m_locale);

            final NumberFormat nf = NumberFormat.getInstance(m_locale);

            if (!(nf instanceof DecimalFormat)) {
                m_groupingSize = 0;
            } else {
                m_groupingSize = ((DecimalFormat) nf).getGroupingSize();
            }

            // The coordinate separator must differ from the decimal separator: ',' normally, ';'
            // where the decimal separator is ','.
            m_unitSeparator = m_decimalSymbols.getDecimalSeparator() != ',' ? ',' : ';';
        }

        Locale getLocale() {
            return m_locale;
        }

        char getUnitSeparator() {
            return m_unitSeparator;
        }

        /**
         * Builds or reuses a pattern such as #,##0.000 for grouping size 3 and precision 3, or
         * 0.### for an Auto result without grouping. The cache key is the grouping-adjusted
         * parameters, so in a non-grouping locale both grouping settings share one entry.
         */
        DecimalFormat getFixedPointFormat(final FormatParameters fmtParams) {

            assert fmtParams.getRepresentation() == UnitRepresentation.Fixed;

            final FormatParameters effectiveFmtParams = (m_groupingSize > 0) ? fmtParams : fmtParams.setGrouping(false);

            // The map lock covers only lookup and creation; callers lock the returned
            // DecimalFormat separately while formatting with it.
            synchronized (m_decimalFormats) {

                DecimalFormat df = m_decimalFormats.get(effectiveFmtParams);

                if (df != null) {
                    return df;
                }

                final int precision = effectiveFmtParams.getPrecision();
                final StringBuilder ss = new StringBuilder();

                // '#,' followed by groupingSize - 1 '#' characters and the mandatory '0' sets the
                // grouping interval: size 3 gives #,##0.
                if (effectiveFmtParams.getGrouping()) {
                    ss.append("#,");
                    ss.append(Strings.gSingleCharSeq((m_groupingSize - 1),'#'));
                }
                ss.append('0');
                if (precision > 0) {
                    ss.append('.');
                    ss.append(Strings.gSingleCharSeq(precision, effectiveFmtParams.getNoTrailingZeros() ? '#' : '0'));
                }

                final String pattern = ss.toString();

                df = new DecimalFormat(pattern, m_decimalSymbols);
                m_decimalFormats.put(effectiveFmtParams, df);

                return df;
            }
        }

        /**
         * Builds patterns such as 0.00E00 for precision 2: one integer digit, precision mantissa
         * decimals and an exponent of at least two digits. With upper case off, the exponent
         * separator is lower-cased, so 12345 prints as 1.23e04.
         */
        DecimalFormat getScientificFormat(final FormatParameters fmtParams) {

            assert fmtParams.getRepresentation() == UnitRepresentation.Scientific;

            synchronized (m_decimalFormats) {

                DecimalFormat df = m_decimalFormats.get(fmtParams);

                if (df != null) {
                    return df;
                }

                final int precision = fmtParams.getPrecision();
                final boolean upperCase = fmtParams.getUpperCase();

                final StringBuilder ss = new StringBuilder();
                ss.append('0');
                if (precision != 0) {
                    ss.append('.');
                    ss.append(Strings.gSingleCharSeq(precision, fmtParams.getNoTrailingZeros() ? '#' : '0'));
                }
                ss.append('E');
                ss.append("00");

                final String pattern = ss.toString();

                // The symbols are cloned so that lower-casing the exponent separator leaves the
                // shared instance used by fixed formats unchanged.
                final DecimalFormatSymbols symbols = (DecimalFormatSymbols) m_decimalSymbols.clone();
                if (!upperCase) {
                    symbols.setExponentSeparator(symbols.getExponentSeparator().toLowerCase(m_locale));
                }
                df = new DecimalFormat(pattern, symbols);
                m_decimalFormats.put(fmtParams, df);

                return df;
            }
        }

        private final Locale m_locale;
        private final DecimalFormatSymbols m_decimalSymbols;
        private final int m_groupingSize;
        private final char m_unitSeparator;

        /**
         * Keyed by FormatParameters value equality; entries are never removed, and the whole map
         * is dropped with this object on a locale change.
         */
        private final HashMap<FormatParameters, DecimalFormat> m_decimalFormats = new HashMap<>();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Factory

    public static final class Factory extends UnitFormatterFactory {

        @Override
        protected IUnitFormatter _newInstance(final ISession session) {
            // Each call builds a new formatter bound to the session and registered for that
            // session's locale changes.
            return new UnitFormatter(session);
        }
    }
}
