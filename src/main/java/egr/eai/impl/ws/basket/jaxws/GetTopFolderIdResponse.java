/*
 * Reply wrapper for getTopFolderId, returning one string id under an unqualified <return> element.
 * JAXB binds the field directly rather than through the accessors.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getTopFolderIdResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTopFolderIdResponse", namespace = "http://basket.ws.eai.egr/")
public class GetTopFolderIdResponse {

    /**
     * The schema marks this element required, yet unmarshalling without validation leaves the
     * field null when the element is missing.
     */
    @XmlElement(name = "return", namespace = "", required = true)
    private java.lang.String _return;

    /**
     * 
     * @return
     *     returns String
     */
    public java.lang.String getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(java.lang.String _return) {
        this._return = _return;
    }

}
