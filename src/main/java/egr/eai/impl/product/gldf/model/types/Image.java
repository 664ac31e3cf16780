/*
 * Models an image file reference with a mandatory imageType attribute that states the image's
 * purpose. The type travels as its display string, such as "Product Picture", and Type.decode
 * turns it back into the enum through a prebuilt hash index. decodeData reads the base reference
 * first and then the type. decodeExtraFileDefinitionData, a base-class hook, reads the type the
 * same way. XML reading and writing handle imageType after the base attributes.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Util;

import java.io.IOException;

/**
 * A single image file definition.
 *
 *
 **/
public
final class Image
extends FileDefinitionReference<Image>
{

    public static final String TAG_NAME = "Image";


    /**
     * The specific purpose of the image file.
     *
     *
     **/
    public
    enum Type
    {

        ProductPicture("Product Picture"),
        ApplicationPicture("Application Picture"),
        TechnicalSketch("Technical Sketch"),
        Other("Other")

        ; // ENUM Image.Type


        private final String m_str;

        private
        Type(final String str)
        {
            m_str = str;
        }

        /**
         * @inheritDoc
         */
        @Override
        public
        String toString()
        {
            return m_str;
        }


        /**
         * values() returns a new array on each call, so one cached array is shared by the hash
         * index and by lookups.
         */
        private static final Type s_values[] = values();

        /**
         * The hash index is built once from each constant's display string and compared with
         * stringEquals. decode must look up with the same array and the same equality function.
         */
        private static final short s_xmlToEnumHash[] =
            Util.gMakeHashIndex(s_values, Type::toString, Type::stringEquals);

        public static
        Type decode(final String xmlValue)
        throws IllegalArgumentException
        {
            // A non-negative result is a slot in the hash index, and the slot holds a position in
            // s_values. For example, "Other" leads to a slot holding 3. A string that is not
            // exactly a display string, such as "other" or "Other ", gives a negative result and
            // throws.
            final int typeIdx = Util.gHashLookup(s_xmlToEnumHash, xmlValue,
                                                 s_values, Type::stringEquals);
            if (typeIdx >= 0)
            {
                return s_values[s_xmlToEnumHash[typeIdx]];
            }
            else
            {
                throw new IllegalArgumentException();
            }
        }

        private
        boolean stringEquals(final String s1)
        {
            return m_str.equals(s1);
        }

    }


    private Type m_imageType;  // mandatory attribute


    @Override
    public
    void decodeData(final Decoder decoder)
    throws OFMLObjectIteratorException
    {
        super.decodeData(decoder);

        m_imageType = decoder.nextValue("imageType", Type::decode);
    }

    @Override
    protected
    boolean isSimpleReference()
    {
        return false;
    }

    @Override
    public
    Image clone()
    {
        // Overridden only to narrow the return type to Image. The copy itself comes from the base
        // class.
        return super.clone();
    }

    @Override
    protected
    void readAttributes(final GLDFReader xmlReader)
    throws XMLSchemaException
    {
        super.readAttributes(xmlReader);

        m_imageType = xmlReader.getAttribute("imageType", Type::decode);
    }


    @Override
    protected
    void writeAttributes(final GLDFWriter xmlWriter)
    throws IOException
    {
        super.writeAttributes(xmlWriter);

        xmlWriter.writeAttribute("imageType", m_imageType);
    }


    @Override
    protected
    void decodeExtraFileDefinitionData(final Decoder decoder)
    throws OFMLObjectIteratorException
    {
        // Consumes one decoder slot, like decodeData. The string must be exactly one of the four
        // display strings, or Type.decode throws.
        m_imageType = decoder.nextValue("imageType", Type::decode);
        // AFTER:
        //   [string] - imageType          the image's purpose (enum)
    }

    @Override
    protected
    String getContentCategory()
    {
        return "image";
    }

}
