/*
 * Models the luminaire maintenance element as up to four optional child elements. Each child is
 * filled either by parsing XML or by setting a named parameter from a decoder. The XML path runs
 * through readElement, which matches a child tag and reads it with the reader. The parameter path
 * looks the name up in the shared static PARAMS table and lets its setter store the decoded
 * Optional in the matching field. Both paths fill the same four fields, which writeElements emits
 * in a fixed order and hasContent checks for presence.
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

public final class LuminaireMaintenance
    extends XMLComplexElement
    implements ParameterizedElement
{
    public static final String TAG_NAME = "LuminaireMaintenance";



    /**
     * Every field starts empty, so a fresh instance has no content until a child is read or set.
     */
    private Optional<Cie97LuminaireType> m_cie97LuminaireType = Optional.empty();

    private Optional<CieLuminaireMaintenanceFactors> m_cieLuminaireMaintenanceFactors = Optional.empty();

    private Optional<IesLuminaireLightLossFactors> m_iesLuminaireLightLossFactors = Optional.empty();

    private Optional<JiegMaintenanceFactors> m_jiegMaintenanceFactors = Optional.empty();



    /**
     * Maps each parameter name to the child's constructor and a setter that stores the resulting
     * Optional. The names equal the XML tag names used in readElement, so both paths fill the same
     * field. The map is built once and shared by all instances.
     */
    private static final Map< String, Parameter< LuminaireMaintenance > > PARAMS =
        ParameterizedElement.makeParameterMap(
            new OptionalGenericParameter<>("Cie97LuminaireType",
                Cie97LuminaireType::new,
                (luminaireMaintenance, value) -> {
                    luminaireMaintenance.m_cie97LuminaireType = value; }),
            new OptionalGenericParameter<>("CieLuminaireMaintenanceFactors",
                CieLuminaireMaintenanceFactors::new,
                (luminaireMaintenance, value) -> {
                    luminaireMaintenance.m_cieLuminaireMaintenanceFactors = value; }),
            new OptionalGenericParameter<>("IesLuminaireLightLossFactors",
                IesLuminaireLightLossFactors::new,
                (luminaireMaintenance, value) -> {
                    luminaireMaintenance.m_iesLuminaireLightLossFactors = value; }),
            new OptionalGenericParameter<>("JiegMaintenanceFactors",
                JiegMaintenanceFactors::new,
                (luminaireMaintenance, value) -> {
                    luminaireMaintenance.m_jiegMaintenanceFactors = value; }));


    /** {@inheritDoc} */
    @Override
    public LuminaireMaintenance clone() {
        try {
            // Any CloneNotSupportedException is rethrown as an AssertionError, so callers of clone
            // need not handle a checked exception.
            return (LuminaireMaintenance) super.clone();
        } catch (CloneNotSupportedException ex)
        {
            throw new AssertionError(ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasParameter(final String param) {
        return PARAMS.containsKey(param);
    }

    /** {@inheritDoc} */
    @Override
    public boolean setParameter(final String param, final Decoder decoder)
        throws OFMLObjectIteratorException
    {
        final Parameter<LuminaireMaintenance> setter = PARAMS.get(param);
        // An unknown name yields false without touching any field; a known name returns whatever
        // its setter reports.
        return (setter != null) && setter.apply(this, decoder);
    }

    /** {@inheritDoc} */
    @Override
    public List< String > getScopes() {
        return Immutable.emptyList();
    }

    /** {@inheritDoc} */
    @Override
    public ParameterizedElement resolveScopeReference(final String scope, final boolean walkBackwards) {
        // No scopes are offered, so every scope lookup yields null.
        return null;
    }



    /**
     * True as soon as one child is present; the children's own content is not inspected, so a
     * present but empty child still counts.
     */
    boolean hasContent() {
        return m_cie97LuminaireType.isPresent() || m_cieLuminaireMaintenanceFactors.isPresent()
            || m_iesLuminaireLightLossFactors.isPresent() || m_jiegMaintenanceFactors.isPresent();
    }



    /** {@inheritDoc} */
    @Override
    protected void readElement(final GLDFReader reader, final String tagName)
        throws XMLStreamException, XMLSchemaException
    {
        switch (tagName) {
            case "Cie97LuminaireType":
                m_cie97LuminaireType = reader.readOptElement(Cie97LuminaireType::new);
                break;
            case "CieLuminaireMaintenanceFactors":
                m_cieLuminaireMaintenanceFactors = reader.readOptElement(CieLuminaireMaintenanceFactors::new);
                break;
            case "IesLuminaireLightLossFactors":
                m_iesLuminaireLightLossFactors = reader.readOptElement(IesLuminaireLightLossFactors::new);
                break;
            case "JiegMaintenanceFactors":
                m_jiegMaintenanceFactors = reader.readOptElement(JiegMaintenanceFactors::new);
                break;
            default:
                // Tags not listed here fall through to the inherited handling.
                super.readElement(reader, tagName);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void writeElements(final GLDFWriter writer)
        throws IOException
    {
        // The order of these calls fixes the order of the child elements in the output, so
        // reordering them changes the written document.
        writer.writeElement(m_cie97LuminaireType);
        writer.writeElement(m_cieLuminaireMaintenanceFactors);
        writer.writeElement(m_iesLuminaireLightLossFactors);
        writer.writeElement(m_jiegMaintenanceFactors);
    }
}
