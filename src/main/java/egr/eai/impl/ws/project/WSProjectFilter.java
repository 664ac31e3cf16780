/*
 * Interior node of a project filter tree as read from XML. convert turns each argument node into
 * its store form through the recursive WSProjectFilterNode.convert, then combines the results
 * under the operator into a ProjectFilter.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.store.PFNode;
import egr.eai.project.store.PFOperator;
import egr.eai.project.store.ProjectFilter;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectFilter")
public final class WSProjectFilter extends WSProjectFilterNode {

    @XmlAttribute(required = true) 
    PFOperator operator;
    
    @XmlAttribute 
    Boolean ignoreCase;
    
    @XmlElement(required = true) 
    List<WSProjectFilterNode> arguments;

    @Override
    ProjectFilter convert() {
        final ImmutableList<PFNode> args = Immutable.map(arguments, WSProjectFilterNode::convert);
        // A missing ignoreCase attribute arrives as null and counts as false, just like an
        // explicit false.
        final boolean iCase = Boolean.TRUE.equals(ignoreCase);
        return new ProjectFilter(operator, args, iCase);
    }
    
}
