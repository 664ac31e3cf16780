/*
 * Filter leaf that holds a string, carried as a required XML element rather than an attribute;
 * convert passes it to PFValueNode.getValue.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.store.PFValueNode;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectFilterStringValue")
public final class WSProjectFilterStringValue extends WSProjectFilterValue {
    
    @XmlElement(required = true) 
    public String value;
    
    @Override
    PFValueNode<String> convert() {   
        return PFValueNode.getValue(value);
    }

}
