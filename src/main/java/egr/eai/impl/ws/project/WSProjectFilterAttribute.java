/*
 * Filter leaf that names a project attribute; convert wraps the required attribute read from XML
 * in a PFAttributeNode for the store-side filter tree.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.store.PFAttributeNode;
import egr.eai.project.store.ProjectAttribute;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectFilterAttribute")
public final class WSProjectFilterAttribute extends WSProjectFilterNode {
    
    @XmlAttribute(required = true)
    ProjectAttribute attribute;

    @Override
    PFAttributeNode convert() {
        return new PFAttributeNode(attribute);
    }
    
}
