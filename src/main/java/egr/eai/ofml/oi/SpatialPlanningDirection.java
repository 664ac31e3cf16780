/*
 * Lists the two spatial planning directions, bound to a JAXB XML type.
 */
package egr.eai.ofml.oi;

import javax.xml.bind.annotation.XmlType;

/**
 * Spatial planning direction.
 *
 */
@XmlType(name = "SpatialPlanningDirection")
public enum SpatialPlanningDirection
{
	Horizontal,

	Vertical,
}
