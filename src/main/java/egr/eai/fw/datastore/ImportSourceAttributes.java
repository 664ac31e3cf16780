package egr.eai.fw.datastore;

import egr.generic.NullArgumentException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;

/** Some import meta data which tries to identify the data source import. */
public final class ImportSourceAttributes {

    /**
     * A source counts as the same import only if both its modification time and its size match. A
     * file rewritten with the same size and mtime is not told apart.
     */
    private final Instant m_mtime;
    private final long m_size;

    public ImportSourceAttributes(final Instant mtime, final long size) {
        if (mtime == null) {
            throw new NullArgumentException("mtime");
        }
        m_mtime = mtime;
        m_size = size;
    }

    /**
     * Create the import source attributes for a file.
     *
     * @param p The path to the file.
     * @return The import source attributes.
     * @throws IOException If an I/O error occurs.
     */
    public static ImportSourceAttributes of(final Path p) throws IOException {
        // No LinkOption is passed, so symbolic links are followed and the attributes are those of
        // the target file.
        final var atts = Files.readAttributes(p, BasicFileAttributes.class);
        return new ImportSourceAttributes(atts.lastModifiedTime().toInstant(), atts.size());
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ImportSourceAttributes)) {
            return false;
        }
        final var rhs = (ImportSourceAttributes) obj;
        // Size is compared first because it is cheap. Instant equality needs equal seconds and
        // nanoseconds.
        return m_size == rhs.m_size && m_mtime.equals(rhs.m_mtime);
    }

    @Override
    public int hashCode() {
        // Mixes both fields that equals compares, keeping hashCode consistent with equals.
        return (161 + m_mtime.hashCode()) * 23 + Long.hashCode(m_size);
    }

    public Instant getLastModifiedTime() {
        return m_mtime;
    }

    /** Return the source's file size in octets. */
    public long getSize() {
        return m_size;
    }
}
