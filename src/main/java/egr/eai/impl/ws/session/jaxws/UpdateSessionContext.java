/*
 * JAXB binding for the updateSessionContext request element. It pairs a string context ID with the
 * WSSessionContextData to store under it, and both are required child elements.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.impl.ws.session.WSSessionContextData;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

//updateSessionContext
@XmlRootElement(name = "updateSessionContext", namespace = "http://ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateSessionContext", namespace = "http://ws.eai.egr/",propOrder = { "contextId","contextData" })
public class UpdateSessionContext
{
	// Both children use namespace "", so they appear unqualified, unlike the qualified root
	// element.
	@XmlElement(name = "contextId", namespace = "", required = true)
	private String contextId;
    @XmlElement(name = "contextData", namespace = "", required = true)
	private WSSessionContextData contextData;

	public String getContextId() {
		return contextId;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public WSSessionContextData getContextData() {
		return contextData;
	}

	public void setContextData(WSSessionContextData contextData) {
		this.contextData = contextData;
	}
}
