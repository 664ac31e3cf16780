/*
 * Empty JAXB wrapper for the setLanguages reply; with no fields, the reply element has no content.
 */
package egr.eai.impl.ws.catalog.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setLanguagesResponse", namespace = "http://catalog.ws.eai.egr/")
@XmlRootElement(name = "setLanguagesResponse", namespace = "http://catalog.ws.eai.egr/")
public class SetLanguagesResponse {

}
