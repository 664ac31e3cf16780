/*
 * Abstract base of the filter value leaves. It registers the string, dateTime, date and state
 * subclasses with JAXB and narrows convert so that it returns a PFValueNode.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.store.PFValueNode;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlSeeAlso({ 
    WSProjectFilterStringValue.class, 
    WSProjectFilterDateTimeValue.class,
    WSProjectFilterDateValue.class,
    WSProjectFilterStateValue.class
})
@XmlType(name = "ProjectFilterValue")
public abstract class WSProjectFilterValue extends WSProjectFilterNode {

    @Override
    abstract PFValueNode<?> convert();

}
