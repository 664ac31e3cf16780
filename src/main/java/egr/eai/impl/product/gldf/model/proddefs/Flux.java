/*
 * Integer element that carries an extra hours attribute; hours are decoded before the value, and
 * the attribute is read and written after the superclass attributes.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLIntElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;

/**
 * The flux of light emitted at the stated duration in hours.
 */
public final class Flux extends XMLIntElement
{
    public static final String TAG_NAME = "Flux";

    private int m_hours;

    @Override
    public void decodeData(Decoder decoder) throws OFMLObjectIteratorException
    {
        // Hours are taken first, so the decoder's next int must be the duration, and the
        // superclass then decodes the value from what follows.
        m_hours = decoder.nextInt();
        super.decodeData(decoder);
    }

    @Override
    protected boolean hasSimpleType()
    {
        // Returns false, marking this element as not of simple type; besides its integer content
        // it carries the hours attribute.
        return false;
    }

    @Override
    protected void readAttributes(GLDFReader input) throws XMLSchemaException
    {
        super.readAttributes(input);
        m_hours = input.getIntAttribute("hours");
    }
    @Override
    protected void writeAttributes(GLDFWriter output) throws IOException
    {
        super.writeAttributes(output);
        output.writeAttribute("hours", m_hours);
    }
}
