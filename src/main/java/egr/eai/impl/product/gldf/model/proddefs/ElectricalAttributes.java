/*
 * Holds up to seven optional electrical properties of a product and exposes each one both as an
 * XML child element and as a named parameter. Reading replaces a field with the Optional returned
 * by readOptElement, parameter setting goes through the PARAMS table whose setters assign the same
 * fields, and writing passes every field to the writer in one fixed order. The element is a leaf
 * scope with no sub-scopes, and hasContent lets the enclosing DescriptiveAttributes decide whether
 * to write it at all.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.OptionalGenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.XMLBooleanElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;
import egr.eai.impl.product.gldf.model.types.XMLStringElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

/**
 * Optional electrical attributes of a luminaire.
 */
public final class ElectricalAttributes extends XMLComplexElement implements ParameterizedElement
{
    public static final String TAG_NAME = "Electrical";

    /**
     * All fields start as Optional.empty() rather than null, because hasContent calls isPresent on
     * each one without a check.
     */
    private Optional<ClampingRange> m_clampingRange;
    private Optional<SwitchingCapacity> m_switchingCapacity;
    private Optional<ElectricalSafetyClass> m_electricalSafetyClass;
    private Optional<IngressProtectionIPCode> m_ingressProtectionIPCode;
    private Optional<PowerFactor> m_powerFactor;
    private Optional<ConstantLightOutput> m_constantLightOutput;
    private Optional<LightDistribution> m_lightDistribution;

    public ElectricalAttributes()
    {
        m_clampingRange = Optional.empty();
        m_switchingCapacity = Optional.empty();
        m_electricalSafetyClass = Optional.empty();
        m_ingressProtectionIPCode = Optional.empty();
        m_powerFactor = Optional.empty();
        m_constantLightOutput = Optional.empty();
        m_lightDistribution = Optional.empty();
    }

    /**
     * The copy comes from the superclass clone; CloneNotSupportedException is rethrown as
     * AssertionError, treating it as a condition that cannot occur for this class.
     */
    @Override
    public ElectricalAttributes clone()
    {
        try
        {
            return (ElectricalAttributes)super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new AssertionError(ex);
        }
    }

    @Override
    public boolean hasParameter(String name)
    {
        return PARAMS.containsKey(name);
    }
    /**
     * An unknown name returns false without touching any field; otherwise the matching entry's
     * apply is called with this instance and the decoder, and its result is returned.
     */
    @Override
    public boolean setParameter(String name, Decoder decoder) throws OFMLObjectIteratorException
    {
        Parameter<ElectricalAttributes> param = PARAMS.get(name);
        return param != null && param.apply(this, decoder);
    }
    /**
     * Leaf scope: there are no nested scopes, and resolveScopeReference returns null for every
     * name.
     */
    @Override
    public List<String> getScopes()
    {
        return Immutable.emptyList();
    }
    @Override
    public ParameterizedElement resolveScopeReference(String name, boolean hasMoreSegments)
    {
        return null;
    }

    /**
     * True if any one of the seven fields is present; with all of them empty the enclosing
     * DescriptiveAttributes omits this element.
     */
    boolean hasContent()
    {
        return m_clampingRange.isPresent() || m_switchingCapacity.isPresent() || m_electricalSafetyClass.isPresent()
            || m_ingressProtectionIPCode.isPresent() || m_powerFactor.isPresent() || m_constantLightOutput.isPresent()
            || m_lightDistribution.isPresent();
    }

    @Override
    protected void readElement(GLDFReader input, String tag) throws XMLStreamException, XMLSchemaException
    {
        // Case labels must be compile-time constants; the TAG_NAME fields qualify because they are
        // static final String literals, while the other three tags are spelled out. If a tag
        // appears twice, the later read replaces the earlier value.
        switch (tag)
        {
        case "ClampingRange":
            m_clampingRange = input.readOptElement(ClampingRange::new);
            break;
        case SwitchingCapacity.TAG_NAME:
            m_switchingCapacity = input.readOptElement(SwitchingCapacity::new);
            break;
        case ElectricalSafetyClass.TAG_NAME:
            m_electricalSafetyClass = input.readOptElement(ElectricalSafetyClass::new);
            break;
        case "IngressProtectionIPCode":
            m_ingressProtectionIPCode = input.readOptElement(IngressProtectionIPCode::new);
            break;
        case PowerFactor.TAG_NAME:
            m_powerFactor = input.readOptElement(PowerFactor::new);
            break;
        case ConstantLightOutput.TAG_NAME:
            m_constantLightOutput = input.readOptElement(ConstantLightOutput::new);
            break;
        case "LightDistribution":
            m_lightDistribution = input.readOptElement(LightDistribution::new);
            break;
        default:
            super.readElement(input, tag);
            break;
        }
    }

    /**
     * Children go to the writer in this fixed order, whatever order they were read or set in.
     */
    @Override
    protected void writeElements(GLDFWriter output) throws IOException
    {
        output.writeElement(m_clampingRange);
        output.writeElement(m_switchingCapacity);
        output.writeElement(m_electricalSafetyClass);
        output.writeElement(m_ingressProtectionIPCode);
        output.writeElement(m_powerFactor);
        output.writeElement(m_constantLightOutput);
        output.writeElement(m_lightDistribution);
    }

    public static final class SwitchingCapacity extends XMLStringElement
    {
        public static final String TAG_NAME = "SwitchingCapacity";
    }
    public static final class PowerFactor extends XMLDoubleElement
    {
        public static final String TAG_NAME = "PowerFactor";

        /**
         * Accepts 0 to 1 inclusive: 0.95 and 1.0 pass, 1.2 and -0.1 fail, and NaN fails because
         * every comparison with it is false.
         */
        @Override
        protected boolean isValidValue(double value)
        {
            return value >= 0. && value <= 1.;
        }
    }
    public static final class ConstantLightOutput extends XMLBooleanElement
    {
        public static final String TAG_NAME = "ConstantLightOutput";
    }

    /**
     * Parameter table keyed by the same names used as XML tags, so a value is set under the name
     * it carries in the file. Each entry pairs an element constructor with a setter that stores
     * the resulting Optional in the matching field, the same field readElement fills.
     */
    private static final Map<String, Parameter<ElectricalAttributes>> PARAMS = ParameterizedElement.makeParameterMap(
        new OptionalGenericParameter<ElectricalAttributes, ClampingRange>("ClampingRange", ClampingRange::new,
            (self, val) -> self.m_clampingRange = val),
        new OptionalGenericParameter<ElectricalAttributes, SwitchingCapacity>(SwitchingCapacity.TAG_NAME, SwitchingCapacity::new,
            (self, val) -> self.m_switchingCapacity = val),
        new OptionalGenericParameter<ElectricalAttributes, ElectricalSafetyClass>(ElectricalSafetyClass.TAG_NAME, ElectricalSafetyClass::new,
            (self, val) -> self.m_electricalSafetyClass = val),
        new OptionalGenericParameter<ElectricalAttributes, IngressProtectionIPCode>("IngressProtectionIPCode", IngressProtectionIPCode::new,
            (self, val) -> self.m_ingressProtectionIPCode = val),
        new OptionalGenericParameter<ElectricalAttributes, PowerFactor>(PowerFactor.TAG_NAME, PowerFactor::new,
            (self, val) -> self.m_powerFactor = val),
        new OptionalGenericParameter<ElectricalAttributes, ConstantLightOutput>(ConstantLightOutput.TAG_NAME, ConstantLightOutput::new,
            (self, val) -> self.m_constantLightOutput = val),
        new OptionalGenericParameter<ElectricalAttributes, LightDistribution>("LightDistribution", LightDistribution::new,
            (self, val) -> self.m_lightDistribution = val)
    );
}
