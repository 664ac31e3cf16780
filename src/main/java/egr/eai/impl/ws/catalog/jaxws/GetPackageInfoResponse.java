package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.impl.ws.catalog.WSPackageInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Only the root element carries the catalog namespace. namespace "" on the field keeps the
 * "return" children unqualified.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPackageInfoResponse", namespace = "http://catalog.ws.eai.egr/")
@XmlRootElement(name = "getPackageInfoResponse", namespace = "http://catalog.ws.eai.egr/")
public class GetPackageInfoResponse {
    /**
     * One "return" element per WSPackageInfo. An empty result leaves the field null, so callers
     * must check before iterating.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSPackageInfo> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link WSPackageInfo }
     * 
     * 
     */
    public List<WSPackageInfo> getReturn() {
        return _return;
    }

    /**
     * No copy is made; the given list becomes the payload.
     */
    public void setReturn(List<WSPackageInfo> list) {
        this._return = list;
    }

}
