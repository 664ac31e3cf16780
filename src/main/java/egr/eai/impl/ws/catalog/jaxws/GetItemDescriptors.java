/*
 * Request wrapper for the getItemDescriptors operation. It carries a required session id and
 * catalog id, an optional list of descriptor ids and optional lookup options, written in that
 * order as unqualified elements.
 */
package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.impl.ws.catalog.WSLookupOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getItemDescriptors", namespace = "http://catalog.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getItemDescriptors", namespace = "http://catalog.ws.eai.egr/", propOrder = { "sessionId", "catalogId", "descrIds", "options" })
public class GetItemDescriptors {

	@XmlElement(name = "sessionId", namespace = "", required = true)
	private String sessionId;

	@XmlElement(name = "catalogId", namespace = "", required = true)
	private String catalogId;

	// No wrapper element is used, so each id appears as its own repeated descrIds element. The
	// element may be absent, which leaves the list null.
	@XmlElement(name = "descrIds", namespace = "")
	private List<String> descrIds;
 
    // The options element is optional, so this field may be null after unmarshalling.
    @XmlElement(name = "options", namespace = "")
	private WSLookupOptions options;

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

	public List<String> getDescrIds() {
		return descrIds;
	}

	public void setDescrIds(List<String> ids) {
		descrIds = ids;
	}

	public WSLookupOptions getOptions() {
		return options;
	}

	public void setOptions(WSLookupOptions options) {
		this.options = options;
	}
}
