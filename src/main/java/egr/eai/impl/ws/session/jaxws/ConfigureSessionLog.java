/*
 * Maps the configureSessionLog request element, which carries a session id, an enable flag and a
 * LogConfig object. Field access means JAXB reads and writes the fields directly, and the getters
 * and setters serve Java callers only. The propOrder on the type fixes the child elements to the
 * order sessionId, enable, config on output.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.ws.session.LogConfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "configureSessionLog",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "configureSessionLog",
    namespace = "http://ws.eai.egr/",
    propOrder = {
        "sessionId",
        "enable",
        "config"
    }
)
public class ConfigureSessionLog {

    @XmlElement(
        name = "sessionId",
        namespace = "",
        required = true
    )
    private String sessionId;
    // A primitive boolean cannot be null, so an absent enable element leaves this false, and an
    // omitted flag looks the same as an explicit false.
    @XmlElement(
        name = "enable",
        namespace = ""
    )
    private boolean enable;
    // Config has no required attribute, so it may be left out of the message and then stays null.
    // The LogConfig class decides its own child elements.
    @XmlElement(
        name = "config",
        namespace = ""
    )
    private LogConfig config;

    /**
     * 
     * @return
     *     returns String
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * 
     * @param sessionId
     *     the value for the sessionId property
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 
     * @return
     *     returns boolean
     */
    public boolean isEnable() {
        return this.enable;
    }

    /**
     * 
     * @param enable
     *     the value for the enable property
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * 
     * @return
     *     returns LogConfig
     */
    public LogConfig getConfig() {
        return this.config;
    }

    /**
     * 
     * @param config
     *     the value for the config property
     */
    public void setConfig(LogConfig config) {
        this.config = config;
    }

}
