/*
 * Keeps, for each file-system path, the set of allowed request methods in the per-file-system maps
 * of PathMap. A set only grows by OR-merging and shrinks one method at a time, and a path whose
 * set becomes empty loses its entry, which get reports as an empty set.
 */
package egr.eai.impl.http;

import egr.eai.http.RequestMethod;
import egr.generic.Flags;

import java.nio.file.Path;
import java.util.Collections;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListMap;

final class AllowedMethods extends PathMap<Flags<RequestMethod>> {

    Flags<RequestMethod> get(Path p) {
        ConcurrentSkipListMap<Path, Flags<RequestMethod>> map = tryGetPathMap(p);
        Flags<RequestMethod> m;
        if (map == null || (m = map.get(p)) == null) {
            m = Flags.empty();
        }
        return m;
    }

    NavigableSet<Path> keySet(Path prefix) {
        ConcurrentSkipListMap<Path, ?> map = tryGetPathMap(prefix);
        // The prefix only selects the file system; the whole live key set of that file system's
        // map is returned.
        return map != null ? map.keySet() : Collections.emptyNavigableSet();
    }

    void set(Path p, Flags<RequestMethod> methods) {
        if (!methods.isEmpty()) {
            getPathMap(p).merge(p, methods, Flags::or);
        }
    }

    void reset(Path p, RequestMethod m) {
        ConcurrentSkipListMap<Path, Flags<RequestMethod>> map = tryGetPathMap(p);
        if (map != null) {
            map.computeIfPresent(p, (k, v) -> {
                v = v.reset(m);
                if (v.isEmpty())
                    v = null;
                return v;
            });
        }
    }

}
