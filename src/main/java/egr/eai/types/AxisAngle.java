/*
 * Holds a rotation as a required, non-null axis and an angle, converted on request through
 * Versor.fromAxisAngle.
 */
package egr.eai.types;

import egr.generic.NullArgumentException;

public class AxisAngle
{
    public final Vector3 axis;
    public final double angle;

    public AxisAngle (Vector3 axis, double angle)
    {
        if (axis == null) {
            throw new NullArgumentException ("axis");
        }

        this.axis = axis;
        this.angle = angle;
    }

    public Versor getVersor ()
    {
        return Versor.fromAxisAngle (axis, angle);
    }
}
