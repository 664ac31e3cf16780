/*
 * Abstract base for the nodes of a project filter tree. Each node reports its own type through
 * getType and names the project attributes it references. Subclasses implement the accumulating
 * getReferencedAttributes, which adds to a set the caller passes in. The final no-argument
 * overload wraps it: it creates an empty EnumSet, lets the node fill it, and returns it. Value
 * nodes implement the accumulating form as a no-op, so they contribute nothing.
 */
package egr.eai.project.store;

import egr.generic.gdr.convert.annotation.GDCSeeAlso;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.EnumSet;
import java.util.Set;

/////////////////////////////////////////////////////////////////////////////////////////////////
//                                                                                             //
//                      P R O J E C T  F I L T E R  N O D E  C L A S S                         //
//                                                                                             //
/////////////////////////////////////////////////////////////////////////////////////////////////

//##############
//## PFNode ****
//##############

@GDCType(extensible = true,
         module = "egr.eai.rpc.project.store",
         uuid = "c4bb7a59-83d0-429f-8dc8-6967f688abea",
         name = "ProjectFilterNode")
@GDCSeeAlso(value = { ProjectFilter.class,
                      PFAttributeNode.class,
                      PFValueNode.class })

public abstract class PFNode {

	/********************************************************************************************
	 *                                     CONSTRUCTOR
	 ********************************************************************************************/
	
	protected PFNode()
	{
		// must be protected constructor
	}
	
	/********************************************************************************************
	 *                                PUBLIC ABSTRACT METHODS
	 ********************************************************************************************/

	public abstract Class<?> getType();	
	// Implementations add to attrSet instead of returning a set, so one set can be filled by
	// several calls; adding an attribute twice has no effect because it is a set.
	public abstract void getReferencedAttributes(EnumSet<ProjectAttribute> attrSet);
	
	/********************************************************************************************
	 *                                  PUBLIC FINAL METHOD
	 ********************************************************************************************/
	
	public final Set<ProjectAttribute> getReferencedAttributes()
	{
		// Starting from an empty set means a node that references no attributes yields an empty
		// set, never null.
		EnumSet<ProjectAttribute> attrSet = EnumSet.noneOf(ProjectAttribute.class);
		this.getReferencedAttributes(attrSet);		
		// Each call builds a new mutable EnumSet, so the caller can change the result without
		// affecting later calls.
		return attrSet;
	}
}
