/*
 * Request wrapper for the getCatalogItem operation. The root element is in the catalog namespace,
 * while its children are unqualified (namespace "") and appear in the order sessionId, path,
 * options. FIELD access maps the private fields directly.
 */
package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.impl.ws.catalog.WSLookupOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getCatalogItem", namespace = "http://catalog.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCatalogItem", namespace = "http://catalog.ws.eai.egr/", propOrder = { "sessionId", "path", "options" })
public class GetCatalogItem {

	@XmlElement(name = "sessionId", namespace = "", required = true)
	private String sessionId;

	// No wrapper element is used, so each path entry appears as its own repeated path element. The
	// element may be omitted entirely.
	@XmlElement(name = "path", namespace = "")
	private List<String> path;
 
    // The options element is not required, so this field may be null after unmarshalling.
    @XmlElement(name = "options", namespace = "")
	private WSLookupOptions options;

	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String id) {
		sessionId = id;
	}

	public List<String> getPath() {
		return path;
	}

	public void setPath(List<String> path) {
		this.path = path;
	}

	public WSLookupOptions getOptions() {
		return options;
	}

	public void setOptions(WSLookupOptions options) {
		this.options = options;
	}
}
