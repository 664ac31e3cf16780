package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.ArgumentException;
import egr.eai.impl.product.gldf.GLDFExporter;
import egr.eai.impl.product.gldf.model.gendefs.FileDefinition;
import egr.eai.impl.product.gldf.model.gendefs.FileType;
import egr.eai.ofml.OFMLObjectIterator;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.eai.product.gldf.ContentType;
import egr.eai.util.xml.XML;
import egr.epr.LanguageTag;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * A GLDF document object iterator implementation that allows reading an OFML
 * input stream and constructing the corresponding GLDF document model.
 * <p>
 * The specific behaviour of this object iterator is determined by the GLDF
 * exporter for which it is constructed. Accordingly, any GLDF document model
 * that is decoded using a decoder must be contained in or associated with the
 * GLDF exporter for which the decoder was constructed.
 */
public final class Decoder extends OFMLObjectIterator
{
    /**
     * Every ID registration and lookup is delegated to this exporter, so decoded models share its
     * ID map.
     */
    private final GLDFExporter m_exporter;

    /**
     * Constructs a new object iterator.
     *
     * @param exporter the GLDF exporter currently being decoded
     * @param data     the OFML object stream containing the GLDF document
     * @throws OFMLObjectIteratorException if the object iterator could not be
     *                                     constructed
     */
    public Decoder(GLDFExporter exporter, List<?> data) throws OFMLObjectIteratorException
    {
        super(data);
        m_exporter = exporter;
    }

    /**
     * Decodes the next element appearing in the object stream and returns the
     * decoded element. This is used if an element is unconditionally present
     * at the current position.
     *
     * @param <ElemT>   the type of the object to decode
     * @param factory   a supplier of object instances of the specific type
     * @return          the decoded element
     */
    public <ElemT extends XMLElement & DecodableElement> ElemT nextElement(Supplier<ElemT> factory)
        throws OFMLObjectIteratorException
    {
        // Use this only where the stream always holds a value. A null here is not consumed and is
        // passed to decode.
        ElemT result = factory.get();
        result.decode(this);
        return result;
    }

    /**
     * Tries to decode the next element and returns the decoded element. If the
     * next object in the iterator is the {@code null} value, it is consumed
     * and {@code Optional.empty()} is returned instead.
     *
     * @param <ElemT>   the type of the object to decode
     * @param factory   a supplier of object instances of the specific type
     * @return          the decoded element
     */
    public <ElemT extends XMLElement & DecodableElement> Optional<ElemT> nextOptionalElement(
        Supplier<ElemT> factory) throws OFMLObjectIteratorException
    {
        // A null at this position is consumed and gives an empty Optional. Otherwise the element
        // is decoded as in nextElement.
        if (consumeNull())
            return Optional.empty();
        else
        {
            ElemT result = factory.get();
            result.decode(this);
            return Optional.of(result);
        }
    }

    /**
     * Decodes the next object in the object stream and returns the decoded
     * object. The object read must be the optional inline data object for a
     * {@code FileDefinitionReference}.
     *
     * @param <RefT>    the type of the {@code FileDefinitionReference} object
     *                  to decode
     * @param factory   a supplier of object instances of the specific type
     * @return          the decoded object
     */
    public <RefT extends FileDefinitionReference<?>> RefT nextFileDefinition(Supplier<RefT> factory)
        throws OFMLObjectIteratorException
    {
        // Reads inline file definition data instead of an ID reference.
        RefT result = factory.get();
        result.decodeFileDefinition(this);
        return result;
    }

    /**
     * Registers the ID of the given element for mapping from element IDs to
     * elements.
     *
     * @param id        the element ID to register
     * @param element   the element to register the ID for
     *
     */
    public void registerID(String id, XMLElement element)
    {
        m_exporter.registerID(id, element);
    }

    /**
     * Unregisters an ID previously registered by a call to {@code registerID}.
     *
     * @param id        the element ID to unregister
     * @param element   the element to unregister the ID for
     */
    public void unregisterID(String id, XMLElement element)
    {
        m_exporter.unregisterID(id, element);
    }

    /**
     * Returns the element previously associated with the given ID.
     *
     * @param id the ID to resolve
     * @return the element associated with the ID
     */
    public XMLElement resolveIdRef(String id)
    {
        return m_exporter.resolveIdRef(id);
    }

    /**
     * Reads an ID attribute value for a element reference.
     *
     * @param elemName  the name to use for error reporting
     * @param type      the expected type of the denoted element
     * @return          the element denoted by the elemName reference
     *
     * @throws OFMLObjectIteratorException.InvalidValue if the denoted element does
     *                                                  not exist or is of a wrong type
     * @param <ElemT>   the expected type of the denoted element
     */
    public <ElemT extends XMLElement> ElemT nextIdRef(String elemName, Class<ElemT> type)
        throws OFMLObjectIteratorException
    {
        // The ID must be a valid XML NCName before it is looked up.
        String id = this.nextString(elemName, XML::isValidNCName);
        try
        {
            ElemT result = m_exporter.resolveIdRef(id, type);
            // A null result means no element is registered under this ID.
            if (result == null)
                throw new OFMLObjectIteratorException.InvalidValue(elemName, "unknown ID");
            return result;
        }
        catch (ClassCastException exc)
        {
            final String reason = "element with ID '%s' has wrong type (expected %s, actual %s)";
            // Locale.ROOT keeps the message independent of the default locale.
            throw new OFMLObjectIteratorException.InvalidValue(elemName, String.format(Locale.ROOT,
                reason, id, type.getSimpleName(), m_exporter.resolveIdRef(id).getClass().getSimpleName()));
        }
    }

    /**
     * Constructs a new file definition object for the GLDF document being decoded.
     *
     * @param filename      the name of the file in the model package
     * @param contentType   the content type
     * @param fileType      the file type
     * @param language      the language specifier
     *
     * @return              the constructed file definition object
     *
     * @throws ArgumentException if parameter values are invalid or inconsistent
     */
    public FileDefinition newFileDefinition(String filename, ContentType contentType,
        Optional<FileType> fileType, Optional<LanguageTag> language) throws ArgumentException
    {
        // The new definition belongs to this decoder's exporter.
        return m_exporter.newFileDefinition(filename, contentType, fileType, language);
    }
}
