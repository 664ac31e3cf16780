/*
 * Eight two-sided combinations for the planning direction, bound as the JAXB type
 * PlanningDirection.
 */
package egr.eai.ofml.oi;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PlanningDirection")
public enum PlanningDirection
{
   Right_Front,
   Right_Back,
   Left_Front,
   Left_Back,
   Front_Right,
   Front_Left,
   Back_Right,
   Back_Left
}
