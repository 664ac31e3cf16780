/*
 * Holds the marketing part of a product definition as nine optional children, from list prices to
 * applications, plus a nested string element for the designer. Children reach the fields either
 * through readElement while parsing XML, keyed by tag name, or through setParameter. setParameter
 * dispatches via the static PARAMS table to setters that store a decoded Optional. The element
 * itself is tagged "Marketing", not after the class name. writeElements emits all nine children in
 * one fixed order, and hasContent reports whether any of them was set.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.Hyperlinks;
import egr.eai.impl.product.gldf.model.types.OptionalGenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLStringElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

public final class MarketingAttributes
    extends XMLComplexElement
    implements ParameterizedElement
{
    public static final String TAG_NAME = "Marketing";



    /**
     * Each child field starts empty and stays empty unless a matching tag is read or a matching
     * parameter is set.
     */
    private Optional< ListPrices > m_listPrices = Optional.empty();

    private Optional< HousingColors > m_housingColors = Optional.empty();

    private Optional< Markets > m_markets = Optional.empty();

    private Optional< Hyperlinks > m_hyperlinks = Optional.empty();

    private Optional< Designer > m_designer = Optional.empty();

    private Optional< ApprovalMarks > m_approvalMarks = Optional.empty();

    private Optional< DesignAwards > m_designAwards = Optional.empty();

    private Optional< MarketingLabels > m_labels = Optional.empty();

    private Optional< Applications > m_applications = Optional.empty();



    /**
     * Parameter names equal the child tag names: the labels field is reached under "Labels", which
     * is also MarketingLabels.TAG_NAME, and the designer under "Designer", matching
     * Designer.TAG_NAME. Keep these keys and the case labels in readElement in step, or one path
     * will miss a field.
     */
    private static final Map< String, Parameter< MarketingAttributes > > PARAMS =
        ParameterizedElement.makeParameterMap(
            new OptionalGenericParameter<>("ListPrices",
                ListPrices::new,
                (marketingAttributes, value) -> {
                    marketingAttributes.m_listPrices = value; }),
            new OptionalGenericParameter<>("HousingColors",
                HousingColors::new,
                (marketingAttributes, value) -> {
                    marketingAttributes.m_housingColors = value; }),
            new OptionalGenericParameter<>("Markets",
                Markets::new,
                (marketingAttributes, value) -> {
                    marketingAttributes.m_markets = value; }),
            new OptionalGenericParameter<>("Hyperlinks",
                Hyperlinks::new,
                (marketingAttributes, value) -> {
                    marketingAttributes.m_hyperlinks = value; }),
            new OptionalGenericParameter<>("Designer",
                Designer::new,
                (marketingAttributes, value) -> {
                    marketingAttributes.m_designer = value; }),
            new OptionalGenericParameter<>("ApprovalMarks",
                ApprovalMarks::new,
                (marketingAttributes, value) -> {
                    marketingAttributes.m_approvalMarks = value; }),
            new OptionalGenericParameter<>("DesignAwards",
                DesignAwards::new,
                (marketingAttributes, value) -> {
                    marketingAttributes.m_designAwards = value; }),
            new OptionalGenericParameter<>("Labels",
                MarketingLabels::new,
                (marketingAttributes, value) -> {
                    marketingAttributes.m_labels = value; }),
            new OptionalGenericParameter<>("Applications",
                Applications::new,
                (marketingAttributes, value) -> {
                    marketingAttributes.m_applications = value; }));


    /** {@inheritDoc} */
    @Override
    public MarketingAttributes clone() {
        try {
            // The checked CloneNotSupportedException is not expected here and surfaces as an
            // AssertionError if it ever occurs.
            return (MarketingAttributes) super.clone();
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
        final Parameter<MarketingAttributes> setter = PARAMS.get(param);
        // Returns false for a name not in PARAMS; otherwise the setter assigns the field and
        // decides the result.
        return (setter != null) && setter.apply(this, decoder);
    }

    /** {@inheritDoc} */
    @Override
    public List< String > getScopes() {
        // This element defines no scopes of its own.
        return Immutable.emptyList();
    }

    /** {@inheritDoc} */
    @Override
    public ParameterizedElement resolveScopeReference(final String scope, final boolean walkBackwards) {
        // Null for any scope name, consistent with the empty scope list.
        return null;
    }



    /**
     * Presence alone counts here; whether a present child holds anything itself is not checked.
     */
    boolean hasContent() {
        return m_listPrices.isPresent() || m_housingColors.isPresent() || m_markets.isPresent() || m_hyperlinks.isPresent()
            || m_designer.isPresent() || m_approvalMarks.isPresent() || m_designAwards.isPresent() || m_labels.isPresent()
            || m_applications.isPresent();
    }



    /** {@inheritDoc} */
    @Override
    protected void readElement(final GLDFReader reader, final String tagName)
        throws XMLStreamException, XMLSchemaException
    {
        switch (tagName) {
            case "ListPrices":
                m_listPrices = reader.readOptElement(ListPrices::new);
                break;
            case "HousingColors":
                m_housingColors = reader.readOptElement(HousingColors::new);
                break;
            // Some cases use the child class's TAG_NAME constant and others a literal; both
            // resolve to the same strings used as PARAMS keys.
            case Markets.TAG_NAME:
                m_markets = reader.readOptElement(Markets::new);
                break;
            case "Hyperlinks":
                m_hyperlinks = reader.readOptElement(Hyperlinks::new);
                break;
            case Designer.TAG_NAME:
                m_designer = reader.readOptElement(Designer::new);
                break;
            case "ApprovalMarks":
                m_approvalMarks = reader.readOptElement(ApprovalMarks::new);
                break;
            case "DesignAwards":
                m_designAwards = reader.readOptElement(DesignAwards::new);
                break;
            case MarketingLabels.TAG_NAME:
                m_labels = reader.readOptElement(MarketingLabels::new);
                break;
            case "Applications":
                m_applications = reader.readOptElement(Applications::new);
                break;
            default:
                // Unrecognised tags are handed to XMLComplexElement's handling.
                super.readElement(reader, tagName);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void writeElements(final GLDFWriter writer)
        throws IOException
    {
        // Children are written in this fixed sequence regardless of the order in which they were
        // read or set.
        writer.writeElement(m_listPrices);
        writer.writeElement(m_housingColors);
        writer.writeElement(m_markets);
        writer.writeElement(m_hyperlinks);
        writer.writeElement(m_designer);
        writer.writeElement(m_approvalMarks);
        writer.writeElement(m_designAwards);
        writer.writeElement(m_labels);
        writer.writeElement(m_applications);
    }



    /**
     * Plain text child holding the designer; the tag name is its only addition to
     * XMLStringElement.
     */
    public final static class Designer
        extends XMLStringElement
    {
        public static final String TAG_NAME = "Designer";
    }
}
