/*
 * Answers IConfigFileSet calls straight from the file system through java.nio.file.Files, using
 * one shared INSTANCE behind a private constructor.
 */
package egr.eai.fw;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Default configuration file set.
 */
final class DefaultConfigFileSet implements IConfigFileSet
{
    static final DefaultConfigFileSet INSTANCE = new DefaultConfigFileSet();

    private DefaultConfigFileSet()
    {
    }

    @Override
    public boolean fileExists(Path path)
    {
        // Directories and missing paths both give false here.
        return Files.isRegularFile(path);
    }

    @Override
    public InputStream newInputStream(Path path) throws IOException
    {
        return Files.newInputStream(path);
    }
}
