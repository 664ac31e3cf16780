/*
 * Builds IML from an XML document whose only top element is iml, using a StAX reader. The content
 * of that root is walked event by event. Each child element becomes @tag, an optional
 * [name='value';...] list and a {...} block. Text and CDATA are copied with \, @ and } escaped,
 * and ignorable whitespace becomes one space, while comments and processing instructions add
 * nothing. Reader and schema errors become ArgumentException, and the collected IML is normalized
 * before it is returned.
 */
package egr.eai.impl.fw.iml;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.iml.IMLNormalizer;
import egr.eai.iml.IMLParser;
import egr.eai.util.xml.XML;
import egr.generic.Flags;
import egr.generic.Strings;

import java.io.StringReader;
import java.text.ParseException;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 *  Converter from XML to IML.
 *
 */
final class XMLImporter extends FormattedTextImporter {

    /**
     * Receives the IML; an instance serves one conversion, as the assertion in convert requires.
     */
    private final StringBuilder m_iml = new StringBuilder();


    XMLImporter() {}

    @Override
    protected String convert(String xml) throws ArgumentException {
        assert m_iml.length() == 0;
        xml = Strings.gTrim(xml);
        if (xml.isEmpty())
            return "";
        try {
            XMLStreamReader parser =
                XML.newXMLStreamReader(new StringReader(xml));
            try {
                readXML(parser);
            } finally {
                // The reader is closed even when readXML throws.
                parser.close();
            }
        } catch (XMLStreamException | XMLSchemaException exc) {
            throw new ArgumentException("text", exc,
                                        "failed to convert XML to IML");
        }
        try {
            Flags flags = IMLParser.Option.AllowEmptyAsNoContent.flags();
            return IMLNormalizer.normalize(m_iml.toString(), flags);
        } catch (ParseException exc) {
            throw new ArgumentException("text", "%s", exc.getMessage());
        }
    }

    private void readXML(XMLStreamReader parser)
        throws XMLStreamException, XMLSchemaException {
        // Set once the root closes, so a second top element fails; other events before or after
        // the root are skipped.
        boolean afterRoot = false;
        while (true) {
            int event = parser.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                if (afterRoot)
                    throw XML.newSchemaException(parser,
                                                 "extra input after </iml>");
                String tag = parser.getLocalName();
                switch (tag) {
                case "iml":
                    readIML(parser);
                    afterRoot = true;
                    break;
                default:
                    throw XML.newSchemaException(parser,
                                                 "invalid top element tag: %s",
                                                 tag);
                }
            } else if (event == XMLStreamConstants.END_DOCUMENT) {
                return;
            }
        }
    }

    private void readIML(XMLStreamReader parser)
        throws XMLStreamException, XMLSchemaException {
        StringBuilder iml = m_iml;
        int depth = 0;
        while (depth >= 0) {
            switch (parser.next()) {
            case XMLStreamConstants.START_ELEMENT:
                {
                    String tag = parser.getLocalName();
                    if (!isWellFormedTagName(tag))
                        throw
                            XML.newSchemaException(parser,
                                                   "invalid tag name '%s'",
                                                   tag);
                    iml.append('@').append(tag);
                    // The attribute list is written only when the element has attributes.
                    int n = parser.getAttributeCount();
                    if (n != 0) {
                        readAttributes(parser, n);
                    }
                    iml.append('{');
                    ++depth;
                }
                break;
            case XMLStreamConstants.END_ELEMENT:
                if (--depth >= 0)
                    iml.append('}');
                break;
            case XMLStreamConstants.CHARACTERS:
            case XMLStreamConstants.CDATA:
                {
                    char[] ch = parser.getTextCharacters();
                    int start = parser.getTextStart();
                    int end = start + parser.getTextLength();
                    for (int i = start;  i < end;  i++) {
                        char c = ch[i];
                        // Each backslash, @ or } gets a preceding backslash, as in JSONImporter,
                        // so a}b becomes a\}b.
                        if (c == '\\' || c == '@' || c == '}')
                            iml.append('\\');
                        iml.append(c);
                    }
                }
                break;
            case XMLStreamConstants.SPACE:
                // An ignorable whitespace event, however long, becomes one space.
                iml.append(' ');
                break;
            }
        }
    }

    /**
     * Only local names are used, so a namespace prefix is dropped. n is at least one here, so the
     * closing ] always ends a non-empty list. Example: x="1" y="it's" gives [x='1';y='it''s'].
     */
    private void readAttributes(XMLStreamReader parser, int n)
        throws XMLSchemaException {
        StringBuilder iml = m_iml;
        int sep = '[';
        for (int i = 0;  i < n;  i++) {
            iml.append((char)sep);
            sep = ';';
            String name = parser.getAttributeLocalName(i);
            if (!isWellFormedAttributeName(name))
                throw XML.newSchemaException(parser,
                                             "invalid attribute name '%s'",
                                             name);
            appendAttribute(iml, name, parser.getAttributeValue(i));
        }
        iml.append(']');
    }
}
