/*
 * Describes a hole to be created in the scene from an object frame type and dimensions, a back
 * flag, and a hole frame type, dimensions and 2D offsets. execute calls deleteObj, creates the
 * hole under the father primitive and reports it to the processor. newCmdRecord turns the six
 * values into named strings, with enum values stored by name. compareWithCmdRec checks a stored
 * record against them one by one and stops at the first difference.
 */
package egr.eai.impl.product.odb;

import egr.eai.gf.sg.FrameType;
import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;
import egr.eai.types.Vector2;
import egr.eai.types.Vector3;
import egr.generic.Pair;
import egr.generic.Tuple;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/********************************************************************************************************************************************************
 * ODB3D hole command.
 * 
 */
class Odb3DHoleCmd extends Odb3DCmd {

    private final FrameType m_oType; // Object type
    private final Vector3 m_oDim; // Object dimensions
    private final boolean m_back;
    private final FrameType m_hType; // Hole type
    private final Vector3 m_hDim; // Hole dimensions
    private final Vector2 m_hOffs; // Hole offsets

    // Setup

    Odb3DHoleCmd(String objName, FrameType oType, Vector3 oDim, boolean back, FrameType hType, Vector3 hDim, Vector2 hOffs) {
        super(objName);
        // All reference arguments must be non-null, which is checked only with assertions enabled.
        assert (oType != null) && (oDim != null);
        assert (hType != null) && (hDim != null) && (hOffs != null);
        m_oType = oType;
        m_oDim = oDim;
        m_back = back;
        m_hType = hType;
        m_hDim = hDim;
        m_hOffs = hOffs;
    }

    // Public methods

    @Override
    Odb3DCommand getCommand() {
        return Odb3DCommand.Hole;
    }

    @Override
    void execute(Odb3DProcessor proc) {
        deleteObj(proc);
        IPrimitive father = getFather(proc);
        String baseName = getBasename();
        IPrimitive newHole = proc.getScene().newHole(father, baseName, m_oType, m_oDim, m_back, m_hType, m_hDim, m_hOffs);
        proc.objectCreated(newHole, getObjectName());
    }

    @Override
    Odb3DCmdRecord newCmdRecord() {
        // Six parameters, stored under fixed keys that compareWithCmdRec reads back.
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(6);
        params.add(Tuple.create("oType", m_oType.name()));
        params.add(Tuple.create("oDim", m_oDim.toString()));
        params.add(Tuple.create("back", Boolean.toString(m_back)));
        params.add(Tuple.create("hType", m_hType.name()));
        params.add(Tuple.create("hDim", m_hDim.toString()));
        params.add(Tuple.create("hOffs", m_hOffs.toString()));
        return new Odb3DCmdRecord(Odb3DCommand.Hole, getObjectName(), params);
    }

    @Override
    protected boolean compareWithCmdRec(Odb3DCmdRecord x, boolean forceRecompile) {
        return (forceRecompile) ? true : compareWithCmdRec(x);
    }

    private boolean compareWithCmdRec(Odb3DCmdRecord x) {
        try {
            String oTypeString = x.getParameter("oType");
            // Enum values are compared by name; a missing parameter gives null, which never equals
            // a name, so no separate null check is needed.
            if (!m_oType.name().equals(oTypeString)) {
                return false;
            }

            String oDimString = x.getParameter("oDim");
            if (oDimString == null || !m_oDim.eq(Vector3.parse(oDimString))) {
                return false;
            }

            String backString = x.getParameter("back");
            // Boolean.parseBoolean reads any text other than 'true' (case ignored) as false and
            // never throws, so a stored 'yes' matches when m_back is false.
            if (backString == null || m_back != Boolean.parseBoolean(backString)) {
                return false;
            }

            String hTypeString = x.getParameter("hType");
            if (!m_hType.name().equals(hTypeString)) {
                return false;
            }

            String hDimString = x.getParameter("hDim");
            if (hDimString == null || !m_hDim.eq(Vector3.parse(hDimString))) {
                return false;
            }

            String hOffsString = x.getParameter("hOffs");
            // Offsets have two components, so they are parsed with Vector2.parse and compared with
            // Vector2.eq.
            if (hOffsString == null || !m_hOffs.eq(Vector2.parse(hOffsString))) {
                return false;
            }
        }
        catch (ParseException e) {
            // Any parse failure in the dimension or offset strings counts as a mismatch.
            return false;
        }

        return true;
    }
}
