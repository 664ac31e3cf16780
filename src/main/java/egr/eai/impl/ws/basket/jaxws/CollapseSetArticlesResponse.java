package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for collapseSetArticlesResponse complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "collapseSetArticlesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "collapseSetArticlesResponse", namespace = "http://basket.ws.eai.egr/")
public class CollapseSetArticlesResponse {

}
