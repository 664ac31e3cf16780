/*
 * Wraps the list of WSPriceList results returned by getPriceLists in the getPriceListsResponse
 * element.
 */
package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSPriceList;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getPriceListsResponse", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPriceListsResponse", namespace = "http://project.ws.eai.egr/")
public class GetPriceListsResponse {

    /**
     * The underscore avoids the return keyword, and the element name is still return. Each
     * WSPriceList is written as one repeated return element, and a null or empty list emits none.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSPriceList> _return;

    /**
     * 
     * @return
     *     returns List<WSPriceList>
     */
    public List<WSPriceList> getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(List<WSPriceList> _return) {
        this._return = _return;
    }

}
