/*
 * Models a property identified by an id attribute, with a Name, an optional PropertySource and a
 * payload that is either a string Value or a FileReference. From XML it is filled by
 * readAttributes and readElement, then checked by validate and findMissingElement. From a Decoder
 * it is built by the package-private constructor, which picks the payload from a 'type' string.
 * Only the file reference is reported for tracing.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.Name;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLStringElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

public final class Property extends XMLComplexElement implements TraceableElement {

    public static final String TAG_NAME = "Property";


    private String m_id;
    private Name m_name;
    /**
     * Optional fields start empty, so an element absent from the input leaves them empty rather
     * than null for the checks in validate and findMissingElement.
     */
    private Optional<PropertySource> m_propertySource = Optional.empty();
    private Optional<Value> m_value = Optional.empty();
    private Optional<FileReference> m_fileReference = Optional.empty();


    public Property() {
        super();
    }

    /* package */ Property(String id, Decoder dec) throws OFMLObjectIteratorException {
        super();
        m_id = id;
        m_name = dec.nextElement(Name::new);
        m_propertySource = dec.nextOptionalElement(PropertySource::new);
        switch (dec.nextString("type", Property::isValidPropertyType)) {
            case "value":
                m_value = Optional.of(dec.nextElement(Value::new));
                break;
            case "file-reference":
                m_fileReference = Optional.of(dec.nextElement(FileReference::new));
                break;
            // 'file' reads a file definition instead of a reference element, but the result is
            // stored as a FileReference just like 'file-reference'.
            case "file":
                m_fileReference = Optional.of(dec.nextFileDefinition(FileReference::new));
                break;
            default: break; // Cannot happen
        }
    }


    @Override // TraceableElement
    public void collectTraceableElements(Collector collector) {
        // Only the file reference can point at another element. An empty Optional is passed
        // through unchanged.
        collector.addRef(m_fileReference);
    }


    public String getId() {
        return m_id;
    }


    @Override
    protected void readAttributes(GLDFReader in) throws XMLSchemaException {
        super.readAttributes(in);
        // The id is stored after the base attributes are read and is returned later by getId.
        m_id = in.getAttribute("id");
    }

    @Override
    protected void readElement(GLDFReader in, String name) throws XMLStreamException, XMLSchemaException {
        switch (name) {
            // Name is matched by its literal tag string rather than by a constant.
            case "Name":
                m_name = in.readElement(Name::new);
                break;
            case PropertySource.TAG_NAME:
                m_propertySource = in.readOptElement(PropertySource::new);
                break;
            case Value.TAG_NAME:
                m_value = in.readOptElement(Value::new);
                break;
            case "FileReference":
                m_fileReference = in.readOptElement(FileReference::new);
                break;
            default:
                super.readElement(in, name);
                break;
        }
    }

    @Override
    protected void writeAttributes(GLDFWriter out) throws IOException {
        super.writeAttributes(out);
        out.writeAttribute("id", m_id);
    }

    @Override
    protected void writeElements(GLDFWriter out) throws IOException {
        out.writeElement(m_name);
        out.writeElement(m_propertySource);
        out.writeElement(m_value);
        out.writeElement(m_fileReference);
    }

    @Override
    protected void validate(GLDFReader in) throws XMLSchemaException {
        super.validate(in);
        // A Property carrying both a Value child and a FileReference child is rejected here, even
        // though each one alone is allowed.
        if (m_value.isPresent() && m_fileReference.isPresent()) {
            throw in.newSchemaException("%s and %s are mutually exclusive", Value.TAG_NAME, "FileReference");
        }
    }

    @Override
    protected String findMissingElement() {
        String missing = super.findMissingElement();
        if (missing != null) return missing;
        if (m_name == null) return "Name";
        // If neither payload is present, the combined name 'Value/FileReference' is reported as
        // the missing element.
        if (m_value.isEmpty() && m_fileReference.isEmpty()) {
            return String.format(Locale.ROOT, "%s/%s", Value.TAG_NAME, "FileReference");
        }
        return null;
    }


    /**
     * Check for the decoder's 'type' string. It accepts exactly the three values that the
     * constructor's switch handles.
     */
    private static boolean isValidPropertyType(String type) {
        switch (type) {
            case "value": // fall through
            case "file-reference": // fall through
            case "file":
                return true;
            default:
                return false;
        }
    }


    public static final class PropertySource extends XMLStringElement {
        public static final String TAG_NAME = "PropertySource";
    }

    public static final class Value extends XMLStringElement {
        public static final String TAG_NAME = "Value";
    }

}
