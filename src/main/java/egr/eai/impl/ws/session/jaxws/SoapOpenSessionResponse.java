/*
 * JAXB binding for the openSessionResponse element in the service namespace. Its one required
 * child element, "return", carries a string that is read and written through getReturn and
 * setReturn.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

//openSessionResponse
@XmlRootElement(name = "openSessionResponse", namespace = "http://ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "openSessionResponse", namespace = "http://ws.eai.egr/")
public class SoapOpenSessionResponse
{
	/**
	 * return is a Java keyword, so the field takes another name and the XML element name is given
	 * explicitly. The empty namespace leaves that child element unqualified.
	 */
	@XmlElement(name = "return", namespace = "", required = true)
	private String _return;

	public String getReturn() {
		return _return;
	}

	public void setReturn(String value) {
		this._return = value;
	}
}
