/*
 * Models a zones element holding an optional Gas set and an optional Dust set, each written in XML
 * as repeated Zone child elements whose text must be one of a fixed set of values. decodeData
 * fills both sets from an OFML object stream, expecting gas and then dust at consecutive
 * positions. readElement fills them from XML by dispatching on the child tag name. writeElements
 * emits them in the same gas-then-dust order.
 */
package egr.eai.impl.product.gldf.model.proddefs.atex;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DecodableElement;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLEnumSet;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

public final class Zones extends XMLComplexElement implements DecodableElement
{
    public static final class Gas extends XMLEnumSet<Gas>
    {
        public static final String TAG_NAME = "Gas";
        /**
         * Gas and Dust share the member tag Zone; only the enclosing tag, Gas or Dust, tells them
         * apart.
         */
        public static final String ELEM_TAG_NAME = "Zone";

        @Override
        public String getElementTagName()
        {
            return ELEM_TAG_NAME;
        }

        @Override
        protected boolean isValidValue(String value)
        {
            // Only the exact strings 0, 1 and 2 pass; values such as 00 or 20 are rejected.
            return switch (value)
                {
                    case "0", "1", "2" -> true;
                    default -> false;
                };
        }
    }

    public static final class Dust extends XMLEnumSet<Dust>
    {
        public static final String TAG_NAME = "Dust";
        public static final String ELEM_TAG_NAME = "Zone";

        @Override
        public String getElementTagName()
        {
            return ELEM_TAG_NAME;
        }

        @Override
        protected boolean isValidValue(String value)
        {
            return switch (value)
                {
                    // Dust accepts exactly 20, 21 and 22, so no value is valid for both sets.
                    case "20", "21", "22" -> true;
                    default -> false;
                };
        }
    }

    public static final String TAG_NAME = "Zones";

    private Optional<Gas> m_gas = Optional.empty();
    private Optional<Dust> m_dust = Optional.empty();

    @Override
    public void decodeData(Decoder decoder) throws OFMLObjectIteratorException
    {
        // The order must match the stream: a null at a position is consumed and leaves that set
        // empty.
        m_gas = decoder.nextOptionalElement(Gas::new);
        m_dust = decoder.nextOptionalElement(Dust::new);
    }

    @Override
    protected void readElement(GLDFReader reader, String tagName) throws XMLStreamException, XMLSchemaException
    {
        switch (tagName)
        {
            case Gas.TAG_NAME -> m_gas = reader.readOptElement(Gas::new);
            case Dust.TAG_NAME -> m_dust = reader.readOptElement(Dust::new);
            default -> super.readElement(reader, tagName);
        }
    }

    @Override
    protected void writeElements(GLDFWriter writer) throws IOException
    {
        writer.writeElement(m_gas);
        writer.writeElement(m_dust);
    }
}
