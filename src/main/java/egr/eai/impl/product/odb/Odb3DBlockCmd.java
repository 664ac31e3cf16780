/*
 * Creates a block primitive with the given dimensions under the parent named by its path. It also
 * writes the dimensions into a command record and reads them back, so a stored record can be
 * matched against this command.
 */
package egr.eai.impl.product.odb;

import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;
import egr.eai.types.Vector3;
import egr.generic.Pair;
import egr.generic.Tuple;

import java.text.ParseException;

class Odb3DBlockCmd extends Odb3DCmd
{

private final Vector3       m_dim;


Odb3DBlockCmd(String pPathname, Vector3 pDim)
{
    super(pPathname);

    assert pDim != null;

    m_dim       = pDim;
}

@Override
Odb3DCommand getCommand() { return Odb3DCommand.Block; }

@Override
void execute(Odb3DProcessor pOdbProc)
{
    // deleteObj runs first; then the new block is created and registered under the full object
    // name.
    deleteObj(pOdbProc);

    IPrimitive      pFather   = getFather(pOdbProc);
    String          pBasename = getBasename();

    pOdbProc.objectCreated(pOdbProc.getScene().newBlock(pFather, pBasename,
                                                        m_dim),
                           getObjectName());
}

@Override
Odb3DCmdRecord newCmdRecord()
{
    Pair<String, String>    param  = Tuple.create("dim", m_dim.toString());
    return new Odb3DCmdRecord(Odb3DCommand.Block, getObjectName(), param);
}

@Override  // Cmd
protected boolean compareWithCmdRec(Odb3DCmdRecord pCmdRec,
                                    boolean        pIsDel)
{
    // For deletion records no parameters are compared, so any record passed with pIsDel set
    // matches.
    return pIsDel ? true : compareWithCmdRec(pCmdRec);
}

private boolean compareWithCmdRec(Odb3DCmdRecord pCmdRec)
{
    try
    {
        String      dim   = pCmdRec.getParameter("dim");
        // The dim text written by newCmdRecord is parsed back; a missing or unparsable value means
        // no match.
        return dim != null && m_dim.eq(Vector3.parse(dim));
    }
    catch (ParseException s) { return false; }
}

} // end class Odb3DBlockCmd
// end of file
