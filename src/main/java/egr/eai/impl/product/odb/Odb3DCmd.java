/*
 * Base of the geometry commands that an ODB block produces. Each command knows its object name,
 * runs against a processor's scene, and yields a record that a later update compares with it.
 * Subclasses supply the command kind and the execution, and may add parameters to the record and
 * to the comparison. Helpers turn the object name, a dotted path below the processor's top, into
 * the scene name, the base name and the father primitive. Another helper disposes the object left
 * by an earlier run before a command recreates it.
 */
package egr.eai.impl.product.odb;

import egr.eai.fw.ILogger;
import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;
import egr.eai.product.odb.ODBException;

/**
 * A command of the ODB geometry interpreter: made while an ODB block is evaluated, executed
 * against the scene afterwards, and kept as a command record so that a later update can tell
 * which commands must run again.
 * <p>
 * The object name is the dotted path of the object below the top, e.g. "o1.o2".
 */
abstract class Odb3DCmd
{

/**
 * Dotted path below the top, never null, and fixed for the command's life.
 */
private final String m_objName;


Odb3DCmd(String objName)
{
    assert objName != null;

    m_objName = objName;
}

abstract Odb3DCommand getCommand();

abstract void execute(Odb3DProcessor proc) throws ODBException;

/**
 * The record of this command; commands with parameters add them.
 */
Odb3DCmdRecord newCmdRecord()
{
    return new Odb3DCmdRecord(getCommand(), m_objName);
}

/**
 * Tells whether the record was made by a command of the same kind for the same object, and the
 * command's own comparison accepts it. With {@code structureOnly} the question is whether the
 * object can be updated in place; without it, whether this command need not run again.
 */
boolean checkUpdate(Odb3DProcessor proc, Odb3DCmdRecord cmdRec, boolean structureOnly)
{
    // A null record, a different command kind or another object name each mean the record does not
    // match, so the command must run.
    return cmdRec != null
        && cmdRec.getCommand() == getCommand()
        && cmdRec.getObjectName().equals(m_objName)
        && compareWithCmdRec(cmdRec, structureOnly);
}

/**
 * Compares the parameters of the record; a command without parameters matches in structure
 * only, so it runs again on every update.
 */
protected boolean compareWithCmdRec(Odb3DCmdRecord cmdRec, boolean structureOnly)
{
    return structureOnly;
}

/**
 * The object name below the top.
 */
final String getObjectName()
{
    return m_objName;
}

/**
 * The last component of the object name.
 */
final String getBasename()
{
    // For "o1.o2" this gives "o2". For "o1", lastIndexOf returns -1, so the whole name is kept.
    return m_objName.substring(m_objName.lastIndexOf('.') + 1);
}

/**
 * The name of the object in the scene: the name of the top, a dot, and the object name.
 */
final String getFullName(Odb3DProcessor proc)
{
    // With a top named "T", the object name "o1.o2" becomes "T.o1.o2".
    return proc.getTop().getName() + '.' + m_objName;
}

/**
 * The primitive of this command's object, or null if the scene holds none.
 */
final IPrimitive getPrimitive(Odb3DProcessor proc)
{
    return proc.getScene().getPrimitiveByName(getFullName(proc));
}

/**
 * The father of this command's object: the top for a name without a dot, else the primitive
 * named by the name up to its last dot.
 */
final IPrimitive getFather(Odb3DProcessor proc)
{
    int dot = m_objName.lastIndexOf('.');
    if (dot == -1)
    {
        return proc.getTop();
    }
    // For "o1.o2" under a top named "T" this looks up "T.o1", and the lookup gives null when the
    // scene holds no such object.
    return proc.getScene().getPrimitiveByName(proc.getTop().getName() + '.' + m_objName.substring(0, dot));
}

/**
 * Disposes the object that an earlier run created under this name, if there is one.
 */
final void deleteObj(Odb3DProcessor proc)
{
    IPrimitive prim = getPrimitive(proc);
    if (prim != null)
    {
        prim.dispose();
    }
}

final ILogger log(Odb3DProcessor proc)
{
    return proc.log();
}

} // end class Odb3DCmd
