/*
 * Holds the two optional emergency properties of a product, a duration and flux list and a
 * dedicated lighting type, and exposes them both as XML children and as named parameters.
 * readElement and the PARAMS setters assign the same two fields, writeElements passes them to the
 * writer in fixed order, and hasContent tells the enclosing DescriptiveAttributes whether this
 * element is written. It offers no nested scopes.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.OptionalGenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

/**
 * Optional emergency lighting attributes of a luminaire.
 */
public final class EmergencyAttributes extends XMLComplexElement implements ParameterizedElement
{
    public static final String TAG_NAME = "Emergency";

    /**
     * Both fields start as Optional.empty() instead of null because hasContent reads them
     * unguarded.
     */
    private Optional<DurationTimeAndFlux> m_durationTimeAndFlux;
    private Optional<DedicatedEmergencyLightingType> m_dedicatedEmergencyLightingType;

    public EmergencyAttributes()
    {
        m_durationTimeAndFlux = Optional.empty();
        m_dedicatedEmergencyLightingType = Optional.empty();
    }

    /**
     * Built on the superclass clone; the checked exception is converted into AssertionError as a
     * case that cannot occur.
     */
    @Override
    public EmergencyAttributes clone()
    {
        try
        {
            return (EmergencyAttributes)super.clone();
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
     * A name missing from PARAMS yields false with no change; otherwise the entry's apply result
     * is returned.
     */
    @Override
    public boolean setParameter(String name, Decoder decoder) throws OFMLObjectIteratorException
    {
        Parameter<EmergencyAttributes> param = PARAMS.get(name);
        return param != null && param.apply(this, decoder);
    }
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
     * True if either field is present, for example when only a DurationTimeAndFlux list was read.
     */
    boolean hasContent()
    {
        return m_durationTimeAndFlux.isPresent() || m_dedicatedEmergencyLightingType.isPresent();
    }

    @Override
    protected void readElement(GLDFReader input, String tag) throws XMLStreamException, XMLSchemaException
    {
        // A repeated tag overwrites the earlier value; unrecognised tags go to the superclass.
        switch (tag)
        {
        case DurationTimeAndFlux.TAG_NAME:
            m_durationTimeAndFlux = input.readOptElement(DurationTimeAndFlux::new);
            break;
        case "DedicatedEmergencyLightingType":
            m_dedicatedEmergencyLightingType = input.readOptElement(DedicatedEmergencyLightingType::new);
            break;
        default:
            super.readElement(input, tag);
            break;
        }
    }

    @Override
    protected void writeElements(GLDFWriter output) throws IOException
    {
        output.writeElement(m_durationTimeAndFlux);
        output.writeElement(m_dedicatedEmergencyLightingType);
    }

    /**
     * Parameter names equal the XML tag names, and each setter stores into the same field that
     * readElement fills.
     */
    private static final Map<String, Parameter<EmergencyAttributes>> PARAMS = ParameterizedElement.makeParameterMap(
        new OptionalGenericParameter<EmergencyAttributes, DurationTimeAndFlux>(DurationTimeAndFlux.TAG_NAME, DurationTimeAndFlux::new,
            (self, val) -> self.m_durationTimeAndFlux = val),
        new OptionalGenericParameter<EmergencyAttributes, DedicatedEmergencyLightingType>("DedicatedEmergencyLightingType", DedicatedEmergencyLightingType::new,
            (self, val) -> self.m_dedicatedEmergencyLightingType = val)
    );
}
