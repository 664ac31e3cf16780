/*
 * Carries all language variants of one project text type into XML as a single type attribute plus
 * a list of formatted texts.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.ProjectTextType;
import egr.eai.types.FormattedText;
import egr.generic.Immutable;
import egr.generic.LanguageMap;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectText")
public final class WSProjectText {

    @XmlAttribute(required = true)
    public ProjectTextType type;
    
    @XmlElement
    public List<WSFormattedText> texts;

    /**
     * Builds the XML form for one text type. Each language-to-text entry in the map becomes one
     * WSFormattedText, in the map's iteration order, so an empty map yields an empty texts list.
     */
    static WSProjectText convert(ProjectTextType type, LanguageMap<FormattedText> texts) {
        final WSProjectText wspt = new WSProjectText();
        wspt.type = type;
        wspt.texts = Immutable.map(texts.entrySet(), WSFormattedText::new); 
        return wspt;
    }
    
}
