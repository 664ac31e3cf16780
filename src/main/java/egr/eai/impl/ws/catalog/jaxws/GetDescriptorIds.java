/*
 * Request wrapper for the getDescriptorIds operation. It requires a session id, a catalog id and a
 * DescriptorType, which are written in that order as unqualified elements.
 */
package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.product.catalog.DescriptorType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getDescriptorIds", namespace = "http://catalog.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getDescriptorIds", namespace = "http://catalog.ws.eai.egr/", propOrder = { "sessionId", "catalogId", "descrType" })
public class GetDescriptorIds {

	@XmlElement(name = "sessionId", namespace = "", required = true)
	private String sessionId;

	@XmlElement(name = "catalogId", namespace = "", required = true)
	private String catalogId;

	// JAXB maps the DescriptorType value to and from its XML text form.
	@XmlElement(name = "descrType", namespace = "", required = true)
	private DescriptorType descrType;
 
	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String id) {
		sessionId = id;
	}

	public String getCatalogId() {
		return catalogId;
	}
	
	public void setCatalogId(String catid) {
		catalogId = catid;
	}

	public DescriptorType getDescrType() {
		return descrType;
	}

	public void setDescrType(DescriptorType dt) {
		descrType = dt;
	}
}
