/*
 * Carries no data. The class maps the addPriceListResponse element and declares no fields, so it
 * marshals as an empty element and unmarshals to an empty object.
 */
package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "addPriceListResponse", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addPriceListResponse", namespace = "http://project.ws.eai.egr/")
public class AddPriceListResponse {


}
