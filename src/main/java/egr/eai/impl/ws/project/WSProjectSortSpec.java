/*
 * One sort key as read from XML, converted into a store ProjectSortSpec, with defaults for any
 * attribute the client omits.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.store.ProjectAttribute;
import egr.eai.project.store.ProjectSortSpec;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectSortSpec")
public final class WSProjectSortSpec {

    @XmlAttribute(required = true) 
    ProjectAttribute attribute;
    
    @XmlAttribute 
    Boolean ascending;
    
    @XmlAttribute 
    Boolean undefFirst;
    
    @XmlAttribute 
    Boolean ignoreCase;

    static ProjectSortSpec convert(WSProjectSortSpec spec) {
        // Only an explicit false makes the sort descending, so a missing ascending attribute means
        // ascending. undefFirst and ignoreCase are true only when explicitly set to true.
        return new ProjectSortSpec(
            spec.attribute,
            Boolean.FALSE.equals(spec.ascending) == false,
            Boolean.TRUE.equals(spec.undefFirst),
            Boolean.TRUE.equals(spec.ignoreCase));
    }
    
}
