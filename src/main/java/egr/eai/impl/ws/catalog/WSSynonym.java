/*
 * Takes a read-only snapshot of an ISynonym for XML output. It is mapped through annotated getters
 * over private final fields, which are set only by the constructor.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.product.catalog.ISynonym;
import egr.epr.LanguageTag;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Synonym")
public final class WSSynonym {

    private final String m_language;

    private final boolean m_isStandard;

    private final String m_name;

    WSSynonym(ISynonym synonym) {
        LanguageTag language = synonym.getLanguage();
        // An undetermined language is written as an empty string rather than as the tag's own
        // text.
        this.m_language = language.isUndetermined() ? "" : language.toString();
        this.m_isStandard = synonym.isStandard();
        this.m_name = synonym.getName();
    }

    @XmlAttribute(required = true)
    public String getLanguage() {
        return this.m_language;
    }

    @XmlAttribute(name = "isStandard", required = true)
    public boolean isStandard() {
        return this.m_isStandard;
    }

    @XmlElement(required = true)
    public String getName() {
        return this.m_name;
    }
}
