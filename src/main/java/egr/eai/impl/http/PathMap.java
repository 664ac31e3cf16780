/*
 * Base for maps keyed by Path that keep one ConcurrentSkipListMap per file system, so all keys in
 * one map share a file system and are ordered by Path.compareTo. Subclasses reach the map for a
 * path through getPathMap, which creates it on demand, or tryGetPathMap, which returns null for a
 * non-default file system not yet passed to getPathMap.
 */
package egr.eai.impl.http;

import egr.generic.ConcurrentIdentityHashMap;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

abstract class PathMap<V> {

    // Paths on the default file system, i.e., the 'FileSystem' object returned
    // by 'FileSystems.getDefault()', are kept in 'm_defaultMap', which avoids
    // the lookup in 'm_mapsByFS'.

    private final ConcurrentSkipListMap<Path, V> m_defaultMap;
    private final Map<FileSystem, ConcurrentSkipListMap<Path, V>> m_mapsByFS;

    private static final FileSystem s_defaultFileSystem = FileSystems.getDefault();

    protected PathMap() {
        m_defaultMap = new ConcurrentSkipListMap<>();
        m_mapsByFS = new ConcurrentIdentityHashMap<>(true);
    }

    protected final ConcurrentSkipListMap<Path, V> getPathMap(Path p) {
        ConcurrentSkipListMap<Path, V> map;
        FileSystem fs = p.getFileSystem();
        if (fs == s_defaultFileSystem) {
            map = m_defaultMap;
        }
        else {
            map = m_mapsByFS.get(fs);
            // The plain get skips computeIfAbsent when the map already exists; computeIfAbsent
            // then makes concurrent callers share one new map.
            if (map == null) {
                map = m_mapsByFS.computeIfAbsent(fs, k -> new ConcurrentSkipListMap<>());
            }
        }
        return map;
    }

    protected final ConcurrentSkipListMap<Path, V> tryGetPathMap(Path p) {
        FileSystem fs = p.getFileSystem();
        return (fs == s_defaultFileSystem) ? m_defaultMap : m_mapsByFS.get(fs);
    }

}
