/*
 * Maps the getUploadURL request element, which carries a session id, a SessionCacheFileType, an
 * optional suffix string and an optional ArchiveFileType. Field access binds the four fields
 * directly. The propOrder fixes the child elements to the order sessionId, fileType, suffix,
 * archiveType, so the element sequence a client sends is expected to follow that order. The
 * getters and setters only read and replace the stored references.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.server.ArchiveFileType;
import egr.eai.ws.session.SessionCacheFileType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The propOrder lists all four fields. JAXB requires every bound field to appear there once a
 * propOrder is given, so adding a field means adding its name to this list too.
 */
@XmlRootElement(
    name = "getUploadURL",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getUploadURL",
    namespace = "http://ws.eai.egr/",
    propOrder = {
        "sessionId",
        "fileType",
        "suffix",
        "archiveType"
    }
)
public class GetUploadURL {

    @XmlElement(
        name = "sessionId",
        namespace = "",
        required = true
    )
    private String sessionId;
    // The fileType child is required in the schema alongside sessionId. Its XML form depends on
    // how SessionCacheFileType is bound, and an absent element unmarshals to null.
    @XmlElement(
        name = "fileType",
        namespace = "",
        required = true
    )
    private SessionCacheFileType fileType;
    // Suffix is optional, so a request may omit it and the field stays null. A null value is left
    // out of the marshalled output.
    @XmlElement(
        name = "suffix",
        namespace = ""
    )
    private String suffix;
    // ArchiveFileType comes from a different package than the other types here. It is optional, so
    // a missing archiveType element leaves this field null.
    @XmlElement(
        name = "archiveType",
        namespace = ""
    )
    private ArchiveFileType archiveType;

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
     *     returns SessionCacheFileType
     */
    public SessionCacheFileType getFileType() {
        return this.fileType;
    }

    /**
     * 
     * @param fileType
     *     the value for the fileType property
     */
    public void setFileType(SessionCacheFileType fileType) {
        this.fileType = fileType;
    }

    /**
     * 
     * @return
     *     returns String
     */
    public String getSuffix() {
        return this.suffix;
    }

    /**
     * 
     * @param suffix
     *     the value for the suffix property
     */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * 
     * @return
     *     returns ArchiveFileType
     */
    public ArchiveFileType getArchiveType() {
        return this.archiveType;
    }

    /**
     * 
     * @param archiveType
     *     the value for the archiveType property
     */
    public void setArchiveType(ArchiveFileType archiveType) {
        this.archiveType = archiveType;
    }

}
