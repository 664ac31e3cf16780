/*
 * Holds two optional enum sets, one for gas and one for dust zone groups. They are filled from
 * decoded data, always gas before dust, or from XML by child tag name. writeElements emits them in
 * the same order and skips an empty Optional. Both nested sets use the entry tag "Group", so only
 * the parent "Gas" or "Dust" element separates them. The structure mirrors DivisionGroups, but the
 * accepted values differ.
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

public final class ZoneGroups extends XMLComplexElement
    implements DecodableElement {

    public static final String TAG_NAME = "ZoneGroups";

    /**
     * Both fields start empty, so an untouched instance writes no child elements.
     */
    private Optional<Gas> m_gas = Optional.empty();
    private Optional<Dust> m_dust = Optional.empty();

    @Override
    public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
        // The decoder is read in sequence, so this order must match the order of the decoded data.
        m_gas = decoder.nextOptionalElement(Gas::new);
        m_dust = decoder.nextOptionalElement(Dust::new);
    }

    @Override
    protected void readElement(GLDFReader reader, String tagName)
        throws XMLStreamException, XMLSchemaException {

        // Tags are matched via the nested TAG_NAME constants; others fall through to the
        // superclass.
        switch (tagName) {
        case Gas.TAG_NAME:
            m_gas = reader.readOptElement(Gas::new);
            break;
        case Dust.TAG_NAME:
            m_dust = reader.readOptElement(Dust::new);
            break;
        default:
            super.readElement(reader, tagName);
            break;
        }
    }

    @Override
    protected void writeElements(GLDFWriter writer) throws IOException {
        // Written in the same gas-then-dust order as decoding.
        writer.writeElement(m_gas);
        writer.writeElement(m_dust);
    }

    /**
     * Accepts exactly four values. "IIB + H2" must match with single spaces around the plus sign,
     * so "IIB+H2" is rejected.
     */
    public static final class Gas extends XMLEnumSet<Gas> {

        public static final String TAG_NAME = "Gas";

        public static final String ELEM_TAG_NAME = "Group";

        @Override
        public String getElementTagName() {
            return ELEM_TAG_NAME;
        }

        @Override
        protected boolean isValidValue(String value) {
            switch (value) {
            case "IIC":
            case "IIB + H2":
            case "IIB":
            case "IIA":
                return true;
            default:
                return false;
            }
        }
    }

    /**
     * Accepts only "IIIC", "IIIB" and "IIIA", case-sensitive. It shares the entry tag "Group" with
     * Gas.
     */
    public static final class Dust extends XMLEnumSet<Dust> {

        public static final String TAG_NAME = "Dust";

        public static final String ELEM_TAG_NAME = "Group";

        @Override
        public String getElementTagName() {
            return ELEM_TAG_NAME;
        }

        @Override
        protected boolean isValidValue(String value) {
            switch (value) {
            case "IIIC":
            case "IIIB":
            case "IIIA":
                return true;
            default:
                return false;
            }
        }
    }
}
