package egr.eai.impl.ws.session;

import egr.eai.server.ISessionContext;
import egr.eai.ws.session.SessionServiceFault;
import egr.generic.ObjectKey;
import egr.generic.Util;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <b>WSSessionContextData</b> is the base class from which <b>WSSessionContext</b> is
 * derived. It does not define a context Id.
 */
@XmlType(name = "SessionContextData")
@XmlSeeAlso({ WSSessionContext.class })
public class WSSessionContextData {

    /**
     * Project key as a UUID string, or <code>null</code>
     */
    @XmlAttribute
    public String projectKey;

    /**
     * {@link #projectKey} converted to an object key
     */
    private ObjectKey m_projectKey;

    /**
     * Instantiates an empty <b>WSSessionContextData</b> object
     */
    public WSSessionContextData() {
        // nop
    }

    /**
     * Instantiates a <b>WSSessionContextData</b> web-service object from an internal
     * session context object
     * 
     * @param context Internal session context object
     */
    WSSessionContextData(ISessionContext context) {
        // Both forms are kept, so projectKey() works here without validate(). After unmarshalling,
        // only the string form is set until validate() runs.
        ObjectKey projectKey = context.getProjectKey();
        this.projectKey = convert(projectKey);
        m_projectKey = projectKey;
    }

    /**
     * Indicates whether the project key was specified
     * 
     * @return <code>true</code> if the project key was specified, <code>false</code>
     *         otherwise
     */
    boolean projectKeySpecified() {
        // An empty string counts as specified here, even though validate() leaves the object key
        // null for it.
        return this.projectKey != null;
    }

    /**
     * Retrieves the project key. The return value is <code>null</code> if it was not
     * specified.
     * 
     * @return Project key or <code>null</code>
     */
    ObjectKey projectKey() {
        return m_projectKey;
    }

    /**
     * Sets a default context if the specified context is <code>null</code>. Then, checks
     * the validity of the context.
     * 
     * @param context
     * @return Validated session context
     * @throws SessionServiceFault Invalid context
     */
    static WSSessionContextData validate(WSSessionContextData context) throws SessionServiceFault {
        // A missing context is treated as an empty one with no project key.
        if (context == null) {
            context = new WSSessionContextData();
        }
        return context.validate();
    }

    /**
     * Checks the validity of this context. If needed, the string project key is converted
     * into an object key set to {@link #m_projectKey}.
     * 
     * @return {@code this}
     * @throws SessionServiceFault Invalid context
     */
    private WSSessionContextData validate() throws SessionServiceFault {
        String pkey = this.projectKey;
        // Null, empty and nil-UUID keys leave m_projectKey unchanged, which is null after
        // unmarshalling. Only a non-nil UUID sets it.
        if (pkey != null && !pkey.isEmpty()) {
            try {
                UUID uuid = UUID.fromString(pkey);
                if (!Util.gIsNilUUID(uuid)) {
                    m_projectKey = ObjectKey.fromUUID(uuid);
                }
            } catch (IllegalArgumentException e) {
                // A malformed UUID string is reported as a session fault rather than an
                // IllegalArgumentException.
                throw new SessionServiceFault(e, "invalid project key", new Object[0]);
            }
        }
        return this;
    }

    /**
     * Converts a project key to a string
     * 
     * @param projectKey Project key or <code>null</code>
     * @return UUID string or <code>null</code>
     */
    private static String convert(ObjectKey projectKey) {
        // A null key maps to null, so the optional attribute is omitted when marshalling.
        return (projectKey != null) ? projectKey.toUUIDString() : null;
    }
}
