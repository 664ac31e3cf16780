/*
 * Empty JAXB wrapper for the setPreferredIconSize reply; having no fields, it marshals as an empty
 * element in the catalog service namespace.
 */
package egr.eai.impl.ws.catalog.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setPreferredIconSizeResponse", namespace = "http://catalog.ws.eai.egr/")
@XmlRootElement(name = "setPreferredIconSizeResponse", namespace = "http://catalog.ws.eai.egr/")
public class SetPreferredIconSizeResponse {

}
