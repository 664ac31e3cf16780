/*
 * Filter leaf that holds a point in time, bound to a required XML dateTime attribute; convert
 * passes the Instant to PFValueNode.getValue to get the store-side value node.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.store.PFValueNode;

import java.time.Instant;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectFilterDateTimeValue")
public final class WSProjectFilterDateTimeValue extends WSProjectFilterValue {

    @XmlSchemaType(name = "dateTime")
    @XmlAttribute(required = true) 
    public Instant value;

    @Override
    PFValueNode<Instant> convert() {   
        return PFValueNode.getValue(value);
    }
    
}
