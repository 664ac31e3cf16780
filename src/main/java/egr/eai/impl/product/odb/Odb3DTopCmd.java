/*
 * Creates an empty grouping top at its path, replacing any earlier object there. A top has no
 * parameters, so any record of the same kind for the same object lets an update keep it.
 */
package egr.eai.impl.product.odb;

import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;

/**
 * Creates an empty top node under the father given by its path, to group the objects below it.
 */
class Odb3DTopCmd extends Odb3DCmd
{

Odb3DTopCmd(String pPathname)
{
    super(pPathname);
}

@Override
Odb3DCommand getCommand() { return Odb3DCommand.Top; }

@Override
void execute(Odb3DProcessor pOdbProc)
{
    deleteObj(pOdbProc);

    pOdbProc.objectCreated(pOdbProc.getScene().newTop(getFather(pOdbProc), getBasename()),
                           getObjectName());
}

@Override  // Cmd
protected boolean compareWithCmdRec(Odb3DCmdRecord pCmdRec,
                                    boolean        pIsDel)
{
    // A top has no parameters, so an existing one is kept.
    return true;
}

} // end class Odb3DTopCmd
// end of file
