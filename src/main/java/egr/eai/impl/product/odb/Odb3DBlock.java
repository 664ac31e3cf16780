/*
 * Holds the entries of one ODB block in the order they were added and runs three passes over them:
 * visibility propagation, object-name validation and expression evaluation. Hiding looks only
 * forward from an entry and the parent check looks only backward, so a parent must come before its
 * children in the list. checkNames and evalExpressions consider visible entries only, so what
 * checkVisibility leaves visible decides what they see.
 */
package egr.eai.impl.product.odb;

import egr.eai.product.odb.ODBException;
import egr.generic.CType;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.ListIterator;

class Odb3DBlock
{

/**
 * Entries in the order they were added; the hiding and parent checks below depend on this order.
 */
private final ArrayList<Odb3DEntry>    m_entries = new ArrayList<Odb3DEntry>();

void addEntry(Odb3DEntry e)
{
    assert e != null;

    m_entries.add(e);
}

void checkVisibility(Odb3DProcessor pOdbProc) throws ODBException
{
    // Every visible entry following a hidden entry in the block that is a
    // direct child of it gets hidden as well. Children hidden this way are
    // themselves processed later, so their own children get hidden, too.
    for (Odb3DEntry entry : m_entries)
        { entry.checkVisibility(pOdbProc); }

    // For each hidden entry, only the entries after it are examined, so a child listed before its
    // parent stays visible.
    ListIterator<Odb3DEntry>    i  = m_entries.listIterator();
    while (i.hasNext())
    {
        Odb3DEntry  e  = i.next();
        if (e.isVisible()) { continue; }

        String      eN  = e.getObjName();
        int         ecnt = eN.length();

        ListIterator<Odb3DEntry>    i2  = m_entries.listIterator(i.nextIndex());
        while (i2.hasNext())
        {
            Odb3DEntry  e2  = i2.next();
            if (!e2.isVisible()) { continue; }

            String      e2N   = e2.getObjName();
            int         e2cnt = e2N.length();

            // Direct child test, e.g. for eN "a": "a.b" passes, while "ab" (no dot at index 1),
            // "a.b.c" (second dot) and "a" (not longer) are skipped.
            if (e2cnt <= ecnt || !e2N.startsWith(eN) || e2N.charAt(ecnt) != '.'
                || e2N.indexOf('.', ecnt + 1) != -1) // not a direct child
                { continue; }

            e2.setVisible(false);
            // The note is logged only when the processor supplies a writer.
            PrintWriter pOut = pOdbProc.getLogWriter();
            if (pOut != null)
            {
                pOut.printf("%s: implicitely hidden", e2.getObjName());
                pOut.println();
            }
        }
    }
}

void checkNames(Odb3DProcessor pOdbProc) throws ODBException
{
    // Names of hidden entries are left out, so a visible name whose only parent is hidden fails
    // the parent check below.
    String[]            names          = new String[m_entries.size()];
    int                 nameN          = 0;
    for (Odb3DEntry entry : m_entries)
        { if (entry.isVisible()) { names[nameN++] = entry.getObjName(); } }

    for (int i = 0; i < nameN; ++i)
    {
        String      name          = names[i];

        // index of the last '.' in the name, -1 for top level names
        int         nameFill      = -1;

        int         len           = name.length();
        if (len == 0) { throw new ODBException("ODB block %s: missing object name", new Object[] { pOdbProc.getOdbBlockORI() }); }

        // Starting with '.' makes a leading dot or digit fail like one right after a dot: ".a" and
        // "1a" are rejected, as are "a..b" and "a.".
        char        lastcharid    = '.';
        for (int j = 0; j < len; ++j)
        {
            char    prevcharid    = lastcharid;
            lastcharid = name.charAt(j);
            if (lastcharid == '.')
            {
                if (prevcharid == '.' || j + 1 == len) { throw new ODBException("ODB block %s: invalid object name: %s", new Object[] { pOdbProc.getOdbBlockORI(), name }); }

                nameFill = j;
            }
            else if (CType.isAsciiDigit(lastcharid))
                { if (prevcharid == '.') { throw new ODBException("ODB block %s: object name must not start with a digit: %s", new Object[] { pOdbProc.getOdbBlockORI(), name }); } }
            else if (CType.isAsciiAlpha(lastcharid) || lastcharid == '_')
                // nothing to do here
                {}
            else { throw new ODBException("ODB block %s: invalid object name: %s", new Object[] { pOdbProc.getOdbBlockORI(), name }); }
        }

        // Top-level names need no parent. Otherwise an earlier name must equal the text before the
        // last dot; e.g. "x.y.z" (nameFill 3) is satisfied by an earlier "x.y".
        boolean nameHasParent = nameFill == -1;

        // Only earlier names are compared, so a duplicate is reported at its second occurrence and
        // a parent must precede its child.
        for (int j = 0; j < i; ++j)
        {
            String      otherName     = names[j];

            if (name.equals(otherName)) { throw new ODBException("ODB block %s: duplicate name: %s", new Object[] { pOdbProc.getOdbBlockORI(), name }); }
            if (!nameHasParent && otherName.length() == nameFill
                && name.startsWith(otherName)) { nameHasParent = true; }
        }

        if (!nameHasParent) { throw new ODBException("ODB block %s: object doesn't have a parent: %s", new Object[] { pOdbProc.getOdbBlockORI(), name }); }
    }
}

void evalExpressions(Odb3DProcessor pOdbProc) throws ODBException
{
    for (Odb3DEntry e : m_entries)
        { if (e.isVisible()) { e.evalExpressions(pOdbProc); } }
}

} // end class Odb3DBlock
// end of file
