package egr.eai.fw;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * A set of application-controlled configuration files.
 *
 * @see IConfigFileWatchService
 * @see IConfigFileChangeListener
 */
public interface IConfigFileSet
{
    /**
     * Determines whether the {@code path} defines an existing regular file.
     *
     * @param path
     *            identifies an existing file.
     * @return whether the path exists or not
     */
    public boolean fileExists(Path path);

    /**
     * Opens a file stream for reading the {@code path}.
     *
     * @param path
     *            identifies an existing file
     * @return a pointer to the newly opened stream
     * @throws IOException
     *             thrown when a stream could not be opened
     */
    public InputStream newInputStream(Path path) throws IOException;

    /**
     * Returns the default configuration file set.
     * <p>
     * This method is idempotent.
     *
     * @return the configuration file set
     */
    static IConfigFileSet getDefault()
    {
        // Returns the same instance on every call, which makes this idempotent. It reads straight
        // from the file system without watching or caching.
        return DefaultConfigFileSet.INSTANCE;
    }
}
