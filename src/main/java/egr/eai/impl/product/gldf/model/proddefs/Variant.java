/*
 * Models one product variant with an id, an optional sort order, a required Name, optional
 * sub-elements and a descriptive-attributes block. It is filled either from XML, where
 * readAttributes and readElement dispatch on tag names, or from decoded parameter data through the
 * PARAMS table and setParameter. writeAttributes and writeElements emit the same data back.
 * collectTraceableElements reports owned children and the symbol reference to a tracing collector.
 * resolveScopeReference exposes the symbol target and the descriptive attributes as nested
 * parameter scopes, named in SCOPES.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.Description;
import egr.eai.impl.product.gldf.model.types.DummyParameter;
import egr.eai.impl.product.gldf.model.types.GTIN;
import egr.eai.impl.product.gldf.model.types.GenericParameter;
import egr.eai.impl.product.gldf.model.types.Name;
import egr.eai.impl.product.gldf.model.types.OptionalFileDefinitionParameter;
import egr.eai.impl.product.gldf.model.types.OptionalGenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.eai.product.gldf.GLDFException;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import javax.xml.stream.XMLStreamException;

public final class Variant extends XMLComplexElement
    implements TraceableElement, ParameterizedElement {

    public static final String TAG_NAME = "Variant";

    /**
     * Set from the id attribute when reading, or by clone(String). No parameter in PARAMS writes
     * it.
     */
    private String m_id;
    /**
     * Only read and written as the "sortOrder" attribute; it has no getter or parameter here.
     */
    private OptionalInt m_sortOrder = OptionalInt.empty();
    private Optional<ProductNumber> m_productNumber = Optional.empty();
    private Name m_name;
    private Optional<Description> m_description = Optional.empty();
    private Optional<TenderText> m_tenderText = Optional.empty();
    private Optional<GTIN> m_gtin = Optional.empty();
    private Optional<Mountings> m_mountings = Optional.empty();

    private Optional<Geometry> m_geometry = Optional.empty();
    private Optional<ProductSeries> m_productSeries = Optional.empty();
    private Optional<Pictures> m_pictures = Optional.empty();

    private Optional<Symbol> m_symbol = Optional.empty();
    /**
     * Unlike the other sub-elements this is never empty or null by default, so scope resolution
     * and tracing can use it directly; writeElements skips it when it has no content.
     */
    private DescriptiveAttributes m_descriptiveAttributes = new DescriptiveAttributes();

    /**
     * setParameter looks up names in this table and applies the matching entry to a Variant. Both
     * "SymbolReference" and "Symbol" assign m_symbol, so whichever is applied last wins.
     * "LightEmittingObjects" is listed so hasParameter reports it as known.
     * ProductSeries.Parameter alone also receives a getter for the current value.
     */
    private static final Map<String, Parameter<Variant>> PARAMS = ParameterizedElement.makeParameterMap(
        new OptionalGenericParameter<>("ProductNumber", ProductNumber::new, (v, e) -> v.m_productNumber = e),
        new GenericParameter<>("Name", Name::new, (v, e) -> v.m_name = e),
        new OptionalGenericParameter<>("Description", Description::new, (v, e) -> v.m_description = e),
        new OptionalGenericParameter<>("TenderText", TenderText::new, (v, e) -> v.m_tenderText = e),
        new OptionalGenericParameter<>("GTIN", GTIN::new, (v, e) -> v.m_gtin = e),
        new OptionalGenericParameter<>("Mountings", Mountings::new, (v, e) -> v.m_mountings = e),
        new OptionalGenericParameter<>("Geometry", Geometry::new, (v, e) -> v.m_geometry = e),
        new ProductSeries.Parameter<>(v -> v.m_productSeries,(v, e) -> v.m_productSeries = e),
        new OptionalGenericParameter<>("Pictures", Pictures::new, (v, e) -> v.m_pictures = e),
        new OptionalGenericParameter<>("SymbolReference", Symbol::new, (v, e) -> v.m_symbol = e),
        new OptionalFileDefinitionParameter<Variant, Symbol>("Symbol", Symbol::new, (v, e) -> v.m_symbol = e),
        new DummyParameter<>("LightEmittingObjects")
    );

    /**
     * Must list exactly the names that resolveScopeReference handles; any other name resolves to
     * null.
     */
    private static final ImmutableList<String> SCOPES = Immutable.asList("Symbol", "DescriptiveAttributes");

    @Override
    public Variant clone() {
        try {
            Variant clone = (Variant) super.clone();
            clone.m_symbol = m_symbol.map(Symbol::clone);
            clone.m_descriptiveAttributes = m_descriptiveAttributes.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            // Treated as impossible and rethrown unchecked, so callers of clone need not handle a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    @Override
    public void collectTraceableElements(TraceableElement.Collector collector) {
        // The Optionals are passed as they are. The symbol goes through addRef rather than
        // addChild, so it is reported as a reference, not as an owned child.
        collector.addChild(m_geometry);
        collector.addChild(m_productSeries);
        collector.addChild(m_pictures);
        collector.addRef(m_symbol);
        collector.addChild(m_descriptiveAttributes);
    }

    @Override
    public boolean hasParameter(String name) {
        return PARAMS.containsKey(name);
    }

    @Override
    public boolean setParameter(String name, Decoder decoder) throws OFMLObjectIteratorException {
        Parameter<Variant> param = PARAMS.get(name);
        // An unknown name returns false without throwing; a known name returns whatever the
        // parameter's apply reports.
        return (param != null) && param.apply(this, decoder);
    }

    @Override
    public List<String> getScopes() {
        return SCOPES;
    }

    @Override
    public ParameterizedElement resolveScopeReference(String name, boolean forWitin) {
        // The symbol target receives this variant only when resolving for "within"; otherwise it
        // receives null.
        Variant thisForWithin = forWitin ? this : null;
        ParameterizedElement result;
        switch (name) {
        // With no symbol set, the map yields empty and the result is null, the same as for an
        // unknown scope name.
        case "Symbol":
            // the target of the symbol serves as the scope
            result = m_symbol.map(s -> s.getTarget(thisForWithin)).orElse(null);
            break;
        case "DescriptiveAttributes":
            result = m_descriptiveAttributes;
            break;
        default:
            result = null;
            break;
        }
        return result;
    }

    /**
     * Produces the same partly deep copy as clone() and then gives only the copy the new id; the
     * original keeps its id.
     */
    public Variant clone(String id) {
        Variant clone = clone();
        clone.m_id = id;
        return clone;
    }

    public String getId() {
        return m_id;
    }

    public Optional<ProductNumber> getProductNumber() {
        return m_productNumber;
    }

    public void setProductNumber(Optional<ProductNumber> productNumber)
            throws GLDFException {
        // The field is assigned only after check returns, so a GLDFException leaves the previous
        // value in place.
        this.m_productNumber = check(productNumber, "productNumber");
    }

    public Name getName() {
        return m_name;
    }

    public void setName(Name name) throws GLDFException {
        this.m_name = check(name, "name");
    }

    public Optional<Description> getDescription() {
        return m_description;
    }

    public void setDescription(Optional<Description> description)
            throws GLDFException {
        this.m_description = check(description, "description");
    }

    /**
     * Takes no Optional and does not go through check; passing null makes Optional.of throw
     * NullPointerException.
     */
    public void setGeometry(Geometry geometry) {
        this.m_geometry = Optional.of(geometry);
    }

    @Override
    protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
        super.readAttributes(reader);

        m_id = reader.getIdAttribute(this);
        m_sortOrder = reader.getOptIntAttribute("sortOrder");
    }

    @Override
    protected void readElement(GLDFReader reader, String tagName)
        throws XMLStreamException, XMLSchemaException {

        // Name and DescriptiveAttributes use readElement and the rest use readOptElement. Tags not
        // listed here fall through to the superclass, which handles inherited elements.
        switch (tagName) {
        case "ProductNumber":
            m_productNumber = reader.readOptElement(ProductNumber::new);
            break;
        case "Name":
            m_name = reader.readElement(Name::new);
            break;
        case "Description":
            m_description = reader.readOptElement(Description::new);
            break;
        case "TenderText":
            m_tenderText = reader.readOptElement(TenderText::new);
            break;
        case "GTIN":
            m_gtin = reader.readOptElement(GTIN::new);
            break;
        case "Mountings":
            m_mountings = reader.readOptElement(Mountings::new);
            break;
        case "Geometry":
            m_geometry = reader.readOptElement(Geometry::new);
            break;
        case "ProductSeries":
            m_productSeries = reader.readOptElement(ProductSeries::new);
            break;
        case "Pictures":
            m_pictures = reader.readOptElement(Pictures::new);
            break;
        case "Symbol":
            m_symbol = reader.readOptElement(Symbol::new);
            break;
        case "DescriptiveAttributes":
            // Replaces the empty instance created at construction with the parsed one.
            m_descriptiveAttributes = reader.readElement(DescriptiveAttributes::new);
            break;
        default:
            super.readElement(reader, tagName);
            break;
        }
    }

    @Override
    protected void writeAttributes(GLDFWriter writer) throws IOException {
        super.writeAttributes(writer);

        writer.writeIdAttribute(m_id);
        writer.writeAttribute("sortOrder", m_sortOrder);
    }

    @Override
    protected void writeElements(GLDFWriter writer) throws IOException {
        // Elements are always written in this fixed sequence, whatever order they were read in.
        // The three text-like optionals go through writeOptionalText, and the other Optionals go
        // straight to writer.writeElement.
        writeOptionalText(writer, m_productNumber);
        writer.writeElement(m_name);
        writeOptionalText(writer, m_description);
        writeOptionalText(writer, m_tenderText);
        writer.writeElement(m_gtin);
        writer.writeElement(m_mountings);
        writer.writeElement(m_geometry);
        writer.writeElement(m_productSeries);
        writer.writeElement(m_pictures);
        writer.writeElement(m_symbol);
        if (m_descriptiveAttributes.hasContent()) {
            writer.writeElement(m_descriptiveAttributes);
        }
    }

    @Override
    protected String findMissingElement() {
        // The superclass is checked first, so its missing element is reported before Name. Name is
        // the only element required here. The result is a tag name, or null when nothing is
        // missing.
        String missing = super.findMissingElement();
        if (missing != null) {
            return missing;
        }

        if (m_name == null) {
            return "Name";
        }

        return null;
    }
}
