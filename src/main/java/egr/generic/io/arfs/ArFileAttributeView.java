/*
 * Exposes the "basic" attribute view for one archive path by handing both reads and time updates
 * to that path's own file system, so the view keeps no attribute data and each call reflects the
 * file system's current state.
 */
package egr.generic.io.arfs;

import java.io.IOException;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

/**
 * basic file attribute view of a path in an ar archive.
 *
 */
final class ArFileAttributeView implements BasicFileAttributeView {

    /**
     * Path whose file system answers every call; fixed at construction.
     */
    private final ArPath m_path;


    ArFileAttributeView(ArPath path) {
        m_path = path;
    }


    @Override
    public String name() {
        return "basic";
    }


    @Override
    public BasicFileAttributes readAttributes() throws IOException {
        ArPath path = m_path;
        return path.getFileSystem().readAttributes(path);
    }


    @Override
    public void setTimes(FileTime lastModifiedTime, FileTime lastAccessTime, FileTime createTime) throws IOException {
        ArPath path = m_path;
        path.getFileSystem().setTimes(path, lastModifiedTime, lastAccessTime, createTime);
    }
}
