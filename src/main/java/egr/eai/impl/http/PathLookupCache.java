/*
 * Answers whether a file exists and caches the answer per parent directory and filename. There is
 * one instance per application, found through getInstance by application identity. A timer callout
 * registered in the constructor advances m_timeStamp. Each DirectoryInfo rereads its directory's
 * modification time only after the stamp has moved on, and drops its cached answers when that time
 * has changed.
 */
package egr.eai.impl.http;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

final class PathLookupCache {

    // Caches 'Files.exists()' results per directory; the cached results of
    // a directory are discarded when its modification time changes.
    private static final Duration TIME_UPDATE_INTERVAL = Duration.ofSeconds(5);

    private final WeakReference<IApplication> m_app;
    /**
     * Counter advanced by the timer callout; it only increases and serves DirectoryInfo as a
     * coarse clock.
     */
    private volatile int m_timeStamp;
    private final ConcurrentHashMap<Path, DirectoryInfo> m_dirInfo;

    // One instance per application, with the application held weakly;
    // instances are obtained via 'getInstance()'.
    private static final LinkedList<InstanceRef> s_instances = new LinkedList<>();

    private PathLookupCache(IApplication app) {
        assert app != null;
        m_app = new WeakReference<>(app);
        m_dirInfo = new ConcurrentHashMap<>();
        app.registerTimerCallout(this::updateTimeStamp, TIME_UPDATE_INTERVAL,
                "egr.eai.http.time-stamp-update");
    }

    boolean exists(Path p, boolean logNoExists) {
        // 'p' is assumed to be absolute and isn't required to exist.

        Path folder = p.getParent();
        // A get first, then putIfAbsent: concurrent first lookups of one folder all end up using
        // the DirectoryInfo that was stored first.
        DirectoryInfo di = m_dirInfo.get(folder);
        if (di == null) {
            DirectoryInfo dNew = new DirectoryInfo(folder);
            di = m_dirInfo.putIfAbsent(folder, dNew);
            if (di == null) {
                di = dNew;
            }
        }
        return di.fileExists(p, logNoExists);
    }

    static PathLookupCache getInstance(IApplication app) {
        PathLookupCache ret = null;
        synchronized (s_instances) {
            // The whole list is scanned. Entries of collected applications are removed along the
            // way, and applications are matched by identity.
            for (var it = s_instances.iterator(); it.hasNext();) {
                InstanceRef ir = it.next();
                IApplication a2 = ir.app.get();
                if (a2 == app) {
                    assert ret == null && ir.plc != null;
                    ret = ir.plc;
                }
                else if (a2 == null) {
                    it.remove();
                }
            }
            // A new cache is created only when no entry matches, and this happens inside the lock,
            // so two callers for one application get the same instance.
            if (ret == null) {
                ret = new PathLookupCache(app);
                s_instances.add(new InstanceRef(app, ret));
            }
        }
        return ret;
    }

    private Duration updateTimeStamp() {
        m_timeStamp += 1;
        return TIME_UPDATE_INTERVAL;
    }

    /*
     * nested types
     */

    private static final class InstanceRef {

        final WeakReference<IApplication> app;
        final PathLookupCache plc;

        InstanceRef(IApplication app, PathLookupCache plc) {
            assert app != null && plc != null;
            this.app = new WeakReference<>(app);
            this.plc = plc;
        }

    }

    /**
     * Inner class, so it reads the enclosing cache's m_timeStamp and m_app.
     */
    private final class DirectoryInfo {

        private final Path m_dirPath;
        volatile FileTime m_lastModified;
        volatile int m_lastModifiedStamp;
        final ConcurrentHashMap<String, Boolean> m_lookupResult;

        DirectoryInfo(Path dirPath) {
            assert dirPath != null;
            m_dirPath = dirPath;
            m_lastModified = getLastModifiedTime();
            m_lastModifiedStamp = m_timeStamp;
            m_lookupResult = new ConcurrentHashMap<>();
        }

        boolean fileExists(Path p, boolean logNoExists) {
            assert Objects.equals(p.getParent(), m_dirPath);
            checkModificationTime();
            FileTime ft = m_lastModified;
            if (ft == null) {
                // this means we couldn't read the directory modification time when
                // 'm_lastModified' was updated (the directory may have been inaccessible
                // or even removed), so report that the file doesn't exist.
                return false;
            }
            String filename = p.getFileName().toString();
            Boolean b = m_lookupResult.get(filename);
            // Both found and missing results are cached, so a missing file is checked and logged
            // only once until the cache is cleared.
            if (b == null) {
                b = Files.exists(p);
                if (!b && logNoExists) {
                    IApplication app = m_app.get();
                    if (app != null) {
                        ((ILogger)Logger.get(app, LOG_FACILITY.get()))
                            .info("OFML path not found: %s", p);
                    }
                }
                m_lookupResult.put(filename, b);
            }
            return b;
        }

        private void checkModificationTime() {
            // The check runs only when the recorded stamp is more than one tick old: recorded at
            // 3, nothing happens at stamps 3 and 4, and the time is reread at 5. The stamp is
            // renewed even when the time is unchanged, so the next reread waits again.
            if (m_lastModifiedStamp + 1 < m_timeStamp) {
                FileTime ft = getLastModifiedTime();
                // Objects.equals also handles null, so a directory that becomes unreadable, or
                // readable again, also clears the results.
                if (!Objects.equals(m_lastModified, ft)) {
                    m_lastModified = ft;
                    m_lookupResult.clear();
                }
                m_lastModifiedStamp = m_timeStamp;
            }
        }

        private FileTime getLastModifiedTime() {
            // Returns 'null' if the time cannot be read, e.g., if the directory
            // doesn't exist or isn't accessible.
            try {
                return Files.getLastModifiedTime(m_dirPath);
            }
            catch (IOException ex) {
                return null;
            }
        }

    }

}
