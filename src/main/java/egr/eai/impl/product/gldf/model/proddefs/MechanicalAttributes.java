/*
 * Holds the mechanical part of a product definition, tagged "Mechanical", as seven optional
 * children including size, form, sealing material and a nested weight element. Values arrive
 * either from XML through readElement or from a decoder through setParameter and the shared PARAMS
 * table. Both paths store into the same Optional fields. Sealing material is treated differently
 * from its siblings: it counts toward hasContent only when it has content itself, and
 * writeElements emits it through writeOptionalText rather than writer.writeElement.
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
import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

public final class MechanicalAttributes
    extends XMLComplexElement
    implements ParameterizedElement
{
    public static final String TAG_NAME = "Mechanical";



    /**
     * All seven fields begin empty until a tag is read or a parameter is set.
     */
    private Optional<ProductSize> m_productSize = Optional.empty();

    private Optional<ProductForm> m_productForm = Optional.empty();

    private Optional<SealingMaterial> m_sealingMaterial = Optional.empty();

    private Optional<Adjustabilities> m_adjustabilities = Optional.empty();

    private Optional<IKRating> m_ikRating = Optional.empty();

    private Optional<ProtectiveAreas> m_protectiveAreas = Optional.empty();

    private Optional<Weight> m_weight = Optional.empty();



    /**
     * Maps each parameter name, equal to the matching XML tag, to a setter that stores the decoded
     * Optional into its field. The map is static and used by every instance.
     */
    private static final Map< String, Parameter< MechanicalAttributes > > PARAMS =
        ParameterizedElement.makeParameterMap(
            new OptionalGenericParameter<>("ProductSize",
                ProductSize::new,
                (mechanicalAttributes, value) -> {
                    mechanicalAttributes.m_productSize = value; }),
            new OptionalGenericParameter<>("ProductForm",
                ProductForm::new,
                (mechanicalAttributes, value) -> {
                    mechanicalAttributes.m_productForm = value; }),
            new OptionalGenericParameter<>("SealingMaterial",
                SealingMaterial::new,
                (mechanicalAttributes, value) -> {
                    mechanicalAttributes.m_sealingMaterial = value; }),
            new OptionalGenericParameter<>("Adjustabilities",
                Adjustabilities::new,
                (mechanicalAttributes, value) -> {
                    mechanicalAttributes.m_adjustabilities = value; }),
            new OptionalGenericParameter<>("IKRating",
                IKRating::new,
                (mechanicalAttributes, value) -> {
                    mechanicalAttributes.m_ikRating = value; }),
            new OptionalGenericParameter<>("ProtectiveAreas",
                ProtectiveAreas::new,
                (mechanicalAttributes, value) -> {
                    mechanicalAttributes.m_protectiveAreas = value; }),
            new OptionalGenericParameter<>("Weight",
                Weight::new,
                (mechanicalAttributes, value) -> {
                    mechanicalAttributes.m_weight = value; }));


    /** {@inheritDoc} */
    @Override
    public MechanicalAttributes clone() {
        try {
            // super.clone supplies the copy; a CloneNotSupportedException cannot be handled
            // meaningfully here and becomes an AssertionError.
            return (MechanicalAttributes) super.clone();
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
        final Parameter<MechanicalAttributes> setter = PARAMS.get(param);
        // Unknown parameter names give false and leave the object unchanged.
        return (setter != null) && setter.apply(this, decoder);
    }

    /** {@inheritDoc} */
    @Override
    public List< String > getScopes() {
        // No named scopes exist on this element.
        return Immutable.emptyList();
    }

    /** {@inheritDoc} */
    @Override
    public ParameterizedElement resolveScopeReference(final String scope, final boolean walkBackwards) {
        // With no scopes, every reference resolves to null.
        return null;
    }



    boolean hasContent() {
        // Unlike the other six children, a present SealingMaterial whose own hasContent is false
        // does not count. For example, an element holding only an empty sealing material reports
        // no content.
        return m_productSize.isPresent() || m_productForm.isPresent() || (m_sealingMaterial.isPresent() && m_sealingMaterial.get().hasContent())
            || m_adjustabilities.isPresent() || m_ikRating.isPresent() || m_protectiveAreas.isPresent() || m_weight.isPresent();
    }



    /** {@inheritDoc} */
    @Override
    protected void readElement(final GLDFReader reader, final String tagName)
        throws XMLStreamException, XMLSchemaException
    {
        switch (tagName) {
            case "ProductSize":
                m_productSize = reader.readOptElement(ProductSize::new);
                break;
            case "ProductForm":
                m_productForm = reader.readOptElement(ProductForm::new);
                break;
            case "SealingMaterial":
                m_sealingMaterial = reader.readOptElement(SealingMaterial::new);
                break;
            case "Adjustabilities":
                m_adjustabilities = reader.readOptElement(Adjustabilities::new);
                break;
            case "IKRating":
                m_ikRating = reader.readOptElement(IKRating::new);
                break;
            case "ProtectiveAreas":
                m_protectiveAreas = reader.readOptElement(ProtectiveAreas::new);
                break;
            // Weight matches via its class constant, which equals the "Weight" key in PARAMS.
            case Weight.TAG_NAME:
                m_weight = reader.readOptElement(Weight::new);
                break;
            default:
                // Any other tag goes to the inherited reader logic.
                super.readElement(reader, tagName);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void writeElements(final GLDFWriter writer)
        throws IOException
    {
        // The sequence of writes sets the child order in the output.
        writer.writeElement(m_productSize);
        writer.writeElement(m_productForm);
        // Sealing material goes through writeOptionalText instead of writer.writeElement, unlike
        // every other child here.
        writeOptionalText(writer, m_sealingMaterial);
        writer.writeElement(m_adjustabilities);
        writer.writeElement(m_ikRating);
        writer.writeElement(m_protectiveAreas);
        writer.writeElement(m_weight);
    }



    /**
     * Child element carrying the weight as a double; its only addition to XMLDoubleElement is the
     * tag name.
     */
    public final static class Weight
        extends XMLDoubleElement
    {
        public static final String TAG_NAME = "Weight";
    }
}
