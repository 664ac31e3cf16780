/*
 * Binds the getBasketConfig element, which carries nothing but a session id.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * No propOrder is given, which is harmless because the class binds only one property.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getBasketConfig", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getBasketConfig", namespace = "http://basket.ws.eai.egr/")
public class GetBasketConfig {
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    
    public String getSessionId() {  return sessionId; }
    public void setSessionId(String sessionId) {  this.sessionId = sessionId; } 
}
