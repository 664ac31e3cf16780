/*
 * Reads the attributes of one element with XML.getAttribute and a value parser. It checks when the
 * given default comes back and that an unparsable value raises XMLSchemaException.
 */
package egr.eai.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.types.Version;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.Test;

class AttributeParserTest {

    /**
     * An empty attribute means "not set" for a parser that does not say otherwise, while the
     * language parsers also take two spaces so; a bad value is a schema error.
     */
    @Test
    void emptyValuesFallBackToTheDefault() throws Exception {
        XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(
                new StringReader("<e v='' w='1.2' lang='  ' bad='x.y'/>"));
        // nextTag moves the reader from the start of the document onto the e element, whose
        // attributes all the calls below read.
        r.nextTag();
        Version def = Version.parse("9");
        assertEquals(def, XML.getAttribute(r, "v", Version.parser(), def));
        assertEquals(Version.parse("1.2"), XML.getAttribute(r, "w", Version.parser(), def));
        // The lang value is only blanks, so the default "de" is returned.
        assertEquals("de", XML.getAttribute(r, "lang", XML.isoLanguageCodeParser(), "de"));
        // "x.y" cannot be read as a Version, so the parse failure surfaces as a schema error.
        assertThrows(XMLSchemaException.class, () -> XML.getAttribute(r, "bad", Version.parser(), def));
    }
}
