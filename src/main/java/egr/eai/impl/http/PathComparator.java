/*
 * Orders paths so that paths on one file system are compared with Path.compareTo. Paths on
 * different file systems are ordered by an order of the file systems themselves, which keeps each
 * file system's paths together in a sorted map. A single shared instance is used, and the IDs it
 * assigns on identity-hash ties never change, so the order stays fixed for the comparator's
 * lifetime.
 */
package egr.eai.impl.http;

import egr.generic.ConcurrentIdentityHashMap;

import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class PathComparator implements Comparator<Path> {

    private final Map<FileSystem, Long> m_fsids;
    private final AtomicLong m_nextFSID = new AtomicLong();

    private static final PathComparator s_instance = new PathComparator();

    private PathComparator() {
        m_fsids = new ConcurrentIdentityHashMap<>(true);
    }

    @Override
    public int compare(Path a, Path b) {
        FileSystem fsa = a.getFileSystem();
        FileSystem fsb = b.getFileSystem();
        return (fsa == fsb) ? a.compareTo(b) : compareFileSystems(fsa, fsb);
    }

    static PathComparator getInstance() {
        return s_instance;
    }

    private int compareFileSystems(FileSystem a, FileSystem b) {
        assert a != b;

        // Two distinct file systems can have the same identity hash code.
        // In that case 'compareFileSystems0()' orders them by IDs that are
        // assigned to the file systems on first use.

        int i = System.identityHashCode(a);
        int j = System.identityHashCode(b);
        if (i != j) {
            return (i < j) ? -1 : 1;
        }
        return compareFileSystems0(a, b);
    }

    private int compareFileSystems0(FileSystem a, FileSystem b) {
        // The file system that is seen first gets the smaller ID.
        var l1 = m_fsids.computeIfAbsent(a, k -> m_nextFSID.incrementAndGet());
        var l2 = m_fsids.computeIfAbsent(b, k -> m_nextFSID.incrementAndGet());
        return Long.compare(l1, l2);
    }

}
