/*
 * Holds a camera placement for rendering the items inside a bounding box, and derives that
 * placement from setup parameters. compute builds a first estimate with computeCameraSetup. For
 * perspective views it may then lower a view point that sits too high and rebuild with the
 * resulting elevation. Finally it fits the near and far planes to the box corners; a null result
 * means they could not be fitted. Angles are in degrees, and the view point lies on a sphere
 * around the reference point given by azimuth, elevation and radius.
 */
package egr.eai.basket.export;

import egr.eai.fapi.ProjectionMode;
import egr.eai.types.Bounds3;
import egr.eai.types.Vector3;
import egr.generic.Flags;

public final class CameraSetup implements Cloneable {
    public Vector3 viewPoint = Vector3.ZERO;
    public Vector3 refPoint = Vector3.ZERO;
    /**
     * Viewing angle in degrees; computeCameraSetup derives the radius from it and the object
     * diameter.
     */
    public double zoom;
    public double nearPlane = 0.1;
    public double farPlane = 20.0;
    public Flags<ProjectionMode> projMode = ProjectionMode.Perspective3D;
    public RefPtState refPtState = RefPtState.Undef;
    public ViewPtState viewPtState = ViewPtState.Undef;
    public double azimuth;
    public double elevation;
    public double radius;
    /**
     * Stays NaN unless compute lowered the view point; then it keeps the requested elevation while
     * elevation holds the adjusted one.
     */
    public double origElevation = Double.NaN;

    /**
     * Object.clone copies fields shallowly, so the copy shares the Vector3 and Flags references;
     * the AssertionError cannot happen because the class implements Cloneable.
     */
    @Override
    public CameraSetup clone() {
        try {
            return (CameraSetup) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns a shifted copy and leaves this setup unchanged; azimuth, elevation and radius stay
     * valid because both points move by the same offset.
     */
    public CameraSetup translate(Vector3 offs) {
        var o = clone();
        o.viewPoint = this.viewPoint.add(offs);
        o.refPoint = this.refPoint.add(offs);
        return o;
    }

    /**
     * Sets the near and far plane for the camera setup based on the given bounding box.
     *
     * @param bounds The bounding box of an exportable item.
     * @return Whether the near plane and far plane of the camera setup can be set based on the bounding box.
     */
    public boolean setNearAndFarPlane(Bounds3 bounds) {
        var d = this.computeNearAndFarPlane(bounds);
        if (d == null)
            return false;

        // Adds a 1% margin on each side, e.g. corners at distances 2 to 10 give planes at 1.98 and
        // 10.1.
        this.nearPlane = d[0] * 0.99;
        this.farPlane = d[1] * 1.01;
        return true;
    }

    /**
     * Unlike setNearAndFarPlane this only widens the current range, so repeated calls over several
     * boxes end with planes covering all of them; a box that cannot be fitted changes nothing.
     */
    public void updateNearAndFarPlane(Bounds3 bounds) {
        var d = this.computeNearAndFarPlane(bounds);
        if (d != null) {
            this.nearPlane = Math.min(this.nearPlane, d[0] * 0.99);
            this.farPlane = Math.max(this.farPlane, d[1] * 1.01);
        }
    }

    public static CameraSetup compute(ICameraSetupParams csp, Bounds3 bounds) {
        // Step 1: First estimate camera setup
        var elev = csp.getElevation();
        var cs = computeCameraSetup(csp, bounds, elev);

        // Step 2: Adjust camera setup if view point is too high!
        if (!cs.projMode.isSet(ProjectionMode.Orthographic) && csp.mustAdjustViewPointHeight()) {
            // The preferred height is measured from the bottom of the bounding box.
            var maxY = csp.getPreferredViewPointHeight() + bounds.min.y;
            if (cs.viewPoint.y > maxY) {
                // The lowered point is never placed below the reference point, so the new
                // elevation is zero or positive.
                cs.viewPoint = new Vector3(cs.viewPoint.x, Math.max(maxY, cs.refPoint.y), cs.viewPoint.z);
                var dist3 = cs.viewPoint.sub(cs.refPoint);
                // E.g. a vertical offset of 3 over a distance of 6 gives asin(0.5) = 30 degrees
                // for the rebuilt setup.
                cs = computeCameraSetup(csp, bounds, Math.toDegrees(Math.asin(dist3.y / dist3.length())));
                cs.origElevation = elev;
            }
        }

        // Step 3: Compute near and far plane
        if (!cs.setNearAndFarPlane(bounds))
            return null;
        return cs;
    }

    /**
     * Returns {near, far}: the distances of the nearest and farthest box corner along the line of
     * sight, or null when the box lies behind the camera.
     */
    private double[] computeNearAndFarPlane(Bounds3 bounds) {
        var e1 = bounds.min;
        var e2 = bounds.max;
        var b = new Vector3[]{
                e1, new Vector3(e2.x, e1.y, e1.z), new Vector3(e1.x, e2.y, e1.z), new Vector3(e2.x, e2.y, e1.z),
                new Vector3(e1.x, e1.y, e2.z), new Vector3(e2.x, e1.y, e2.z), new Vector3(e1.x, e2.y, e2.z), e2
        };

        // Distances of the bounding box corners along the viewing direction
        double dmax, dmin;
        var x = this.viewPoint;
        var n = this.refPoint.sub(x).normalize();
        dmin = dmax = vdist(x, n, b[0]);
        for (int i = 1; i < b.length; ++i) {
            var dd = vdist(x, n, b[i]);
            dmax = Math.max(dmax, dd);
            dmin = Math.min(dmin, dd);
        }

        // Keeps the near plane at least 0.1 in front of the camera, even when corners lie beside
        // or behind it.
        if (dmin < 0.1) {
            dmin = 0.1;
        }
        // E.g. dmax 0.05 with clamped dmin 0.1 retries with dmin 0.001 and returns {0.001, 0.05};
        // dmax -2 fails both checks and gives null.
        if (dmax <= dmin) {
            if (dmax <= (dmin = 0.001))
                return null;
        }

        return new double[]{dmin, dmax};
    }

    private static CameraSetup computeCameraSetup(ICameraSetupParams csp, Bounds3 bounds, double elevation) {
        var refPtState = csp.getRefPointState();
        var viewPtState = csp.getViewPointState();
        var projMode = csp.getProjectionMode();

        var rratio = 0.9;

        // Perspective, explicit view points and a polar manual radius take the zoom from the
        // parameters; only the remaining orthographic cases fit it to the object diameter.
        var zoom = !projMode.isSet(ProjectionMode.Orthographic) ?
                csp.getZoom() : viewPtState == ViewPtState.ArtSetup || viewPtState == ViewPtState.Manual ?
                csp.getZoom() : viewPtState.isPolarWithManualR() ? csp.getZoom() :
                Math.toDegrees(Math.atan(getObjectPlaneDiameter(csp, bounds, elevation) / 2.0 / rratio));
        Vector3 refPt;
        Vector3 viewPt;
        double radius, azimuth;
        refPt = refPtState != RefPtState.Center ? csp.getRefPoint() : bounds.getCenter();

        if (viewPtState == ViewPtState.ArtSetup || viewPtState == ViewPtState.Manual) {
            viewPt = csp.getViewPoint();
            var distVec = viewPt.sub(refPt);
            var length = distVec.length();
            // A zero-length or non-finite offset has no direction, so both angles fall back to 0.
            if (!Double.isFinite(length) || Math.abs(length) < Double.MIN_NORMAL) {
                elevation = azimuth = 0.0;
            } else {
                // Azimuth is measured from +z toward +x, matching the placement formula below.
                azimuth = Math.toDegrees(Math.atan2(distVec.x, distVec.z));
                elevation = Math.toDegrees(Math.asin(distVec.y / length));
            }
            radius = viewPt.sub(refPt).length();
        } else {
            // E.g. diameter 10 and zoom 50 give a half-angle of 22.5 degrees, tan ≈ 0.414, radius
            // ≈ 12.07.
            radius = !viewPtState.isPolarWithManualR() ?
                    getObjectPlaneDiameter(csp, bounds, elevation) / 2.0 / Math.tan(Math.toRadians(zoom * rratio / 2.0)) :
                    csp.getRadius();
            azimuth = csp.getAzimuth();
            var el_r = Math.toRadians(elevation);
            var az_r = Math.toRadians(azimuth);
            var e = radius * Math.cos(el_r);
            // Azimuth 0 and elevation 0 put the view point at refPt plus (0, 0, radius); azimuth
            // 90 puts it on +x.
            viewPt = refPt.add(e * Math.sin(az_r), radius * Math.sin(el_r), e * Math.cos(az_r));
        }

        var cs = new CameraSetup();
        cs.viewPoint = viewPt;
        cs.refPoint = refPt;
        cs.zoom = zoom;
        cs.projMode = projMode;
        cs.refPtState = refPtState;
        cs.viewPtState = viewPtState;
        cs.azimuth = azimuth;
        cs.elevation = elevation;
        cs.radius = radius;
        return cs;
    }

    /**
     * Assuming sqdist is the squared length, the law of cosines reduces this to the dot product of
     * unit nva and pt minus vp, i.e. the signed distance along the view direction.
     */
    private static double vdist(Vector3 vp, Vector3 nva, Vector3 pt) {
        var v = pt.sub(vp);
        var dv = nva.sub(v);
        return (1.0 + v.sqdist() - dv.sqdist()) / 2.0;
    }

    private static double getObjectPlaneDiameter(ICameraSetupParams csp, Bounds3 bounds, double elev) {
        // The base diameter is the length of the box diagonal.
        var radius = bounds.max.sub(bounds.min).length();
        var refPtState = csp.getRefPointState();
        var viewPtState = csp.getViewPointState();

        // If reference point is not in the center ...
        if (refPtState != RefPtState.Center) {
            // Enlarge the diameter by twice the distance of the bounds center from the line through view point and reference point
            Vector3 refPt = csp.getRefPoint();
            Vector3 viewPt;
            if (viewPtState == ViewPtState.ArtSetup || viewPtState == ViewPtState.Manual) {
                viewPt = csp.getViewPoint();
            } else {
                double az = Math.toRadians(csp.getAzimuth());
                double elev_r = Math.toRadians(elev);
                // Only the direction of the line matters here, so the view point is placed at unit
                // distance.
                viewPt = refPt.add(
                        new Vector3(Math.cos(elev_r) * Math.sin(az),
                                Math.sin(elev_r),
                                Math.cos(elev_r) * Math.cos(az)));
            }
            var center = bounds.min.add(bounds.max).div(2.0);
            var viewRefVector = refPt.sub(viewPt);
            var viewCenterVector = center.sub(viewPt);
            var scl = viewRefVector.dot(viewCenterVector) / viewRefVector.dot(viewRefVector);
            var viewToCenterLine = viewRefVector.mul(scl);
            var ldiff = viewToCenterLine.sub(viewCenterVector);
            // E.g. a diagonal of 10 with the box center 3 units off the view line gives 16.
            radius += 2.0 * ldiff.length();
        }
        return radius;
    }
}
