package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper for updateProjectLock. The field is named _return because return is a Java
 * keyword, and it is mapped back to the element "return". The element is not required, so an
 * absent element unmarshals as false.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateProjectLockResponse", namespace = "http://project.ws.eai.egr/")
@XmlRootElement(name = "updateProjectLockResponse", namespace = "http://project.ws.eai.egr/")
public class UpdateProjectLockResponse {

    /**
     * <code>true</code> if the lock has changed, <code>false</code> otherwise
     */
    @XmlElement(name = "return", namespace = "")
    private boolean _return;

    /**
     * Creates a new instance of the <code>UpdateProjectLockResponse</code> class
     */
    public UpdateProjectLockResponse() {
    }

    /**
     * Indicates whether the lock has changed
     * 
     * @return <code>true</code> if the lock has changed, <code>false</code> otherwise
     */
    public boolean isReturn() {
        return _return;
    }

    /**
     * Specifies whether the lock has changed
     * 
     * @param changed
     */
    public void setReturn(boolean changed) {
        _return = changed;
    }
}
