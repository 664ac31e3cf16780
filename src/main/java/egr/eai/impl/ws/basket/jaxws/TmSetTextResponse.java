package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB wrapper around the response of a {@code TmSetText(...)} call.
 */
@XmlRootElement(name = "tmSetTextResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tmSetTextResponse", namespace = "http://basket.ws.eai.egr/")
public class TmSetTextResponse {

}
