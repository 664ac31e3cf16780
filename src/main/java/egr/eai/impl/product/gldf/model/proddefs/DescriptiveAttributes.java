/*
 * Holds the six descriptive sections of a product (mechanical, electrical, emergency, marketing,
 * operations and maintenance, custom properties) and serves them both as XML children and as named
 * parameter scopes. Parameter access goes through resolveScopeReference, which hands back the
 * section object itself, so values set through a scope land in the same object that readElement
 * fills and writeElements emits. Every section starts as an empty instance and is replaced whole
 * when its tag is read. On output only sections that report content are written, in the order of
 * SCOPES.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Groups the descriptive attribute sections of a product. Each section is exposed as a parameter scope and is only
 * written if it has content.
 */
public final class DescriptiveAttributes extends XMLComplexElement implements TraceableElement, ParameterizedElement
{
    public static final String TAG_NAME = "DescriptiveAttributes";

    private MechanicalAttributes m_mechanical;
    private ElectricalAttributes m_electrical;
    private EmergencyAttributes m_emergency;
    private MarketingAttributes m_marketing;
    private OperationsAndMaintenanceAttributes m_operationsAndMaintenance;
    private CustomProperties m_customProperties;

    /**
     * Starts every section empty so that hasContent, writeElements and scope resolution can call
     * into them before anything is read, without null checks.
     */
    public DescriptiveAttributes()
    {
        m_mechanical = new MechanicalAttributes();
        m_electrical = new ElectricalAttributes();
        m_emergency = new EmergencyAttributes();
        m_marketing = new MarketingAttributes();
        m_operationsAndMaintenance = new OperationsAndMaintenanceAttributes();
        m_customProperties = new CustomProperties();
    }
    /**
     * Copy constructor used by clone; each section field is set to that section's clone() result
     * instead of the original's reference.
     */
    private DescriptiveAttributes(DescriptiveAttributes obj)
    {
        m_mechanical = obj.m_mechanical.clone();
        m_electrical = obj.m_electrical.clone();
        m_emergency = obj.m_emergency.clone();
        m_marketing = obj.m_marketing.clone();
        m_operationsAndMaintenance = obj.m_operationsAndMaintenance.clone();
        m_customProperties = obj.m_customProperties.clone();
    }
    @Override
    public DescriptiveAttributes clone()
    {
        return new DescriptiveAttributes(this);
    }

    /**
     * Only the CustomProperties section is handed to the collector; the other five sections are
     * not passed on here.
     */
    @Override
    public void collectTraceableElements(Collector collector)
    {
        collector.addChild(m_customProperties);
    }

    /**
     * No parameter lives directly on this element, so a name is only reached by first resolving
     * one of the scopes.
     */
    @Override
    public boolean hasParameter(String name)
    {
        return false;
    }
    @Override
    public boolean setParameter(String name, Decoder decoder) throws OFMLObjectIteratorException
    {
        return false;
    }
    @Override
    public List<String> getScopes()
    {
        return SCOPES;
    }
    /**
     * Returns the live section object, so changes made through it alter this instance. Matching is
     * case sensitive: "Marketing" yields m_marketing, while "marketing" or any unknown name yields
     * null. hasMoreSegments is not consulted.
     */
    @Override
    public ParameterizedElement resolveScopeReference(String name, boolean hasMoreSegments)
    {
        ParameterizedElement res;
        switch (name)
        {
        case "Mechanical":
            res = m_mechanical;
            break;
        case "Electrical":
            res = m_electrical;
            break;
        case "Emergency":
            res = m_emergency;
            break;
        case "Marketing":
            res = m_marketing;
            break;
        case "OperationsAndMaintenance":
            res = m_operationsAndMaintenance;
            break;
        case "CustomProperties":
            res = m_customProperties;
            break;
        default:
            res = null;
            break;
        }
        return res;
    }

    /**
     * True as soon as any one section reports content; for example a lone PowerFactor in the
     * electrical section is enough.
     */
    boolean hasContent()
    {
        return m_mechanical.hasContent() || m_electrical.hasContent() || m_emergency.hasContent()
            || m_marketing.hasContent() || m_operationsAndMaintenance.hasContent() || m_customProperties.hasContent();
    }

    /**
     * A recognised tag replaces the whole section with a freshly read object rather than merging
     * into the existing one; any other tag is left to the superclass.
     */
    @Override
    protected void readElement(GLDFReader input, String tag) throws XMLStreamException, XMLSchemaException
    {
        switch (tag)
        {
        case "Mechanical":
            m_mechanical = input.readElement(MechanicalAttributes::new);
            break;
        case "Electrical":
            m_electrical = input.readElement(ElectricalAttributes::new);
            break;
        case "Emergency":
            m_emergency = input.readElement(EmergencyAttributes::new);
            break;
        case "Marketing":
            m_marketing = input.readElement(MarketingAttributes::new);
            break;
        case "OperationsAndMaintenance":
            m_operationsAndMaintenance = input.readElement(OperationsAndMaintenanceAttributes::new);
            break;
        case "CustomProperties":
            m_customProperties = input.readElement(CustomProperties::new);
            break;
        default:
            super.readElement(input, tag);
            break;
        }
    }

    /**
     * Sections whose hasContent is false are skipped, so an empty section that was read in is not
     * written back out.
     */
    @Override
    protected void writeElements(GLDFWriter output) throws IOException
    {
        if (m_mechanical.hasContent())
            output.writeElement(m_mechanical);
        if (m_electrical.hasContent())
            output.writeElement(m_electrical);
        if (m_emergency.hasContent())
            output.writeElement(m_emergency);
        if (m_marketing.hasContent())
            output.writeElement(m_marketing);
        if (m_operationsAndMaintenance.hasContent())
            output.writeElement(m_operationsAndMaintenance);
        if (m_customProperties.hasContent())
            output.writeElement(m_customProperties);
    }

    /**
     * Scope names returned by getScopes; they are the same strings used as case labels in
     * resolveScopeReference and readElement.
     */
    private static final ImmutableList<String> SCOPES = Immutable.asList(
        "Mechanical", "Electrical", "Emergency", "Marketing", "OperationsAndMaintenance", "CustomProperties"
    );
}
