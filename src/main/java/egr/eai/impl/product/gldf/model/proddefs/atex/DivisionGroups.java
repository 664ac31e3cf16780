/*
 * Holds two optional enum sets, one for gas groups and one for dust groups. They can be filled
 * from decoded data, where gas is always taken before dust, or from XML by child tag name.
 * writeElements emits gas and then dust, and an empty Optional produces no element. Both nested
 * sets name their entries "Group", so the enclosing "Gas" or "Dust" tag is the only thing that
 * tells them apart.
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

public final class DivisionGroups extends XMLComplexElement
    implements DecodableElement {

    public static final String TAG_NAME = "DivisionGroups";

    /**
     * Both fields start empty, so a DivisionGroups that is never read or decoded writes no child
     * elements.
     */
    private Optional<Gas> m_gas = Optional.empty();
    private Optional<Dust> m_dust = Optional.empty();

    @Override
    public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
        // Order matters: the decoder is consumed sequentially, so swapping these lines would
        // assign the next decoded item to the other set.
        m_gas = decoder.nextOptionalElement(Gas::new);
        m_dust = decoder.nextOptionalElement(Dust::new);
    }

    @Override
    protected void readElement(GLDFReader reader, String tagName)
        throws XMLStreamException, XMLSchemaException {

        // Matching uses the nested classes' TAG_NAME constants. Renaming them changes which XML
        // tags are recognised. Unknown tags go to the superclass.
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
        // Writes gas before dust, the same order used when decoding.
        writer.writeElement(m_gas);
        writer.writeElement(m_dust);
    }

    /**
     * Accepts exactly the four single letters "A" to "D". "D" is valid here but not in Dust.
     */
    public static final class Gas extends XMLEnumSet<Gas> {

        public static final String TAG_NAME = "Gas";

        public static final String ELEM_TAG_NAME = "Group";

        /**
         * Public here, while the top-level enum sets in this package keep it protected.
         */
        @Override
        public String getElementTagName() {
            return ELEM_TAG_NAME;
        }

        @Override
        protected boolean isValidValue(String value) {
            switch (value) {
            case "A":
            case "B":
            case "C":
            case "D":
                return true;
            default:
                return false;
            }
        }
    }

    /**
     * Accepts only "E", "F" and "G". Its entry tag matches Gas, so the two are separated only by
     * their parent tags.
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
            case "E":
            case "F":
            case "G":
                return true;
            default:
                return false;
            }
        }
    }
}
