package egr.eai.project.store;

/**
 * Options for {@link IProjectStore#deleteProjects}.
 * @see IProjectStore#deleteProjects
 */
public final class DeleteProjectsOptions
{

    /**
     * A new instance is strict: all three fail-if flags are true, and neither version numbers nor
     * locks are ignored.
     */
    private boolean m_ignoreVersionNumbers = false;
    private boolean m_failIfNonExistent = true;
    private boolean m_failIfPermissionDenied = true;
    /**
     * The flags are independent and no setter changes another. A combination such as ignoreLocks
     * with failIfNotLockable is therefore stored exactly as set, and deleteProjects receives both.
     */
    private boolean m_failIfNotLockable = true;
    private boolean m_ignoreLocks = false;

    /**
     * Will version numbers of project data be ignored?
     * @return {@code true} if version numbers are ignored.
     */
    public boolean getIgnoreVersionNumbers()
    {
        return m_ignoreVersionNumbers;
    }

    /**
     * Set whether version numbers of project data should be ignored. The default is {@code false}.
     */
    public void setIgnoreVersionNumbers(boolean ignoreVersionNumbers)
    {
        m_ignoreVersionNumbers = ignoreVersionNumbers;
    }

    /**
     * Will the operation fail if non-existent project data is selected?
     * @return {@code true} if the operation will fail.
     */
    public boolean getFailIfNonExistent()
    {
        return m_failIfNonExistent;
    }

    /**
     * Set whether the operation should fail if non-existent project data is selected. The default is {@code true}.
     */
    public void setFailIfNonExistent(boolean failIfNonExistent)
    {
        m_failIfNonExistent = failIfNonExistent;
    }

    /**
     * Will the operation fail if the session's user does not have permission to delete the project data?
     * @return {@code true} if the operation will fail.
     */
    public boolean getFailIfPermissionDenied()
    {
        return m_failIfPermissionDenied;
    }

    /**
     * Set whether the operation should fail if the session's user does not have permission to delete the project data. The default
     * is {@code true}.
     */
    public void setFailIfPermissionDenied(boolean failIfPermissionDenied)
    {
        m_failIfPermissionDenied = failIfPermissionDenied;
    }

    /**
     * Will the operation fail if a selected project cannot be locked?
     * @return {@code true} if the operation will fail.
     */
    public boolean getFailIfNotLockable()
    {
        return m_failIfNotLockable;
    }

    /**
     * Set whether the operation should fail if a selected project cannot be locked. The default is {@code true}.
     */
    public void setFailIfNotLockable(boolean failIfNotLockable)
    {
        m_failIfNotLockable = failIfNotLockable;
    }

    /**
     * Are locks ignored?
     * @return {@code true} if locks are ignored.
     */
    public boolean getIgnoreLocks()
    {
        return m_ignoreLocks;
    }

    /**
     * Set whether locks should be ignored or not. The default is {@code false}.
     */
    public void setIgnoreLocks(boolean ignoreLocks)
    {
        m_ignoreLocks = ignoreLocks;
    }

}
