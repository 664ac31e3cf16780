/*
 * Bundles top-level object names with an ordered list of command records. Both lists are copied at
 * construction and handed out only as read-only views.
 */
package egr.eai.gf.sg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Odb3DData
{
    private final ArrayList<String> m_topObjNames;
    private final ArrayList<Odb3DCmdRecord> m_cmdRecords;


    public Odb3DData
        (List<String> topObjNames, List<Odb3DCmdRecord> cmdRecords)
    {
        // The ArrayList copies decouple this object from the caller's lists; a null list throws
        // NullPointerException here.
        m_topObjNames = new ArrayList<>(topObjNames);
        m_cmdRecords = new ArrayList<>(cmdRecords);
    }


    public List<String> getTopObjNames() {
        return Collections.unmodifiableList(m_topObjNames);
    }

    public List<Odb3DCmdRecord> getCmdRecords() {
        return Collections.unmodifiableList(m_cmdRecords);
    }
}
