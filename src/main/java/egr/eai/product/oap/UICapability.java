/*
 * Client UI capabilities held as bit flags, each mapped to an XML attribute name.
 */
package egr.eai.product.oap;

import egr.generic.Flag;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPClientCapability")
public enum UICapability implements Flag<UICapability>
{
	MultiActionChoice,
	PlanningMode;


	//##############################################################################
	// Implementation
	//##############################################################################
	private final int			m_value = 1 << ordinal();
	private final Flags<UICapability>
								m_flags = new Flags<>( this );
	
	public int					value				( )
	{
		return m_value;
	}
	public Flags<UICapability>	flags				( )
	{
		return m_flags;
	}
	public String				toXMLAttributeName	( )
	{
		switch( this )
		{
			case MultiActionChoice: return "multiActionChoice";
			case PlanningMode: return "planningMode";
			// Unreachable for the two current constants; a new constant without its own case
			// throws here.
			default: throw new AssertionError( this );
		}
	}
}
