/*
 * Rotation action holding a required Vector3 axis and a double angle, and getType reports
 * ActionType.Rotation. The angle is a primitive, so it is always present and stored without
 * checks. Zero and negative values are therefore accepted.
 */
package egr.eai.ofml.oap;

import egr.eai.types.Vector3;
import egr.generic.NullArgumentException;

import java.util.List;

public final class RotateObjectAction extends Action
{
    public RotateObjectAction(String id, List<ObjectDefinition> objects, 
        Vector3 axis, double angle) throws NullArgumentException
    {
        super(id, objects);
        m_axis = Utilities.checkArgument(axis, "axis");
        m_angle = angle;
    }
    
    @Override
    public ActionType getType()
    {
        return ActionType.Rotation;
    }
    
    public Vector3 getAxis()
    {
        return m_axis;
    }
    
    public double getAngle()
    {
        return m_angle;
    }
    
    private final Vector3 m_axis;
    private final double m_angle;
}
