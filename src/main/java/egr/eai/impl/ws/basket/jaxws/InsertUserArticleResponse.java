/*
 * Reply wrapper for insertUserArticle, returning one string under an unqualified <return> element.
 * The matching request sends the father id, the before id and a short display text.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "insertUserArticleResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "insertUserArticleResponse", namespace = "http://basket.ws.eai.egr/")
public class InsertUserArticleResponse {

    /**
     * The schema marks this element required, but without schema validation an absent element
     * unmarshals to null.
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
