/*
 * Describes a polygon object whose geometry is loaded from an ORI and then scaled. execute calls
 * deleteObj, asks the scene for the imported polygon under the father primitive, checks that
 * loading worked, applies the scale and reports the object to the processor. newCmdRecord stores
 * the ORI under the key 'geoName' and the scale as strings, and compareWithCmdRec parses them back
 * to test a stored record.
 */
package egr.eai.impl.product.odb;

import egr.eai.gf.sg.IImpPolygon;
import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;
import egr.eai.product.odb.ODBException;
import egr.eai.types.Vector3;
import egr.eai.util.ORI;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Tuple;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/********************************************************************************************************************************************************
 * ODB3D impPolygon command.
 * 
 */
class Odb3DImpPolygonCmd extends Odb3DCmd {

    private final ORI m_geoORI; // ORI of the geometry
    private final Vector3 m_scale; // Scale factor to be set

    // Setup

    Odb3DImpPolygonCmd(String objName, ORI geoORI, Vector3 scale) {
        super(objName);
        assert (geoORI != null) && (scale != null);
        m_geoORI = geoORI;
        m_scale = scale;
    }

    // Public methods

    @Override
    Odb3DCommand getCommand() {
        return Odb3DCommand.ImpPolygon;
    }

    @Override
    void execute(Odb3DProcessor proc) throws ODBException {
        deleteObj(proc);
        IPrimitive father = getFather(proc);
        String baseName = getBasename();
        IImpPolygon impPolygon = proc.getScene().newImpPolygon(father, baseName, m_geoORI);
        // A failed load throws before the scale is set and before objectCreated, so no object is
        // reported; deleteObj has already run by then.
        if (!impPolygon.isOk()) {
            throw new ODBException("error loading geometry '%s' for ODB object '%s'", m_geoORI, getObjectName());
        }
        impPolygon.setScale(m_scale);

        proc.objectCreated(impPolygon, getObjectName());
    }

    @Override
    Odb3DCmdRecord newCmdRecord() {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(2);
        // The ORI is stored under 'geoName', the key compareWithCmdRec reads back.
        params.add(Tuple.create("geoName", m_geoORI.toString()));
        params.add(Tuple.create("scale", m_scale.toString()));
        return new Odb3DCmdRecord(Odb3DCommand.ImpPolygon, getObjectName(), params);
    }

    @Override
    protected boolean compareWithCmdRec(Odb3DCmdRecord x, boolean forceRecompile) {
        return (forceRecompile) ? true : compareWithCmdRec(x);
    }

    private boolean compareWithCmdRec(Odb3DCmdRecord x) {
        try {
            // Instead of an explicit null check, the 'geoName' value goes through
            // Strings.gEnsureNonNull before ORI.parse; any ParseException is caught below as a
            // mismatch.
            ORI geoORI = ORI.parse(Strings.gEnsureNonNull(x.getParameter("geoName")));
            // ORIs are compared with equals, and the scale with Vector3.eq.
            if (!m_geoORI.equals(geoORI)) {
                return false;
            }

            String scaleString = x.getParameter("scale");
            if (scaleString == null || !m_scale.eq(Vector3.parse(scaleString))) {
                return false;
            }
        }
        catch (ParseException e) {
            return false;
        }

        return true;
    }
}
