/*
 * Collects optional color data for a light channel in ten children, from color rendering and color
 * temperature to tolerances, TLCI, TM-30 and melanopic factor; none is required. Values reach the
 * fields two ways: readElement maps XML tag names to fields, and setParameter looks a name up in
 * the static PARAMS table, whose entries build the element from a Decoder and store it through a
 * setter lambda. writeElements emits the fields in a fixed order, and hasContent tells whether any
 * is filled. The element has no scopes, so scope lookups return empty results.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.OptionalGenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;
import egr.eai.impl.product.gldf.model.types.XMLIntElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

/**
 * implementation of {@code ColorInformation}.
 *
 */
public final class ColorInformation extends XMLComplexElement implements ParameterizedElement {

    /**
     * the constant tag name
     */
    public static final String TAG_NAME = "ColorInformation";

    /**
     * Every field starts as Optional.empty() instead of null, so hasContent and writeElements can
     * query and pass all ten without null checks.
     */
    private Optional<ColorRenderingIndex> m_colorRenderingIndex = Optional.empty();
    private Optional<CorrelatedColorTemperature> m_correlatedColorTemperature = Optional.empty();
    private Optional<ColorTemperatureAdjustingRange> m_colorTemperatureAdjustingRange = Optional.empty();
    private Optional<Cie1931ColorAppearance> m_cie1931ColorAppearance = Optional.empty();
    private Optional<InitialColorTolerance> m_initialColorTolerance = Optional.empty();
    private Optional<MaintainedColorTolerance> m_maintainedColorTolerance = Optional.empty();
    private Optional<RatedChromacityCoordinateValues> m_ratedChromacityCoordinateValues = Optional.empty();
    private Optional<TLCI> m_tlci = Optional.empty();
    private Optional<IES_TM_30_15> m_IES_TM_30_15 = Optional.empty();
    private Optional<MelanopicFactor> m_melanopicFactor = Optional.empty();

    /**
     * Built once for the class and shared by all instances; each entry ties a tag name to a
     * constructor and to a lambda that stores the result in the matching field. Keys must stay
     * identical to the case labels in readElement, including the three written as literals:
     * "ColorTemperatureAdjustingRange", "RatedChromacityCoordinateValues" and "IES-TM-30-15". A
     * new field needs an entry here, a case in readElement, a line in writeElements and a term in
     * hasContent.
     */
    private static final Map<String, Parameter<ColorInformation>> PARAMS
            = ParameterizedElement.makeParameterMap(
                    new OptionalGenericParameter<>(
                            ColorRenderingIndex.TAG_NAME,
                            ColorRenderingIndex::new,
                            (i, v) -> i.m_colorRenderingIndex = v),
                    new OptionalGenericParameter<>(
                            CorrelatedColorTemperature.TAG_NAME,
                            CorrelatedColorTemperature::new,
                            (i, v) -> i.m_correlatedColorTemperature = v),
                    new OptionalGenericParameter<>(
                            "ColorTemperatureAdjustingRange",
                            ColorTemperatureAdjustingRange::new,
                            (i, v) -> i.m_colorTemperatureAdjustingRange = v),
                    new OptionalGenericParameter<>(
                            Cie1931ColorAppearance.TAG_NAME,
                            Cie1931ColorAppearance::new,
                            (i, v) -> i.m_cie1931ColorAppearance = v),
                    new OptionalGenericParameter<>(
                            InitialColorTolerance.TAG_NAME,
                            InitialColorTolerance::new,
                            (i, v) -> i.m_initialColorTolerance = v),
                    new OptionalGenericParameter<>(
                            MaintainedColorTolerance.TAG_NAME,
                            MaintainedColorTolerance::new,
                            (i, v) -> i.m_maintainedColorTolerance = v),
                    new OptionalGenericParameter<>(
                            "RatedChromacityCoordinateValues",
                            RatedChromacityCoordinateValues::new,
                            (i, v) -> i.m_ratedChromacityCoordinateValues = v),
                    new OptionalGenericParameter<>(
                            TLCI.TAG_NAME,
                            TLCI::new,
                            (i, v) -> i.m_tlci = v),
                    new OptionalGenericParameter<>(
                            "IES-TM-30-15",
                            IES_TM_30_15::new,
                            (i, v) -> i.m_IES_TM_30_15 = v),
                    new OptionalGenericParameter<>(
                            MelanopicFactor.TAG_NAME,
                            MelanopicFactor::new,
                            (i, v) -> i.m_melanopicFactor = v));

    @Override
    public ColorInformation clone() {
        try {
            // The checked CloneNotSupportedException is rethrown as an AssertionError, so callers
            // need no catch block.
            return (ColorInformation) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean hasParameter(final String name) {
        // True for exactly the ten tag names registered in PARAMS, whether or not a value has been
        // set.
        return PARAMS.containsKey(name);
    }

    @Override
    public boolean setParameter(final String name, final Decoder decoder) throws OFMLObjectIteratorException {
        // For an unknown name the map yields null and the method returns false without touching
        // the decoder; otherwise the result is whatever the parameter's apply reports.
        final Parameter<ColorInformation> parameter = PARAMS.get(name);
        return parameter != null && parameter.apply(this, decoder);
    }

    @Override
    public List<String> getScopes() {
        // No scopes exist here, so this list is always empty and resolveScopeReference below
        // returns null for any label.
        return Immutable.emptyList();
    }

    @Override
    public ParameterizedElement resolveScopeReference(final String label, final boolean extend) {
        return null;
    }

    /**
     * checks if {@linkplain ColorInformation} actually contains any
     *	color-information
     */
    boolean hasContent() {
        // Stops at the first present field; an instance with no child set returns false.
        return m_colorRenderingIndex.isPresent()
                || m_correlatedColorTemperature.isPresent()
                || m_colorTemperatureAdjustingRange.isPresent()
                || m_cie1931ColorAppearance.isPresent()
                || m_initialColorTolerance.isPresent()
                || m_maintainedColorTolerance.isPresent()
                || m_ratedChromacityCoordinateValues.isPresent()
                || m_tlci.isPresent()
                || m_IES_TM_30_15.isPresent()
                || m_melanopicFactor.isPresent();
    }

    @Override
    protected void readElement(final GLDFReader reader, final String elementName) throws XMLStreamException, XMLSchemaException {
        // Each case replaces the field with the Optional from readOptElement; a repeated tag
        // overwrites the earlier value, and unmatched tags go to the superclass.
        switch (elementName) {
            case ColorRenderingIndex.TAG_NAME:
                m_colorRenderingIndex = reader.readOptElement(ColorRenderingIndex::new);
                break;
            case CorrelatedColorTemperature.TAG_NAME:
                m_correlatedColorTemperature = reader.readOptElement(CorrelatedColorTemperature::new);
                break;
            case "ColorTemperatureAdjustingRange":
                m_colorTemperatureAdjustingRange = reader.readOptElement(ColorTemperatureAdjustingRange::new);
                break;
            case Cie1931ColorAppearance.TAG_NAME:
                m_cie1931ColorAppearance = reader.readOptElement(Cie1931ColorAppearance::new);
                break;
            case InitialColorTolerance.TAG_NAME:
                m_initialColorTolerance = reader.readOptElement(InitialColorTolerance::new);
                break;
            case MaintainedColorTolerance.TAG_NAME:
                m_maintainedColorTolerance = reader.readOptElement(MaintainedColorTolerance::new);
                break;
            case "RatedChromacityCoordinateValues":
                m_ratedChromacityCoordinateValues = reader.readOptElement(RatedChromacityCoordinateValues::new);
                break;
            case TLCI.TAG_NAME:
                m_tlci = reader.readOptElement(TLCI::new);
                break;
            case "IES-TM-30-15":
                m_IES_TM_30_15 = reader.readOptElement(IES_TM_30_15::new);
                break;
            case MelanopicFactor.TAG_NAME:
                m_melanopicFactor = reader.readOptElement(MelanopicFactor::new);
                break;
            default:
                super.readElement(reader, elementName);
        }
    }

    @Override
    protected void writeElements(GLDFWriter writer) throws IOException {
        // The order is fixed and does not depend on reading order; each Optional is handed to the
        // writer as it is, empty or not.
        writer.writeElement(m_colorRenderingIndex);
        writer.writeElement(m_correlatedColorTemperature);
        writer.writeElement(m_colorTemperatureAdjustingRange);
        writer.writeElement(m_cie1931ColorAppearance);
        writer.writeElement(m_initialColorTolerance);
        writer.writeElement(m_maintainedColorTolerance);
        writer.writeElement(m_ratedChromacityCoordinateValues);
        writer.writeElement(m_tlci);
        writer.writeElement(m_IES_TM_30_15);
        writer.writeElement(m_melanopicFactor);
    }

    /**
     * Implementation of {@code ColorRenderingIndex} with additional
     *	validation{@link #isValidValue(int)}
     *
     */
    public static final class ColorRenderingIndex extends XMLIntElement {

        /**
         * the constant tag name
         */
        public static final String TAG_NAME = "ColorRenderingIndex";

        @Override
        protected boolean isValidValue(final int value) {
            // Inclusive bounds: 0 and 100 pass, 101 or -1 fail.
            return value >= 0 && value <= 100;
        }
    }

    /**
     * implements {@linkplain CorrelatedColorTemperature}. only valid values are
     *	zero or above.
     *
     */
    public static final class CorrelatedColorTemperature extends XMLIntElement {

        /**
         * Tag Name of the element
         */
        public static final String TAG_NAME = "CorrelatedColorTemperature";

        /**
         * only valid when the int is greater or equal to zero
         */
        @Override
        protected boolean isValidValue(final int value) {
            // No upper bound is checked, so 0 and 6500 both pass while -1 fails.
            return value >= 0;
        }
    }

    /**
     * implementation of the InitialColorTolerance element.
     */
    public static final class InitialColorTolerance extends ColorTolerance {

        /**
         * Differs from MaintainedColorTolerance only in its tag name; value handling comes from
         * ColorTolerance.
         */
        public static final String TAG_NAME = "InitialColorTolerance";
    }

    /**
     * implementation of the maintainedColorTolerance-element.
     */
    public static final class MaintainedColorTolerance extends ColorTolerance {

        /**
         * the implementation TAG_NAME
         */
        public static final String TAG_NAME = "MaintainedColorTolerance";
    }

    /**
     * Implementation of the Television Lighting Consistency Index, an integer
     * within the range of [0;100].
     *
     */
    public static final class TLCI extends XMLIntElement {

        /**
         * TAG name to identify the TLCI
         */
        public static final String TAG_NAME = "TLCI";

        /**
         * only valid if in range 0<=index<=100
         */
        @Override
        protected boolean isValidValue(final int value) {
            // Same inclusive range as ColorRenderingIndex: 95 passes, 101 fails.
            return value >= 0 && value <= 100;
        }
    }

    /**
     * Implements the Melanopic factor.
     *
     */
    public static final class MelanopicFactor extends XMLDoubleElement {

        /**
         * the tag name constant
         */
        public static final String TAG_NAME = "MelanopicFactor";

        /**
         * only valid if the double is not negative
         */
        @Override
        protected boolean isValidValue(double value) {
            // No upper limit, so 0 and 1.3 both pass; only negative values fail.
            return value >= 0;
        }

    }
}
