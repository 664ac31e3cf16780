package egr.eai.impl.fw.fscache;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.fscache.CachedObjectNotFoundException;
import egr.eai.fw.fscache.FileCacheConfigurationException;
import egr.eai.fw.fscache.FileCacheIOException;
import egr.eai.fw.fscache.FileCacheId;
import egr.eai.fw.fscache.FileCacheInconsistencyException;
import egr.eai.fw.fscache.GlobalFileCacheFactory;
import egr.eai.fw.fscache.IFileCache;
import egr.eai.fw.fscache.IFileCacheObject;
import egr.eai.fw.fscache.IGlobalFileCache;
import egr.eai.fw.fscache.IGlobalFileCacheConfig;
import egr.eai.fw.fscache.ReadWriteFileLockException;
import egr.eai.fw.fscache.StoreObjectFlag;
import egr.eai.fw.fscache.TransferMode;
import egr.eai.util.Logger;
import egr.generic.BooleanHolder;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Util;
import egr.generic.io.ByteArrayChannel;
import egr.generic.io.ByteBufferChannel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A file system object cache, optionally shared between processes, with a background cleaner that
 * keeps its size near the configured limit.
 */
final class GlobalFileCache extends FileCacheBase implements IGlobalFileCache, Runnable {
    /**
     * The default cache size in KB.
     */
    final static private int DEFAULT_CACHE_SIZE = 128 * 1024;

    /**
     * The interval in which the cleaner touches the objects locked by this
     * instance in shared cache mode.
     */
    final static private int LOCK_INTERVAL = 15 * 60 * 1000;

    /**
     * In shared cache mode objects that haven't been touched within this
     * time are considered unlocked and may be removed by the cleaner.
     */
    final static private int LOCK_TIMEOUT = 2 *LOCK_INTERVAL;

    /**
     * The permissions set on object files in the FS cache.
     */
    final static private Set<PosixFilePermission> POSIX_OBJ_PERMS = EnumSet.<PosixFilePermission>of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.GROUP_READ,
            PosixFilePermission.OTHERS_READ
    );

    /**
     * The name of the extended file attribute holding the serialized object attributes.
     */
    final static private String EXT_ATTR_NAME = "attributes";

    /**
     * The app framework object of the application this file system cache
     * belongs to.
     */
    private final IApplication m_app;

    /**
     * {@code true} if this is a shared cache.
     * This affects the behaviour of the cleaning process.
     */
    private boolean m_sharedCache;

    /**
     * The desired FS cache size in KB.
     */
    private long m_maxCacheSizeKB;

    /**
     * The path to the cache directory.
     * This is to be directly superior to the object directory.
     */
    private Path m_cacheDir;

    /**
     * The path to the object directory of the cache.
     * The cached objects are to be found here.
     */
    private Path m_objectDir;

    /**
     * {@code true} if and only if the cache (objectDir) is hosted
     * directly on a POSIX-style file system.
     */
    private boolean m_isPosixFileStore;

    /**
     * If set here the extended attributes of the FS are to be
     * used, otherwise regular files will be used.
     */
    private boolean m_useExtendedAttrs;

    /**
     * The file system transfer modes allowed to be used for
     * {@link #fetchObject(FileCacheId, Path, Flags) fetchObject(...)}.
     */
    private Flags<TransferMode> m_allowedTransferModes;

    /**
     * The lock used to synchronize access to the cache by the cleaner
     * thread and other operations.
     * In case of a shared cache it is backed by a file lock on the
     * 'inserted' file.
     */
    private ReadWriteLock m_cleaningLock = new ReentrantReadWriteLock();

    /**
     * The path to the 'inserted' file.
     * Its content represents the number of KB inserted to the
     * cache since the creation of the FS cache.
     */
    private Path m_insertedPath;

    /**
     * The opened 'inserted' used in some file operations.
     */
    private FileChannel m_insertedFile;

    /**
     * In case of a non-shared cache this is the lock used
     * to access the 'inserted' file.
     * In case of a shared cache it is {@code null} and
     * locking access to the file is done through the
     * {@link #m_cleaningLock}.
     */
    private Lock m_insertedLock;

    /**
     * The path to the 'cleaned' file.
     * Its content represents the number of KB removed from the
     * cache since the creation of the FS cache.
     */
    private Path m_cleanedPath;

    /**
     * The opened 'cleaned' file used in some file operations
     * by the cleaner process.
     */
    private FileChannel m_cleanedFile;

    /**
     * The lock held on the 'cleaned' file by the process
     * currently dealing with the cache clean-up.
     */
    private FileLock m_cleanerLock;

    /**
     * The thread doing the cleaning work.
     */
    private final Thread m_cleanerThread = new Thread(this);

    /**
     * Cache object locks held by this instance.
     * If an object is locked it is not deleted by the file system
     * cleaner daemon.
     */
    private final HashMap<FileCacheId, Integer> m_currLocks = new HashMap<>();

    /**
     * The difference between file system time and system time in millis.
     */
    private long m_FSTimeOffs;

    /**
     * Instances are created through {@link Factory}.
     */
    private GlobalFileCache(IApplication app, IGlobalFileCacheConfig config)
            throws FileCacheIOException, FileCacheConfigurationException
    {
        if (app == null) {
            throw new NullArgumentException("app");
        }

        m_app = app;
        // Setup must complete first, because the cleaner thread reads the fields it initializes.
        setupCache(config);
        startCleaner(config);
    }

    public FileCacheId getCacheId(URI uri) {
        checkDisposed();

        return makeCacheId(uri);
    }

    /**
     * Adds an object to the cache.
     *
     * The object is stored in an atomic way: i.e. other threads
     * and processes can't see an inconsistent view of the object.
     *
     * @param cacheId the non-{@code null} ID of the new object in the cache.
     * @param attrs the non-{@code null} object attributes being part of the
     *  new object. The map is not referenced after the method returned.
     * @param data the non-{@code null} data being part of the new object.
     * @param f the non-{@code null} flags describing further properties of
     *  the object or its storage.
     * @throws FileCacheIOException if the object isn't stored successfully
     *  for some reason (e.g. out of space).
     */
    @Override
    public void storeObject(FileCacheId cacheId, Map<String, String> attrs, byte[] data, Flags<StoreObjectFlag> f)
            throws FileCacheIOException
    {
        checkDisposed();
        if (cacheId == null) {
            throw new NullArgumentException("cacheId");
        }
        if (attrs == null) {
            throw new NullArgumentException("attrs");
        }
        if (data == null) {
            throw new NullArgumentException("data");
        }
        if (f == null) {
            throw new NullArgumentException("flags");
        }

        final Pair<ObjectHeader, ByteBuffer> headerAndAttrs = prepareStoreObject(attrs, data.length);
        final ObjectHeader objHdr = headerAndAttrs.getFirst();
        final ByteBuffer attrBuf = headerAndAttrs.getSecond();

        storeObjectImpl(cacheId, objHdr, attrBuf, new ByteArrayChannel(data), f);
    }

    @Override
    public void storeObject(FileCacheId cacheId, Map<String, String> attrs, Path src, Flags<TransferMode> tm,
            Flags<StoreObjectFlag> f) throws ArgumentException, FileCacheIOException
    {
        checkDisposed();
        if (cacheId == null) {
            throw new NullArgumentException("cacheId");
        }
        if (attrs == null) {
            throw new NullArgumentException("attrs");
        }
        if (src == null) {
            throw new NullArgumentException("sourcePath");
        }
        if (f == null) {
            throw new NullArgumentException("flags");
        }
        if (!src.isAbsolute()) {
            throw new ArgumentException("sourcePath", "not absolute");
        }

        // The counter records the stage reached, so the catch block can name the step that failed.
        // After the body completes it is 2, which blames a close failure.
        int err = 0;
        try (FileChannel channel = FileChannel.open(src)) {
            ++err;
            final long dataSizeLong = channel.size();
            // Object sizes are held as int in the header, so larger files are rejected.
            if (dataSizeLong > Integer.MAX_VALUE) {
                throw new ArgumentException("sourcePath", "file too long");
            }

            final Pair<ObjectHeader, ByteBuffer> headerAndAttrs =
                prepareStoreObject(attrs, (int)dataSizeLong);
            final ObjectHeader objHdr = headerAndAttrs.getFirst();
            final ByteBuffer attrBuf = headerAndAttrs.getSecond();

            storeObjectImpl(cacheId, objHdr, attrBuf, channel, f);
            ++err;
        } catch (IOException e) {
            final String msg;
            switch (err) {
            case 0: msg = "FS cache: failed to open %s for reading"; break;
            case 1: msg = "FS cache: failed to get file size of %s"; break;
            case 2: msg = "FS cache: failed to close %s after reading"; break;
            default: msg = "FS cache: unexpected IO exception reading %s"; break;
            }

            throw new FileCacheIOException(e, msg, src);
        }
    }

    @Override
    public void storeRawObject(FileCacheId cacheId, byte[] obj, Flags<StoreObjectFlag> f)
        throws ArgumentException, FileCacheIOException
    {
        checkDisposed();
        if (cacheId == null) {
            throw new NullArgumentException("cacheId");
        }
        if (obj == null) {
            throw new NullArgumentException("obj");
        }
        if (f == null) {
            throw new NullArgumentException("flags");
        }

        final ByteBuffer rawObjBuf = ByteBuffer.wrap(obj);
        final ObjectHeader objHdr = new ObjectHeader();
        try {
            objHdr.read(rawObjBuf);
            objHdr.validate(cacheId, obj.length);
        }
        catch (BufferUnderflowException | FileCacheInconsistencyException e) {
            throw new ArgumentException("obj", e, "not a valid cache object");
        }

        // These slices share the array of obj, so the attributes and data are not copied before
        // storing.
        rawObjBuf.position(objHdr.attrOffs).limit(objHdr.attrOffs + objHdr.attrSize);
        final ByteBuffer attrBuf = rawObjBuf.slice();

        rawObjBuf.position(objHdr.dataOffs).limit(objHdr.dataOffs + objHdr.dataSize);
        final ByteBuffer dataBuf = rawObjBuf.slice();

        storeObjectImpl(cacheId, objHdr, attrBuf, new ByteBufferChannel(dataBuf), f);
    }

    /**
     * Stores an object in the cache without specifying a cache ID.
     * The cache ID is derived from the import URI computed from the data.
     * @param attrs the non-{@code null} attributes of the new object.
     * @param data the non-{@code null} data of the new object.
     * @return the non-{@code null} URI and cache ID identifying the new
     *  object in the cache.
     * @throws ArgumentException if the {@code data} exceeds 2G.
     * @throws FileCacheIOException if the method fails to store the
     *  object (e.g. out of space).
     */
    @Override
    public Pair<URI, FileCacheId> importObject(Map<String, String> attrs, ReadableByteChannel data, long dataSizeLong,
            Flags<StoreObjectFlag> f)
        throws ArgumentException, FileCacheIOException
    {
        checkDisposed();
        if (attrs == null) {
            throw new NullArgumentException("attrs");
        }
        if (data == null) {
            throw new NullArgumentException("data");
        }
        if (f == null) {
            throw new NullArgumentException("flags");
        }
        if (dataSizeLong < 0) {
            throw new IllegalArgumentException("dataSize: must not be negative");
        }
        if (dataSizeLong > Integer.MAX_VALUE) {
            throw new ArgumentException("dataSize", "file too long");
        }

        // Range checked above, so the cast keeps the value.
        int dataSize = (int)dataSizeLong;

        final Pair<ObjectHeader, ByteBuffer> headerAndAttrs =
            prepareStoreObject(attrs, dataSize);
        final ObjectHeader objHdr = headerAndAttrs.getFirst();
        final ByteBuffer attrBuf = headerAndAttrs.getSecond();

        return storeObjectImpl(objHdr, attrBuf, data, f);
    }

    /**
     * Retrieves the contents of an object from the cache.
     * @param cacheId the ID of the requested object.
     * @return a pair consisting of the attributes and the data of the
     *  requested object.
     * @throws CachedObjectNotFoundException if there is no object with
     *  the requested cache ID in the cache.
     * @throws FileCacheIOException a general IO error occurred while using
     *  the cache.
     * @throws FileCacheInconsistencyException the referenced object
     *  proved to be corrupted.
     */
    @Override
    public Pair<Map<String, String>, byte[]> fetchObject(FileCacheId cacheId)
        throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
    {
        checkDisposed();
        if (cacheId == null) {
            throw new NullArgumentException("cacheId");
        }

        final Path objPath = cacheIdToPath(cacheId);

        // The read lock keeps the cleaner from deleting the file while it is being read.
        try (MutatorLock lock = new MutatorLock(false)) {
            if (m_useExtendedAttrs) return fetchObjectXA(objPath);
            else return fetchObject(objPath);
        }
    }

    /**
     * Extracts an object out of the cache into a local file.
     *
     * @param cacheId the ID of the object to fetch.
     * @param dst the path, where to copy the contents of the object.
     * @param tm the transfer mode of the operation.
     * @throws ArgumentException if the specified transfer method isn't allowed
     *  to be used.
     * @throws CachedObjectNotFoundException if there is no object with the
     *  specified ID stored in the cache.
     * @throws FileCacheIOException if there's an I/O related problem
     *  transferring the object out of the cache.
     * @throws FileCacheInconsistencyException if the cache file proved broken.
     */
    @Override
    public void fetchObject(FileCacheId cacheId, Path dst, Flags<TransferMode> tm)
        throws ArgumentException, CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
    {
        checkDisposed();
        if (cacheId == null) {
            throw new NullArgumentException("cacheId");
        }
        if (dst == null) {
            throw new NullArgumentException("targetPath");
        }
        if (tm == null) {
            throw new NullArgumentException("transferModes");
        }

        final TransferMode transferMode = selectTransferMode(m_allowedTransferModes, tm);
        final Path objPath = cacheIdToPath(cacheId);

        final BooleanHolder targetExists = new BooleanHolder();
        boolean commit = false;
        try {
            try (MutatorLock lock = new MutatorLock(false)) {
                final boolean symLink = transferMode == TransferMode.SymbolicLink;

                if (symLink || transferMode == TransferMode.HardLink) {
                    fetchObjectByLink(objPath, dst, symLink, targetExists);
                }
                else {
                    assert transferMode == TransferMode.Copy;
                    fetchObjectByCopy(objPath, dst, targetExists);
                }
            }

            commit = true;
        }
        finally {
            // The target is removed only if this call created it. A pre-existing target makes
            // CREATE_NEW or link creation fail before the flag is set, so it is left alone.
            if (!commit && targetExists.value) {
                // Don't leave an incomplete target behind.
                try {
                    Files.delete(dst);
                }
                catch (IOException e) {
                    log().warn(e, "FS cache: failed to delete %s after failed fetch", dst);
                }
            }
        }
    }

    /**
     * Retrieves the raw object (header, attributes and data) from the cache.
     * @param cacheId the ID of the requested object.
     * @return the raw object bytes.
     * @throws CachedObjectNotFoundException if there is no object with
     *  the requested cache ID in the cache.
     * @throws FileCacheIOException a general IO error occurred while using
     *  the cache.
     * @throws FileCacheInconsistencyException the referenced object
     *  proved to be corrupted.
     */
    @Override
    public byte[] fetchRawObject(FileCacheId cacheId)
        throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
    {
        checkDisposed();
        if (cacheId == null) {
            throw new NullArgumentException("cacheId");
        }

        final Path objPath = cacheIdToPath(cacheId);

        try (MutatorLock lock = new MutatorLock(false)) {
            if (m_useExtendedAttrs) return fetchRawObjectXA(objPath);
            else return fetchRawObject(objPath);
        }
    }

    @Override
    public IFileCacheObject getObject(FileCacheId cacheId)
        throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
    {
        checkDisposed();
        if (cacheId == null) {
            throw new NullArgumentException("cacheId");
        }

        final Path objPath = cacheIdToPath(cacheId);

        try (MutatorLock lock = new MutatorLock(false)) {
            IFileCacheObject cacheObj;
            // The returned object holds an open channel, which the caller releases through close.
            if (m_useExtendedAttrs) cacheObj = new CacheObjectXA(cacheId, objPath);
            else cacheObj = new CacheObject(cacheId, objPath);

            return cacheObj;
        }
    }

    @Override
    public Map<String, String> getObjectAttributes(FileCacheId cacheId)
        throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
    {
        checkDisposed();
        if (cacheId == null) {
            throw new NullArgumentException("cacheId");
        }

        final Path objPath = cacheIdToPath(cacheId);

        try (MutatorLock lock = new MutatorLock(false)) {
            if (m_useExtendedAttrs) return getObjectAttributesXA(objPath);
            else return getObjectAttributes(objPath);
        }
    }

    /**
     * Locks the object currently stored in the cache to avoid its
     *  being deleted by the cleaning process.
     * The object can be unlocked by calling {@link #unlockObject(FileCacheId, int) unlockObject(...)}.
     * @param cacheId the ID of the cache object to lock.
     * @param nlock the positive number of locks to acquire on behalf
     *  of *this* file cache instance.
     * @return {@code true} if the lock was established or {@code false}
     *  if the locking attempt failed because the object is no longer
     *  in the cache.
     * @throws FileCacheIOException if an exception occurs while
     *  trying to establish the lock.
     */
    @Override
    public boolean lockObject(FileCacheId cacheId, int nlock) throws FileCacheIOException {
        checkDisposed();
        if (cacheId == null) {
            throw new NullArgumentException("cacheId");
        }
        if (nlock <= 0) {
            throw new IllegalArgumentException("incr: must be greater than zero");
        }

        try (MutatorLock objLock = new MutatorLock(false)) {
            // Returns false if the object doesn't exist, no need to
            //  handle it additionally.
            boolean locked = touchObject(cacheIdToPath(cacheId), false);
            if (locked) incrementLockCount(cacheId, nlock);
            return locked;
        }
    }

    /**
     * Unlocks a cache object previously locked by {@link #lockObject(FileCacheId, int) lockObject(...)}.
     * In case of a non-shared cache the object is touched as well.
     * @param cacheId the ID of the object to unlock.
     * @param nlock the positive number of locks to decrement.
     *  Note: if the specified number of locks is higher than currently
     *  held a debug message is logged.
     */
    @Override
    public void unlockObject(FileCacheId cacheId, int nlock) {
        checkDisposed();
        if (cacheId == null) {
            throw new NullArgumentException("cacheId");
        }
        if (nlock <= 0) {
            throw new IllegalArgumentException("decr: must be greater than zero");
        }

        // In non-shared mode the cleaner prefers the oldest files, so touching on unlock makes the
        // object the youngest. Shared mode relies on refreshLocks instead.
        if (!m_sharedCache) {
            try {
                touchObject(cacheIdToPath(cacheId), true);
            }
            catch (FileCacheIOException e) {
                log().warn(e, "FS cache: failed to touch %s", cacheId);
            }
        }

        decrementLockCount(cacheId, nlock);
    }

    public boolean isLockedObject(FileCacheId cacheId) {
        checkDisposed();
        if (cacheId == null) {
            throw new NullArgumentException("cacheId");
        }
        synchronized (m_currLocks) {
            return m_currLocks.containsKey(cacheId);
        }
    }

    @Override
    public void run() {
        try {
            runCleaner();
        }
        catch (Throwable e) {
            log().debug(e, "FS cache cleaner terminated");
        }
    }

    private void checkDisposed() {
    }

    private ILogger log() {
        return Logger.get(m_app, LOG_FACILITY.get());
    }

    private void runCleaner() throws InterruptedException, IOException {
        becomeActiveCleaner();
        try {
            long nextLock = System.currentTimeMillis() + LOCK_INTERVAL;

            for (;;) {
                try {
                    // The cleaner checks every 30 seconds. An interrupt only restarts the wait and
                    // never ends the loop.
                    Thread.sleep(30 * 1000);
                }
                catch(InterruptedException e) {
                    log().info("FS cache cleaner: interrupted while waiting for next cleaning");
                    continue;
                }

                // In shared mode this instance's locks are kept alive by touching them every
                // LOCK_INTERVAL. That way other processes' cleaners see them as recently used.
                if (m_sharedCache) {
                    long time = System.currentTimeMillis();
                    if (time >= nextLock) {
                        nextLock = time + LOCK_INTERVAL;
                        refreshLocks();
                    }
                }

                final long cleanerTargetKB = computeCleanerTarget();

                if (cleanerTargetKB > 0) {
                    // Clean a sixteenth of the cache size more than needed.
                    final Collection<FileInfo> cleanerList =
                        buildCleanerList(cleanerTargetKB + (m_maxCacheSizeKB >>> 4));
                    processCleanerList(cleanerList);
                }
            }
        }
        finally {
            cleanupCleaner();
        }
    }

    /**
     * Finishes configuring the file cache.
     *
     * Missing or unusable configuration values are replaced by defaults.
     *
     * @throws FileCacheIOException if the cache directories or files can't be accessed.
     * @throws FileCacheConfigurationException if extended attributes are requested
     *  but not supported by the file store.
     */
    private void setupCache(IGlobalFileCacheConfig config) throws FileCacheIOException, FileCacheConfigurationException {
        // Initialize the default values
        m_sharedCache = true;
        m_maxCacheSizeKB = DEFAULT_CACHE_SIZE;

        long cacheSize;
        Path cacheDir;
        if (config == null) {
            cacheDir = null;
        }
        else {
            m_sharedCache = config.isSharedCache();

            cacheSize = config.getCacheSize();
            // Zero or negative sizes keep the default.
            if (cacheSize > 0) m_maxCacheSizeKB = cacheSize;

            cacheDir = config.getCacheDirectory();
        }

        if (cacheDir == null) {
            Path appDir = m_app.getUserAppDir();

            // Only the default 'cache' directory is created; the application directory must
            // already exist.
            if (!Files.isDirectory(appDir)) throw new FileCacheIOException("directory %s doesn't exist", appDir);
            cacheDir = appDir.resolve("cache");
        }

        ensureDirectoryExists(cacheDir);
        m_cacheDir = cacheDir;

        Path objectDir = cacheDir.resolve("objects");
        ensureDirectoryExists(objectDir);
        m_objectDir = objectDir;

        try {
            FileStore objFileStore = Files.getFileStore(objectDir);

            m_isPosixFileStore = objFileStore.supportsFileAttributeView(PosixFileAttributeView.class);

            if (config == null) {
                m_useExtendedAttrs = false;
                m_allowedTransferModes = TransferMode.Copy.flags();
            }
            else {
                m_allowedTransferModes = config.getTransferModes();

                // Copy is always allowed.
                m_allowedTransferModes = m_allowedTransferModes.set(TransferMode.Copy);

                if (!config.getExtendedAttributesEnabled()) {
                    m_useExtendedAttrs = false;

                    // Links require extended attributes.
                    m_allowedTransferModes = m_allowedTransferModes.mask(TransferMode.Copy);
                }
                else {
                    if (!objFileStore.supportsFileAttributeView(UserDefinedFileAttributeView.class)) {
                        throw new FileCacheConfigurationException(
                            "FS cache: file store doesn't support extended attributes"
                        );
                    }

                    m_useExtendedAttrs = true;
                }
            }
        }
        catch (IOException e) {
            throw new FileCacheIOException(e, "FS cache: failed to access file store of %s", objectDir);
        }

        // Create 'inserted' and 'cleaned' stuff
        byte[] sizeValBuf = new byte[Long.BYTES];
        ByteArrayChannel data = new ByteArrayChannel(sizeValBuf);

        Path insFileName = cacheDir.resolve("inserted");
        try {
            if (!Files.isRegularFile(insFileName)) {
                data.position(0);
                // The counter starts as 8 zero bytes, read as a long total of 0 KB. It is created
                // atomically, so a concurrent process never sees a short file.
                atomicCreate(insFileName, null, null, data, Long.BYTES);
            }

            m_insertedPath = insFileName;
            m_insertedFile = FileChannel.open(insFileName, StandardOpenOption.READ, StandardOpenOption.WRITE);
        }
        catch (IOException e) {
            throw new FileCacheIOException(e, "FS cache: failed to open %s for reading/writing", insFileName);
        }

        Path cleanFileName = cacheDir.resolve("cleaned");
        try {
            if (!Files.isRegularFile(cleanFileName)) {
                data.position(0);
                atomicCreate(cleanFileName, null, null, data, Long.BYTES);
            }

            m_cleanedPath = cleanFileName;
            m_cleanedFile = FileChannel.open(cleanFileName, StandardOpenOption.READ, StandardOpenOption.WRITE);
        }
        catch (IOException e) {
            throw new FileCacheIOException(e, "FS cache: failed to open %s for reading/writing", cleanFileName);
        }

        if (m_sharedCache) {
            // In shared mode the in-process lock is combined with a file lock on 'inserted', so
            // other processes using the same cache are excluded as well.
            m_cleaningLock = new ReadWriteFileLock(m_insertedFile, m_cleaningLock);
        } else {
            m_insertedLock = new ReentrantLock();
        }

        computeFileSystemTimeOffset();
    }

    /**
     * Computes and set the timeoffset member variable by creating an empty file in the
     *  cache directory, reading its modified time, and finally deleting the file.
     *
     * @throws FileCacheIOException if the temporary file can't be created, examined or removed.
     */
    private void computeFileSystemTimeOffset() throws FileCacheIOException {
        File cacheDirFile = null;

        // Create initial file.
        try {
            // The probe file is created in the cache directory, so its time stamp comes from the
            // same file store as the objects.
            cacheDirFile = File.createTempFile("cfsto", null, m_cacheDir.toFile());
        }
        catch (IOException e) {
            throw new FileCacheIOException(
                e,
                "FS cache: failed to create temporary file used for file system time offset computation"
            );
        }

        long lastModified = cacheDirFile.lastModified();
        boolean deleted = cacheDirFile.delete();

        // File.lastModified returns 0 when the time can't be read.
        if (lastModified == 0) {
            throw new FileCacheIOException(
                "FS cache: failed to get modification time of %s (used for file system timeoffset computation)",
                cacheDirFile
            );
        }

        if (!deleted) {
            throw new FileCacheIOException(
                "FS cache: failed to remove %s (used for file system time offset computation)",
                cacheDirFile
            );
        }

        // A positive offset means the file system clock is ahead of the system clock. For example,
        // a file stamped 2000 ms ahead gives +2000. Touch times add this offset; checks against
        // system time subtract it.
        m_FSTimeOffs = lastModified - System.currentTimeMillis();
    }

    /**
     * Builds the object header and the encoded attributes of a new object.
     */
    private Pair<ObjectHeader, ByteBuffer> prepareStoreObject(Map<String, String> attrs, int dataSize) {
        final ByteBuffer attrBuf = encodeAttributes(attrs);

        final int attrSize = attrBuf.limit();

        // The data starts after the 28-byte header and the encoded attributes. Example: 100
        // attribute bytes give a data offset of 128.
        final int dataOffs = 28 + attrSize;

        final ObjectHeader objHdr = new ObjectHeader(attrSize, attrs.size(), dataOffs, dataSize);

        // The header buffer is allocated during output (instead of the encoded attributes).
        return new Pair<ObjectHeader, ByteBuffer>(objHdr, attrBuf);
    }

    /**
     * Retrieves the contents of an object from the cache using extended file attributes.
     */
    private Pair<Map<String, String>, byte[]> fetchObjectXA(Path objPath)
        throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
    {
        try {
            Map<String, String> attrs = readAttributesXA(objPath);

            byte[] data = Files.readAllBytes(objPath);

            return new Pair<Map<String, String>, byte[]>(attrs, data);
        }
        catch (NoSuchFileException | FileNotFoundException e) {
            throw new CachedObjectNotFoundException(e, "FS cache: file %s not found", objPath);
        }
        catch (IOException e) {
            throw new FileCacheIOException(e, "FS cache: failed to read data from %s", objPath);
        }
    }

    /**
     * Retrieves the contents of an object stored with its header in the file.
     */
    private Pair<Map<String, String>, byte[]> fetchObject(Path objPath)
        throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
    {
        int r = 0;
        try (FileChannel channel = FileChannel.open(objPath)) {
            ++r;
            final ObjectHeader objHdr = readObjectHeader(objPath, channel);

            final Map<String, String> attrs = readAttributes(objPath, channel, objHdr);
            final byte[] data = readData(objPath, channel, objHdr);

            return new Pair<Map<String, String>, byte[]>(attrs, data);
        }
        catch (NoSuchFileException | FileNotFoundException e) {
            throw new CachedObjectNotFoundException(e, "FS cache: file %s not found", objPath);
        }
        catch (IOException e) {
            final String msg = (r == 0)
                ? "FS cache: can't open %s for reading"
                : "FS cache: failed to close %s after read";

            throw new FileCacheIOException(e, msg, objPath);
        }
    }

    /**
     * Copies the data of an object to a new file.
     */
    private void fetchObjectByCopy(Path objPath, Path dataPath, BooleanHolder dataCreated)
        throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
    {
        int r = 0;

        try (FileChannel channel = FileChannel.open(objPath)) {
            final long dataOffs;
            final long dataSize;
            if (m_useExtendedAttrs) {
                dataOffs = 0;
                ++r;
                dataSize = channel.size();
            }
            else {
                final ObjectHeader objHdr = readObjectHeader(objPath, channel);

                dataOffs = objHdr.dataOffs;
                dataSize = objHdr.dataSize;
            }

            r = 2;
            try (FileChannel outChannel =
                FileChannel.open(dataPath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE))
            {
                // Set immediately after creation, so that any later failure in the transfer
                // removes the new file.
                dataCreated.value = true;

                ++r;
                // transferTo may move fewer bytes than requested; a short transfer is treated as
                // an error.
                long n = channel.transferTo(dataOffs, dataSize, outChannel);

                if (n != dataSize) {
                    throw new FileCacheIOException(
                        "FS cache: failed to transfer all data from %s to %s (only %d out of %d bytes)",
                        objPath, dataPath, n, dataSize
                    );
                }

                ++r;
            }

            ++r;
        }
        catch (NoSuchFileException | FileNotFoundException e) {
            throw new CachedObjectNotFoundException(e, "FS cache: file %s not found", objPath);
        }
        catch (IOException e) {
            final String msg;

            switch (r) {
            case 0: msg = "FS cache: failed to open %1$s for reading"; break;
            case 1: msg = "FS cache: failed to get file size of %1$s"; break;
            case 2: msg = "FS cache: failed to create %2$s for writing"; break;
            case 3: msg = "FS cache: failed to transfer data of %1$s to %2$s"; break;
            case 4: msg = "FS cache: failed to close %2$s after writing"; break;
            case 5: msg = "FS cache: failed to close %1$s after reading"; break;
            default: msg = "FS cache; unexpected IO exception transfering %1$s to %2$s"; break;
            }

            throw new FileCacheIOException(e, msg, objPath, dataPath);
        }
    }

    /**
     * Used only if extended attributes are enabled.
     */
    private void fetchObjectByLink(Path objPath, Path dataPath, boolean symLink, BooleanHolder dataCreated)
        throws CachedObjectNotFoundException, FileCacheIOException
    {
        // Links expose the cache file itself. Only in XA mode does that file hold nothing but the
        // data; otherwise the header and attributes would precede it. setupCache drops the link
        // modes when extended attributes are disabled.
        if (!m_useExtendedAttrs) {
            throw new AssertionError();
        }

        try {
            if (!Files.exists(objPath)) {
                throw new CachedObjectNotFoundException("FS cache: file %s not found", objPath);
            }

            if (!symLink) {
                Files.createLink(dataPath, objPath);
            }
            else {
                Files.createSymbolicLink(dataPath, objPath);
            }

            dataCreated.value = true;
        }
        catch (NoSuchFileException | FileNotFoundException e) {
            throw new CachedObjectNotFoundException(e, "FS cache: file %s not found", objPath);
        }
        catch (IOException | UnsupportedOperationException e) {
            throw new FileCacheIOException(
                e,
                "FS cache: failed to create %slink %s referencing %s",
                symLink ? "symbolic " : "",
                dataPath,
                objPath
            );
        }
    }

    /**
     * Fetches raw object bytes from the cache, building the header from the extended attributes.
     */
    private byte[] fetchRawObjectXA(Path objPath)
        throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
    {
        int n = 0;
        try {
            final UserDefinedFileAttributeView view = getUserDefFileAttrView(objPath);

            final int objHdrOffs = 0;
            final int objHdrSize = 28;

            ++n;
            final int attrsOffs = objHdrOffs + objHdrSize;
            final int attrsSize = view.size(EXT_ATTR_NAME);

            ++n;
            try(FileChannel channel = FileChannel.open(objPath)) {
                ++n;
                final int dataOffs = attrsOffs + attrsSize;
                final long dataSizeLong = channel.size();
                // The raw object is the 28-byte header, the attributes and the data in one array.
                // It must fit an int-sized array. Example: 100 attribute bytes and 1000 data bytes
                // give dataOffs 128 and a total of 1128.
                final long totalSizeLong = dataOffs + dataSizeLong;
                if (totalSizeLong > Integer.MAX_VALUE) {
                    throw new FileCacheIOException("FS cache: object %s too large", objPath);
                }
                final int totalSize = (int)totalSizeLong;
                final int dataSize = (int)dataSizeLong;

                final byte[] rawObj = new byte[totalSize];
                final ByteBuffer bb = ByteBuffer.wrap(rawObj);

                bb.position(objHdrOffs).limit(objHdrOffs + objHdrSize);
                final ByteBuffer objHdrBuf = bb.slice();

                bb.position(attrsOffs).limit(attrsOffs + attrsSize);
                final ByteBuffer attrsBuf = bb.slice();

                bb.position(dataOffs).limit(dataOffs + dataSize);
                final ByteBuffer dataBuf = bb.slice();

                ++n;
                view.read(EXT_ATTR_NAME, attrsBuf);

                ++n;
                channel.read(dataBuf);

                // Flipped so countAttributes sees exactly the bytes read from the extended
                // attribute.
                attrsBuf.flip();
                int nattrs = countAttributes(objPath, attrsBuf);

                // Create the object header.
                new ObjectHeader(attrsSize, nattrs, dataOffs, dataSize).write(objHdrBuf);

                ++n;

                return rawObj;
            }
        }
        catch (NoSuchFileException | FileNotFoundException e) {
            throw new CachedObjectNotFoundException(e, "FS cache: file %s not found", objPath);
        }
        catch (IOException e) {
            final String msg;
            switch (n) {
            case 0: msg = "FS cache: failed to access extended attributes of %s"; break;
            case 1: msg = "FS cache: failed to get extended attribute size for %s"; break;
            case 2: msg = "FS cache: failed to open %s for reading"; break;
            case 3: msg = "FS cache: failed to get file size of %s"; break;
            case 4: msg = "FS cache: failed to read extended attribute from %s"; break;
            case 5: msg = "FS cache: failed to read data from %s"; break;
            case 6: msg = "FS cache: failed to close %s after reading"; break;
            default: msg = "FS cache: unexpected IO exception fetching %s"; break;
            }

            throw new FileCacheIOException(e, msg, objPath);
        }
    }

    /**
     * Fetches raw object bytes from the cache.
     */
    private byte[] fetchRawObject(Path objPath)
        throws CachedObjectNotFoundException, FileCacheIOException
    {
        int n = 0;
        try (FileChannel channel = FileChannel.open(objPath)) {
            ++n;
            long sizeLong = channel.size();
            // A size that doesn't survive the cast to int is too large for one byte array.
            if ((int)sizeLong != sizeLong) {
                throw new FileCacheIOException("FS cache: object %s too large", objPath);
            }

            ++n;
            int size = (int)sizeLong;
            byte[] rawObj = new byte[size];
            int r = channel.read(ByteBuffer.wrap(rawObj));

            if (r != sizeLong) {
                throw new FileCacheIOException(
                    "FS cache: incomplete read of %s (expected %d, got %d)",
                    objPath, sizeLong, r
                );
            }

            ++n;

            return rawObj;
        }
        catch (NoSuchFileException | FileNotFoundException e) {
            throw new CachedObjectNotFoundException(e, "FS cache: file %s not found", objPath);
        }
        catch (IOException e) {
            final String msg;

            switch (n) {
            case 0: msg = "FS cache: failed to open %s for reading"; break;
            case 1: msg = "FS cache: failed to get file size of %s"; break;
            case 2: msg = "FS cache: failed to read %s"; break;
            case 3: msg = "FS cache: failed to close %s after reading"; break;
            default: msg = "FS cache: unexpected IO exception fetching %s"; break;
            }

            throw new FileCacheIOException(e, msg, objPath);
        }
    }

    /**
     * Retrieves the attributes of an object with extended attributes.
     */
    private Map<String, String> getObjectAttributesXA(Path objPath)
        throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
    {
        return readAttributesXA(objPath);
    }

    /**
     * Retrieves the attributes of an object stored with its header in the file.
     */
    private Map<String, String> getObjectAttributes(Path objPath)
        throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
    {
        Map<String, String> attrs;
        int r = 0;
        try (FileChannel channel = FileChannel.open(objPath)) {
            ++r;
            ObjectHeader objHdr = readObjectHeader(objPath, channel);
            attrs = readAttributes(objPath, channel, objHdr);
        }
        catch (NoSuchFileException | FileNotFoundException e) {
            throw new CachedObjectNotFoundException(e, "FS cache: file %s not found", objPath);
        }
        catch (IOException e) {
            final String msg = (r == 0)
                ? "FS cache: can't open %s for reading"
                : "FS cache: failed to close %s after read";

            throw new FileCacheIOException(e, msg, objPath);
        }

        return attrs;
    }

    private void startCleaner(IGlobalFileCacheConfig config) {
        // No cleaner is needed if the cache size is unlimited.
        if (m_maxCacheSizeKB == Long.MAX_VALUE) return;

        try {
            m_cleanerThread.start();
        }
        catch (IllegalThreadStateException e) {
            log().err(e, "FS cache: failed to start cleaner thread");
            throw new AssertionError("cleaner thread already started", e);
        }
    }

    /**
     * Creates a file in the cache transferring object (or object part) data from a channel.
     *
     * The object is stored in an atomic way: i.e. other threads
     * and processes can't see an inconsistent view of the object.
     *
     * @param filePath the non-{@code null} path to a non-existing
     *  file being part of the file cache.
     * @param objHdr the header of the cached object, or {@code null} in
     *  case of raw file data.
     * @param attrBuf the attributes to serialize or {@code null} if
     *  there are none.
     * @param data the non-{@code null} object (part) data to be transferred.
     * @param size the size specifying how many bytes should
     *  be transferred from the data channel. The data channel must not
     *  contain less data than {@code size}.
     * @return {@code true} if the object data (and metadata) has been
     *  stored successfully, {@code false} if a file with the
     *  specified path already existed in the cache.
     * @throws FileCacheIOException if the object isn't stored successfully
     *  for some reason (e.g. out of space).
     */
    private boolean atomicCreate(Path filePath, ObjectHeader objHdr, ByteBuffer attrBuf, ReadableByteChannel data, int size)
            throws FileCacheIOException
    {
        final Path parentDir = filePath.getParent();

        Path tmpFile = writeObject(parentDir, filePath, objHdr, attrBuf, data, size, null);

        return renameTemporary(tmpFile, filePath);
    }

    /**
     * Writes a temporary file in the given directory transferring object (or object part) data from a channel.
     * If {@code fileDigest} is given, the data is fed to it as well.
     * @return the path of the temporary file.
     */
    private Path writeObject(Path parentDir, Path filePath, ObjectHeader objHdr,
            ByteBuffer attrBuf, ReadableByteChannel data, int size,
            MessageDigest fileDigest)
            throws FileCacheIOException
    {
        Path tmpFile = null;

        try {
            final String objName = (filePath != null) ? filePath.getFileName().toString() : "";

            try {
                tmpFile = Files.createTempFile(parentDir, objName, "");

                if (filePath == null) {
                    // temporary object file
                    filePath = tmpFile;
                }
            }
            catch (IOException e) {
                throw new FileCacheIOException(e, "FS cache: failed to create temporary file in %s", parentDir);
            }

            int r = 0;
            try(FileChannel out = FileChannel.open(tmpFile, StandardOpenOption.WRITE)) {
                if (attrBuf != null) {
                    if (m_useExtendedAttrs) {
                        r = 1;
                        UserDefinedFileAttributeView attrView = getUserDefFileAttrView(tmpFile);
                        attrView.write(EXT_ATTR_NAME, attrBuf);
                    }
                    else {
                        final ByteBuffer objHdrBuf = ByteBuffer.allocate(28);
                        objHdr.write(objHdrBuf);
                        objHdrBuf.flip();

                        r = 2;
                        // Write header and attributes.
                        out.write(new ByteBuffer[] {objHdrBuf, attrBuf});
                    }
                }

                // Write data.
                r = 3;
                long transferred;
                if (fileDigest != null) {
                    transferred = 0;
                    ByteBuffer buffer = ByteBuffer.allocate(8192);
                    for (;;) {
                        // Each read is limited to the bytes still missing, so no more than size
                        // bytes are consumed. Example: 20000 bytes are read as 8192, 8192 and
                        // 3616. An early end of the channel leaves transferred below size, which
                        // fails below.
                        if (transferred == size) break;
                        buffer.clear();
                        if (buffer.remaining() > size - transferred) {
                            buffer.limit((int)(size - transferred));
                        }
                        if (data.read(buffer) == -1) break;

                        buffer.flip();
                        fileDigest.update(buffer);

                        // MessageDigest.update consumes the buffer, so it is rewound to write the
                        // same bytes out.
                        buffer.rewind();
                        transferred += buffer.remaining();
                        // A single channel write may be partial; it is repeated until the buffer
                        // is drained.
                        for (; buffer.hasRemaining(); ) out.write(buffer);
                    }
                }
                else {
                    // Data goes after whatever was written before. That is 28 + attrSize bytes
                    // with a header, and 0 in XA mode, where attributes live in the extended
                    // attribute.
                    transferred = out.transferFrom(data, out.position(), size);
                }

                if (transferred != size) {
                    throw new FileCacheIOException(
                        "FS cache: failed to transfer all data to %s (only %d out of %d bytes)",
                        filePath, transferred, size
                        );
                }

                // Files created without a header, such as the 'inserted' and 'cleaned' counters,
                // keep write permission. They are opened READ/WRITE right after creation.
                if (objHdr != null && m_isPosixFileStore) {
                    r = 4;
                    // Only cache objects are made read-only.
                    Files.setPosixFilePermissions(tmpFile, POSIX_OBJ_PERMS);
                }

                r = 5;
            } catch (IOException e) {
                final String msg;
                switch (r) {
                case 0: msg = "FS cache: failed to open %s"; break;
                case 1: msg = "FS cache: failed to write extended attributes to %s"; break;
                case 2: msg = "FS cache: failed to write head and attributes to %s"; break;
                case 3: msg = "FS cache: failed to transfer data to %s"; break;
                case 4: msg = "FS cache: failed to set permissions of %s"; break;
                case 5: msg = "FS cache: failed to close %s after write"; break;
                default: msg = "FS cache: unexpected IO exception storing %s"; break;
                }

                throw new FileCacheIOException(e, msg, tmpFile);
            }

            return tmpFile;
        }
        catch (Throwable e1) {
            // Any failure, including unchecked ones, removes the temporary file so no half-written
            // file stays in the cache directory. A non-I/O failure of the delete is attached to
            // the original exception.
            if (tmpFile != null) {
                try {
                    Files.delete(tmpFile);
                } catch (IOException e2) {
                    log().warn(e2, "FS cache: failed to delete %s", tmpFile);
                } catch (Throwable e2) {
                    e1.addSuppressed(e2);
                }
            }

            throw e1;
        }
    }

    private boolean renameTemporary(Path tmpFile, Path filePath) throws FileCacheIOException {
        try {
            // Without REPLACE_EXISTING the move fails if the target exists, so the first stored
            // copy of an object wins. The losing temporary file is deleted in the finally block.
            Files.move(tmpFile, filePath);
            // Cleared only on success, so the finally block deletes the temporary file on both
            // failure paths.
            tmpFile = null;
        }
        catch (FileAlreadyExistsException e) {
            // The object already exists in the cache.
            return false;
        }
        catch (IOException e) {
            String msg = String.format(
                "FS cache: failed to rename %s to %s",
                tmpFile, filePath
            );

            throw new FileCacheIOException(e, msg);
        }
        finally {
            if (tmpFile != null) {
                try {
                    Files.delete(tmpFile);
                }
                catch (IOException e) {
                    log().warn(e, "FS cache: failed to delete %s", tmpFile);
                }
            }
        }

        return true;
    }

    /**
     * Updates last modified time of the file at the specified
     *  {@code filePath} to current system time (with file system
     *  time offset adjustment).
     * @param filePath the path of the cached object to process.
     * @param mustExist {@code false} means that the object not being
     *  found is not an exceptional condition; {@code false} is returned then
     *  instead of throwing an exception.
     * @return {@code true} if the touch operation executed successfully,
     *  {@code false} if the operation failed because the file didn't exist.
     * @throws FileCacheIOException if the setting of the file time fails
     *  for any other reason or the file doesn't exist although it must.
     */
    private boolean touchObject(Path filePath, boolean mustExist) throws FileCacheIOException {
        // The file time is written in file system time, so that mod times compare consistently
        // with files created directly on the store.
        FileTime time = FileTime.fromMillis(System.currentTimeMillis() + m_FSTimeOffs);
        try {
            Files.setLastModifiedTime(filePath, time);
            return true;
        }
        catch (IOException e) {
            if (e instanceof NoSuchFileException && !mustExist) return false;
            throw new FileCacheIOException(e, "FS cache: failed to touch %s", filePath);
        }
    }

    private void cleanupCleaner() {
        try {
            if (m_cleanerLock != null) {
                try {
                    m_cleanerLock.release();
                    m_cleanerLock = null;
                }
                catch (IOException e) {
                    log().err(e, "FS cache cleaner: failed to unlock %s", m_cleanedPath);
                }
            }

            if (m_cleanedFile != null) {
                try {
                    m_cleanedFile.close();
                    m_cleanedFile = null;
                }
                catch (IOException e) {
                    log().err(e, "FS cache cleaner: failed to close %s", m_cleanedPath);
                }
            }
        }
        finally {
            m_cleanerLock = null;
            if (m_cleanedFile != null) {
                // Reached with a non-null channel only if the close above failed. Close is tried
                // once more, and the field is cleared in any case.
                try {
                    m_cleanedFile.close();
                }
                catch (IOException e) {
                    log().debug(e);
                }
                finally {
                    m_cleanedFile = null;
                }
            }
        }
    }

    /**
     * Becomes the only active cleaner.
     *
     * The way it tries to be the only active cleaner is through polling acquisition of a file lock
     * on the {@code cleaned} file. If the file can't be locked because it is already locked by
     * another cleaner process the method sleeps for a while before trying to lock the file again.
     * The method succeeds as soon as it can lock the *cleaned* file.
     *
     * If the method fails the 'cleaned' file is closed.
     *
     * @throws InterruptedException the thread waiting for the lock failed because was interrupted
     * @throws IOException the locking fails due to a 'regular' IO exception
     */
    private void becomeActiveCleaner() throws InterruptedException, IOException {
        boolean lockAcquired = false;
        long nextLock = System.currentTimeMillis() + LOCK_INTERVAL;
        try{
            while (m_cleanerLock == null) {
                try {
                    Thread.sleep(30 * 1000);
                }
                catch (InterruptedException e) {
                    log().err("FS cache cleaner: interrupted waiting to become active cleaner");
                    throw e;
                }

                // Locks held by this instance are kept alive while another process is cleaning.
                if (m_sharedCache) {
                    long time = System.currentTimeMillis();
                    if (time >= nextLock) {
                        nextLock = time + LOCK_INTERVAL;
                        refreshLocks();
                    }
                }

                try {
                    // tryLock returns null while another process holds the lock, so the loop keeps
                    // polling every 30 seconds. The first attempt happens only after the first
                    // sleep.
                    m_cleanerLock = m_cleanedFile.tryLock();
                }
                catch (IOException e) {
                    log().err(e, "FS cache cleaner: failed to lock %s", m_cleanedPath);
                    throw e;
                }
            }

            lockAcquired = true;
        }
        finally {
            // On failure the 'cleaned' file is closed and cleared, so the cleanup in runCleaner
            // finds nothing left to release.
            if (!lockAcquired && m_cleanerLock == null) {
                try {
                    m_cleanedFile.close();
                }
                catch (IOException e) {
                    log().debug(e);
                }

                m_cleanedFile = null;
            }
        }
    }

    /**
     * Computes cleaner target.
     *
     * @return the target KB the cleaner process should decrease the cache size by.
     *
     * @throws IOException reading the 'inserted' or 'cleaned' file or locking fails
     */
    private long computeCleanerTarget() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);

        long currentTotalSizeKB, totalDeletedSizeKB;

        try {
            // In shared mode the cleaning lock may use file locking and lock()/unlock()
            //  may throw ReadWriteFileLockException wrapping an IOException.
            final Lock insertedFileLock = m_sharedCache ? m_cleaningLock.readLock() : m_insertedLock;

            insertedFileLock.lock();
            try {
                buffer.position(0);
                if (m_insertedFile.read(buffer, 0) != Long.BYTES) throw new IOException("short read");
                currentTotalSizeKB = buffer.getLong(0);
            }
            catch (IOException e) {
                log().err("FS cache cleaner: failed to read %s", m_insertedPath);
                throw e;
            }
            finally {
                insertedFileLock.unlock();
            }
        }
        catch (ReadWriteFileLockException e) {
            // Lock and unlock on a file-backed lock report I/O failures wrapped in
            // ReadWriteFileLockException. The cause is rethrown as the IOException of this method.
            throw e.getCause();
        }

        try {
            buffer.position(0);
            if (m_cleanedFile.read(buffer, 0) != Long.BYTES) throw new IOException("short read");
            totalDeletedSizeKB = buffer.getLong(0);
        }
        catch (IOException e) {
            log().err("FS cache cleaner: failed to read %s", m_cleanedPath);
            throw e;
        }

        // The cache size is the difference of the two running totals. Example: 200000 KB inserted,
        // 60000 KB cleaned and a maximum of 131072 KB give a target of 8928 KB. Any value at or
        // below zero means no cleaning is needed.
        return Math.max(currentTotalSizeKB - totalDeletedSizeKB - m_maxCacheSizeKB, 0);
    }

    private Collection<FileInfo> buildCleanerList(long cleanerTargetKB) throws IOException {
        // Directory walk.
        try {
            CleanerListBuilder builder = new CleanerListBuilder(cleanerTargetKB);
            Files.walkFileTree(m_objectDir, builder);
            return builder.getCleanerList();
        }
        catch (IOException e) {
            log().err("FS cache cleaner: failed to list entries of %s", m_objectDir);
            throw e;
        }
    }

    private void processCleanerList(Collection<FileInfo> clList) throws IOException {
        final long currentTime = System.currentTimeMillis();

        final Lock lock = m_cleaningLock.writeLock();
        try {
            for (FileInfo fileInfo: clList) {
                final FileCacheId cacheId = fileInfo.cacheId;

                final Path filePath = cacheIdToPath(cacheId);
                // The write lock is held for each file separately, covering the check, the delete
                // and the counter update. Readers and mutators hold the read lock, so an object
                // can't vanish while they use it, and the cleaner doesn't block them for the whole
                // list.
                lock.lock();
                try {
                    // The lock map is checked again under the write lock, because an object may
                    // have been locked after the cleaner list was built.
                    if (!m_sharedCache) {
                        synchronized (m_currLocks) {
                            if (m_currLocks.containsKey(cacheId)) continue;
                        }
                    }
                    else {
                        long lastModified = Files.getLastModifiedTime(filePath).toMillis();

                        // Converts the file time back to system time before comparing it with
                        // currentTime.
                        lastModified -= m_FSTimeOffs;

                        // Touched recently, possibly locked by another user of the shared cache.
                        if (lastModified + LOCK_TIMEOUT >= currentTime) continue;
                    }

                    Files.delete(filePath);

                    // Only the process holding the file lock on 'cleaned' runs this loop, so this
                    // read-modify-write needs no further locking.
                    updateCleanerFile(fileInfo.sizeKB);
                }
                catch (IOException e) {
                    log().err(e, "FS cache cleaner: failed to process %s", filePath);
                }
                finally {
                    lock.unlock();
                }
            }
        }
        catch (ReadWriteFileLockException e) {
            throw e.getCause();
        }
    }

    private Path cacheIdToPath(FileCacheId cacheId) {
        try {
            return cacheIdToPath(cacheId, false);
        }
        catch (FileCacheIOException e) {
            throw new AssertionError(e);
        }
    }

    private Path cacheIdToPath(FileCacheId cacheId, boolean createDirs) throws FileCacheIOException {
        // cacheId.toCharacters() returns the characters of the hex-representation of the cache ID.
        char[] hexID = cacheId.toCharacters();

        Path objPath = m_objectDir;
        // The 32 hex characters of the ID are split 2/2/28 into two directory levels and a file
        // name. An ID starting "0a1b" maps to objects/0a/1b/ followed by the remaining 28
        // characters.
        objPath = objPath.resolve(new String(hexID, 0, 2));
        if (createDirs) ensureDirectoryExists(objPath);
        objPath = objPath.resolve(new String(hexID, 2, 2));
        if (createDirs) ensureDirectoryExists(objPath);
        objPath = objPath.resolve(new String(hexID, 4, 28));

        return objPath;
    }

    /**
     * Inverse of cacheIdToPath. It reads exactly 32 hex digits from the last three name elements
     * and requires that all three elements are used up completely. Any other file under the object
     * directory yields null and is ignored by the cleaner.
     */
    private FileCacheId pathToCacheId(Path p) {
        int nelm = p.getNameCount() ;
        if (nelm < 3) return null;

        // 2+2+28 hex digits of the cache ID in the last three path elements.
        byte[] id = new byte[16];
        int elm = nelm - 3;
        int n = 0, clen = 0, m = 0;
        String name = "";

        for (int cid = 0; cid < 32; ++cid) {
            while (n >= clen) {
                if (elm >= nelm) return null;
                name = p.getName(elm++).toString();
                clen = name.length();
                n = 0;
            }

            int d = Character.digit(name.charAt(n++), 16);
            if (d == -1) return null;

            // An even digit index supplies the high nibble and an odd index the low nibble. For
            // example, "a5" gives the byte 0xa5 at id[cid / 2].
            if ((cid & 1) == 0) m = d << 4;
            else {
                m |= d;
                id[cid >>> 1] = (byte)m;
            }
        }

        if (elm == nelm && n == clen) return new FileCacheId(id);
        return null;
    }

    private void storeObjectImpl(FileCacheId cacheId, ObjectHeader objHdr, ByteBuffer attrBuf,
        ReadableByteChannel dataIn, Flags<StoreObjectFlag> fl) throws FileCacheIOException
    {
        // Creates the two directory levels on demand before the object is written.
        Path filePath = cacheIdToPath(cacheId, true);

        try (MutatorLock lock = new MutatorLock(true)) {
            boolean created = atomicCreate(filePath, objHdr, attrBuf, dataIn, objHdr.dataSize);
            // Both the extended attribute write and the gathering write consume attrBuf
            // completely.
            assert attrBuf.remaining() == 0;

            // An object already present is only touched. The 'inserted' total is raised only for
            // newly created files, so it counts only data that actually landed in the cache.
            if (!created) {
                touchObject(filePath, true);
            }
            else {
                updateInserterFile(objHdr);
            }

            if (fl.test(StoreObjectFlag.Lock)) incrementLockCount(cacheId, 1);
        }
    }

    private Pair<URI, FileCacheId> storeObjectImpl(ObjectHeader objHdr, ByteBuffer attrBuf,
        ReadableByteChannel dataIn, Flags<StoreObjectFlag> fl) throws FileCacheIOException
    {
        try (MutatorLock lock = new MutatorLock(true)) {
            MessageDigest messageDigest = Util.gNewMD5MessageDigest();

            // The file is first written into the object directory under a temporary name, because
            // the ID isn't known until the MD5 digest of the data is complete.
            Path tmpFile = writeObject(m_objectDir, null, objHdr, attrBuf, dataIn, objHdr.dataSize, messageDigest);
            assert attrBuf.remaining() == 0;

            // The import URI is derived from the MD5 digest of the data.
            URI objURI = IFileCache.newImportURI(new Digest(messageDigest));
            FileCacheId cacheId = makeCacheId(objURI);

            Path filePath = cacheIdToPath(cacheId, true);
            // The object directory and the target share one file system, so the move is a rename
            // and other threads or processes never see a partly written object.
            if (!renameTemporary(tmpFile, filePath)) {
                touchObject(filePath, true);
            }
            else {
                updateInserterFile(objHdr);
            }

            if (fl.test(StoreObjectFlag.Lock)) incrementLockCount(cacheId, 1);
            return new Pair<URI, FileCacheId>(objURI, cacheId);
        }
    }

    private ObjectHeader readObjectHeader(Path objPath, FileChannel channel)
        throws FileCacheIOException, FileCacheInconsistencyException
    {
        final long objSizeLong;
        try {
            objSizeLong = channel.size();

            if ((int)objSizeLong != objSizeLong) {
                throw new FileCacheIOException("FS cache: object %s too large", objPath);
            }
        }
        catch (IOException e) {
            throw new FileCacheIOException(e, "FS cache: failed to get size of object %s", objPath);
        }

        final ByteBuffer buffer = ByteBuffer.allocate(28);
        try {
            // The header occupies the first 28 bytes of the file. Anything shorter is reported as
            // an I/O error, not as inconsistency.
            int readSize = channel.read(buffer, 0);
            if (readSize != 28) {
                throw new FileCacheIOException(
                    "FS cache: incomplete read of object header of %s (got only %d bytes)", objPath, readSize
                );
            }
        }
        catch (IOException e) {
            throw new FileCacheIOException(e, "FS cache: error reading object header from %s", objPath);
        }
        buffer.flip();

        ObjectHeader objHdr = new ObjectHeader();
        objHdr.read(buffer);

        objHdr.validate(objPath, objSizeLong);

        return objHdr;
    }

    private Map<String, String> readAttributesXA(Path objPath)
        throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
    {
        UserDefinedFileAttributeView view = null;
        ByteBuffer buffer = null;
        try {
            view = getUserDefFileAttrView(objPath);
            int size = view.size(EXT_ATTR_NAME);
            buffer = ByteBuffer.allocate(size);
            view.read(EXT_ATTR_NAME, buffer);
        }
        catch (NoSuchFileException | FileNotFoundException e) {
            throw new CachedObjectNotFoundException(e, "FS cache: file %s not found", objPath);
        }
        catch (IOException e) {
            final String msg;

            if (view == null) msg = "FS cache: failed to access extended attributes of %s";
            else if (buffer == null) msg = "FS cache: failed to get extended attribute size for %s";
            else msg = "FS cache: failed to read extended attribute from %s";

            throw new FileCacheIOException(e, msg, objPath);
        }
        buffer.flip();

        // -1 is passed because in XA mode no header records the attribute count.
        return decodeAttributes(objPath, buffer, -1);
    }

    private Map<String, String> readAttributes(Path objPath, FileChannel channel, ObjectHeader objHdr)
        throws FileCacheIOException, FileCacheInconsistencyException
    {
        final ByteBuffer buffer = ByteBuffer.allocate(objHdr.attrSize);
        try {
            int n = channel.read(buffer, objHdr.attrOffs);
            if (n != objHdr.attrSize) {
                throw new FileCacheIOException(
                    "FS cache: incomplete read of attributes from %s (got only %d out of %d bytes)",
                    objPath, n, objHdr.attrSize
                );
            }
        }
        catch (IOException e) {
            throw new FileCacheIOException(e, "FS cache: error reading attributes from %s", objPath);
        }
        buffer.flip();

        return decodeAttributes(objPath, buffer, objHdr.numAttr);
    }

    private byte[] readData(Path objPath, FileChannel channel, ObjectHeader objHdr) throws FileCacheIOException {
        try {
            final byte[] data = new byte[objHdr.dataSize];
            int n = channel.read(ByteBuffer.wrap(data), objHdr.dataOffs);
            if (n != objHdr.dataSize) {
                throw new FileCacheIOException(
                    "FS cache: incomplete read of data from %s (got only %d out of %d bytes)",
                    objPath, n, objHdr.dataSize
                );
            }
            return data;
        }
        catch (IOException e) {
            throw new FileCacheIOException(e, "FS cache: error reading data from %s", objPath);
        }
    }

    private void updateInserterFile(ObjectHeader objHdr) throws FileCacheIOException {
        int newSize = 0;
        if (m_useExtendedAttrs) {
            // In XA mode the attributes and data are sized separately; otherwise the whole file
            // (header, attributes and data) is sized. The cleaner's size estimate in visitFile
            // follows the same split.
            newSize = toKiloByte(objHdr.attrSize) + toKiloByte(objHdr.dataSize);
        }
        else {
            newSize = toKiloByte(objHdr.dataOffs + objHdr.dataSize);
        }
        long totalSizeKB;

        // In case of a shared cache the caller holds the exclusive cleaning lock.
        if (m_insertedLock != null) {
            m_insertedLock.lock();
        }

        try {
            final ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);

            try {
                int n = m_insertedFile.read(buffer, 0);
                if (n != Long.BYTES) throw new IOException("short read");

                totalSizeKB = buffer.getLong(0);
                totalSizeKB += newSize;
            }
            catch (IOException e) {
                throw new FileCacheIOException(e, "FS cache: failed to read %s", m_insertedPath);
            }

            // Write the new value
            try {
                buffer.putLong(0, totalSizeKB);
                buffer.position(0);
                m_insertedFile.write(buffer, 0);
            }
            catch (IOException e) {
                throw new FileCacheIOException(e, "FS cache: failed to write %s", m_insertedPath);
            }
        } finally {
            if (m_insertedLock != null) {
                m_insertedLock.unlock();
            }
        }
    }

    private void updateCleanerFile(int deltaKB) throws IOException {
        long totalDeletedSizeKB;

        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        try {
            int n = m_cleanedFile.read(buffer, 0);
            if (n != Long.BYTES) throw new IOException("short read");
            totalDeletedSizeKB = buffer.getLong(0);
            totalDeletedSizeKB += deltaKB;
        }
        catch (IOException e) {
            log().err("FS cache cleaner: failed to read %s", m_cleanedPath);
            throw e;
        }

        try {
            buffer.putLong(0, totalDeletedSizeKB);
            buffer.position(0);
            m_cleanedFile.write(buffer, 0);
        }
        catch (IOException e) {
            log().err("FS cache cleaner: failed to write %s", m_cleanedPath);
            throw e;
        }
    }

    /**
     * @return {@code true} if the object wasn't locked before.
     */
    private boolean incrementLockCount(FileCacheId cacheId, int incr) {
        assert incr > 0;

        boolean firstLock;
        synchronized (m_currLocks) {
            Integer count = m_currLocks.get(cacheId);
            int oldCount = (count != null) ? count : 0;
            m_currLocks.put(cacheId, oldCount + incr);
            // The entry is created on the first lock, so a key is present exactly while the count
            // is positive.
            firstLock = oldCount == 0;
        }

        return firstLock;
    }

    /**
     * @return {@code true} if the object's last lock has been removed.
     */
    private boolean decrementLockCount(FileCacheId cacheId, int decr) {
        synchronized (m_currLocks) {
            Integer count = m_currLocks.get(cacheId);
            if (count == null) {
                log().debug("FS cache: object to unlock hasn't been locked");
                return false;
            }

            int newCount = count - decr;
            // Decrementing more than is held doesn't fail: the entry is removed and the mismatch
            // is only logged.
            if (newCount > 0) {
                m_currLocks.put(cacheId, newCount);
                return false;
            }

            if (newCount < 0) {
                log().debug("FS cache: object to unlock has insufficient locks");
            }

            m_currLocks.remove(cacheId);
            return true;
        }
    }

    /**
     * Touches all objects locked by this instance.
     */
    private void refreshLocks() {
        FileTime time = FileTime.fromMillis(System.currentTimeMillis() + m_FSTimeOffs);

        ArrayList<FileCacheId> cacheIds;
        synchronized (m_currLocks) {
            // The keys are copied so the file touches run without holding the monitor that lockers
            // and the cleaner also use.
            cacheIds = new ArrayList<>(m_currLocks.keySet());
        }

        for (FileCacheId cacheId : cacheIds) {
            Path filePath = cacheIdToPath(cacheId);
            try {
                Files.setLastModifiedTime(filePath, time);
            }
            catch (IOException e) {
                log().err(e, "FS cache cleaner: failed to touch %s", filePath);
            }
        }
    }

    private static UserDefinedFileAttributeView getUserDefFileAttrView(Path path)
        throws NoSuchFileException, IOException
    {
        UserDefinedFileAttributeView view = Files.getFileAttributeView(path, UserDefinedFileAttributeView.class);
        // A null view is reported as NoSuchFileException for a missing file, so callers can map it
        // to CachedObjectNotFoundException.
        if (view == null) {
            if (!Files.exists(path)) {
                throw new NoSuchFileException(path.toString());
            }
            throw new IOException("user-defined file attribute view not available");
        }

        return view;
    }

    private static void ensureDirectoryExists(Path dir) throws FileCacheIOException {
        if (!Files.isDirectory(dir)) {
            try {
                Files.createDirectory(dir);
            }
            catch (IOException e) {
                // The directory may have been created concurrently.
                if (!(e instanceof FileAlreadyExistsException) || !Files.isDirectory(dir)) {
                    throw new FileCacheIOException(e, "can't create directory %s", dir);
                }
            }
        }
    }

    /**
     * Scope-bound hold of the cleaning lock for cache operations, used with try-with-resources.
     * Lock failures of the file-backed lock are reported as FileCacheIOException.
     */
    private final class MutatorLock implements AutoCloseable {
        private final Lock m_lock;

        MutatorLock(boolean exclRequired) throws FileCacheIOException {
            final ReadWriteLock cleaningLock = m_cleaningLock;
            // In non-shared mode even mutators take only the read lock, so stores run
            // concurrently. The 'inserted' counter is then guarded by m_insertedLock instead. In
            // shared mode stores take the exclusive lock, which also guards the counter across
            // processes.
            final boolean exclAcquired = m_sharedCache && exclRequired;

            // In shared mode a mutator needing exclusivity takes the write lock; every other case
            // takes the read lock.
            m_lock = exclAcquired ? cleaningLock.writeLock() : cleaningLock.readLock();
            try {
                m_lock.lock();
            }
            catch (ReadWriteFileLockException e) {
                throw new FileCacheIOException(
                    e.getCause(),
                    "failed to acquire %s cleaning lock",
                    exclAcquired ? "exclusive" : "shared"
                );
            }
        }

        @Override
        public void close() throws FileCacheIOException {
            try {
                m_lock.unlock();
            }
            catch (ReadWriteFileLockException e) {
                throw new FileCacheIOException(e.getCause(), "failed to release cleaning lock");
            }
        }
    }

    /**
     * Record representing a file in the cache directory.
     */
    private final static class FileInfo implements Comparable<FileInfo> {
        /**
         * Age and size of one cleaner candidate. Ages use the 65.5-second units from visitFile.
         */
        final int age;
        final int sizeKB;
        final FileCacheId cacheId;

        FileInfo(int age, int sizeKB, FileCacheId cacheId) {
            this.age = age;
            this.sizeKB = sizeKB;
            this.cacheId = cacheId;
        }

        @Override
        public int compareTo(FileInfo other) {
            // Orders by ascending age, and for equal ages by descending size. This puts the
            // youngest and, among those, the largest entry at the head of the PriorityQueue.
            int result = age - other.age;
            if (result == 0) result = other.sizeKB - sizeKB;
            return result;
        }
    }

    /**
     * Walks the object directory and collects the oldest unlocked files whose sizes together reach
     * the cleaner target.
     */
    private final class CleanerListBuilder extends SimpleFileVisitor<Path> {
        private final long m_cleanerTargetKB;

        private final long m_currTime;

        /**
         * The maximum modification time (with file system time offset
         *  adjustment) of object files to be cleaned.
         */
        private final long m_maxModTime;

        /**
         * Cleaner priority queue.
         * The youngest entry is put at the queue head.
         */
        private final PriorityQueue<FileInfo> m_clList;

        /**
         * The current minimum age of all entries in the cleaner list.
         */
        private int m_minClListEntryAge;

        /**
         * The current total size in KB of all entries in cleaner list.
         * This is the sum of all sizes in |m_clList|.
         */
        private int m_clListSizeKB;

        /**
         * The object visit counter used for throttling CPU
         *  consumption.
         */
        private int m_throttleCnt;

        CleanerListBuilder(long cleanerTargetKB) {
            assert cleanerTargetKB > 0;

            m_cleanerTargetKB = cleanerTargetKB;

            m_currTime = System.currentTimeMillis() + m_FSTimeOffs;
            // In shared mode only files untouched for LOCK_TIMEOUT are candidates. In non-shared
            // mode every unlocked file is.
            m_maxModTime = m_sharedCache ? m_currTime - LOCK_TIMEOUT : m_currTime;

            m_clList = new PriorityQueue<FileInfo>();
            m_minClListEntryAge = Integer.MAX_VALUE;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
            // Sleeps half the number of files visited, in ms, once that reaches 100 ms. That is
            // after at least 200 visits. Example: with a count of 250 the walk sleeps 125 ms and
            // the count drops to 0. An interrupt only shortens the pause; the walk goes on.
            int t = m_throttleCnt >>> 1;
            if (t >= 100) {
                try {
                    Thread.sleep(t);
                }
                catch (InterruptedException e) {
                    // Ignore.
                }
                m_throttleCnt -= t << 1;
            }

            return super.preVisitDirectory(path, attrs);
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
            ++m_throttleCnt;

            // Directories and other non-regular entries are never cleaned.
            if (!attrs.isRegularFile()) return FileVisitResult.CONTINUE;

            long lastModified = attrs.lastModifiedTime().toMillis();
            long modTimeAdjust = m_currTime - lastModified;
            // Age is measured in units of 65536 ms, about 65.5 seconds, and truncated to an int.
            // For example, a file modified 10 minutes ago gives 600000 >> 16 = 9. A modification
            // time ahead of the adjusted current time gives a negative age.
            int age = (int)(modTimeAdjust >> 16);

            // Once the list already meets the target, a file younger than every listed entry could
            // only be dropped again, so it is skipped before the more expensive ID parsing.
            if (m_clListSizeKB >= m_cleanerTargetKB && age < m_minClListEntryAge) {
                return FileVisitResult.CONTINUE;
            }

            FileCacheId cacheId = pathToCacheId(path);
            if (cacheId == null) return FileVisitResult.CONTINUE;

            // In non-shared mode only this instance's lock map can protect an object.
            if (!m_sharedCache) {
                synchronized (m_currLocks) {
                    if (m_currLocks.containsKey(cacheId)) return FileVisitResult.CONTINUE;
                }
            }
            else if (lastModified > m_maxModTime) {
                // Touched recently, possibly locked by another user of the shared cache.
                return FileVisitResult.CONTINUE;
            }

            // For XA objects the attribute size is added separately, matching what
            // updateInserterFile counted for the object.
            int sizeKB = toKiloByte(attrs.size());
            if (m_useExtendedAttrs) {
                try {
                    UserDefinedFileAttributeView view = getUserDefFileAttrView(path);
                    sizeKB += toKiloByte(view.size(EXT_ATTR_NAME));
                }
                catch (IOException e) {
                    // Ignore the exception, just estimate the attribute size.
                    ++sizeKB;
                }
            }

            FileInfo fi = new FileInfo(age, sizeKB, cacheId);
            m_clList.add(fi);

            int clListSizeKB = m_clListSizeKB + sizeKB;

            // Drop the youngest entries as long as the rest still meets the target.
            FileInfo o = m_clList.element();
            // The queue head is the youngest entry, and among entries of equal age the largest
            // one. Heads are dropped while the remaining entries still reach the target, so the
            // list keeps mostly the oldest files. Example with a target of 100 KB: the entries
            // (age 20, 60 KB) and (age 30, 50 KB) are listed, and (age 12, 30 KB) is added, giving
            // 140 KB. Dropping the 30 KB head leaves 110 KB, which still meets the target.
            // Dropping the 60 KB entry next would leave 50 KB, so the loop stops there. The queue
            // never runs empty: with one entry left the remainder is 0, and the target is always
            // positive.
            while (clListSizeKB - o.sizeKB >= m_cleanerTargetKB) {
                clListSizeKB -= o.sizeKB;
                m_clList.remove();
                o = m_clList.element();
            }
            m_minClListEntryAge = o.age;
            m_clListSizeKB = clListSizeKB;

            return FileVisitResult.CONTINUE;
        }

        Collection<FileInfo> getCleanerList() {
            return m_clList;
        }
    }

    /**
     * An object whose attributes live in an extended attribute and whose file holds only the data.
     * The attributes are read eagerly, and the data channel stays open until close.
     */
    private final class CacheObjectXA implements IFileCacheObject {
        private final FileCacheId m_cacheId;
        private final Path m_path;
        private final Map<String, String> m_attrs;
        private final FileChannel m_dataChannel;
        private final int m_dataSize;

        CacheObjectXA(FileCacheId cacheId, Path objPath)
            throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
        {
            m_cacheId = cacheId;
            m_path = objPath;

            m_attrs = readAttributesXA(objPath);

            FileChannel channel = null;
            try {
                try {
                    channel = FileChannel.open(objPath);

                    long longSize = channel.size();
                    if (longSize > Integer.MAX_VALUE) {
                        throw new FileCacheIOException("FS cache: object %s too large", cacheId);
                    }
                    m_dataSize = (int)longSize;
                }
                catch (IOException e) {
                    String msg = (channel == null)
                        ? "FS cache: failed to open %s for reading"
                        : "FS cache: failed to get file size of %s";

                    throw new FileCacheIOException(e, msg, cacheId);
                }
            }
            catch (Throwable e1) {
                if (channel != null) {
                    // The channel is closed before rethrowing, so a failed constructor leaves no
                    // open file behind.
                    Util.gCatchAll(e1, channel::close);
                }
                throw e1;
            }
            m_dataChannel = channel;
        }

        public void close() throws IOException {
            m_dataChannel.close();
        }

        public FileCacheId getCacheId() {
            return m_cacheId;
        }

        public Map<String, String> getAttributes() throws FileCacheInconsistencyException {
            return Collections.unmodifiableMap(m_attrs);
        }

        public String getAttribute(String key) throws FileCacheInconsistencyException {
            return m_attrs.get(key);
        }

        public byte[] getData() throws FileCacheIOException {
            try {
                ByteBuffer bb = ByteBuffer.allocate(m_dataSize);

                // The positional read advances the buffer position.
                while (bb.hasRemaining() && m_dataChannel.read(bb, bb.position()) != -1) {
                }

                if (bb.hasRemaining()) {
                    throw new FileCacheIOException("FS cache: unexpected EOF reading %s", m_cacheId);
                }

                return bb.array();
            }
            catch (IOException e) {
                throw new FileCacheIOException(e, "FS cache: reading from %s failed", m_cacheId);
            }
        }

        public InputStream newDataInputStream() {
            // In XA mode the file holds only the data, so the stream starts at offset 0.
            return new ObjectDataInputStream(m_dataChannel, 0);
        }

        public InputStream newRawObjectInputStream() throws FileCacheInconsistencyException {
            return new RawStream(encodeAttributes(m_attrs), m_attrs.size());
        }

        private final class RawStream extends ObjectInputStream {
            private final ByteBuffer m_objHdrBuf;
            private final ByteBuffer m_attrBuf;

            private ByteBuffer m_currBuf;

            private int m_savedHdrPos, m_savedAttrPos;

            private int m_markHdrPos, m_markAttrPos;

            RawStream(ByteBuffer attrBuf, int numAttr) throws FileCacheInconsistencyException {
                super(0L);
                m_objHdrBuf = ByteBuffer.allocate(28);
                m_attrBuf = attrBuf;

                final int attrOffs = 28;
                final int attrSize = attrBuf.limit();
                final int dataOffs = attrOffs + attrSize;
                final int dataSize = CacheObjectXA.this.m_dataSize;
                // The header is rebuilt from the attributes and data size, since XA files store no
                // header.
                new ObjectHeader(attrSize, numAttr, dataOffs, dataSize).write(m_objHdrBuf);
                m_objHdrBuf.rewind();
                m_attrBuf.rewind();

                m_currBuf = m_objHdrBuf;
            }

            @Override
            protected ByteBuffer currentBuffer() {
                // The stream yields the synthesized header first, then the encoded attributes, and
                // returns null once both are consumed.
                ByteBuffer currBuf = m_currBuf;

                if (currBuf != null && !currBuf.hasRemaining()) {
                    currBuf = (currBuf == m_objHdrBuf) ? m_attrBuf : null;
                    m_currBuf = currBuf;
                }

                return currBuf;
            }

            @Override
            protected FileChannel channel() {
                return CacheObjectXA.this.m_dataChannel;
            }

            @Override
            protected void saveState(boolean mark) {
                // Both buffer positions are kept next to the base state, so a mark or save can
                // rewind into the header or attribute part.
                super.saveState(mark);

                int objHdrPos = m_objHdrBuf.position();
                int attrPos = m_attrBuf.position();

                if (mark) {
                    m_markHdrPos = objHdrPos;
                    m_markAttrPos = attrPos;
                }
                else {
                    m_savedHdrPos = objHdrPos;
                    m_savedAttrPos = attrPos;
                }
            }

            @Override
            protected void restoreState(boolean mark) {
                super.restoreState(mark);

                m_objHdrBuf.position(mark ? m_markHdrPos : m_savedHdrPos);
                m_attrBuf.position(mark ? m_markAttrPos : m_savedAttrPos);
                m_currBuf = m_objHdrBuf.hasRemaining() ? m_objHdrBuf : (m_attrBuf.hasRemaining() ? m_attrBuf : null);
            }
        }
    }

    /**
     * An object stored as header, attributes and data in one file. The header is read at
     * construction, and the channel stays open until close.
     */
    private final class CacheObject implements IFileCacheObject {
        private final FileCacheId m_cacheId;
        private final Path m_path;

        private final FileChannel m_channel;
        private final ObjectHeader m_objHdr;

        private Map<String, String> m_attrMap;

        CacheObject(FileCacheId cacheId, Path objPath)
            throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
        {
            m_cacheId = cacheId;
            m_path = objPath;

            FileChannel channel = null;
            try {
                try {
                    channel = FileChannel.open(objPath);

                    m_objHdr = readObjectHeader(objPath, channel);
                }
                catch (NoSuchFileException | FileNotFoundException e) {
                    throw new CachedObjectNotFoundException(e, "FS cache: file %s not found", objPath);
                }
                catch (IOException e) {
                    String msg = (channel == null)
                        ? "FS cache: can't open %s for reading"
                        : "FS cache: failed to close %s after read";

                    throw new FileCacheIOException(e, msg, objPath);
                }
            }
            catch (Throwable e1) {
                if (channel != null) {
                    Util.gCatchAll(e1, channel::close);
                }
                throw e1;
            }
            m_channel = channel;
        }

        public void close() throws IOException {
            m_channel.close();
        }

        public FileCacheId getCacheId() {
            return m_cacheId;
        }

        public Map<String, String> getAttributes() throws FileCacheIOException, FileCacheInconsistencyException {
            // The attributes are read lazily on first use and then kept.
            Map<String, String> attrMap = m_attrMap;
            if (attrMap == null) {
                attrMap = readAttributes(m_path, m_channel, m_objHdr);
                m_attrMap = attrMap;
            }

            return attrMap;
        }

        public String getAttribute(String key) throws FileCacheIOException, FileCacheInconsistencyException {
            return getAttributes().get(key);
        }

        public byte[] getData() throws FileCacheIOException {
            return readData(m_path, m_channel, m_objHdr);
        }

        public InputStream newDataInputStream() {
            // The stream skips the header and attributes by starting at the stored data offset.
            return new ObjectDataInputStream(m_channel, m_objHdr.dataOffs);
        }

        public InputStream newRawObjectInputStream() throws FileCacheInconsistencyException {
            return new RawStream();
        }

        private final class RawStream extends ObjectInputStream {
            RawStream() {
                super(0L);
            }

            @Override
            protected ByteBuffer currentBuffer() {
                // This file already contains the header, attributes and data in order, so the
                // stream reads from offset 0 with no prefix buffers.
                return null;
            }

            @Override
            protected FileChannel channel() {
                return CacheObject.this.m_channel;
            }
        }
    }

    public static final class Factory extends GlobalFileCacheFactory {
        protected IGlobalFileCache _newInstance(IApplication app, IGlobalFileCacheConfig config)
            throws FileCacheIOException, FileCacheConfigurationException
        {
            return new GlobalFileCache(app, config);
        }
    }
}
