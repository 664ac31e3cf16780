/*
 * Treats an element's content as a single text value. When reading, the element text is normalized
 * by the element's whitespace mode (collapse unless a subclass overrides it) and handed to
 * decodeContent. When writing, the string from encodeContent is emitted as character content. When
 * decoding from a Decoder, decodeData reads the value directly for simple types, or inside a list
 * for other types.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

///////////////////////////////////////////////////////////////////////
/// Implements an XML element with simple content.
///////////////////////////////////////////////////////////////////////

public abstract class XMLSimpleElement
    extends XMLElement
    implements DecodableElement
{
    @Override
    public final void decode(Decoder decoder) throws OFMLObjectIteratorException
    {
        if (hasSimpleType())
            decodeData(decoder);
        else
        {
            // Types that are not simple arrive wrapped in a list, so the list is opened before
            // reading and the decoder is moved past its end afterwards, positioning it behind the
            // whole list.
            decoder.beginOfList();
            decodeData(decoder);
            decoder.skipPastEndOfList();
        }
    }

    @Override
    public abstract void decodeData(Decoder decoder) throws OFMLObjectIteratorException;

    ////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////

    @Override
    protected final boolean hasSimpleContent()
    {
        return true;
    }

    @Override
    protected final void readContent(GLDFReader reader) throws XMLStreamException, XMLSchemaException
    {
        var value = reader.readElementText();
        // Normalization happens here, so decodeContent always receives text already processed by
        // getWhiteSpaceMode.
        decodeContent(reader, getWhiteSpaceMode().normalize(value));
    }

    @Override
    protected final void writeContent(GLDFWriter writer) throws IOException
    {
        var value = encodeContent();
        // A null result writes no character content, leaving the element empty.
        if (value != null)
            writer.characterContent(value);
    }

    ////////////////////////////////////////////////
    // Implementation
    ////////////////////////////////////////////////

    protected abstract boolean hasSimpleType();
    /**
     * Subclasses override this to keep or replace whitespace before decodeContent sees the text.
     */
    protected WhiteSpaceMode getWhiteSpaceMode()
    {
        return WhiteSpaceMode.Collapse;
    }

    protected abstract void decodeContent(GLDFReader reader, String content) throws XMLSchemaException;
    protected abstract String encodeContent();
}
