/*
 * Binds the getAllConfigDependentMediaResponse element, whose payload is a list of
 * ConfigDependentMediaInfo objects held in one field.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ConfigDependentMediaInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllConfigDependentMediaResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getAllConfigDependentMediaResponse", namespace = "http://basket.ws.eai.egr/")
public class GetAllConfigDependentMediaResponse {

    /**
     * No propOrder is needed with a single property. Each entry is written as a repeated
     * unqualified return element, and a null list writes none.
     */
    @XmlElement(name = "return", namespace = "")
    private List<ConfigDependentMediaInfo> _return;
    
    public List<ConfigDependentMediaInfo> getReturn() { return _return; }
    public void setReturn(List<ConfigDependentMediaInfo> value) { this._return = value; }    
}
