/*
 * Parses a text manager XML configuration once, during construction, into three results: an
 * application data key, a list of table columns and a list of text rows. The getters hand these
 * out unchanged. loadConfig drives a StAX reader through one reader method per element level
 * (textManager, config, table/column, textSet/text, name). Each of these loops over its child
 * start tags and skips whole any tag it does not know. Rows are published into m_rows while they
 * are read, so the duplicate text ID check can see the rows before it. Schema violations become
 * XMLSchemaException built from the reader's current position.
 */
package egr.eai.impl.basket;

import egr.eai.basket.TMColumn;
import egr.eai.basket.TMColumnId;
import egr.eai.basket.TMRow;
import egr.eai.basket.TMTextType;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.TrStrSet;
import egr.eai.util.Translator;
import egr.eai.util.xml.XML;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Encapsulates the configuration for a text manager. The configuration is loaded from a configuration
 * file as specified by the textManager.xsd schema.
 * <p>
 * This class is intended for use in the TextManager class.
 */
@SuppressWarnings("UseOfObsoleteCollectionType")
final class TextConfig {

    /**
     * Used only to look up the logger.
     */
    private final IApplication m_app;
    /**
     * Holds an empty value until a config appDataKey element sets it; loadConfig then replaces any
     * empty result with the default key.
     */
    private String m_appDataKey = "";
    private ImmutableList<TMColumn> m_columns = Immutable.emptyList();
    /**
     * Also serves as the working set for duplicate text ID checks while a textSet is being read.
     */
    private ImmutableList<TMRow> m_rows = Immutable.emptyList();


    // ################################################ PUBLIC INTERFACE ################################################

    /**
     * Creates and loads a TextConfig object. This parses the XML configuration file which must follow the
     * textManager.xsd schema.
     * <p>
     * This class is intended for use in the TextManager class.
     *
     * @param  app       the application
     * @param  sysId     system ID of the configuration file (for error messages)
     * @param  configIn  the configuration file
     * @throws XMLStreamException  an I/O or XML parsing error occurred
     * @throws XMLSchemaException  the configuration file doesn't follow the textManager.xsd schema
     * @throws AssertionError      application object is {@code null}
     */
    protected TextConfig (IApplication app, String sysId, InputStream configIn) throws XMLStreamException, XMLSchemaException {
        // Checked only when the JVM runs with assertions enabled.
        assert app != null;
        m_app = app;
        // All parsing happens here, so a constructed object is fully loaded; otherwise
        // construction ends with an exception.
        loadConfig(sysId, configIn);
    }

    String getAppDataKey () {
        return m_appDataKey;
    }

    ImmutableList<TMColumn> getColumns () {
        return m_columns;
    }

    ImmutableList<TMRow> getRows () {
        return m_rows;
    }


    // ################################################## IMPLEMENTATION ################################################

    private ILogger log () {
        return Logger.get(m_app, LOG_FACILITY.get());
    }

    /**
     * Linear scan over the rows read so far, so reading n texts costs O(n²) comparisons in total.
     */
    private boolean isTextIdUnique (String textId) {
        for (TMRow row : m_rows) {
            if (row.getTextId().equals(textId))
                return false;
        }
        return true;
    }

    private void loadConfig (String sysId, InputStream configIn) throws XMLStreamException, XMLSchemaException {
        // Resets every result to its default before parsing starts.
        m_appDataKey = "";
        m_columns = Immutable.emptyList();
        m_rows = Immutable.emptyList();

        XMLStreamReader xmlReader = XML.newXMLStreamReader(sysId, configIn);
        try {
            String tag;
            // Set once the single textManager root has been read; any later start element at top
            // level is rejected.
            boolean sawTag = false;
            while (true) {
                switch (xmlReader.next()) {
                // Any other event type, such as whitespace, comments or processing instructions,
                // is ignored.
                default:
                    // Do nothing
                    continue;
                case XMLStreamReader.START_ELEMENT:
                    if (sawTag)
                        throw XML.newSchemaException(xmlReader, "extra input after </textManager>");
                    tag = xmlReader.getLocalName();
                    switch (tag) {
                    case "textManager":
                        readTextManager(xmlReader);
                        sawTag = true;
                        break;
                    default:
                        throw XML.newSchemaException(xmlReader,
                                                     "invalid top level element tag in text manager configuration file: %s", tag);
                    }
                    continue;
                case XMLStreamReader.END_DOCUMENT:
                    break;
                }
                // The break at END_DOCUMENT only leaves the switch, and this break then ends the
                // loop; the START_ELEMENT and default branches use continue to bypass it.
                break;
            }
        }
        finally {
            // Runs even when a schema error is thrown. Under StAX, closing the reader does not
            // close the underlying InputStream.
            xmlReader.close();
        }

        // Applies both when appDataKey is absent and when its value attribute is empty.
        if (m_appDataKey.isEmpty())
            m_appDataKey = "eai/basket"; // Default value
    }

    @SuppressWarnings("fallthrough")
    private void readTextManager (XMLStreamReader xmlReader) throws XMLStreamException, XMLSchemaException {
        // <!ELEMENT textManager (config?)>

        String tag;
        // Loops until readNextStartElementTag returns null; unknown children are skipped whole so
        // later siblings are still found.
        while ((tag = XML.readNextStartElementTag(xmlReader)) != null) {
            switch (tag) {
            case "config":
                readConfig(xmlReader);
                break;
            default:
                XML.skipElement(xmlReader);
            }
        }
    }

    @SuppressWarnings("fallthrough")
    private void readConfig (XMLStreamReader xmlReader) throws XMLStreamException, XMLSchemaException {
        // <!ELEMENT config (appDataKey?, table?, textSet?)>

        String tag;
        while ((tag = XML.readNextStartElementTag(xmlReader)) != null) {
            switch (tag) {
            case "appDataKey":
                // <!ELEMENT appDataKey EMPTY> : <!ATTLIST appDataKey value CDATA #REQUIRED>
                m_appDataKey = XML.getAttribute(xmlReader, "value");
                XML.skipElement(xmlReader);
                break;
            case "table":
                m_columns = readTable(xmlReader);
                break;
            case "textSet":
                // readTextSet also updates m_rows itself while reading, for the uniqueness check;
                // this assignment stores the final list.
                m_rows = readTextSet(xmlReader);
                break;
            default:
                XML.skipElement(xmlReader);
            }
        }
    }

    private ImmutableList<TMColumn> readTable (XMLStreamReader xmlReader) throws XMLStreamException, XMLSchemaException {
        // <!ELEMENT table (column*)>

        ArrayList<TMColumn> xmlColumns = new ArrayList<>();
        String tag;
        while ((tag = XML.readNextStartElementTag(xmlReader)) != null) {
            switch (tag) {
            case "column":
                xmlColumns.add(readColumn(xmlReader));
                break;
            default:
                XML.skipElement(xmlReader);
            }
        }
        return Immutable.copy(xmlColumns);
    }

    private TMColumn readColumn (XMLStreamReader xmlReader) throws XMLStreamException, XMLSchemaException {
        // <!ELEMENT column (name*)>
        // <!ATTLIST column id (ID|NAME|LANG|TEXT|VIS) #REQUIRED>

        MsgStr defName;
        TMColumnId id;
        // Maps the id attribute to a column constant and a translated default header; an
        // unrecognised id such as "SIZE" is a schema error.
        String idStr = XML.getAttribute(xmlReader, "id");
        switch (idStr) {
        case "ID":
            id = TMColumnId.Identifier;
            defName = i18n("Text ID");
            break;
        case "NAME":
            id = TMColumnId.Name;
            defName = i18n("Text name");
            break;
        case "LANG":
            id = TMColumnId.Language;
            defName = i18n("Language");
            break;
        case "TEXT":
            id = TMColumnId.Text;
            defName = i18n("Description");
            break;
        case "VIS":
            id = TMColumnId.Visible;
            defName =  i18n("Visible");
            break;
        default:
            throw XML.newSchemaException(xmlReader, "invalid column id: %s", idStr);
        }

        // Must follow the attribute read, because readNames moves the reader past the column's
        // start tag.
        TrStrSet names = readNames(xmlReader, defName);
        return new TMColumn(id, names);
    }

    private ImmutableList<TMRow> readTextSet (XMLStreamReader xmlReader) throws XMLStreamException, XMLSchemaException {
        // <!ELEMENT textSet (text*)>

        ArrayList<TMRow> rows = new ArrayList<>();
        // Cleared so that a repeated textSet starts its uniqueness checks from nothing. It is then
        // refreshed after each text, so isTextIdUnique sees every row read so far.
        m_rows = Immutable.emptyList();
        String tag;
        while ((tag = XML.readNextStartElementTag(xmlReader)) != null) {
            switch (tag) {
            case "text":
                rows.add(readText(xmlReader));
                m_rows = Immutable.copy(rows);
                break;
            default:
                XML.skipElement(xmlReader);
            }
        }
        return Immutable.copy(rows);
    }

    private TMRow readText (XMLStreamReader xmlReader) throws XMLStreamException, XMLSchemaException {
        // <!ELEMENT text (name*)>
        // <!ATTLIST text type (Short|Long|Features|Extra) #REQUIRED id CDATA #REQUIRED readOnly CDATA #IMPLIED defaultVisible CDATA #IMPLIED>

        TMTextType type = XML.getAttribute(xmlReader, "type", TMTextType.parser());
        String textId = XML.getAttribute(xmlReader, "id");
        // Example: two text elements with id "T1" in one textSet throw on the second one.
        if (!isTextIdUnique(textId))
            throw XML.newSchemaException(xmlReader, "non-unique text id: %s", textId);

        String readOnlyStr = XML.getAttribute(xmlReader, "readOnly", "");
        boolean readOnly;
        if (readOnlyStr.isEmpty()) {
            // If readOnly is absent, Extra texts are editable and every other type is read-only.
            readOnly = (type != TMTextType.Extra);
        }
        else {
            try {
                // Any integer is accepted: "0" gives false, "1" or "-3" give true, and "yes"
                // raises a schema exception.
                readOnly = Integer.parseInt(readOnlyStr) != 0;
            }
            catch (NumberFormatException e) {
                throw XML.newSchemaException(xmlReader, "invalid 'readOnly' attribute value: %s", readOnlyStr);
            }
        }

        String defVisStr = XML.getAttribute(xmlReader, "defaultVisible", "");
        boolean defVis;
        if (defVisStr.isEmpty()) {
            // If defaultVisible is absent, Extra texts start hidden and every other type starts
            // visible.
            defVis = (type != TMTextType.Extra);
        }
        else {
            try {
                defVis = Integer.parseInt(defVisStr) != 0;
            }
            catch (NumberFormatException e) {
                throw XML.newSchemaException(xmlReader, "invalid 'defaultVisible' attribute value: %s", defVisStr);
            }
        }

        MsgStr defName;
        switch (type) {
        case Short:
            defName = i18n("Short text");
            break;
        case Long:
            defName = i18n("Long text");
            break;
        case Features:
            defName = i18n("Variant text");
            break;
        case Extra:
            defName = i18n("Additional text");
            break;
        default:
            // Guards against a TMTextType constant not listed above.
            throw new AssertionError(type);
        }

        TrStrSet names = readNames(xmlReader, defName);
        return new TMRow(type, textId, names, readOnly, defVis);
    }

    private TrStrSet readNames (XMLStreamReader xmlReader, MsgStr defName) throws XMLStreamException, XMLSchemaException {
        // <!ELEMENT name (#PCDATA)>
        // <!ATTLIST name lang CDATA #IMPLIED>

        TrStrSet names = new TrStrSet();
        // The translated default sits under the empty language key. A name element without lang
        // replaces it, and each lang value overrides only its own entry.
        names.set("", defName.toString()); // Default value
        String tag;
        while ((tag = XML.readNextStartElementTag(xmlReader)) != null) {
            switch (tag) {
            case "name":
                // A missing lang attribute yields the empty key.
                names.set(XML.getAttribute(xmlReader, "lang", XML.isoLanguageCodeParser(), ""),
                          XML.readElementText(xmlReader));
                break;
            default:
                XML.skipElement(xmlReader);
            }
        }
        return names;
    }

    private static MsgStr i18n (String text) {
        // The translation is keyed on this class.
        return Translator.i18n(TextConfig.class, text);
    }

}
