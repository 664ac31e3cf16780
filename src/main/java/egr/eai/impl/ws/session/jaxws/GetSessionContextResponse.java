/*
 * Maps the getSessionContextResponse element, which carries one WSSessionContextData object under
 * a return child. That child is optional, so the reply can carry no data at all.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.impl.ws.session.WSSessionContextData;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "getSessionContextResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getSessionContextResponse",
    namespace = "http://ws.eai.egr/"
)
public class GetSessionContextResponse {

    /**
     * With no required flag, a null value is left out of the marshalled reply, and a reply without
     * the element unmarshals to null.
     */
    @XmlElement(
        name = "return",
        namespace = ""
    )
    private WSSessionContextData _return;

    /**
     * 
     * @return
     *     returns WSSessionContextData
     */
    public WSSessionContextData getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(WSSessionContextData _return) {
        this._return = _return;
    }

}
