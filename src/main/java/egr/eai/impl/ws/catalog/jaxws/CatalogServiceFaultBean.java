/*
 * Carries the message for the CatalogServiceFault SOAP fault. With FIELD access, JAXB maps the
 * private message field directly, and the getter and setter are not used for the mapping.
 */
package egr.eai.impl.ws.catalog.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "CatalogServiceFault", namespace = "http://catalog.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CatalogServiceFault", namespace = "http://catalog.ws.eai.egr/")
public class CatalogServiceFaultBean {
	private String message;
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String ms) {
		message = ms;
	}
}
