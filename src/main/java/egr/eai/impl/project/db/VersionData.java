/*
 * Plain mutable record of one project version's columns. The constructor gives state, modification
 * time and author non-null defaults (Undefined, the epoch, an empty string), while the nullable
 * ids stay null.
 */
package egr.eai.impl.project.db;

import egr.eai.project.ProjectState;

import java.time.Instant;

/**
 * VersionData contains the fields of a project version.
 */
public final class VersionData
{
    public int proj_dbid;
    public ProjectState proj_state;
    public int version;
    public Instant mtime;
    public int settings_id;
    public Integer addr_set_id;
    public long obk_file_id;
    public Integer plst_dbid;
    public String modified_by;
    public boolean auto_delete;

    public VersionData()
    {
        proj_state = ProjectState.Undefined;
        mtime = Instant.EPOCH;
        modified_by = "";
    }
}
