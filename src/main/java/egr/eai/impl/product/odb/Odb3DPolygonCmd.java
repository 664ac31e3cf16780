/*
 * Describes a polygon given by a list of 3D points. execute calls deleteObj, creates the polygon
 * under the father primitive and reports it to the processor. newCmdRecord stores the point list
 * as one string, and compareWithCmdRec parses it back to test a stored record.
 */
package egr.eai.impl.product.odb;

import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;
import egr.eai.types.Vector3;
import egr.generic.Pair;
import egr.generic.Tuple;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/********************************************************************************************************************************************************
 * ODB3D polygon command.
 * 
 */
class Odb3DPolygonCmd extends Odb3DCmd {

    private final ArrayList<Vector3> m_points;

    // Setup

    Odb3DPolygonCmd(String objName, List<Vector3> points) {
        super(objName);
        // Null points are rejected only with assertions enabled.
        assert !points.contains(null);
        // Copied, so later changes to the caller's list do not alter this command.
        m_points = new ArrayList<Vector3>(points);
    }

    // Public methods

    @Override
    Odb3DCommand getCommand() {
        return Odb3DCommand.Polygon;
    }

    @Override
    void execute(Odb3DProcessor proc) {
        deleteObj(proc);
        IPrimitive father = getFather(proc);
        String baseName = getBasename();
        IPrimitive polygon = proc.getScene().newPolygon(father, baseName, m_points);
        proc.objectCreated(polygon, getObjectName());
    }

    @Override
    Odb3DCmdRecord newCmdRecord() {
        // The whole list goes into a single 'points' parameter in the list's toString form, which
        // Vector3.parseVector3List reads back.
        Pair<String, String> params = Tuple.create("points", m_points.toString());
        return new Odb3DCmdRecord(Odb3DCommand.Polygon, getObjectName(), params);
    }

    @Override
    protected boolean compareWithCmdRec(Odb3DCmdRecord x, boolean forceRecompile) {
        return (forceRecompile) ? true : compareWithCmdRec(x);
    }

    private boolean compareWithCmdRec(Odb3DCmdRecord x) {
        try {
            String pointsString = x.getParameter("points");
            if (pointsString == null) {
                return false;
            }

            // List.equals compares in order with Vector3.equals, not the eq used elsewhere, so the
            // same points in a different order do not match.
            return m_points.equals(Vector3.parseVector3List(pointsString));
        }
        catch (ParseException e) {
            return false;
        }
    }
}
