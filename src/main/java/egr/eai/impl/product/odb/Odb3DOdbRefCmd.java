/*
 * Handles a reference from one ODB block to another. It replaces any earlier object under its name
 * with a new top, then has a fresh processor from the manager fill that top from the referenced
 * block, passing the arguments and materials on. Its record stores the reference, arguments and
 * materials as text. An update accepts the record only when all three read back equal.
 */
package egr.eai.impl.product.odb;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.gf.sg.ITop;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;
import egr.eai.product.odb.ODBException;
import egr.eai.util.ORI;
import egr.generic.Pair;
import egr.generic.Tuple;
import egr.generic.rpn.RpnValue;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a top node and fills it from another ODB block, which gets the arguments as P0, P1, ...
 * and the materials of the referring entry as M0, M1, ...
 */
class Odb3DOdbRefCmd extends Odb3DCmd
{

private final ORI         m_ref;
private final RpnValue    m_args;
private final RpnValue    m_materials;


Odb3DOdbRefCmd(String         pPathname,
               ORI            pRef,
               List<RpnValue> pArgs,
               List<RpnValue> pMaterials)
{
    super(pPathname);

    assert pRef != null && !pArgs.contains(null) && !pMaterials.contains(null);

    m_ref       = pRef;
    // The argument and material lists are each held as one value, so each can be written to the
    // record and compared as a whole.
    m_args      = new RpnValue(pArgs);
    m_materials = new RpnValue(pMaterials);
}

@Override
Odb3DCommand getCommand() { return Odb3DCommand.OdbRef; }

@Override
void execute(Odb3DProcessor pOdbProc) throws ODBException
{
    // Any object from an earlier run under this name is disposed before the new top takes the
    // name.
    deleteObj(pOdbProc);

    ITop            pTop = pOdbProc.getScene().newTop(getFather(pOdbProc), getBasename());
    pOdbProc.objectCreated(pTop, getObjectName());

    // The referenced block is processed by a processor of its own, into the new top.
    Odb3DProcessor  pRefProc = pOdbProc.getManager().newOdb3DProcessor();
    // The child processor writes to the same log writer as this one.
    pRefProc.setLogWriter(pOdbProc.getLogWriter());
    try
    {
        pRefProc.process(pTop, false, pOdbProc.getCatalogId(), m_ref,
                         m_args.getVector(), m_materials.getVector());
    }
    catch (PackageNotFoundException e)
    {
        // A missing package of the referenced block becomes an ODBException that names both
        // blocks.
        throw new ODBException(e, "ODB block %s: package of ODB block %s not found",
                               pOdbProc.getOdbBlockORI(), m_ref);
    }
}

@Override
Odb3DCmdRecord newCmdRecord()
{
    ArrayList<Pair<String, String>> params = new ArrayList<>(3);
    params.add(Tuple.create("ref", m_ref.toString()));
    params.add(Tuple.create("args", m_args.toString()));
    params.add(Tuple.create("mat", m_materials.toString()));
    return new Odb3DCmdRecord(Odb3DCommand.OdbRef, getObjectName(), params);
}

@Override  // Cmd
protected boolean compareWithCmdRec(Odb3DCmdRecord pCmdRec,
                                    boolean        pIsDel)
{
    // The referenced block, its arguments and materials must all be the same.
    try
    {
        String      args = pCmdRec.getParameter("args");
        String      mat  = pCmdRec.getParameter("mat");
        // A missing or unparsable parameter gives false, so the command runs again. For example, a
        // record without "mat" never matches. The answer is the same whether or not only structure
        // is asked for.
        return m_ref.toString().equals(pCmdRec.getParameter("ref"))
            && args != null && m_args.equals(RpnValue.parse(args))
            && mat != null && m_materials.equals(RpnValue.parse(mat));
    }
    catch (ParseException s) { return false; }
}

} // end class Odb3DOdbRefCmd
// end of file
