package egr.eai.impl.ws.session;

import egr.eai.server.ISessionContext;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <b>SessionContext</b> holds the properties of a server session.
 */
@XmlType(name = "SessionContext")
public final class WSSessionContext extends WSSessionContextData {

    /**
     * Identifier of the session context
     */
    @XmlAttribute(required = true)
    public String contextId;

    /**
     * Instantiates an empty <b>SessionContext</b> object
     */
    public WSSessionContext() {
        // JAXB needs this no-arg constructor. contextId starts as an empty string rather than null
        // because the attribute is required.
        this.contextId = "";
    }

    /**
     * Instantiates a <b>SessionContext</b> web-service object from an internal session
     * context object
     * 
     * @param context Internal session context object
     */
    WSSessionContext(ISessionContext context) {
        super(context);
        // super() has already set both project key forms from the same context.
        this.contextId = context.getContextId().toString();
    }
}
