/*
 * Holds the positions of a reference object and a new object plus the new object's rotation, built
 * from an optional axis and angle given in degrees.
 */
package egr.eai.ofml.oap;

import egr.eai.types.Vector3;
import egr.eai.types.Versor;
import egr.generic.NullArgumentException;

public final class AttachAreasPosRot
{
    public AttachAreasPosRot(final Vector3 refObjPos, final Vector3 newObjPos,
                             final Vector3 axis, final Double angle)
    {
        if (refObjPos == null)
            throw new NullArgumentException("refObjPos");
        
        if (newObjPos == null)
            throw new NullArgumentException("newObjPos");
        
        final Versor rotation;
        
        // A null angle means no rotation and yields Versor.IDENTITY without using axis; otherwise
        // the angle is turned from degrees into radians, e.g. 90 becomes about 1.5708, before
        // building the rotation.
        if (angle == null)
            rotation = Versor.IDENTITY;
        else
            rotation = Versor.fromAxisAngle(axis, Math.toRadians(angle));
        
        m_refObjPos = refObjPos;
        m_newObjPos = newObjPos;
        m_rotation = rotation;
    }
    
    public Vector3 getReferenceObjectPosition()
    {
        return m_refObjPos;
    }
    
    public Vector3 getNewObjectPosition()
    {
        return m_newObjPos;
    }
    
    public Versor getNewObjectRotation()
    {
        return m_rotation;
    }
    
    private final Vector3 m_refObjPos;
    private final Vector3 m_newObjPos;
    private final Versor m_rotation;
}
