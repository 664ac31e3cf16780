package egr.eai.impl.project.db;

import egr.generic.NullArgumentException;

public final class ProjectSettingsData
{

    public ProjectSettingsData
    (
        ProjectData       project,
        VersionData       version,
        SettingsData      settings,
        Integer           pnsDBID
    )
    {
        // Only pnsDBID may be null. The three records are checked here, so the public final fields
        // can be read without null checks.
        if (project  == null) throw new NullArgumentException("project");
        if (version  == null) throw new NullArgumentException("version");
        if (settings == null) throw new NullArgumentException("settings");

        this.project  = project;
        this.version  = version;
        this.settings = settings;
        this.pnsDBID  = pnsDBID;
    }

    /**
     * A non-null reference to the project record.
     */
    public final ProjectData project;

    /**
     * A non-null reference to the project version record.
     */
    public final VersionData version;

    /**
     * A non-null reference to the project settings record.
     */
    public final SettingsData settings;

    /**
     * A DBID referencing a number-scheme, or <b>null</b>.
     */
    public final Integer pnsDBID;
}
