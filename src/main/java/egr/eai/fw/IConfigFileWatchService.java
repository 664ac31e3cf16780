package egr.eai.fw;

import java.nio.file.Path;
import java.util.Collection;

/**
 * Notifies of changes in configuration files.
 */
public interface IConfigFileWatchService extends IService
{
    /**
     * Adds a file change listener, requesting change notifications for all {@code absolutePaths}.
     *
     * @param absolutePaths
     *            all paths intended for change notification
     * @param listener
     *            the requesting listener
     * @see #removeListener(IConfigFileChangeListener)
     * @see #registerForFinalization(Object, Runnable)
     */
    public void addListener(Collection<Path> absolutePaths, IConfigFileChangeListener listener);

    /**
     * Tries to remove the {@code listener}.
     *
     * @param listener
     *            the listener that was previously registered by {@link #addListener(Collection, IConfigFileChangeListener)}.
     * @return true, if the listener was registered; false otherwise
     * @see #addListener(Collection, IConfigFileChangeListener)
     */
    public boolean removeListener(IConfigFileChangeListener listener);

    /**
     * Registers a {@code cleaner} to be run when the {@code listener} is finalized.
     *
     * @param listener
     *            a pointer to a strongly referenced listener
     * @param cleaner
     *            the cleanup action
     */
    public void registerForFinalization(Object listener, Runnable cleaner);
}
