/*
 * Binds the setCurrency request element, made of a session identifier followed by a currency
 * string, both unqualified and required in the schema.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setCurrency", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setCurrency", namespace = "http://basket.ws.eai.egr/",
        propOrder =
        {
            "sessionId",
            "currency",})
public class SetCurrency
{

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // The currency is kept as a raw string; this class does no format or code validation on it.
    @XmlElement(name = "currency", namespace = "", required = true)
    private String currency;

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public String getCurrency()
    {
        return currency;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

}
