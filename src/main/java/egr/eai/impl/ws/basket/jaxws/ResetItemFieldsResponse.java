/*
 * Fieldless root element answering resetItemFields; it marshals as an empty
 * resetItemFieldsResponse element.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "resetItemFieldsResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resetItemFieldsResponse", namespace = "http://basket.ws.eai.egr/")
public class ResetItemFieldsResponse {

}
