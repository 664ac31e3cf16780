package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.impl.ws.catalog.CatalogItem;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The wrapper element is qualified; the "return" items are unqualified because of namespace "".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "lookupArticleResponse", namespace = "http://catalog.ws.eai.egr/")
@XmlRootElement(name = "lookupArticleResponse", namespace = "http://catalog.ws.eai.egr/")
public class LookupArticleResponse {
    /**
     * One "return" element per matching CatalogItem. No match leaves the field null rather than
     * empty.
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
     * Stores the list reference; no copy is taken.
     */
    public void setReturn(List<CatalogItem> list) {
        this._return = list;
    }

}
