/*
 * Creates a cylinder of the given length and radius under the parent named by its path. It writes
 * both values into a command record and reads them back, to tell whether a stored record matches
 * this command.
 */
package egr.eai.impl.product.odb;

import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;
import egr.generic.Algorithm;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Tuple;

import java.text.ParseException;
import java.util.ArrayList;

class Odb3DCylinderCmd extends Odb3DCmd
{

private final double       m_length;
private final double       m_radius;


Odb3DCylinderCmd(String pPathname,
                 double pLength,
                 double pRadius)
{
    super(pPathname);

    m_length    = pLength;
    m_radius    = pRadius;
}

@Override
Odb3DCommand getCommand() { return Odb3DCommand.Cylinder; }

@Override
void execute(Odb3DProcessor pOdbProc)
{
    // deleteObj runs first; then the cylinder is created and registered under the full object
    // name.
    deleteObj(pOdbProc);

    IPrimitive      pFather   = getFather(pOdbProc);
    String          pBasename = getBasename();

    pOdbProc.objectCreated(pOdbProc.getScene().newCylinder(pFather, pBasename, m_length,
                                                           m_radius),
                           getObjectName());
}

@Override
Odb3DCmdRecord newCmdRecord()
{
    ArrayList<Pair<String, String>> params = new ArrayList<>(2);
    // Values are written with Double.toString and read back with Strings.gParseDouble in
    // compareWithCmdRec.
    params/*   */.add(Tuple.create("length", Double.toString(m_length)));
    params/*   */.add(Tuple.create("radius", Double.toString(m_radius)));
    return new Odb3DCmdRecord(Odb3DCommand.Cylinder, getObjectName(), params);
}

@Override  // Cmd
protected boolean compareWithCmdRec(Odb3DCmdRecord pCmdRec,
                                    boolean        pIsDel)
{
    // Deletion records match without their parameters being compared.
    return pIsDel ? true : compareWithCmdRec(pCmdRec);
}

private boolean compareWithCmdRec(Odb3DCmdRecord pCmdRec)
{
    try
    {
        // Both length and radius must be present and must parse; a missing value or a
        // ParseException means no match. Each value is compared through Algorithm.gEQ, and length
        // is checked before radius is read.
        String      len   = pCmdRec.getParameter("length");
        if (len == null) { return false; }
        if (!Algorithm.gEQ(m_length, Strings.gParseDouble(len))) { return false; }

        String      rad   = pCmdRec.getParameter("radius");
        return rad != null && Algorithm.gEQ(m_radius, Strings.gParseDouble(rad));
    }
    catch (ParseException s) { return false; }
}

} // end class Odb3DCylinderCmd
// end of file
