/*
 * Describes the storage behind an ar archive file system as a read-only store whose total space is
 * the archive file's size on the host file system, with zero usable and unallocated space. The
 * size is read on first request and cached for later calls. Lookups of store attributes by name go
 * to the same getters, and only the basic file attribute view is reported as supported.
 */
package egr.generic.io.arfs;

import egr.generic.NullArgumentException;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileStoreAttributeView;

/**
 * read-only file store of an ar archive file system.
 *
 */
final class ArFileStore extends FileStore {

    private final ArFileSystem m_fs;
    /**
     * Cached archive size, null until getTotalSpace first reads it; later calls reuse it even if
     * the archive file changes on disk.
     */
    private Long m_size;

    
    ArFileStore(ArFileSystem fs) {
        m_fs = fs;
    }


    @Override
    public String name() {
        Path path = m_fs.getArFilePath();
        // Appends the host file system's separator to the archive path, so "/tmp/x.a" becomes
        // "/tmp/x.a/".
        return path.toString() + path.getFileSystem().getSeparator();
    }


    @Override
    public String type() {
        return "egr-arfs";
    }


    @Override
    public boolean isReadOnly() {
        return true;
    }


    @Override
    public long getTotalSpace() throws IOException {
        Long size = m_size;
        if (size != null) {
            return size;
        }

        size = Files.size(m_fs.getArFilePath());
        m_size = size;
        return size;
    }


    @Override
    public long getUsableSpace() {
        // Zero matches isReadOnly returning true: nothing can be written to this store.
        return 0;
    }


    @Override
    public long getUnallocatedSpace() {
        return 0;
    }


    @Override
    public boolean supportsFileAttributeView(Class<? extends FileAttributeView> type) {
        if (type == null) {
            throw new NullArgumentException("type");
        }

        return type == BasicFileAttributeView.class;
    }


    @Override
    public boolean supportsFileAttributeView(String name) {
        if (name == null) {
            throw new NullArgumentException("name");
        }
        return name.equals("basic");
    }


    @Override
    public <V extends FileStoreAttributeView> V getFileStoreAttributeView(Class<V> type) {
        if (type == null) {
            throw new NullArgumentException("type");
        }

        // No store attribute views are offered, so any non-null type yields null.
        return null;
    }


    @Override
    public Object getAttribute(String attribute) throws IOException {
        if (attribute == null) {
            throw new NullArgumentException("attribute");
        }

        switch (attribute) {
            case "totalSpace":
                return getTotalSpace();

            case "usableSpace":
                return getUsableSpace();

            case "unallocatedSpace":
                return getUnallocatedSpace();

            // Names other than the three space attributes throw instead of returning null.
            default:
                throw new UnsupportedOperationException("unsupported attribute");
        }
    }
}
