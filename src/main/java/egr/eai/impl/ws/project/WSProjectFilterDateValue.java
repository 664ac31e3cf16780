/*
 * Filter leaf that holds a calendar date without a time, bound to a required XML date attribute;
 * convert hands the LocalDate to PFValueNode.getValue to get the store-side value node.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.store.PFValueNode;

import java.time.LocalDate;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectFilterDateValue")
public final class WSProjectFilterDateValue extends WSProjectFilterValue {
    
    @XmlSchemaType(name = "date")
    @XmlAttribute(required = true) 
    public LocalDate date;

    @Override
    PFValueNode<LocalDate> convert() {   
        return PFValueNode.getValue(date);
    }

}
