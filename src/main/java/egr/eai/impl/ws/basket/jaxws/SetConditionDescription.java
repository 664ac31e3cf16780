/*
 * Binds the setConditionDescription request element, which carries a session identifier, a ppName,
 * a condition type, an optional language and a description text, all as unqualified strings. With
 * FIELD access, JAXB writes the private fields directly, and the accessors only expose them.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setConditionDescription", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setConditionDescription", namespace = "http://basket.ws.eai.egr/",
        propOrder =
        {
            "sessionId",
            "ppName",
            "condType",
            "lang",
            "description",})
public class SetConditionDescription
{

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    @XmlElement(name = "ppName", namespace = "", required = true)
    private String ppName;
    @XmlElement(name = "condType", namespace = "", required = true)
    private String condType;
    // lang is the only optional child here; if it is omitted, the field stays null and callers
    // receive no language value.
    @XmlElement(name = "lang", namespace = "")
    private String lang;
    // Required in the schema. JAXB takes the element's text content as the value, so a present but
    // empty element gives an empty string rather than null.
    @XmlElement(name = "description", namespace = "", required = true)
    private String description;

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public String getPpName()
    {
        return ppName;
    }

    public void setPpName(String ppName)
    {
        this.ppName = ppName;
    }

    public String getCondType()
    {
        return condType;
    }

    public void setCondType(String condType)
    {
        this.condType = condType;
    }

    public String getLang()
    {
        return lang;
    }

    public void setLang(String lang)
    {
        this.lang = lang;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

}
