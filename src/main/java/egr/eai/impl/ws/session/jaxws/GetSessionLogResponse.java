/*
 * Maps the getSessionLogResponse element, which carries one LogData object under an optional
 * return child.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.ws.session.LogData;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "getSessionLogResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getSessionLogResponse",
    namespace = "http://ws.eai.egr/"
)
public class GetSessionLogResponse {

    /**
     * The field is named _return because return is a Java keyword. It is not required, so a null
     * value leaves the element out, and an absent element gives null.
     */
    @XmlElement(
        name = "return",
        namespace = ""
    )
    private LogData _return;

    /**
     * 
     * @return
     *     returns LogData
     */
    public LogData getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(LogData _return) {
        this._return = _return;
    }

}
