package egr.eai.project.store;

import egr.eai.project.IProjectData;

/** The data of a stored project. */
public interface IStoredProjectData extends IProjectData
{

    /** Returns the user who created the project. */
    public String getCreatedByUser();

    /**
     * Returns the user who last modified the project.
     * @see IProjectStore#saveProject
     */
    public String getModifiedByUser();

    /**
     * Returns the lock information stored with the project. A LockStatus never has null fields.
     */
    public LockStatus getLockStatus();

    /**
     * Returns the state of the auto-delete flag.
     * @return {@code true} if the project is marked for automatic deletion.
     */
    public boolean isAutoDelete();

}
