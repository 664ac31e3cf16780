/*
 * Response wrapper for getItemDescriptors. It holds ItemDescriptor entries written as repeated,
 * unqualified return elements.
 */
package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.impl.ws.catalog.ItemDescriptor;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getItemDescriptorsResponse", namespace = "http://catalog.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getItemDescriptorsResponse", namespace = "http://catalog.ws.eai.egr/")
public class GetItemDescriptorsResponse {

	/**
	 * The field is named _return because return is a Java keyword. The element is optional, so the
	 * list may be null.
	 */
	@XmlElement(name = "return", namespace = "")
	private List<ItemDescriptor> _return;

	public List<ItemDescriptor> getReturn() {
		return _return;
	}

	public void setReturn(List<ItemDescriptor> _return) {
		this._return = _return;
	}
}
