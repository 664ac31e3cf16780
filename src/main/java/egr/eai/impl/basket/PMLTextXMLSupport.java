/*
 * Reads and writes a PMLTextMap, which holds text keyed by language tag, as a sequence of XML
 * elements named by a configured tag. On reading, the format comes from a format attribute. For a
 * single element read alone, it can instead come from an .iml name suffix or a Plain default. A
 * second text for the same language is rejected. Writing emits one element per entry. When an IML
 * element tag is configured, IML text is written twice: first as a plain element flagged hasIML,
 * then as an IML element. The reader skips the flagged one. The compat flag reverses entry order
 * and writes one empty element for an empty map.
 */
package egr.eai.impl.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.TextFormat;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.LanguageTag;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class PMLTextXMLSupport {

    /**
     * An empty imlElemTag selects writing the format as an attribute instead of a separate IML
     * element.
     */
    PMLTextXMLSupport(String elemTag, String imlElemTag, boolean compat) {
        m_elemTag = elemTag;
        m_imlElemTag = imlElemTag;
        m_compat = compat;
    }

    PMLTextMap readTextMap(XMLStreamReader xmlReader) throws XMLStreamException, XMLSchemaException {
        assert xmlReader.isStartElement();

        PMLTextMap textMap = new PMLTextMap();
        String tag;
        // Only children with the configured tag are read, and any other child element is skipped
        // whole. A missing lang attribute yields the undetermined language tag.
        while ((tag = XML.readNextStartElementTag(xmlReader)) != null) {
            if (tag.equals(m_elemTag)) {
                LanguageTag lang = XML.getAttribute(xmlReader, "lang", XML.languageTagParser(), LanguageTag.UNDETERMINED);
                TextFormat format = XML.getAttribute(xmlReader, "format", TextFormat::fromOBXValue);
                readText(xmlReader, textMap, lang, format);
            } else {
                XML.skipElement(xmlReader);
            }
        }
        return textMap;
    }

    /**
     * Unlike readTextMap, this does not check the element's tag. An absent format defaults to IML
     * for names ending in .iml and to Plain otherwise. hasIML is consulted only in the Plain case.
     */
    static void readTextElement(XMLStreamReader xmlReader, PMLTextMap textMap) throws XMLStreamException, XMLSchemaException {
        assert xmlReader.isStartElement();

        LanguageTag lang = XML.getAttribute(xmlReader, "lang", XML.languageTagParser(), LanguageTag.UNDETERMINED);
        boolean hasIML = false;
        TextFormat format = XML.getAttribute(xmlReader, "format", TextFormat::fromOBXValue, TextFormat.None);
        if (format == TextFormat.None) {
            if (xmlReader.getLocalName().endsWith(".iml")) {
                format = TextFormat.IML;
            } else {
                hasIML = XML.getBooleanAttribute(xmlReader, "hasIML", false);
                format = TextFormat.Plain;
            }
        }
        // a plain element flagged with IML is skipped; its IML counterpart holds the text
        if (hasIML) {
            XML.skipElement(xmlReader);
        } else {
            readText(xmlReader, textMap, lang, format);
        }
    }

    void writeTextMap(IXMLWriter xmlWriter, PMLTextMap textMap) throws IOException {
        if (textMap.isEmpty()) {
            if (m_compat) {
                // in compat mode an empty map is still written as one empty element
                xmlWriter.startElement(m_elemTag, ElementFormat.SingleLine);
                xmlWriter.endElement();
            }

        } else {
            Iterator<Map.Entry<LanguageTag,PMLText>> iterator = m_compat? textMap.reverseEntrySetIterator(): textMap.entrySetIterator();
            while (iterator.hasNext()) {
                Map.Entry<LanguageTag,PMLText> entry = iterator.next();
                writeTextElement(xmlWriter, entry.getKey(), entry.getValue());
            }
        }
    }

    void writeTextElement(IXMLWriter xmlWriter, LanguageTag lang, PMLText text) throws IOException {
        final TextFormat format = text.getFormat();
        final String s = text.getText();

        xmlWriter.startElement(m_elemTag, ElementFormat.SingleLine);

        // An undetermined language is left out, which matches the reader's default when lang is
        // absent.
        if (!lang.isUndetermined()) {
            xmlWriter.attribute("lang", lang.toString());
        }

        // With no IML tag, the format goes into an attribute. With an IML tag, non-IML text gets
        // no format attribute, and IML text is split across two elements.
        if (m_imlElemTag.isEmpty()) {
            xmlWriter.attribute("format", format.getOBXValue());
        } else if (format == TextFormat.IML) {
            // The first element carries the plain-text rendering and is closed here. The IML
            // element that follows, tagged with the same language, receives the raw text written
            // below.
            String plainText = text.toPlainString();
            xmlWriter.attribute("hasIML", true);
            xmlWriter.characters(plainText);
            xmlWriter.endElement();
            xmlWriter.startElement(m_imlElemTag, ElementFormat.SingleLine);
            if (!lang.isUndetermined()) {
                xmlWriter.attribute("lang", lang.toString());
            }
        }

        xmlWriter.characters(s);
        xmlWriter.endElement();
    }


    //------------------------------------------------------------------------
    // Members
    //-----------
    private final String m_elemTag;
    private final String m_imlElemTag;
    private final boolean m_compat;


    //------------------------------------------------------------------------
    // Implementation
    //-----------
    private static void readText(XMLStreamReader xmlReader, PMLTextMap textMap, LanguageTag lang, TextFormat format) throws XMLStreamException, XMLSchemaException {
        String s = XML.readElementText(xmlReader);
        try {
            PMLText text = PMLText.of(format, s);
            // putIfAbsent keeps the first text for a language, and a second one is reported as a
            // schema error instead of overwriting it.
            if (textMap.putIfAbsent(lang, text) != null) {
                throw XML.newSchemaException(xmlReader, "duplication language tag '%s'", lang);
            }
        } catch (ArgumentException exc) {
            // A text that PMLText cannot build in the given format becomes a schema error at the
            // reader's position.
            throw XML.newSchemaException(xmlReader, "invalid %s text", format);
        }
    }

}
