/*
 * Maps context path strings to file-system paths and back. The string-keyed map is
 * m_contextToPath, and the reverse map lives in the per-file-system maps of PathMap; the
 * constructor, put and remove update both together. The two lookups find a registered context that
 * is a prefix of a given path or URI path. Each starts from the floor entry and then tries shorter
 * ancestors of that candidate.
 */
package egr.eai.impl.http;

import java.nio.file.Path;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

final class ContextPathMapping extends PathMap<String> {

    private final NavigableMap<String, Path> m_contextToPath;

    ContextPathMapping(Map<String, Path> contextToPathMapping) {
        m_contextToPath = new ConcurrentSkipListMap<>(contextToPathMapping);
        for (var e : contextToPathMapping.entrySet()) {
            String cp = e.getKey();
            Path p = e.getValue();
            getPathToContextMap(p).put(p, cp);
        }
    }

    void put(String cp, Path p) {
        m_contextToPath.put(cp, p);
        getPathToContextMap(p).put(p, cp);
    }

    void remove(String cp, Path p) {
        // The two-argument removes only delete an entry that is still mapped to the given value,
        // so a mapping replaced in the meantime stays.
        m_contextToPath.remove(cp, p);
        getPathToContextMap(p).remove(p, cp);
    }

    Map.Entry<Path, String> getContextForPath(Path p) {
        NavigableMap<Path, String> ptocMap = tryGetPathToContextMap(p);
        if (ptocMap == null) {
            return null; // no context for file system of 'p'
        }
        var e = ptocMap.floorEntry(p);
        if (e == null) {
            return null; // no relevant context for 'p'
        }
        Path cpPath = e.getKey(); // candidate context path
        // Path.startsWith compares whole name elements. With contexts /data and /data/x/y and p =
        // /data/z, the floor is /data/x/y, which is not a prefix; its ancestors /data/x and then
        // /data are tried, and /data is returned.
        if (p.startsWith(cpPath)) {
            return e;
        }
        while (true) {
            cpPath = cpPath.getParent();
            if (cpPath == null) {
                break;
            }
            if (p.startsWith(cpPath)) {
                String cp = ptocMap.get(cpPath);
                if (cp != null) {
                    return Map.entry(cpPath, cp);
                }
            }
        }
        return null;
    }

    Map.Entry<String, Path> getContextForUriPath(String p) {
        // Same lookup as 'getContextForPath()', but on the '/'-separated
        // context path strings.

        var e = m_contextToPath.floorEntry(p);
        if (e == null) {
            return null; // no relevant context for 'p'
        }
        String cp = e.getKey(); // candidate context path
        // With contexts "/" and "/foo/bar/" and p = "/foo/baz", the floor "/foo/bar/" is not a
        // prefix; the loop then tries "/foo/", which is not registered, and then "/", which is
        // returned.
        if (p.startsWith(cp)) {
            return e;
        }
        while (true) {
            // Find next-shorter path, e.g., "/foo/bar.jpg" -> "/foo/", "/hello//
            // world" -> "/hello//", "/x/" -> "/", "/abcdef" -> "/", or "a/b/c/" -> "a/b/".
            int idx = cp.lastIndexOf('/', cp.length() - 2);
            if (idx == -1) {
                break;
            }
            cp = cp.substring(0, idx + 1);
            if (p.startsWith(cp)) {
                Path path = m_contextToPath.get(cp);
                if (path != null) {
                    return Map.entry(cp, path);
                }
            }
        }
        return null;
    }

    Set<Map.Entry<String, Path>> entrySet() {
        return m_contextToPath.entrySet();
    }

    private NavigableMap<Path, String> getPathToContextMap(Path path) {
        // "path to context" map
        return getPathMap(path);
    }

    private NavigableMap<Path, String> tryGetPathToContextMap(Path path) {
        // "path to context" map
        return tryGetPathMap(path);
    }

}
