/*
 * Web-service form of an article classification, made of system, optional qualifier, class ID and
 * a multilingual description converted from the domain object.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oi.ArticleClassification;
import egr.generic.Strings;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ArticleClassification")
public final class WSArticleClassification
{
    @XmlAttribute(required = true) public String system;
    @XmlAttribute(required = false) public String qualifier;
    @XmlAttribute(required = true) public String classId;

    @XmlElementWrapper
    @XmlElement(name = "text")
    public List<WSDisplayText> description;

    /**
     * The no-argument constructor used for XML binding starts the required attributes as empty
     * strings; qualifier and description stay null.
     */
    public WSArticleClassification()
    {
        this.system = "";
        this.classId = "";
    }

    WSArticleClassification(ArticleClassification c)
    {
        this.system = c.getClassificationSystem();
        this.qualifier = Strings.gEnsureNonEmpty(c.getSystemQualifier());
        this.classId = c.getClassId();
        this.description = WSDisplayText.convert(c.getDescription());
    }
}
