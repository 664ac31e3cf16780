/*
 * Holds the optional descriptive photometry values of one GLDF element, each wrapped in its own
 * small XML element type (most of them nested here), and moves them between XML input, named
 * parameter input and XML output. Reading dispatches each child tag to the matching field in
 * readElement. Parameter input goes through the static PARAMS map, whose setters write the same
 * fields. writeElements emits the fields in a fixed order. All fourteen fields start empty and
 * change only when a tag or parameter of that name arrives, which is what hasContent checks.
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
import egr.eai.impl.product.gldf.model.types.XMLStringElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

/**
 * Implements ParameterizedElement without scopes of its own: parameters are addressed by tag name
 * directly on this element.
 */
public final class DescriptivePhotometry extends XMLComplexElement implements ParameterizedElement {
    public static final String TAG_NAME = "DescriptivePhotometry";

    /**
     * Every field is named in four places that must stay in step: hasContent, readElement,
     * writeElements and PARAMS. A field missing from writeElements is never written, and one
     * missing from PARAMS cannot be set by name.
     */
    private Optional<LuminaireLuminance> m_luminaireLuminance = Optional.empty();
    private Optional<LightOutputRatio> m_lightOutputRatio = Optional.empty();
    private Optional<LuminousEfficacy> m_luminousEfficacy = Optional.empty();
    private Optional<DownwardFluxFraction> m_downwardFluxFraction = Optional.empty();
    private Optional<DownwardLightOutputRatio> m_downwardLightOutputRatio = Optional.empty();
    private Optional<UpwardLightOutputRatio> m_upwardLightOutputRatio = Optional.empty();
    private Optional<TenthPeakDivergence> m_tenthPeakDivergence = Optional.empty();
    private Optional<HalfPeakDivergence> m_halfPeakDivergence = Optional.empty();
    private Optional<PhotometricCode> m_photometricCode = Optional.empty();
    private Optional<CIE_FluxCode> m_cie_FluxCode = Optional.empty();
    private Optional<CutOffAngle> m_cutOffAngle = Optional.empty();
    /**
     * Its tag is spelled out as a literal in both readElement and PARAMS rather than taken from a
     * constant, so both copies must match the XML tag exactly.
     */
    private Optional<UGR_4H8H_70_50_20_LQ> m_UGR_4H8H_70_50_20_LQ = Optional.empty();
    private Optional<IESNA_LightDistributionDefinition> m_IESNA_LightDistributionDefinition = Optional.empty();
    private Optional<LightDistributionBUG_Rating> m_lightDistributionBUG_Rating = Optional.empty();

    @Override
    public DescriptivePhotometry clone() {
        try {
            return (DescriptivePhotometry)super.clone();
        } catch (CloneNotSupportedException ex) {
            // The checked exception is turned into an AssertionError because cloning is treated as
            // always supported for this element.
            throw (new AssertionError(ex));
        }
    }

    @Override
    public boolean hasParameter(final String name) {
        // Parameter names are the XML tag names used as PARAMS keys, e.g. "CIE-FluxCode", not the
        // Java field names.
        return (PARAMS.containsKey(name));
    }

    @Override
    public boolean setParameter(String name, Decoder value) throws OFMLObjectIteratorException {
        final var param = PARAMS.get(name);
        // An unknown name returns false without touching any field; for a known name the result is
        // whatever that parameter's apply reports.
        return ((param != null) && (param.apply(this, value)));
    }

    @Override
    public List<String> getScopes() {
        // Declares no sub-scopes, so resolveScopeReference below has nothing to look up and
        // returns null for every scope.
        return (Immutable.emptyList());
    }

    @Override
    public ParameterizedElement resolveScopeReference(final String scope, boolean isRoot) {
        return (null);
    }

    /**
     * Checks whether any descriptive photometry parameters are defined.
     * @return true if any descriptive photometry element is present, false if not.
     */
    boolean hasContent() {
        // Must cover every field; a field omitted here would make an element holding only that
        // value count as having no content.
        return (m_luminaireLuminance.isPresent() || m_lightOutputRatio.isPresent() || m_luminousEfficacy.isPresent() || m_downwardFluxFraction.isPresent() ||
                m_downwardLightOutputRatio.isPresent() || m_upwardLightOutputRatio.isPresent() || m_tenthPeakDivergence.isPresent() ||
                m_halfPeakDivergence.isPresent() || m_photometricCode.isPresent() || m_cie_FluxCode.isPresent() || m_cutOffAngle.isPresent() ||
                m_UGR_4H8H_70_50_20_LQ.isPresent() || m_IESNA_LightDistributionDefinition.isPresent() || m_lightDistributionBUG_Rating.isPresent());
    }

    @Override
    protected void readElement(final GLDFReader reader, final String name) throws XMLStreamException, XMLSchemaException {
        // Children may arrive in any order, and a tag that appears twice overwrites the earlier
        // value because each case simply reassigns its field.
        switch (name) {
        case LuminaireLuminance.TAG_NAME:
            m_luminaireLuminance = reader.readOptElement(LuminaireLuminance::new);
            break;
        case LightOutputRatio.TAG_NAME:
            m_lightOutputRatio = reader.readOptElement(LightOutputRatio::new);
            break;
        case LuminousEfficacy.TAG_NAME:
            m_luminousEfficacy = reader.readOptElement(LuminousEfficacy::new);
            break;
        case DownwardFluxFraction.TAG_NAME:
            m_downwardFluxFraction = reader.readOptElement(DownwardFluxFraction::new);
            break;
        case DownwardLightOutputRatio.TAG_NAME:
            m_downwardLightOutputRatio = reader.readOptElement(DownwardLightOutputRatio::new);
            break;
        case UpwardLightOutputRatio.TAG_NAME:
            m_upwardLightOutputRatio = reader.readOptElement(UpwardLightOutputRatio::new);
            break;
        case TenthPeakDivergence.TAG_NAME:
            m_tenthPeakDivergence = reader.readOptElement(TenthPeakDivergence::new);
            break;
        case HalfPeakDivergence.TAG_NAME:
            m_halfPeakDivergence = reader.readOptElement(HalfPeakDivergence::new);
            break;
        case PhotometricCode.TAG_NAME:
            m_photometricCode = reader.readOptElement(PhotometricCode::new);
            break;
        case CIE_FluxCode.TAG_NAME:
            m_cie_FluxCode = reader.readOptElement(CIE_FluxCode::new);
            break;
        case CutOffAngle.TAG_NAME:
            m_cutOffAngle = reader.readOptElement(CutOffAngle::new);
            break;
        case "UGR-4H8H-70-50-20-LQ":
            m_UGR_4H8H_70_50_20_LQ = reader.readOptElement(UGR_4H8H_70_50_20_LQ::new);
            break;
        case IESNA_LightDistributionDefinition.TAG_NAME:
            m_IESNA_LightDistributionDefinition = reader.readOptElement(IESNA_LightDistributionDefinition::new);
            break;
        case LightDistributionBUG_Rating.TAG_NAME:
            m_lightDistributionBUG_Rating = reader.readOptElement(LightDistributionBUG_Rating::new);
            break;
        default:
            // Tags not listed above are handed to the base class, which decides how they are
            // handled.
            super.readElement(reader, name);
        }
    }

    @Override
    protected void writeElements(final GLDFWriter writer) throws IOException {
        // Output order comes from the sequence of these calls, whatever order the tags were read
        // in. Each call receives the Optional itself, present or not.
        writer.writeElement(m_luminaireLuminance);
        writer.writeElement(m_lightOutputRatio);
        writer.writeElement(m_luminousEfficacy);
        writer.writeElement(m_downwardFluxFraction);
        writer.writeElement(m_downwardLightOutputRatio);
        writer.writeElement(m_upwardLightOutputRatio);
        writer.writeElement(m_tenthPeakDivergence);
        writer.writeElement(m_halfPeakDivergence);
        writer.writeElement(m_photometricCode);
        writer.writeElement(m_cie_FluxCode);
        writer.writeElement(m_cutOffAngle);
        writer.writeElement(m_UGR_4H8H_70_50_20_LQ);
        writer.writeElement(m_IESNA_LightDistributionDefinition);
        writer.writeElement(m_lightDistributionBUG_Rating);
    }



    /**
     * Overrides no range check, so its validation is whatever XMLIntElement applies.
     */
    public static final class LuminaireLuminance extends XMLIntElement {
        public static final String TAG_NAME = "LuminaireLuminance";
    }

    public static final class LightOutputRatio extends XMLDoubleElement {
        public static final String TAG_NAME = "LightOutputRatio";

        @Override
        protected boolean isValidValue(final double value) {
            // Accepts a ratio from 0.0 to 1.0 inclusive: 0.85 passes, while 1.2 and -0.1 fail. NaN
            // also fails, because both comparisons are false.
            return ((value >= 0.0) && (value <= 1.0));
        }
    }

    public static final class LuminousEfficacy extends XMLDoubleElement {
        public static final String TAG_NAME = "LuminousEfficacy";

        @Override
        protected boolean isValidValue(final double value) {
            // Accepts 0.0 to 683.0 inclusive, so 120.0 passes and 700.0 fails; NaN fails as well.
            return ((value >= 0.0) && (value <= 683.0));
        }
    }

    public static final class DownwardFluxFraction extends XMLDoubleElement {
        public static final String TAG_NAME = "DownwardFluxFraction";

        @Override
        protected boolean isValidValue(final double value) {
            // Same inclusive 0.0 to 1.0 fraction check as LightOutputRatio.
            return ((value >= 0.0) && (value <= 1.0));
        }
    }

    public static final class DownwardLightOutputRatio extends XMLDoubleElement {
        public static final String TAG_NAME = "DownwardLightOutputRatio";

        @Override
        protected boolean isValidValue(final double value) {
            // Inclusive 0.0 to 1.0, matching the upward ratio check below.
            return ((value >= 0.0) && (value <= 1.0));
        }
    }

    public static final class UpwardLightOutputRatio extends XMLDoubleElement {
        public static final String TAG_NAME = "UpwardLightOutputRatio";

        @Override
        protected boolean isValidValue(final double value) {
            // Inclusive 0.0 to 1.0; each ratio is checked on its own and not against the others.
            return ((value >= 0.0) && (value <= 1.0));
        }
    }

    /**
     * Shares all behaviour with HalfPeakDivergence through PeakDivergence; the two differ only in
     * their tag name.
     */
    public static final class TenthPeakDivergence extends PeakDivergence {
        public static final String TAG_NAME = "TenthPeakDivergence";
    }

    public static final class HalfPeakDivergence extends PeakDivergence {
        public static final String TAG_NAME = "HalfPeakDivergence";
    }


    public static final class PhotometricCode extends XMLStringElement {
        public static final String TAG_NAME = "PhotometricCode";
    }

    public static final class CIE_FluxCode extends XMLStringElement {
        /**
         * The tag contains a hyphen and so cannot equal the Java class name; the constant carries
         * the real tag. The same holds for the two string types below.
         */
        public static final String TAG_NAME = "CIE-FluxCode";
    }

    /**
     * Keeps XMLDoubleElement's own value check, unlike the ratio types above, which limit the
     * range.
     */
    public static final class CutOffAngle extends XMLDoubleElement {
        public static final String TAG_NAME = "CutOffAngle";
    }

    public static final class IESNA_LightDistributionDefinition extends XMLStringElement {
        public static final String TAG_NAME = "IESNA-LightDistributionDefinition";
    }

    public static final class LightDistributionBUG_Rating extends XMLStringElement {
        public static final String TAG_NAME = "LightDistributionBUG-Rating";
    }

    /**
     * Built once when the class is initialized. Each entry pairs a tag name with the element's
     * constructor and a setter that assigns the new Optional to its field. This lets setParameter
     * fill any field by name without a per-name switch.
     */
    private static final Map<String, Parameter<DescriptivePhotometry>> PARAMS = ParameterizedElement.makeParameterMap(
            new OptionalGenericParameter<>(LuminaireLuminance.TAG_NAME, LuminaireLuminance::new, (e, v) -> e.m_luminaireLuminance = v),
            new OptionalGenericParameter<>(LightOutputRatio.TAG_NAME, LightOutputRatio::new, (e, v) -> e.m_lightOutputRatio = v),
            new OptionalGenericParameter<>(LuminousEfficacy.TAG_NAME, LuminousEfficacy::new, (e, v) -> e.m_luminousEfficacy = v),
            new OptionalGenericParameter<>(DownwardFluxFraction.TAG_NAME, DownwardFluxFraction::new, (e, v) -> e.m_downwardFluxFraction = v),
            new OptionalGenericParameter<>(DownwardLightOutputRatio.TAG_NAME, DownwardLightOutputRatio::new, (e, v) -> e.m_downwardLightOutputRatio = v),
            new OptionalGenericParameter<>(UpwardLightOutputRatio.TAG_NAME, UpwardLightOutputRatio::new, (e, v) -> e.m_upwardLightOutputRatio = v),
            new OptionalGenericParameter<>(TenthPeakDivergence.TAG_NAME, TenthPeakDivergence::new, (e, v) -> e.m_tenthPeakDivergence = v),
            new OptionalGenericParameter<>(HalfPeakDivergence.TAG_NAME, HalfPeakDivergence::new, (e, v) -> e.m_halfPeakDivergence = v),
            new OptionalGenericParameter<>(PhotometricCode.TAG_NAME, PhotometricCode::new, (e, v) -> e.m_photometricCode = v),
            new OptionalGenericParameter<>(CIE_FluxCode.TAG_NAME, CIE_FluxCode::new, (e, v) -> e.m_cie_FluxCode = v),
            new OptionalGenericParameter<>(CutOffAngle.TAG_NAME, CutOffAngle::new, (e, v) -> e.m_cutOffAngle = v),
            new OptionalGenericParameter<>("UGR-4H8H-70-50-20-LQ", UGR_4H8H_70_50_20_LQ::new, (e, v) -> e.m_UGR_4H8H_70_50_20_LQ = v),
            new OptionalGenericParameter<>(IESNA_LightDistributionDefinition.TAG_NAME, IESNA_LightDistributionDefinition::new, (e, v) -> e.m_IESNA_LightDistributionDefinition = v),
            new OptionalGenericParameter<>(LightDistributionBUG_Rating.TAG_NAME, LightDistributionBUG_Rating::new, (e, v) -> e.m_lightDistributionBUG_Rating = v)
    );
}
