/*
 * Describes a frame to be created in the scene from its dimensions and side width. execute calls
 * deleteObj, creates the frame under the father primitive and reports it to the processor.
 * newCmdRecord stores the two values as strings, and compareWithCmdRec parses a stored record back
 * to decide whether it matches this command.
 */
package egr.eai.impl.product.odb;

import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;
import egr.eai.types.Vector3;
import egr.generic.Algorithm;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Tuple;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/********************************************************************************************************************************************************
 * ODB3D frame object command.
 * 
 */
class Odb3DFrameCmd extends Odb3DCmd {

    private final Vector3 m_dim; // Dimensions
    private final double m_width; // Side width

    // Setup

    Odb3DFrameCmd(String objName, Vector3 dim, double width) {
        super(objName);
        assert dim != null;
        m_dim = dim;
        m_width = width;
    }

    // Public methods

    @Override
    Odb3DCommand getCommand() {
        return Odb3DCommand.Frame;
    }

    @Override
    void execute(Odb3DProcessor proc) {
        deleteObj(proc);
        IPrimitive father = getFather(proc);
        String baseName = getBasename();
        IPrimitive newFrame = proc.getScene().newFrame(father, baseName, m_dim, m_width);
        // The new frame is registered under getObjectName(), while the scene was given only the
        // base name.
        proc.objectCreated(newFrame, getObjectName());
    }

    @Override
    Odb3DCmdRecord newCmdRecord() {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(2);
        params.add(Tuple.create("dim", m_dim.toString()));
        params.add(Tuple.create("width", Double.toString(m_width)));
        return new Odb3DCmdRecord(Odb3DCommand.Frame, getObjectName(), params);
    }

    @Override
    protected boolean compareWithCmdRec(Odb3DCmdRecord x, boolean forceRecompile) {
        // With forceRecompile set, the stored record is not read at all and the result is true.
        return (forceRecompile) ? true : compareWithCmdRec(x);
    }

    private boolean compareWithCmdRec(Odb3DCmdRecord x) {
        try {
            String dimString = x.getParameter("dim");
            // A missing 'dim' parameter, or one that does not equal m_dim under Vector3.eq, counts
            // as a mismatch.
            if (dimString == null || !m_dim.eq(Vector3.parse(dimString))) {
                return false;
            }

            String widthString = x.getParameter("width");
            // The width is parsed back from its Double.toString form and compared with
            // Algorithm.gEQ rather than ==.
            if (widthString == null || !Algorithm.gEQ(m_width, Strings.gParseDouble(widthString))) {
                return false;
            }
        }
        catch (ParseException e) {
            // A malformed stored value is treated as a mismatch instead of an error.
            return false;
        }

        return true;
    }
}
