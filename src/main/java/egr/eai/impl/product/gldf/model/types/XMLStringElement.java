/*
 * Holds a string value with no conversion in either direction. XML content is kept exactly as read
 * because whitespace is preserved. Decoder input takes the iterator's next string, and encoding
 * writes the stored string unchanged.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.ofml.OFMLObjectIterator;
import egr.eai.ofml.OFMLObjectIteratorException;

///////////////////////////////////////////////////////////////////////
/// Implements a proxy for system-defined string types.
///////////////////////////////////////////////////////////////////////

public abstract class XMLStringElement
    extends XMLGenericSimpleElement<String>
{
    protected XMLStringElement()
    {}
    protected XMLStringElement(String initalValue)
    {
        super(initalValue);
    }

    /**
     * Overrides the inherited Collapse mode, so leading, trailing and repeated whitespace in the
     * text stays part of the value.
     */
    @Override
    protected WhiteSpaceMode getWhiteSpaceMode()
    {
        return WhiteSpaceMode.Preserve;
    }

    ///////////////////////////////////////////////////////////////////
    /// XMLGenericSimpleElement implementation for all compatible types.
    ///////////////////////////////////////////////////////////////////

    @Override
    protected String decodeValue(GLDFReader reader, String content) throws XMLSchemaException
    {
        return content;
    }

    @Override
    protected String decodeValue(OFMLObjectIterator iter) throws OFMLObjectIteratorException
    {
        return iter.nextString();
    }

    @Override
    protected String encodeValue(String t)
    {
        return t;
    }
}
