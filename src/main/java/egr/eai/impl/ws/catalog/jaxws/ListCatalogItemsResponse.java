package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.impl.ws.catalog.CatalogItem;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Only the wrapper element is namespace-qualified; the "return" children use no namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "listCatalogItemsResponse", namespace = "http://catalog.ws.eai.egr/")
@XmlRootElement(name = "listCatalogItemsResponse", namespace = "http://catalog.ws.eai.egr/")
public class ListCatalogItemsResponse {
    /**
     * One "return" element per CatalogItem, in list order. With no items the field is null, not an
     * empty list.
     */
    @XmlElement(name = "return", namespace = "")
    private List<CatalogItem> _return;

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
     * Objects of the following type(s) are allowed in the list {@link CatalogItem }
     * 
     * 
     */
    public List<CatalogItem> getReturn() {
        return _return;
    }

    /**
     * The given list is kept as is, without copying.
     */
    public void setReturn(List<CatalogItem> list) {
        this._return = list;
    }

}
