/*
 * Response wrapper for importFile. Its only content is the string returned by the operation, sent
 * as an unqualified return element.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "importFileResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "importFileResponse",
    namespace = "http://ws.eai.egr/"
)
public class ImportFileResponse {
    /**
     * The field cannot be named return because that is a Java keyword. The name attribute puts the
     * element name return back on the wire.
     */
    @XmlElement(
        name = "return",
        namespace = "",
        required = true
    )
    private String _return;

    public String getReturn() {
        return _return;
    }

    public void setReturn(String value) {
        this._return = value;
    }
}
