package egr.eai.fw;

/**
 * Listens for changes in configuration files.
 *
 * @see IConfigFileWatchService
 */
public interface IConfigFileChangeListener
{
    /**
     * Notifies that at least one file has changed.
     * <p>
     * The {@code fileSet} provides access to a list of all observed files.
     *
     * @param fileSet
     *            provides access to all observed configuration files
     */
    public void configFilesChanged(IConfigFileSet fileSet);
}
