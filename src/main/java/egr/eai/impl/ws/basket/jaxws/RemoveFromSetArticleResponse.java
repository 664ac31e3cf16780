/*
 * Empty root element returned by removeFromSetArticle; it has no fields, so it carries no data
 * back.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "removeFromSetArticleResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeFromSetArticleResponse", namespace = "http://basket.ws.eai.egr/")
public class RemoveFromSetArticleResponse {

}
