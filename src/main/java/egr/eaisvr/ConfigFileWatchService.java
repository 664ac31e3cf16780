package egr.eaisvr;

import egr.eai.fw.IApplication;
import egr.eai.fw.IConfigFileChangeListener;
import egr.eai.fw.IConfigFileSet;
import egr.eai.fw.IConfigFileWatchService;
import egr.eai.fw.ILogger;
import egr.eai.util.Logger;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Util;
import egr.generic.io.MemoryInputStream;
import egr.generic.io.MemoryOutputStream;
import egr.generic.io.MemoryStreamBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wrapper for an underlying {@link IApplication#registerTimerCallout timer callout}.
 * Checks which files have changed and invokes appropriate listeners.
 */
final class ConfigFileWatchService implements IConfigFileWatchService {
    /** the interval between two checks. */
    private static final Duration CHECK_INTERVAL = Duration.ofSeconds(10);
    private final IApplication m_app;
    /**
     * Copy-on-write lets check() iterate over a snapshot while listeners are added or removed from
     * other threads.
     */
    private final CopyOnWriteArrayList<ConfigFileSet> m_configs = new CopyOnWriteArrayList<>();
    
    /**
     * Keeps each phantom reference strongly reachable. A reference that is itself collected is
     * never enqueued, so its finalizer would never run.
     */
    private final Map<Reference<?>, Runnable> m_finalizableConfigs = new ConcurrentHashMap<>();

    /** queue of «finalizable» references. An object enqueued in this reference queue has
        been reclaimed by the garbage collector. */
    private final ReferenceQueue<Object> m_finalizableConfigQueue = new ReferenceQueue<>();

    /**
     * Constructor.
     * 
     * @param app the application the timer has to be attached to.
     */
    ConfigFileWatchService(IApplication app) {
        assert app != null;

        m_app = app;
        // The callout returns the delay until its next run, which is always CHECK_INTERVAL.
        app.registerTimerCallout(this::check, CHECK_INTERVAL, "egr.eai.server.cfg-file-watch");
    } //ctor


    @Override
    public void addListener(Collection<Path> watchedFiles, IConfigFileChangeListener listener) {
        if (watchedFiles == null || watchedFiles.stream().anyMatch(p -> p == null))
            throw new NullArgumentException("watchedFiles");
        if (listener == null)
            throw new NullArgumentException("listener");

        // Each ConfigFileInfo records the file's current modification time here, so only changes
        // after registration are reported.
        m_configs.add(new ConfigFileSet(watchedFiles, listener));
    } //addListener


    @Override
    public boolean removeListener(IConfigFileChangeListener listener) {
        // Compares listeners by identity and removes every set registered with that listener.
        return m_configs.removeIf(cfg -> cfg.getListener() == listener);
    } //removeListener


    /**
     * finalizes the given <tt>config</tt> when it is unreachable.
     * 
     * @param config the object holding some kind of configuration information.
     * @param finalizer the Runnable that has to be invoked when <tt>config</tt> is unreachable.
     * 
     * @throws NullArgumentException will be raised if any parameter is <tt>null</tt>.
     */
    @Override
    public void registerForFinalization(Object config, Runnable finalizer) {
        if (config == null)
            throw new NullArgumentException("config");
        if (finalizer == null)
            throw new NullArgumentException("finalizer");

        //the phantom reference is enqueued once config has been reclaimed
        PhantomReference<Object> ref = new PhantomReference<>(config, m_finalizableConfigQueue);
        // The finalizer must not reference config, or config never becomes unreachable. It runs
        // later on the timer thread inside check().
        m_finalizableConfigs.put(ref, finalizer);
    } //registerForFinalization


    private Duration check() {
        try {
            for (var set : m_configs) {
                if (!set.hasChanged())
                    continue;

                //Exceptions des Listeners werden nur protokolliert
                try {
                    // hasChanged() returned true, so every file is Verified and each has a
                    // non-null entry.
                    var data = set.getStableData();
                    set.getListener().configFilesChanged(new IConfigFileSet() {
                        @Override
                        public boolean fileExists(Path f) {
                            // A file verified as absent carries null data, so it reports as not
                            // existing.
                            return data.get(f) != null;
                        }

                        @Override
                        public InputStream newInputStream(Path f) throws IOException {
                            var buf = data.get(f);
                            if (buf == null)
                                throw new NoSuchFileException(f.toString());

                            return new MemoryInputStream(buf); 
                        }
                    });
                }
                catch (Throwable ex) { //#catch-generic
                    log().debug(ex);
                } 
                finally {
                    //reset in any case, even if the listener failed
                    set.setNotChanged();
                } //catch
            } //for

            //run the finalizers of configurations that have been reclaimed
            Reference<?> ref;
            // Runs after the listeners in the same callout. If a finalizer throws, the outer catch
            // ends this round, and references still queued are handled in the next check.
            while ((ref = m_finalizableConfigQueue.poll()) != null) {
                var finalizer = m_finalizableConfigs.remove(ref);
                if (finalizer != null)
                    finalizer.run();
            }
        }
        catch (Throwable ex) { //#catch-generic
            log().debug(ex);
        }

        return CHECK_INTERVAL;
    } //check


    private ILogger log() {
        return Logger.get(m_app, LOG_FACILITY.get());
    } //log


    /*===== state and other «static» types begin ================================================*/

    /**
     * Status of a {@link ConfigFileInfo config file}.
     */
    private static enum ChangeState {
        /**
         * merge(): any Changed gives Changed, NotChanged stays NotChanged only with NotChanged,
         * and Verified stays Verified only with Verified. For example, Verified merged with
         * NotChanged gives Changed.
         */
        NotChanged {
            @Override
            ChangeState merge(ChangeState st) {
                return (st == NotChanged) ? NotChanged : Changed;
            }
        },
        Changed {
            @Override
            ChangeState merge(ChangeState st) {
                return Changed;
            }
        },
        Verified {
            @Override
            ChangeState merge(ChangeState st) {
                return (st == Verified) ? Verified : Changed;
            }
        };

        abstract ChangeState merge(ChangeState st);
    } //enum ChangeState

    /*===== state and other «static» types end ==================================================*/

    private static byte[] computeChecksum(MemoryStreamBuffer buffer) {
        // An IOException is not expected from an in-memory stream, so it is turned into an
        // AssertionError.
        try (var ins = new MemoryInputStream(buffer)) {
            return computeChecksum(ins.getChannel());
        }
        catch (IOException ex) { throw new AssertionError(ex); }
    } //computeChecksum

    /**
     * This computes the MD5 digest. flip() exposes the bytes just read to update(), and clear()
     * makes the buffer writable again for the next read.
     */
    private static byte[] computeChecksum(ByteChannel channel) throws IOException {
        var buffer = acquireBuffer();
        try {
            var checksum = Util.gNewMD5MessageDigest();

            buffer.clear();
            while (channel.read(buffer) != -1) {
                buffer.flip();
                checksum.update(buffer);
                buffer.clear();
            }

            return checksum.digest();
        }
        finally {
            releaseBuffer(buffer);
        }
    } //computeChecksum

    /** 
     * Computes a new checksum for the given <tt>file</tt>.
     *
     * @param file the file of interest.
     * 
     * @return the checksum. Never <tt>null</tt>.
     * 
     * @throws IOException if an I/O error occurs.  
     */
    private static byte[] computeChecksum(Path file) throws IOException {
        try (var ch = Files.newByteChannel(file)) {
            return computeChecksum(ch);
        }
    } //computeChecksum
    
    /**
     * Reads <tt>file</tt> into a memory buffer and returns this buffer. 
     * 
     * @param file the file to be read.
     * 
     * @return the buffer. Never <tt>null</tt>.
     * 
     * @throws IOException if reading fails. 
     */
    private static MemoryStreamBuffer read(Path file) throws IOException {
        var buffer = new MemoryStreamBuffer(1024);
        try (var ch = Files.newByteChannel(file); var ous = new MemoryOutputStream(buffer)) {
            var ibuf = acquireBuffer();
            try {
                ibuf.clear();
                while (ch.read(ibuf) != -1) {
                    ibuf.flip();
                    ous.write(ibuf.array(), ibuf.position(), ibuf.remaining());
                    ibuf.clear();
                }
            }
            finally {
                releaseBuffer(ibuf);
            }
        }
        return buffer;
    } //read
    
    /**
     * A single cached 8 KiB buffer. getAndSet(null) gives the caller sole ownership, and a
     * concurrent caller allocates its own. On release the last buffer returned wins.
     */
    private static final AtomicReference<ByteBuffer> s_defaultBuffer = new AtomicReference<>();
    
    private static ByteBuffer acquireBuffer() {
        var buffer = s_defaultBuffer.getAndSet(null);
        if (buffer == null)
            buffer = ByteBuffer.allocate(8192);
        return buffer;
    } //acquireBuffer

    private static void releaseBuffer(ByteBuffer buffer) {
        assert buffer != null;
        s_defaultBuffer.set(buffer);
    } //releaseBuffer


    /*===== types to handle config file infos begin =============================================*/

    /**
     * A config file that may or may not exist and determine if this file has changed. 
     */
    private final class ConfigFileInfo {
        private final Path m_path;
        private ChangeState m_state;

        private FileTime m_lastModified;
        /**
         * Checksum of the file or <tt>null</tt> if it is not known.
         */
        private byte[] m_checksum;
        /** data if available. */
        private MemoryStreamBuffer m_data;


        /**
         * A null modification time means that the file did not exist or could not be checked.
         */
        ConfigFileInfo(Path path) {
            m_path = path;
            m_state = ChangeState.NotChanged;

            if (Files.isRegularFile(path)) {
                try {
                    m_lastModified = Files.getLastModifiedTime(path);
                }
                catch (IOException ex) {
                    log().warnp(ex, "failed to check %s", path);
                }
            }
        } //ctor


        ChangeState getChangeState() {
            var path = m_path;

            boolean exists = Files.isRegularFile(path);
            switch (m_state) {
            // NotChanged stays when the file is still absent or its modification time is
            // unchanged. Anything else moves to Changed with a new time and checksum, or with
            // nulls if the file is gone or unreadable.
            case NotChanged: {
                FileTime lastModif = null;
                byte[] checksum = null;

                if (!exists) {
                    if (m_lastModified == null)
                        break; //Datei existiert nicht und das war auch so
                }
                else {
                    try {
                        lastModif = Files.getLastModifiedTime(path);
                        if (lastModif.equals(m_lastModified))
                            break;

                        checksum = computeChecksum(path);
                    }
                    catch (IOException ex) {
                        //this case is reported as "change"
                        log().warnp(ex, "failed to check %s", path);
                        lastModif = null;
                        checksum = null;
                    }
                }

                setChanged(lastModif, checksum);
                break;
            }
            // Changed becomes Verified only if the file is still absent, or if the modification
            // time and the checksum of the freshly read content both match the previous check. The
            // content read here becomes the data handed to the listener.
            case Changed:
                FileTime lastModif = null;
                byte[] checksum = null;

                if (!exists) {
                    if (m_lastModified == null) {
                        setVerified(null);
                        break; //Datei existiert nicht und das war auch so
                    }
                }
                else {
                    try {
                        lastModif = Files.getLastModifiedTime(path);
                        if (!lastModif.equals(m_lastModified)) {
                            checksum = computeChecksum(path);
                        }
                        else {
                            var b = read(path);
                            checksum = computeChecksum(b);

                            if (Arrays.equals(checksum, m_checksum)) {
                                setVerified(b);
                                break;
                            }
                        }
                    }
                    catch (IOException ex) {
                        //this case is reported as "change"
                        log().warnp(ex, "failed to check %s", path);
                        lastModif = null;
                        checksum = null;
                    }
                }

                //the file is still changing
                setChanged(lastModif, checksum);
                break;
            // hasChanged() always leaves files in NotChanged or Changed, and check() resets a
            // verified set, so no file is Verified when this runs.
            case Verified:
                //on Verified, this method isn't invoked at all 
                assert false;
            } //switch (m_state)

            return m_state;
        } //getChangeState


        /**
         * Keeps m_lastModified as the baseline for the next comparison. Only the checksum and data
         * are dropped.
         */
        void setNotChanged() {
            m_state = ChangeState.NotChanged;
            m_checksum = null;
            m_data = null;
        } //setNotChanged

        /**
         * Called when another file of the set changed. A NotChanged file gets a checksum so it can
         * be verified in the next check. A Verified file drops back to Changed, so all files must
         * be verified in the same check.
         */
        void setChanged() {
            switch (m_state) {
            case NotChanged:
                var lastModif = m_lastModified;
                byte[] checksum;
    
                try {
                    checksum = (lastModif != null) ? computeChecksum(m_path) : null;
                }
                catch (IOException ex) {
                    log().warnp(ex, "failed to compute checksum for %s", m_path);
                    lastModif = null;
                    checksum = null;
                }
    
                setChanged(lastModif, checksum);
                break; 
            case Verified:
                setChanged(m_lastModified, m_checksum);
                break;
            } //switch (m_state)
        } //setChanged


        Pair<Path, MemoryStreamBuffer> getStableData() {
            return (m_state == ChangeState.Verified) ?
                new Pair<>(m_path, m_data) : null;
        } //getStableData


        private void setChanged(FileTime lastModified, byte[] checksum) {
            // Invariant: the time and the checksum are either both known or both null.
            assert (lastModified == null) == (checksum == null);

            m_lastModified = lastModified;
            m_checksum = checksum;
            m_data = null;
            m_state = ChangeState.Changed;
        } //setChanged

        private void setVerified(MemoryStreamBuffer data) {
            // Verified can only be reached from Changed.
            assert m_state == ChangeState.Changed;

            m_data = data;
            m_state = ChangeState.Verified;
        } //setVerified

    } //class ConfigFileInfo


    private final class ConfigFileSet {
        private final ImmutableList<ConfigFileInfo> m_files;
        private final IConfigFileChangeListener m_listener;

        ConfigFileSet(Collection<Path> watchedFiles, IConfigFileChangeListener listener) {
            m_files = Immutable.map(watchedFiles, ConfigFileInfo::new);
            m_listener = listener;
        }

        IConfigFileChangeListener getListener() {
            return m_listener;
        } //getListener

        void setNotChanged() {
            for (var f : m_files)
                f.setNotChanged();
        } //setNotChanged

        /*
           a change is reported only after the content of all files has been verified
           as unchanged in a subsequent check.
         */
        boolean hasChanged() {
            //determine the merged change state of all files

            var mergedSt = (ChangeState) null;
            // An empty set merges to null, which counts as NotChanged, so it never reports a
            // change.
            for (var f : m_files) {
                var st = f.getChangeState();
                mergedSt = (mergedSt != null) ? mergedSt.merge(st) : st;
            }
            
            switch (mergedSt != null ? mergedSt : ChangeState.NotChanged) {
            case NotChanged: //total NotChanged
                return false;
            case Changed: //total Changed, so nothing to do at this point
                for (var f : m_files) //mark all files as Changed
                    f.setChanged();
                return false;
            case Verified:
                return true;
            } //switch (mergedSt)

            //if this throws, then something is wrong with the implementation
            throw new AssertionError(mergedSt);
        } //hasChanged


        /**
         * Precondition: every file is Verified, otherwise fb is null and this fails.
         */
        Map<Path, MemoryStreamBuffer> getStableData() {
            var data = new HashMap<Path, MemoryStreamBuffer>(m_files.size());
            for (var f : m_files) {
                var fb = f.getStableData();
                data.put(fb.getFirst(), fb.getSecond());
            }
            return Collections.unmodifiableMap(data);
        } //getStableData

    } //class ConfigFileSet


    /*===== types to handle config file infos end ===============================================*/

} //class ConfigFileWatchService
