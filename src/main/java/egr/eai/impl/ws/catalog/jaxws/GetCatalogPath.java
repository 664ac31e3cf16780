/*
 * Request wrapper for the getCatalogPath operation. All three unqualified child elements are
 * required and appear in the order sessionId, catalogId, catNodeKey.
 */
package egr.eai.impl.ws.catalog.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getCatalogPath", namespace = "http://catalog.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCatalogPath", namespace = "http://catalog.ws.eai.egr/", propOrder = { "sessionId", "catalogId", "catNodeKey" })
public class GetCatalogPath {

	@XmlElement(name = "sessionId", namespace = "", required = true)
	private String sessionId;

	@XmlElement(name = "catalogId", namespace = "", required = true)
	private String catalogId;

	// The node key is sent as plain text, and this wrapper does not parse it.
	@XmlElement(name = "catNodeKey", namespace = "", required = true)
	private String catNodeKey;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String id) {
		sessionId = id;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String id) {
		catalogId = id;
	}

	public String getCatNodeKey() {
		return catNodeKey;
	}

	public void setCatNodeKey(String key) {
		catNodeKey = key;
	}
}
