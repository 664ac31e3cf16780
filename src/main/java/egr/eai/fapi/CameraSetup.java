package egr.eai.fapi;

import egr.eai.types.Vector3;
import egr.generic.Flags;
import egr.generic.NullArgumentException;

/**
 * Represents the setup of a camera of a view.
 */
public final class CameraSetup implements Cloneable {

    /**
     * Defaults: both points at the origin, up along Y, perspective projection; zoom and both
     * planes start at 0.0.
     */
    private Vector3 m_viewpoint = Vector3.ZERO;

    private Vector3 m_refpoint = Vector3.ZERO;

    private double m_zoom;

    private double m_nearPlane;

    private double m_farPlane;

    private Flags<ProjectionMode> m_projMode = ProjectionMode.Perspective3D;

    private Vector3 m_up = Vector3.Y_ONE;

    /**
     * Ctor.
     */
    public CameraSetup() {
        // no-op
    }

    /*
     * Bridge methods. Leave here because they strengthen the return value.
     */

    /**
     * See overridden method in superclass.
     *
     * @see java.lang.Object#clone()
     */
    @Override
    public CameraSetup clone() {
        try {
            // Shallow copy: the clone shares the Vector3 and Flags instances, but setters only
            // swap references, so a setter on one copy never changes the other.
            return (CameraSetup) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * @param viewpoint the viewpoint to set
     */
    public void setViewpoint(final Vector3 viewpoint) {
        // Null is rejected for every reference field, so the getters never return null.
        if (viewpoint == null) {
            throw new NullArgumentException("viewpoint");
        }
        m_viewpoint = viewpoint;
    }

    /**
     * @return the viewpoint
     */
    public Vector3 getViewpoint() {
        return m_viewpoint;
    }

    /**
     * @param refpoint the refpoint to set
     */
    public void setRefpoint(final Vector3 refpoint) {
        if (refpoint == null) {
            throw new NullArgumentException("refpoint");
        }
        m_refpoint = refpoint;
    }

    /**
     * @return the refpoint
     */
    public Vector3 getRefpoint() {
        return m_refpoint;
    }

    /**
     * @param zoom the zoom to set
     */
    public void setZoom(final double zoom) {
        // Zoom and the plane distances are not checked; any double, including NaN or a near plane
        // beyond the far plane, is stored as given.
        m_zoom = zoom;
    }

    /**
     * @return the zoom
     */
    public double getZoom() {
        return m_zoom;
    }

    /**
     * @param nearPlane the nearPlane to set
     */
    public void setNearPlane(final double nearPlane) {
        m_nearPlane = nearPlane;
    }

    /**
     * @return the nearPlane
     */
    public double getNearPlane() {
        return m_nearPlane;
    }

    /**
     * @param farPlane the farPlane to set
     */
    public void setFarPlane(final double farPlane) {
        m_farPlane = farPlane;
    }

    /**
     * @return the farPlane
     */
    public double getFarPlane() {
        return m_farPlane;
    }

    /**
     * @param projMode the projMode to set
     */
    public void setProjectionMode(final Flags<ProjectionMode> projMode) {
        if (projMode == null) {
            throw new NullArgumentException("projMode");
        }
        m_projMode = projMode;
    }

    /**
     * @return the projMode
     */
    public Flags<ProjectionMode> getProjectionMode() {
        return m_projMode;
    }

    /**
     * @param up the up to set
     */
    public void setUpVector(final Vector3 up) {
        if (up == null) {
            throw new NullArgumentException("up");
        }
        m_up = up;
    }

    /**
     * @return the up
     */
    public Vector3 getUpVector() {
        return m_up;
    }

}
