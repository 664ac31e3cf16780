/*
 * Filter leaf that holds a project state, read from a required XML attribute; convert turns it
 * into a value node through PFValueNode.getValue.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.ProjectState;
import egr.eai.project.store.PFValueNode;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectFilterStateValue")
public final class WSProjectFilterStateValue extends WSProjectFilterValue {

    @XmlAttribute(required = true) 
    public ProjectState value;

    @Override
    PFValueNode<ProjectState> convert() {   
        return PFValueNode.getValue(value);
    }
    
}
