/*
 * Short, long and feature text of an article, each a wrapped list of per-language "text" elements;
 * all three stay null until assigned.
 */
package egr.eai.impl.ws.basket;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ArticleDescription")
public final class WSArticleDescription
{
    @XmlElementWrapper
    @XmlElement(name = "text")
    public List<WSDisplayText> shortText;

    @XmlElementWrapper
    @XmlElement(name = "text")
    public List<WSDisplayText> longText;

    @XmlElementWrapper
    @XmlElement(name = "text")
    public List<WSDisplayText> featureText;
}
