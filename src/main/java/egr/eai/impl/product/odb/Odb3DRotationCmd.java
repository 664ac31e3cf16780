/*
 * Describes a rotation polygon object given by an axis, a vertex list, an angle, a polygon mode,
 * two spline modes and two cover modes. execute calls deleteObj, creates the object under the
 * father primitive and reports it to the processor. newCmdRecord stores all eight settings as
 * named strings, with enum values stored by name. compareWithCmdRec checks a stored record against
 * them in the same order and stops at the first difference.
 */
package egr.eai.impl.product.odb;

import egr.eai.gf.sg.CoverMode;
import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;
import egr.eai.gf.sg.PolygonMode;
import egr.eai.gf.sg.SplineMode;
import egr.eai.types.Vector3;
import egr.eai.types.Vertex;
import egr.generic.Algorithm;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Tuple;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/********************************************************************************************************************************************************
 * ODB3D rotation command.
 * 
 */
class Odb3DRotationCmd extends Odb3DCmd {

    private final Vector3 m_axis; // Rotation axis
    private final ArrayList<Vertex> m_points;
    private final double m_angle;
    private final PolygonMode m_mode;
    private final SplineMode m_uMode;
    private final SplineMode m_wMode;
    private final CoverMode m_coverMode0;
    private final CoverMode m_coverMode1;

    // Setup

    Odb3DRotationCmd(String objName, Vector3 axis, List<Vertex> points, double angle, PolygonMode mode, SplineMode uMode, SplineMode wMode,
            CoverMode coverMode0, CoverMode coverMode1) {
        super(objName);
        // Null arguments and null vertices are rejected only with assertions enabled.
        assert (axis != null) && !points.contains(null);
        assert mode != null;
        assert (uMode != null) && (wMode != null);
        assert (coverMode0 != null) && (coverMode1 != null);
        m_axis = axis;
        // Copied, so the caller can change its list afterwards without affecting this command.
        m_points = new ArrayList<Vertex>(points);
        m_angle = angle;
        m_mode = mode;
        m_uMode = uMode;
        m_wMode = wMode;
        m_coverMode0 = coverMode0;
        m_coverMode1 = coverMode1;
    }

    // Public methods

    @Override
    Odb3DCommand getCommand() {
        return Odb3DCommand.Rotation;
    }

    @Override
    void execute(Odb3DProcessor proc) {
        deleteObj(proc);
        IPrimitive father = getFather(proc);
        String baseName = getBasename();
        // The scene method takes the polygon mode before the axis, an order different from this
        // constructor's.
        IPrimitive rotationPolygon =
            proc.getScene().newRotationPolygon(father, baseName, m_mode, m_axis, m_points, m_angle, m_uMode, m_wMode, m_coverMode0, m_coverMode1);
        proc.objectCreated(rotationPolygon, getObjectName());
    }

    @Override
    Odb3DCmdRecord newCmdRecord() {
        // Eight parameters under fixed keys, and compareWithCmdRec reads the same keys.
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(8);
        params.add(Tuple.create("axis", m_axis.toString()));
        params.add(Tuple.create("points", m_points.toString()));
        // Double.toString keeps enough digits to read the exact angle back, and it is then
        // compared with Algorithm.gEQ.
        params.add(Tuple.create("angle", Double.toString(m_angle)));
        params.add(Tuple.create("mode", m_mode.name()));
        params.add(Tuple.create("uMode", m_uMode.name()));
        params.add(Tuple.create("wMode", m_wMode.name()));
        params.add(Tuple.create("coverMode0", m_coverMode0.name()));
        params.add(Tuple.create("coverMode1", m_coverMode1.name()));
        return new Odb3DCmdRecord(Odb3DCommand.Rotation, getObjectName(), params);
    }

    @Override
    protected boolean compareWithCmdRec(Odb3DCmdRecord x, boolean forceRecompile) {
        return (forceRecompile) ? true : compareWithCmdRec(x);
    }

    private boolean compareWithCmdRec(Odb3DCmdRecord x) {
        try {
            String axisString = x.getParameter("axis");
            if (axisString == null || !m_axis.eq(Vector3.parse(axisString))) {
                return false;
            }

            String pointsString = x.getParameter("points");
            // The vertex list is compared with List.equals, element by element in order, not with
            // an eq method like the axis.
            if (pointsString == null || !m_points.equals(Vertex.parseVertexList(pointsString))) {
                return false;
            }

            String angleString = x.getParameter("angle");
            if (angleString == null || !Algorithm.gEQ(m_angle, Strings.gParseDouble(angleString))) {
                return false;
            }

            String modeString = x.getParameter("mode");
            // Enum settings are compared by name; a missing parameter is null and never equal, so
            // it counts as a mismatch.
            if (!m_mode.name().equals(modeString)) {
                return false;
            }

            String uModeString = x.getParameter("uMode");
            if (!m_uMode.name().equals(uModeString)) {
                return false;
            }

            String wModeString = x.getParameter("wMode");
            if (!m_wMode.name().equals(wModeString)) {
                return false;
            }

            // The two cover modes are checked separately, so a stored record with them swapped
            // does not match.
            String coverMode0 = x.getParameter("coverMode0");
            if (!m_coverMode0.name().equals(coverMode0)) {
                return false;
            }

            String coverMode1 = x.getParameter("coverMode1");
            if (!m_coverMode1.name().equals(coverMode1)) {
                return false;
            }
        }
        catch (ParseException e) {
            // A malformed axis, vertex list or angle counts as a mismatch.
            return false;
        }

        return true;
    }
}
