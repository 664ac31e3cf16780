/*
 * Abstract base of the XML filter tree. XmlSeeAlso registers the subclasses with JAXB so that any
 * of them can appear where a node is expected, and convert yields the store-side node.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.store.PFNode;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlSeeAlso({
    WSProjectFilter.class,
    WSProjectFilterAttribute.class,
    WSProjectFilterValue.class
})
@XmlType(name = "ProjectFilterNode")
public abstract class WSProjectFilterNode {
    
    abstract PFNode convert();

}
