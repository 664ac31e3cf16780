package egr.eai.fw;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Used to delete an entire directory tree.
 */
public final class DeleteDirectoryVisitor extends SimpleFileVisitor<Path>
{
    private final ILogger m_log;
    private boolean m_success = true;

    /**
     * Creates a new DeleteDirectoryVisitor with {@code log} for reporting errors.
     *
     * @param log the logger
     */
    public DeleteDirectoryVisitor(ILogger log)
    {
        // May be null, in which case delete failures are rethrown without a warning.
        m_log = log;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
    {
        // A failed delete is logged and rethrown, which ends the walk at that point.
        try {
            Files.delete(file);
        } catch (IOException e) {
            if (m_log != null)
                m_log.warnp("failed to delete file '%s'", file);

            throw e;
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc)
    {
        // Unreadable entries only clear the success flag, and the walk goes on.
        m_success = false;
        return FileVisitResult.CONTINUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
    {
        // Runs after all children were visited, since Files.delete refuses a non-empty directory.
        try {
            Files.delete(dir);
        } catch (IOException e) {
            if (m_log != null) {
                m_log.warnp("failed to delete directory '%s'", dir);
            }
            throw e;
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * Returns true, if the entire sub-tree was deleted, i.e. {@link #visitFileFailed(Path, IOException)} was never called.
     *
     * @return true, if everything was deleted
     */
    boolean success()
    {
        // Only visitFileFailed clears this. Failed deletes surface as the exception thrown from
        // the walk instead.
        return m_success;
    }
}
