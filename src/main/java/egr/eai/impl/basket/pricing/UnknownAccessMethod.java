/*
 * Stands in for an access method of a type that the reader gives no special treatment. read copies
 * the whole XML element into a fresh DOM document, placing it under a temporary root, and write
 * passes that stored element to the writer. fetchConditionRecords performs no lookup: every call
 * returns one error record whose translated message names the method.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.IConditionRecord;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.fw.ISession;
import egr.eai.util.MsgStr;
import egr.eai.util.Translator;
import egr.eai.util.xml.XML;
import egr.eai.xml.IXMLWriter;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.Strings;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class UnknownAccessMethod extends AccessMethod {
    private final String m_type;
    private final Element m_element;

    UnknownAccessMethod(String name, String type, Element element) {
        super(name);
        assert Strings.gIsUnicodeIdentifier(type);
        assert element != null;

        m_type = type;
        m_element = element;
    }

    /**
     * The temporary root gives readElement a parent node to attach the copied element to; only the
     * returned element is kept.
     */
    static UnknownAccessMethod read(CalculationReader in, String name, String type) throws XMLStreamException {
        Document doc = XML.newDOMDocument();
        Element root = doc.createElement("root");
        doc.appendChild(root);

        Element element = XML.readElement(in.getStreamReader(), root);
        return new UnknownAccessMethod(name, type, element);
    }

    @Override
    public List<? extends IConditionRecord> fetchConditionRecords(ISession session, IItemCalculation itemCalculation,
            LanguageList languageList) {
        return Immutable.singletonList(ConditionRecord.newErrorRecord(i18n("Unknown access method '%1'").arg(getName())
                .toString()));
    }

    @Override
    String getType() {
        return m_type;
    }

    @Override
    boolean isBuiltin() {
        // The result depends only on whether the stored type string is exactly "builtin".
        return m_type.equals("builtin");
    }

    @Override
    void write(IXMLWriter out) throws IOException {
        out.write(m_element);
    }

    private static MsgStr i18n(String msg) {
        return Translator.i18n(UnknownAccessMethod.class, msg);
    }
}
