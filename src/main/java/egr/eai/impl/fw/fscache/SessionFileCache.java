/*
 * Keeps a per-session map from cache IDs to entries and serves each store, fetch and lock call
 * either from files under the session cache directory or from the application's global file cache.
 * Local objects are written to a temporary file and moved atomically into place, or are referenced
 * by hard link or by a stored symbolic path; their encoded attributes stay in memory. An entry
 * with no attributes only mirrors locks this session holds in the global cache, and these locks
 * are released when the cache is disposed. GlobalStoreContext moves lock counts between a local
 * entry and the global cache when an object is stored globally. The map can be written to and read
 * back from XML, and the Factory hands out instances whose disposal runs the cleanup.
 */
package egr.eai.impl.fw.fscache;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.fscache.CachedObjectNotFoundException;
import egr.eai.fw.fscache.FileCacheConfigurationException;
import egr.eai.fw.fscache.FileCacheIOException;
import egr.eai.fw.fscache.FileCacheId;
import egr.eai.fw.fscache.FileCacheInconsistencyException;
import egr.eai.fw.fscache.IFileCache;
import egr.eai.fw.fscache.IFileCacheObject;
import egr.eai.fw.fscache.IGlobalFileCache;
import egr.eai.fw.fscache.ISessionFileCache;
import egr.eai.fw.fscache.SessionFileCacheFactory;
import egr.eai.fw.fscache.StoreObjectFlag;
import egr.eai.fw.fscache.TransferMode;
import egr.eai.server.IServerSession;
import egr.eai.server.SCFileType;
import egr.eai.util.Logger;
import egr.eai.util.xml.ElementTextReader;
import egr.eai.util.xml.XML;
import egr.eai.util.xml.XMLReaderIOException;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.EPR;
import egr.generic.Base64;
import egr.generic.Base64FormatFlag;
import egr.generic.Base64ParseFlag;
import egr.generic.Digest;
import egr.generic.DispRef;
import egr.generic.FileFormatException;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.io.ByteArrayChannel;
import egr.generic.io.ByteBufferChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Session file cache implementation.
 */
final class SessionFileCache
extends FileCacheBase
implements ISessionFileCache
{
	/**
	 * Source of the temporary directory, the cache directory and the logger.
	 */
	private final IServerSession m_session;
	/**
	 * Session temporary directory; stored symbolic paths that lie below it are kept relative to it
	 * and resolved against it again.
	 */
	private final Path m_sessionDir;
	/**
	 * Directory holding locally stored object files, each named by its cache ID's string form.
	 */
	private final Path m_cacheDir;
	/**
	 * Global cache for Global stores, and for every lookup that finds no local entry.
	 */
	private final IGlobalFileCache m_globalCache;
	/**
	 * Per-session state: local entries (attributes present) and global lock mirrors (attributes
	 * null). It is not synchronized.
	 */
	private final HashMap<FileCacheId, CacheEntry> m_entries = new HashMap<>();
	/**
	 * Transfer modes this platform allows, fixed once by getAllowedTransferModes.
	 */
	private final Flags<TransferMode> m_allowedTransferModes;
	/**
	 * Set by dispose; every public cache operation except write, read and sessionSuspended checks
	 * it through checkDisposed.
	 */
	private boolean m_disposed;
	/**
	 * Counter that makes the temporary import file names unique (0~, 1~, ...), since the ID is
	 * known only after hashing.
	 */
	private final AtomicInteger m_tmpSeq = new AtomicInteger();

	/**
	 * Works out the ID from the URI alone; it does not check whether an object with that ID is
	 * stored.
	 */
	@Override
	public FileCacheId getCacheId(final URI uri) {
		checkDisposed();
		return makeCacheId(uri);
	}
	/**
	 * Stores a byte array. A Global store runs through GlobalStoreContext, which hands any local
	 * lock count over to the global cache; otherwise the data is written locally through
	 * storeObjectImpl.
	 */
	@Override
	public void storeObject(final FileCacheId cacheId, final Map<String, String> attrs, final byte[] data, final Flags<StoreObjectFlag> flags)
	throws FileCacheIOException {

		checkDisposed();
		if(cacheId==null)
			throw new NullArgumentException("cacheId");
		if(attrs==null)
			throw new NullArgumentException("attrs");
		if(data==null)
			throw new NullArgumentException("data");
		if(flags==null)
			throw new NullArgumentException("flags");

		if(m_globalCache!=null && flags.test(StoreObjectFlag.Global)) {

			// Global cache.
			final GlobalStoreContext store = new GlobalStoreContext(cacheId, flags);
			// The context must be built before this call and done must run after it, because it
			// reads the entry as it was before the store.
			m_globalCache.storeObject(cacheId, attrs, data, store.getGlobalStoreFlags());
			store.done();

		} else {

			// Local cache.
			storeObjectImpl(cacheId, encodeAttributes(attrs), new ByteArrayChannel(data), data.length, flags);
		}
	}
	/**
	 * Stores a file by copy, hard link or symbolic link, as transferModes and the platform allow.
	 * A Global store passes the path to the global cache instead.
	 */
	@Override
	public void storeObject(final FileCacheId cacheId, final Map<String, String> attrs, final Path sourcePath, final Flags<TransferMode> transferModes, final Flags<StoreObjectFlag> flags)
	throws ArgumentException, FileCacheIOException {

		checkDisposed();
		if(cacheId==null)
			throw new NullArgumentException("cacheId");
		if(attrs==null)
			throw new NullArgumentException("attrs");
		if(sourcePath==null)
			throw new NullArgumentException("sourcePath");
		if(flags==null)
			throw new NullArgumentException("flags");
		if(!sourcePath.isAbsolute())
			throw new ArgumentException("sourcePath", "not absolute");

		if(m_globalCache!=null && flags.test(StoreObjectFlag.Global)) {

			// Global cache.
			final Flags<TransferMode> globalTransferModes = transferModes.reset(TransferMode.SymbolicLink);
			final GlobalStoreContext store = new GlobalStoreContext(cacheId, flags);
			m_globalCache.storeObject(cacheId, attrs, sourcePath, globalTransferModes, store.getGlobalStoreFlags());
			store.done();

		} else {

			// Local cache.

			final TransferMode transferMode; {

				// If source is in a different file system, we cannot use links.
				if(!sourcePath.getFileSystem().equals(m_sessionDir.getFileSystem())) {
					// Neither kind of link can cross file systems, so only copy-style modes are
					// left to choose from.
					transferMode = selectTransferMode(m_allowedTransferModes.andNot(TransferMode.Link), transferModes);
				} else {
					// Prefer SymbolicLink mode (keep other modes for fallback).
					if(transferModes.test(TransferMode.SymbolicLink)) {
						// SymbolicLink is chosen whenever the caller allows it, even if the
						// platform's allowed modes leave it out.
						transferMode = TransferMode.SymbolicLink;
					} else {
						transferMode = selectTransferMode(m_allowedTransferModes, transferModes);
					}
				}
			}

			// Encoded once here and handed to whichever store method runs below.
			final ByteBuffer encodedAttributes = encodeAttributes(attrs);

			// Each branch ends in finishStore unless a local entry already exists, in which case
			// prepareStore only adds the lock.
			switch(transferMode) {
			case Copy:
				storeCopy(cacheId, encodedAttributes, sourcePath, flags);
				break;
			case HardLink:
				storeHardLink(cacheId, encodedAttributes, sourcePath, flags);
				break;
			case SymbolicLink:
				storeSymbolic(cacheId, encodedAttributes, sourcePath, flags);
				break;
			default:
				throw new AssertionError(transferMode);
			}
		}
	}
	/**
	 * Takes a serialized object (28-byte header, then attributes, then data), checks its header
	 * against cacheId and the array length, and stores its parts.
	 */
	@Override
	public void storeRawObject(final FileCacheId cacheId, final byte[] obj, final Flags<StoreObjectFlag> flags)
	throws ArgumentException, FileCacheIOException {

		checkDisposed();
		if(cacheId==null)
			throw new NullArgumentException("cacheId");
		if(obj==null)
			throw new NullArgumentException("obj");
		if(flags==null)
			throw new NullArgumentException("flags");

		if(m_globalCache!=null && flags.test(StoreObjectFlag.Global)) {

			// Global cache.
			final GlobalStoreContext store = new GlobalStoreContext(cacheId, flags);
			m_globalCache.storeRawObject(cacheId, obj, store.getGlobalStoreFlags());
			store.done();

		} else {

			// Local cache.

			final ByteBuffer buf = ByteBuffer.wrap(obj);

			// Get header sections.
			final ObjectHeader hdr = new ObjectHeader();
			// A truncated array shows up as BufferUnderflowException and a header that does not
			// match as FileCacheInconsistencyException; both are reported as a bad argument.
			try {
				hdr.read(buf);
				hdr.validate(cacheId, obj.length);
			} catch(final BufferUnderflowException|FileCacheInconsistencyException x) {
				throw new ArgumentException("obj", x, "not a valid cache object");
			}

			// Attribute buffer.
			buf.position(hdr.attrOffs).limit(hdr.attrOffs+hdr.attrSize);
			// The slice shares the caller's array; finishStore later copies it, since it does not
			// cover the whole backing array.
			final ByteBuffer attrBuffer = buf.slice();

			// Data buffer.
			buf.position(hdr.dataOffs).limit(hdr.dataOffs+hdr.dataSize);
			// Only the data section is streamed into the file; the header is rebuilt when a raw
			// object is fetched.
			final ByteBuffer dataBuffer = buf.slice();

			// Store.
			storeObjectImpl(cacheId, attrBuffer, new ByteBufferChannel(dataBuffer), dataBuffer.remaining(), flags);
		}
	}
	/**
	 * Stores data whose ID is derived from a digest of its content, and returns the import URI and
	 * the ID. dataSize must lie between 0 and Integer.MAX_VALUE.
	 */
	@Override
	public Pair<URI,FileCacheId> importObject(final Map<String, String> attrs, final ReadableByteChannel data, final long dataSize, final Flags<StoreObjectFlag> flags)
	throws ArgumentException, FileCacheIOException {

		checkDisposed();
		if(attrs==null)
			throw new NullArgumentException("attrs");
		if(data==null)
			throw new NullArgumentException("data");
		if(flags==null)
			throw new NullArgumentException("flags");
		if(dataSize<0)
			throw new IllegalArgumentException("dataSize: must not be negative");
		if(dataSize>Integer.MAX_VALUE)
			throw new ArgumentException("dataSize", "file too long");

		// For a global import the session entry is then rebuilt to mirror every global lock this
		// session holds.
		if(m_globalCache!=null && flags.test(StoreObjectFlag.Global)) {

			// Import into global cache.

			// Prevent the global cache from deleting the imported object!
			final Flags<StoreObjectFlag> globalFlags = flags.set(StoreObjectFlag.Lock);
			// The Lock flag makes the global cache hold one lock from the import itself; that lock
			// is released at the end when the caller did not ask for Lock.
			final Pair<URI,FileCacheId> importResult = m_globalCache.importObject(attrs, data, dataSize, globalFlags);

			// Update session cache.
			final FileCacheId cacheId = importResult.getSecond();
			// The ID comes from the content, so an entry may already exist from an earlier store
			// or import of the same data.
			final CacheEntry entry = m_entries.get(cacheId);
			final boolean isLock = flags.test(StoreObjectFlag.Lock);
			if(entry!=null && entry.isGlobal()) {

				// Affected session entry for a different import was global. Increase global lock count (no local lock count available).
				if(isLock)
					++entry.lockCnt;

			} else {

				// Affected session entry for a different import was absent or local. No local storage yet.
				final int oldGlobalLocks;
				// Worked example: a local entry with 2 locks and Lock set pushes 2 locks to the
				// global cache, and locks becomes 2+1=3, matching the 3 global locks now held.
				if(entry==null) {
					oldGlobalLocks = 0;
				} else {

					// If the local entry count is non-zero, propagate the count to the global cache.
					oldGlobalLocks = entry.lockCnt;
					// A local entry with no locks and no Lock request is dropped, since nothing
					// would remain to track.
					if(oldGlobalLocks!=0) {
						m_globalCache.lockObject(cacheId, entry.lockCnt);
					} else if(!isLock) {

						// Remove entry if it would be empty.
						m_entries.remove(cacheId);
					}
				}

				// Mirrors the global locks held: those moved over from the local entry plus the
				// import's own lock when Lock is set.
				final int locks = oldGlobalLocks+(isLock ? 1 : 0);
				if(locks!=0) {

					// Create a new entry unless it would be empty.
					final CacheEntry newEntry = new CacheEntry(null, locks);
					m_entries.put(cacheId, newEntry);
				}
			}

			// If the object shouldn't be locked, immediately unlock it.
			if(!isLock)
				m_globalCache.unlockObject(cacheId);

			// The import's lock is kept only when Lock was requested; the mirror entry counts it.
			return importResult;

		} else {

			// Import into local cache.
			return storeObjectImpl(encodeAttributes(attrs), data, dataSize, flags);
		}
	}
	/**
	 * Returns the decoded attributes and the whole data. Without a local entry it goes to the
	 * global cache, or reports the object as not found when there is none.
	 */
	@Override
	public Pair<Map<String,String>,byte[]> fetchObject(final FileCacheId cacheId)
	throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException {

		checkDisposed();
		if(cacheId==null)
			throw new NullArgumentException("cacheId");

		final CacheEntry entry = m_entries.get(cacheId);
		// The same routing appears in every fetch and lookup: an absent entry or a lock mirror
		// means the object lives globally.
		if(m_globalCache!=null && (entry==null || entry.isGlobal())) {

			// Fetch from global cache.
			return m_globalCache.fetchObject(cacheId);

		} else {

			// Fetch from local cache.
			if(entry==null)
				throw new CachedObjectNotFoundException("FS cache: object %s not found", cacheId);

			// For a symbolic entry this resolves the stored path, so the data comes from the
			// linked source file.
			final Path cacheFile = cacheIdToPath(cacheId, entry);
			// The limit -1 is passed straight to decodeAttributes.
			final Map<String,String> attrs = decodeAttributes(cacheId, ByteBuffer.wrap(entry.attrs), -1);
			try {
				final byte[] data = java.nio.file.Files.readAllBytes(cacheFile);
				return new Pair<>(attrs, data);
			} catch(final IOException x) {
				throw new FileCacheIOException(x, "FS cache: failed to read data from %s", cacheFile);
			}
		}
	}
	/**
	 * Delivers a cached object to targetPath by copy, hard link or symbolic link. A local fetch
	 * creates the target and fails if it already exists.
	 */
	@Override
	public void fetchObject(final FileCacheId cacheId, final Path targetPath, final Flags<TransferMode> transferModes)
	throws ArgumentException, CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException {

		checkDisposed();
		if(cacheId==null)
			throw new NullArgumentException("cacheId");
		if(targetPath==null)
			throw new NullArgumentException("targetPath");
		if(transferModes==null)
			throw new NullArgumentException("transferModes");

		final CacheEntry entry = m_entries.get(cacheId);
		if(m_globalCache!=null && (entry==null || entry.isGlobal())) {

			// Fetch from global cache.
			m_globalCache.fetchObject(cacheId, targetPath, transferModes);

		} else {

			// Fetch from local cache.

			if(entry==null)
				throw new CachedObjectNotFoundException("FS cache: object %s not found", cacheId);

			// Unlike a store, a fetch takes whichever mode selectTransferMode picks from the
			// platform's allowed modes and the caller's.
			final TransferMode transferMode = selectTransferMode(m_allowedTransferModes, transferModes);
			final Path cacheFile = cacheIdToPath(cacheId, entry);
			// Tracks whether the finally block must remove a partly created target.
			boolean success = false;
			try {
				switch(transferMode) {
				case Copy:
					java.nio.file.Files.copy(cacheFile, targetPath);
					break;
				case HardLink:
					java.nio.file.Files.createLink(targetPath, cacheFile);
					break;
				case SymbolicLink:
					java.nio.file.Files.createSymbolicLink(targetPath, cacheFile);
					break;
				default:
					// never get here
					break;
				}
				success = true;

			} catch(final IOException x) {

				// A target that already existed was not created by this call and is kept.
				if(x instanceof FileAlreadyExistsException)
					success = true;

				final String msg;
				switch(transferMode) {
				case Copy:
					msg = String.format(Locale.ROOT, "FS cache: failed to copy %s to %s", cacheFile, targetPath);
					break;
				case HardLink:
					msg = String.format(Locale.ROOT, "FS cache: failed to create link %s referencing %s", targetPath, cacheFile);
					break;
				case SymbolicLink:
					msg = String.format(Locale.ROOT, "FS cache: failed to create symbolic link %s referencing %s", targetPath, cacheFile);
					break;
				default:
					throw new AssertionError(transferMode);
				}

				throw new FileCacheIOException(x, msg);
			} finally {
				// On failure the target path is deleted unless it already existed, so no partly
				// copied file or link is left behind.
				if(!success) {
					try {
						java.nio.file.Files.deleteIfExists(targetPath);
					} catch(final IOException x) {
						log().err(x, "FS cache: failed to delete %s after failed fetch", targetPath);
					}
				}
			}
		}
	}
	/**
	 * Rebuilds the raw layout (28-byte header, attributes, data) that storeRawObject accepts.
	 */
	@Override
	public byte[] fetchRawObject(final FileCacheId cacheId)
	throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException {

		checkDisposed();
		if(cacheId==null)
			throw new NullArgumentException("cacheId");

		final CacheEntry entry = m_entries.get(cacheId);
		// The local branch reads the data file and rebuilds the header around the in-memory
		// attributes.
		if(m_globalCache!=null && (entry==null || entry.isGlobal())) {

			// Fetch from global cache.
			return m_globalCache.fetchRawObject(cacheId);

		} else {

			// Fetch from local cache.
			if(entry==null)
				throw new CachedObjectNotFoundException("FS cache: object %s not found", cacheId);

			final Path cacheFile = cacheIdToPath(cacheId, entry);

			// Section sizes.
			final int objHdrSize = 28;
			// The attributes start right after the fixed 28-byte header.
			final int attrOffs = objHdrSize;
			// Global mirrors never reach this point, so attrs is non-null here.
			final int attrSize = entry.attrs.length;

			// Get file size.
			try(final FileChannel chan = FileChannel.open(cacheFile)) {

				// Further sizes.
				final int dataOffs = attrOffs+attrSize;
				// For a symbolic entry this is the size of the linked source file.
				final long dataSize = chan.size();
				// Example: 40 attribute bytes and a 100-byte file give dataOffs 68 and a total of
				// 168 bytes; anything over Integer.MAX_VALUE is rejected.
				final long size = dataOffs+dataSize;
				if(size>Integer.MAX_VALUE)
					throw new FileCacheIOException("FS cache: object %s too large", cacheFile);

				// Buffer section boundaries.
				final byte[] obj = new byte[(int)size];
				// The three slices share one array, so writing into them fills obj in place.
				final ByteBuffer buf = ByteBuffer.wrap(obj);
				buf.position(0).limit(objHdrSize);
				final ByteBuffer objHdrBuf = buf.slice();
				buf.position(attrOffs).limit(attrOffs+attrSize);
				final ByteBuffer attrBuf = buf.slice();
				buf.position(dataOffs).limit(dataOffs+(int)dataSize);
				final ByteBuffer dataBuf = buf.slice();

				// Attributes.
				attrBuf.put(entry.attrs);

				// Data.
				chan.read(dataBuf);

				// Header.
				attrBuf.flip();
				// attrBuf was filled by put, and flip makes those bytes readable so they can be
				// counted.
				final int attrCnt = countAttributes(cacheFile, attrBuf);
				// The header records the attribute size and count, the data offset and the data
				// size.
				final ObjectHeader hdr = new ObjectHeader(attrSize, attrCnt, dataOffs, (int)dataSize);
				hdr.write(objHdrBuf);

				return obj;

			} catch(final IOException x) {
				throw new FileCacheIOException(x, "FS cache: failed to read data from %s", cacheFile);
			}
		}
	}
	/**
	 * Returns a handle that keeps the data file open; the caller must close it.
	 */
	@Override
	public IFileCacheObject getObject(final FileCacheId cacheId)
	throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException {

		checkDisposed();
		if(cacheId==null)
			throw new NullArgumentException("cacheId");

		final CacheEntry entry = m_entries.get(cacheId);
		if(m_globalCache!=null && (entry==null || entry.isGlobal())) {

			// Fetch from global cache.
			return m_globalCache.getObject(cacheId);

		} else {

			// Fetch from local cache.
			if(entry==null)
				throw new CachedObjectNotFoundException("FS cache: object %s not found", cacheId);

			final Path cacheFile = cacheIdToPath(cacheId, entry);
			// The handle shares the entry's attribute array rather than copying it.
			return new CacheObject(cacheId, entry.attrs, cacheFile);
		}
	}
	/**
	 * Attributes of a local entry are decoded from the cached bytes and need no file access.
	 */
	@Override
	public Map<String,String> getObjectAttributes(final FileCacheId cacheId)
	throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException {

		checkDisposed();
		if(cacheId==null)
			throw new NullArgumentException("cacheId");

		final CacheEntry entry = m_entries.get(cacheId);
		if(m_globalCache!=null && (entry==null || entry.isGlobal())) {

			// Fetch from global cache.
			return m_globalCache.getObjectAttributes(cacheId);

		} else {

			// Fetch from local cache.
			if(entry==null)
				throw new CachedObjectNotFoundException("FS cache: object %s not found", cacheId);
			else
				return decodeAttributes(cacheId, ByteBuffer.wrap(entry.attrs), -1);
		}
	}
	/**
	 * Adds incr locks and reports whether the object could be locked. Without a local entry the
	 * global cache decides; with no global cache and no entry the result is false.
	 */
	@Override
	public boolean lockObject(final FileCacheId cacheId, final int incr)
	throws FileCacheIOException {

		boolean result = false;

		checkDisposed();
		if(cacheId==null)
			throw new NullArgumentException("cacheId");
		if(incr<=0)
			throw new IllegalArgumentException("incr: must be greater than zero");

		final CacheEntry entry = m_entries.get(cacheId);
		// A successful global lock is mirrored here, so dispose can release exactly the count this
		// session added.
		if(m_globalCache!=null && (entry==null || entry.isGlobal())) {

			// Operate on global cache.
			if(m_globalCache.lockObject(cacheId, incr)) {

				// Mirror global cache entry.
				if(entry!=null) {
					entry.lockCnt += incr;
				} else {
					final CacheEntry newEntry = new CacheEntry(null/*attrs*/, incr);
					m_entries.put(cacheId, newEntry);
				}

				result = true;
			}

		} else {

			// Handled locally only. An entry must exist.
			if(entry!=null) {
				// A local lock is only counted and never touches the global cache.
				entry.lockCnt += incr;
				result = true;
			}
		}

		return result;
	}
	/**
	 * Removes decr locks. A global mirror passes the decrement on and drops out of the map at zero
	 * or below; a local entry is clamped at zero but kept, so its data stays fetchable.
	 */
	@Override
	public void unlockObject(final FileCacheId cacheId, final int decr) {

		checkDisposed();
		if(cacheId==null)
			throw new NullArgumentException("cacheId");
		if(decr<=0)
			throw new IllegalArgumentException("decr: must be greater than zero");

		final CacheEntry entry = m_entries.get(cacheId);
		// An entry whose count is already zero is treated like an absent one: it is only logged.
		if(entry!=null && entry.lockCnt!=0) {

			// A global mirror is always removed at zero, since it carries nothing else.
			if(entry.isGlobal()) {

				m_globalCache.unlockObject(cacheId, decr);

				entry.lockCnt -= decr;
				if(entry.lockCnt<=0)
					m_entries.remove(cacheId);

			} else {

				// Example: 1 lock minus 3 would give -2, which is reset to 0 and logged.
				entry.lockCnt -= decr;
				if(entry.lockCnt<0) {
					entry.lockCnt = 0;
					log().debug("FS cache: object to unlock has insufficient locks");
				}
			}
		} else {
			log().debug("FS cache: object %s not locked", cacheId);
		}
	}
	/**
	 * True only when a session entry exists with a non-zero count; global locks held by other
	 * sessions are not seen.
	 */
	@Override
	public boolean isLockedObject(final FileCacheId cacheId) {

		checkDisposed();
		if(cacheId==null)
			throw new NullArgumentException("cacheId");

		final CacheEntry entry = m_entries.get(cacheId);
		// This reflects only the session's own count, local or mirrored.
		return entry!=null && entry.lockCnt!=0;
	}
	/**
	 * Writes one cacheEntry element per map entry; global mirrors carry only id, lockCount and
	 * global, while local entries add an optional symbolic path and their Base64 attributes.
	 */
	@Override
	public void write(final IXMLWriter out, final String tag)
	throws IOException {

		out.startElement(tag, ElementFormat.MultiLine);
		// One sink is shared by every entry and is flushed after each attributes element, so no
		// text runs into the next element.
		final Base64Sink sink = new Base64Sink(out);

		for(final Map.Entry<FileCacheId,CacheEntry> cache_eventEntry : m_entries.entrySet()) {

			final FileCacheId cacheId = cache_eventEntry.getKey();
			final CacheEntry entry = cache_eventEntry.getValue();

			final boolean global = entry.isGlobal();
			// Global mirrors have no child elements, so they are written on one line.
			out.startElement("cacheEntry", global ? ElementFormat.SingleLine : ElementFormat.MultiLine);
			out.attribute("id", cacheId.toBase64());
			out.attribute("lockCount", entry.lockCnt);
			out.attribute("global", global);

			if(!global) {

				if(entry.symbolic!=null)
					out.attribute("symbolic", Strings.gDecodeUTF8(entry.symbolic));

				out.startElement("attributes", ElementFormat.SingleLine);
				// Line feeds are inserted into the Base64 text; read skips them with
				// IgnoreLineFeed.
				Base64.format(entry.attrs, 0, entry.attrs.length, sink, Base64FormatFlag.InsertLineFeed.flags());
				sink.flush();
				out.endElement();
			}

			out.endElement();
		}

		out.endElement();
	}
	/**
	 * Rebuilds entries from the form written by write. Each parsed entry is put into the map and
	 * replaces an entry with the same ID; entries not named in the XML are kept.
	 */
	@Override
	public void read(final XMLStreamReader in)
	throws XMLStreamException, XMLSchemaException {

		assert in.isStartElement();
		final ElementTextReader data = new ElementTextReader(in);
		// One reader and one buffer are reused for every attributes element and reset before each
		// parse.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		String subLcn;
		while((subLcn=XML.readNextStartElementTag(in))!=null) {
			switch(subLcn) {
			case "cacheEntry":
				{
					final FileCacheId cacheId = XML.getAttribute(in, "id", FileCacheId.base64Parser());
					final int lockCnt = XML.getIntegerAttribute(in, "lockCount");
					final boolean global = XML.getBooleanAttribute(in, "global");
					// A missing symbolic attribute gives an empty string, which later means the
					// entry has no symbolic path.
					final String symbolic = (!global ? XML.getAttribute(in, "symbolic", "") : "");
					byte[] attrs = null;

					if(global) {
						XML.skipElement(in);
					} else {
						while((subLcn=XML.readNextStartElementTag(in))!=null) {
							switch(subLcn) {
							case "attributes":
								{
									if(attrs!=null)
										throw XML.newSchemaException(in, "duplicate <attributes/>", new Object[0]);

									// Both must be reset, or bytes from the previous element would
									// be mixed into this one.
									data.reset();
									out.reset();
									try {
										Base64.parse(data, out, Base64ParseFlag.IgnoreLineFeed.flags());
									} catch(final XMLReaderIOException x) {
										x.rethrow();
									} catch(final FileFormatException x) {
										throw XML.newSchemaException(in, x.getMessage(), new Object[0]);
									} catch(final IOException x) {
										throw new XMLStreamException(x.getMessage(), in.getLocation());
									}
									attrs = out.toByteArray();
								}
								break;
							default:
								XML.skipElement(in);
								break;
							}
						}

						if(attrs==null)
							throw XML.newSchemaException(in, "<attributes/> missing", new Object[0]);
					}

					// A global entry gets null attributes here and so becomes a lock mirror again.
					final CacheEntry entry = new CacheEntry(attrs, lockCnt);
					if(!symbolic.isEmpty())
						entry.symbolic = Strings.gEncodeUTF8(symbolic);
					// Global locks listed here are not requested again from the global cache; the
					// count is taken as already held.
					m_entries.put(cacheId, entry);
				}
				break;
			default:
				XML.skipElement(in);
				break;
			}
		}
	}
	/**
	 * Drops every entry without unlocking anything in the global cache, unlike dispose.
	 */
	@Override
	public void sessionSuspended() {

		// After this the session falls back to the global cache for every lookup until read
		// restores entries.
		m_entries.clear();
	}

	/**
	 * Only reachable through Factory; it fails with FileCacheConfigurationException when the
	 * application offers no global file cache service.
	 */
	private SessionFileCache(final IServerSession session)
	throws FileCacheConfigurationException {

		if(session==null)
			throw new NullArgumentException("session");
		m_session = session;

		// Both directories come from the session and are not created here.
		m_sessionDir = session.getTmpDir();
		m_cacheDir = session.getSessionCacheDirectory(SCFileType.FileCache);
		m_globalCache = getGlobalCache(session);
		m_allowedTransferModes = getAllowedTransferModes();
	}

	/**
	 * Releases every global lock this session mirrors and then marks the cache disposed. Calling
	 * it again does nothing.
	 */
	private void dispose() {

		// m_disposed is set in finally, so a failing unlock still leaves the cache disposed and
		// unusable.
		if(!m_disposed) {
			try {

				// Release the global locks held by this session (if we have a global cache at all).
				if(m_globalCache!=null) {

					for(final Map.Entry<FileCacheId,CacheEntry> cache_eventEntry : m_entries.entrySet()) {
						final CacheEntry entry = cache_eventEntry.getValue();
						if(entry.isGlobal()) {
							m_globalCache.unlockObject(cache_eventEntry.getKey(), entry.lockCnt);
						}
					}
				}
			} finally {
				// Local cache files and local lock counts are left as they are.
				m_disposed = true;
			}
		}
	}
	/**
	 * Guards every public cache operation except write, read and sessionSuspended.
	 */
	private void checkDisposed() {

		if(m_disposed)
			throw new ObjectDisposedException(this);
	}
	private ILogger log() {

		return Logger.get(m_session, LOG_FACILITY.get());
	}

	/**
	 * The stage counter picks the error message: 0 open failed, 1 reading the size or storing
	 * failed, 2 the channel close at the end of try-with-resources failed.
	 */
	private void storeCopy(final FileCacheId cacheId, final ByteBuffer encodedAttributes, final Path sourcePath, final Flags<StoreObjectFlag> flags)
	throws ArgumentException, FileCacheIOException {

		// It is set before each step so the catch knows which step threw.
		int stage = 0;
		try(final FileChannel in = FileChannel.open(sourcePath)) {

			stage = 1;

			final long dataSize = in.size();
			if(dataSize>Integer.MAX_VALUE)
				throw new ArgumentException("sourcePath", "file too long");

			// Streams straight from the source channel, so the copy goes through the same
			// temp-and-move path as a byte-array store.
			storeObjectImpl(cacheId, encodedAttributes, in, dataSize, flags);

			stage = 2;

		} catch(final IOException x) {

			final String msg;
			switch(stage) {
			case 0:
				msg = "FS cache: failed to open %s for reading";
				break;
			case 1:
				msg = "FS cache: failed to get file size of %s";
				break;
			case 2:
				msg = "FS cache: failed to close %s after reading";
				break;
			default:
				throw new AssertionError(stage);
			}

			throw new FileCacheIOException(x, msg, sourcePath);
		}
	}
	/**
	 * Links the source file into the cache directory under the ID's name; an existing local entry
	 * keeps its file and only gains a lock.
	 */
	private void storeHardLink(final FileCacheId cacheId, final ByteBuffer encodedAttributes, final Path sourcePath, final Flags<StoreObjectFlag> flags)
	throws ArgumentException, FileCacheIOException {

		validateSourceFile(sourcePath);

		// Create hard link. (Note that for the hard link to work, cacheFile must be on the same file system as sourcePath.)
		final CacheEntry entry = prepareStore(cacheId, flags);
		// A null or global entry means there is no local file yet, so one is created.
		if(entry==null || entry.isGlobal()) {

			final Path cacheFile = cacheIdToPath(cacheId);
			try {
				// Fails if a file of that name is already present in the cache directory.
				java.nio.file.Files.createLink(cacheFile, sourcePath);
			} catch(final IOException x) {
				throw new FileCacheIOException(x, "FS cache: failed to create hard link to %s", sourcePath);
			}

			finishStore(cacheId, flags, encodedAttributes, entry);
		}
	}
	/**
	 * Stores no file at all, only the source path, so later fetches read the source file directly.
	 */
	private void storeSymbolic(final FileCacheId cacheId, final ByteBuffer encodedAttributes, Path sourcePath, final Flags<StoreObjectFlag> flags)
	throws ArgumentException, FileCacheIOException {

		validateSourceFile(sourcePath);

		// Create symbolic link.
		final CacheEntry entry = prepareStore(cacheId, flags);
		if(entry==null || entry.isGlobal()) {

			// Example: with session dir /tmp/s (2 names) and source /tmp/s/a/b.dat (4 names),
			// subpath(2,4) keeps a/b.dat.
			if(sourcePath.startsWith(m_sessionDir)) {
				// The count of name elements in the session dir is where the relative part begins.
				final int pos = m_sessionDir.getNameCount();
				final int cnt = sourcePath.getNameCount();
				assert cnt>pos;
				sourcePath = sourcePath.subpath(pos, cnt);
				assert !sourcePath.isAbsolute();
			}

			// An absolute path outside the session dir is kept whole; cacheIdToPath later resolves
			// it back to itself.
			finishStore(cacheId, flags, encodedAttributes, entry).symbolic = Strings.gEncodeUTF8(sourcePath.toString());
		}
	}
	/**
	 * Writes data for a known ID to cacheFile~ and moves it atomically onto the cache file name,
	 * so a half-written file never appears under the real name.
	 */
	private void storeObjectImpl(final FileCacheId cacheId, final ByteBuffer encodedAttributes, final ReadableByteChannel data, final long dataSize, final Flags<StoreObjectFlag> flags)
	throws FileCacheIOException {

		final CacheEntry entry = prepareStore(cacheId, flags);
		// An existing local entry is left untouched apart from the lock added by prepareStore.
		if(entry==null || entry.isGlobal()) {

			// File name.
			final Path cacheFile = cacheIdToPath(cacheId);

			// Store data in a temporary file. After successful completion, move this file to the cache directory.
			final Path tmpFile = cacheFile.getParent().resolve(cacheFile.getFileName().toString()+"~");

			// Write data to temporary file.
			int stage = 0;
			try {
				// CREATE_NEW fails if a temporary file of the same name exists.
				try(FileChannel out = FileChannel.open(tmpFile, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {

					stage = 1;
					// transferFrom is called once, so fewer bytes than dataSize are reported as a
					// failure.
					final long transferred = out.transferFrom(data, 0, dataSize);

					if(transferred!=dataSize)
						throw new FileCacheIOException("FS cache: failed to transfer all data to %s (only %d out of %d bytes)", cacheFile, transferred, dataSize);

					stage = 2;
				}
				stage = 3;
				// ATOMIC_MOVE needs the source and target on the same file system, which holds
				// because both are in the cache directory.
				java.nio.file.Files.move(tmpFile, cacheFile, StandardCopyOption.ATOMIC_MOVE);

			} catch(final IOException x) {

				// Stage 0 means the temporary file was never created, so there is nothing to
				// delete.
				if(stage>0)
					Util.gCatchAll(x, ()->java.nio.file.Files.delete(tmpFile));

				final String msg;
				switch(stage) {
				case 0:
					msg = "FS cache: failed to create %s";
					break;
				case 1:
					msg = "FS cache: failed to transfer data to %s";
					break;
				case 2:
					msg = "FS cache: failed to close %s after write";
					break;
				case 3:
					msg = "FS cache: failed to rename %s";
					break;
				default:
					msg = "FS cache: unexpected IO exception storing %s";
					break;
				}

				throw new FileCacheIOException(x, msg, tmpFile);
			}

			// After successful write to file, store entry.
			finishStore(cacheId, flags, encodedAttributes, entry);
		}
	}
	/**
	 * Hashes the data while writing it to a temporary file, then derives the import URI and cache
	 * ID from the digest and moves the file under that ID.
	 */
	private Pair<URI,FileCacheId> storeObjectImpl(final ByteBuffer encodedAttributes, final ReadableByteChannel data, final long dataSize, final Flags<StoreObjectFlag> flags)
	throws FileCacheIOException {

		// The ID is only known after all data has been read, so the data is first stored under a temporary name
		// in the cache directory, made unique by an object counter.
		final Path tmpFile = m_cacheDir.resolve((m_tmpSeq.getAndIncrement())+"~");

		// Copy data into temp file.
		int stage = -1;
		// Stage -1 covers creating the digest and falls to the default message.
		try {
			final MessageDigest md = Util.gNewMD5MessageDigest();

			stage = 0;
			try(FileChannel out = FileChannel.open(tmpFile, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
				// For dataSize 0 the buffer has capacity 0, the loop never runs and an empty
				// object is stored.
				final ByteBuffer buf = ByteBuffer.allocate((int)Math.min(8192, dataSize));
				long pos = 0;
				while(pos<dataSize) {
					buf.clear();
					// The limit is trimmed so no more than dataSize bytes are read from the
					// channel.
					if(buf.remaining()>dataSize-pos)
						buf.limit((int)(dataSize-pos));

					stage = 1;
					if(data.read(buf)==-1)
						throw new FileCacheIOException("FS cache: failed to transfer all data to %s (only %d out of %d bytes)", tmpFile, pos, dataSize);

					// The first flip exposes the bytes just read; update consumes them, and the
					// second flip rewinds the same range so it can be written.
					buf.flip();
					md.update(buf);
					buf.flip();
					pos += buf.remaining();

					stage = 2;
					while(buf.hasRemaining())
						out.write(buf);
				}
				stage = 3;
			}

			// Derive URI and ID from the data digest.
			final URI uri = IFileCache.newImportURI(new Digest(md));
			// The same content always yields the same ID.
			final FileCacheId cacheId = makeCacheId(uri);

			// Store entry.
			final CacheEntry entry = prepareStore(cacheId, flags);
			// A local object with this ID already holds identical content, so the new copy is
			// deleted and only the lock is counted.
			if(entry!=null && !entry.isGlobal()) {

				// Avoid overwrite.
				stage = 4;
				java.nio.file.Files.delete(tmpFile);
			} else {

				// Rename into cache directory.
				final Path cacheFile = cacheIdToPath(cacheId);
				stage = 5;
				java.nio.file.Files.move(tmpFile, cacheFile, StandardCopyOption.ATOMIC_MOVE);

				// After successful transfer, store entry.
				finishStore(cacheId, flags, encodedAttributes, entry);
			}

			return new Pair<>(uri, cacheId);

		} catch(final IOException x) {

			// Stage 4 is left out because the failed step was this very delete.
			if(stage>0 && stage!=4) {
				Util.gCatchAll(x, ()->java.nio.file.Files.delete(tmpFile));
			}

			final String msg;
			switch(stage) {
			case 0:
				msg = "FS cache: failed to create %s";
				break;
			case 1:
				msg = "FS cache: failed to transfer data to %s (read)";
				break;
			case 2:
				msg = "FS cache: failed to transfer data to %s (write)";
				break;
			case 3:
				msg = "FS cache: failed to close %s after write";
				break;
			case 4:
				msg = "FS cache: failed to delete %s after duplicate store";
				break;
			case 5:
				msg = "FS cache: failed to rename %s";
				break;
			default:
				msg = "FS cache: unexpected IO exception storing %s";
				break;
			}

			throw new FileCacheIOException(x, msg, tmpFile);
		}
	}

	/**
	 * Rejects sources that are not regular files or whose size exceeds Integer.MAX_VALUE, before
	 * any link is made.
	 */
	private static void validateSourceFile(final Path sourcePath)
	throws ArgumentException, FileCacheIOException {

		// Validate source file.
		final BasicFileAttributeView view = java.nio.file.Files.getFileAttributeView(sourcePath, BasicFileAttributeView.class);

		try {
			// The attributes are read without a separate existence check, so a missing file shows
			// up as an IOException.
			final BasicFileAttributes basicAttrs = view.readAttributes();
			if(!basicAttrs.isRegularFile())
				throw new ArgumentException("sourcePath", "not a regular file");
			final long size = basicAttrs.size();
			if(size>Integer.MAX_VALUE)
				throw new ArgumentException("sourcePath", "file too long");
		} catch(final IOException x) {
			throw new FileCacheIOException(x, "FS cache: failed to get basic file attributes for %s", sourcePath);
		}
	}
	/**
	 * Returns the entry found before a store. Only an existing local entry has its lock raised
	 * here; a global mirror's lock is added in finishStore.
	 */
	private CacheEntry prepareStore(final FileCacheId cacheId, final Flags<StoreObjectFlag> flags) {

		final CacheEntry entry = m_entries.get(cacheId);

		// Existing local entry: only add the local lock.
		if(entry!=null && !entry.isGlobal() && flags.test(StoreObjectFlag.Lock))
			++entry.lockCnt;

		return entry;
	}
	/**
	 * Records a completed local store; the returned entry lets storeSymbolic set its path.
	 */
	private CacheEntry finishStore(final FileCacheId cacheId, final Flags<StoreObjectFlag> flags, final ByteBuffer encodedAttributes, final CacheEntry oldEntry) {

		byte[] encodedAttributesBytes;
		// The backing array is reused only when the buffer covers it exactly from index 0;
		// otherwise the remaining bytes are copied.
		if(encodedAttributes.position()==0 && encodedAttributes.hasArray() && encodedAttributes.arrayOffset()==0 && (encodedAttributesBytes=encodedAttributes.array()).length==encodedAttributes.limit()) {
			// Use backing array as-is.
		} else {

			// Copy buffer into array.
			encodedAttributesBytes = new byte[encodedAttributes.remaining()];
			encodedAttributes.get(encodedAttributesBytes);
		}

		// If there was no old entry, create a new one.
		final CacheEntry entry;
		// Callers only get here with a null entry or a global mirror.
		if(oldEntry==null) {

			entry = new CacheEntry(encodedAttributesBytes, 0/*lockCnt*/);
		} else {

			assert oldEntry.isGlobal() && oldEntry.lockCnt>0;
			// The mirrored global lock count becomes the local count, and the same number of
			// global locks is released, so the session's total does not change.
			entry = new CacheEntry(encodedAttributesBytes, oldEntry.lockCnt);

			// Old entry was global. Adapt global count.
			m_globalCache.unlockObject(cacheId, oldEntry.lockCnt);
		}

		// Lock (local).
		if(flags.test(StoreObjectFlag.Lock))
			++entry.lockCnt;

		// Replaces any mirror under this ID.
		m_entries.put(cacheId, entry);
		return entry;
	}
	/**
	 * The plain cache file name is the ID's string form inside the cache directory.
	 */
	private Path cacheIdToPath(final FileCacheId cacheId) {

		return m_cacheDir.resolve(cacheId.toString());
	}
	/**
	 * Symbolic entries resolve their stored path against the session dir; a relative path lands
	 * below it, while an absolute one is returned unchanged.
	 */
	private Path cacheIdToPath(final FileCacheId cacheId, final CacheEntry entry) {

		if(entry.symbolic==null) {
			return cacheIdToPath(cacheId);
		} else {

			// The path bytes are held as UTF-8 and decoded on each use.
			final String s = Strings.gDecodeUTF8(entry.symbolic);
			final Path path = m_sessionDir.getFileSystem().getPath(s);
			return m_sessionDir.resolve(path);
		}
	}
	/**
	 * Required at construction; the missing service is reported as a configuration error.
	 */
	private static IGlobalFileCache getGlobalCache(final ISession session)
	throws FileCacheConfigurationException {

		final IApplication app = session.getApplication();
		try {
			return app.getAppService(IGlobalFileCache.class);
		} catch(final ServiceNotSupportedException x) {
			throw new FileCacheConfigurationException(x, "session file cache requires global file cache");
		}
	}
	/**
	 * Linux allows all modes, Windows only copy or hard link, and any other system only copy.
	 */
	private Flags<TransferMode> getAllowedTransferModes() {

		if(EPR.OS_IS_LINUX) {
			// For Linux, we permit all transfer modes.
			return TransferMode.All;
		} else if(EPR.OS_IS_WINDOWS) {

			// On Windows, only Copy or HardLink are permitted.
			return TransferMode.CopyOrHardLink;
		} else {

			// For all other systems, use copies exclusively.
			return TransferMode.Copy.flags();
		}
	}

	/**
	 * One session entry, either a local object or a mirror of global locks.
	 */
	private final static class CacheEntry {

		/**
		 * Encoded attributes of a local object; null marks a global mirror.
		 */
		final byte[] attrs;
		/**
		 * Locks held: local locks for a local entry, or this session's global locks for a mirror.
		 */
		int lockCnt;
		/**
		 * UTF-8 source path for a symbolic store, or null when the data lives in the cache
		 * directory.
		 */
		byte[] symbolic;

		CacheEntry(final byte[] attrs, final int lockCnt) {
			this.attrs = attrs;
			this.lockCnt = lockCnt;
		}

		/**
		 * The global/local kind is decided by the attributes alone, not by the lock count.
		 */
		boolean isGlobal() {
			return attrs==null;
		}
	}

	/**
	 * Carries one Global store: the constructor adjusts the flags before the global call, and done
	 * rewrites the session entry afterwards.
	 */
	private final class GlobalStoreContext {

		private final FileCacheId m_cacheId;
		private final CacheEntry m_entry;
		private final Flags<StoreObjectFlag> m_globalStoreFlags;
		private final int m_globalLockIncr;

		/**
		 * Works out how many extra global locks stand in for the local entry's locks.
		 */
		GlobalStoreContext(final FileCacheId cacheId, Flags<StoreObjectFlag> flags) {
			m_cacheId = cacheId;

			final CacheEntry entry = m_entries.get(cacheId);
			m_entry = entry;

			// Only a local entry contributes locks; a mirror's count is already global.
			final int localLockCnt = (entry==null || entry.isGlobal() ? 0 : entry.lockCnt);
			int globalLockIncr = 0;
			// Example: a local count of 3 with Lock set gives 3 extra; without Lock, Lock is
			// forced so the store itself takes one lock and 2 extra are added, keeping 3 in total.
			if(localLockCnt>0) {
				if(flags.test(StoreObjectFlag.Lock)) {
					globalLockIncr = localLockCnt;
				} else {
					// Forcing Lock keeps the object locked in the global cache between the store
					// and the lock call in done.
					flags = flags.set(StoreObjectFlag.Lock);
					globalLockIncr = (localLockCnt-1);
				}
			}

			m_globalStoreFlags = flags;
			m_globalLockIncr = globalLockIncr;
		}
		Flags<StoreObjectFlag> getGlobalStoreFlags() {
			return m_globalStoreFlags;
		}
		/**
		 * Must be called only after the global store has succeeded.
		 */
		void done() {

			// This reads the possibly forced flags, so a forced Lock counts towards the new
			// mirror.
			final boolean isLock = m_globalStoreFlags.test(StoreObjectFlag.Lock);

			if(m_entry==null) {

				// No previous entry.
				if(isLock) {

					// Create new local entry.
					final CacheEntry newEntry = new CacheEntry(null/*attrs*/, 1/*lockCnt*/);
					m_entries.put(m_cacheId, newEntry);
				}
			} else if(m_entry.isGlobal()) {

				// Global entry updated.
				// Increment local global lock count for this session.
				if(isLock)
					++m_entry.lockCnt;
			} else {

				// Local entry updated.
				final CacheEntry newEntry;

				// A symbolic entry's file belongs to the source, so only an own cache file is
				// deleted.
				if(m_entry.symbolic==null) {

					// Delete physical file.
					final Path cacheFile = cacheIdToPath(m_cacheId);
					try {
						java.nio.file.Files.delete(cacheFile);
					} catch(final IOException x) {
						log().err(x, "FS cache: failed to delete %s", cacheFile);
					}
				}

				// Try to propagate global locks to global cache.
				int newLockCnt = m_globalLockIncr;
				// A failure here is only logged, so the mirror can count locks the global cache
				// does not hold.
				if(newLockCnt>0) {
					try {
						m_globalCache.lockObject(m_cacheId, newLockCnt);
					} catch(final FileCacheIOException x) {
						// Just log this.
						log().err(x, "FS cache: failed to propagate lock to global lock for %s", m_cacheId);
					}
				}
				// Managed to store as global. Correct locks.
				if(isLock)
					++newLockCnt;

				// Create global entry for this session, unless it would be empty.
				if(newLockCnt!=0) {
					// The new mirror drops the local attributes, so later lookups go to the global
					// cache.
					newEntry = new CacheEntry(null/*attrs*/, newLockCnt);
					m_entries.put(m_cacheId, newEntry);
				} else {
					m_entries.remove(m_cacheId);
				}
			}
		}
	}
	/**
	 * Open handle on a local object's data file; it holds the channel until close.
	 */
	private final static class CacheObject
	implements IFileCacheObject {

		/// <remarks>Never <c>null</c>.</remarks>
		private final FileCacheId m_cacheId;
		/// <remarks>Never <c>null</c>.</remarks>
		private final byte[] m_attrs;
		/// <remarks>Never <c>null</c>.</remarks>
		private final Path m_path;
		/// <remarks>Never <c>null</c>.</remarks>
		private final FileChannel m_dataChannel;
		/**
		 * File size taken when the channel was opened, used as the read length by getData and in
		 * the raw header.
		 */
		private final int m_dataSize;
		/**
		 * Attribute map decoded lazily by getAttributes; null until then.
		 */
		private Map<String,String> m_attrMap;

		/**
		 * Opens the data file and reads its size; sizes above Integer.MAX_VALUE are rejected.
		 */
		CacheObject(final FileCacheId cacheId, final byte[] attrs, final Path path)
		throws FileCacheIOException {

			m_cacheId = cacheId;
			m_attrs = attrs;
			m_path = path;

			// Stays null if opening fails, which selects the open-failure message.
			FileChannel ch = null;
			try {
				try {

					ch = FileChannel.open(path);
					final long size = ch.size();
					if(size>Integer.MAX_VALUE)
						throw new FileCacheIOException("FS cache: object %s too large", cacheId);
					m_dataSize = (int)size;
				} catch(final IOException x) {

					final String msg;
					if(ch==null)
						msg = "FS cache: failed to open %s for reading";
					else
						msg = "FS cache: failed to get file size of %s";

					throw new FileCacheIOException(x, msg, cacheId);
				}
			} catch(final Throwable x) {

				// Close the channel again on failure.
				if(ch!=null)
					Util.gCatchAll(x, ch::close);
				// Any failure, the size check included, closes the channel before being rethrown,
				// so no channel is leaked.
				throw x;
			}
			m_dataChannel = ch;
		}

		@Override
		public void close()
		throws IOException {
			m_dataChannel.close();
		}
		@Override
		public FileCacheId getCacheId() {
			return m_cacheId;
		}
		/**
		 * The decoded map is cached, so decoding happens only on the first call.
		 */
		@Override
		public Map<String,String> getAttributes()
		throws FileCacheInconsistencyException {

			Map<String,String> attrs = m_attrMap;
			if(attrs==null) {
				attrs = decodeAttributes(m_cacheId, ByteBuffer.wrap(m_attrs), -1);
				m_attrMap = attrs;
			}
			return attrs;
		}
		/**
		 * Before the map is cached the raw attribute bytes are searched directly, which saves
		 * decoding every attribute.
		 */
		@Override
		public String getAttribute(final String key)
		throws FileCacheInconsistencyException {

			final Map<String,String> attrs = m_attrMap;
			if(attrs!=null)
				return attrs.get(key);
			else
				return findAttribute(m_cacheId, ByteBuffer.wrap(m_attrs), key);
		}
		/**
		 * Each call reads the whole file from offset 0 with positional reads, so the channel's own
		 * position does not change.
		 */
		@Override
		public byte[] getData()
		throws FileCacheIOException {

			// Read data.
			ByteBuffer buf;
			try {

				// Positional reads use the buffer position as the file offset, since the buffer
				// and the file both start at 0.
				buf = ByteBuffer.allocate(m_dataSize);

				while(buf.hasRemaining() && m_dataChannel.read(buf, buf.position())!=-1);
				if(buf.hasRemaining())
					throw new FileCacheIOException("FS cache: unexpected EOF reading %s", m_cacheId);
				return buf.array();
			} catch(final IOException x) {
				throw new FileCacheIOException(x, "FS cache: reading from %s failed", m_cacheId);
			}
		}
		/**
		 * Streams only the data section, starting at file offset 0.
		 */
		@Override
		public InputStream newDataInputStream() {
			return new ObjectDataInputStream(m_dataChannel, 0);
		}
		/**
		 * Each call builds a new stream that replays the raw layout from the start.
		 */
		@Override
		public InputStream newRawObjectInputStream()
		throws FileCacheInconsistencyException {
			return new RawStream();
		}

		/**
		 * Serves the 28-byte header, then the attributes, then the data channel, matching
		 * fetchRawObject's layout.
		 */
		private final class RawStream
		extends ObjectInputStream {

			/// <remarks>Never <c>null</c>.</remarks>
			private final ByteBuffer m_objHdrBuf;
			/// <remarks>Never <c>null</c>.</remarks>
			private final ByteBuffer m_attrBuf;
			/// <remarks>Can be one of the other buffers, or <c>null</c>.</remarks>
			private ByteBuffer m_currBuf;
			/**
			 * Buffer positions recorded at a mark.
			 */
			private int m_markHdrPos, m_markAttrPos;
			/**
			 * Buffer positions saved by saveState without a mark.
			 */
			private int m_savedHdrPos, m_savedAttrPos;

			/**
			 * Builds the header from the attribute size and count and the data size taken when the
			 * file was opened.
			 */
			RawStream()
			throws FileCacheInconsistencyException {
				super(0);
				m_objHdrBuf = ByteBuffer.allocate(28/*objHdrSize*/);
				m_attrBuf = ByteBuffer.wrap(CacheObject.this.m_attrs);

				// Make object header.
				final int attrSize = CacheObject.this.m_attrs.length;
				// Counting reads the attribute buffer, which is rewound afterwards.
				final int attrCnt = countAttributes(CacheObject.this.m_path, m_attrBuf);
				final ObjectHeader objHdr = new ObjectHeader(attrSize, attrCnt, 28/*objHdrSize*/+attrSize, CacheObject.this.m_dataSize);
				objHdr.write(m_objHdrBuf);

				// Rewind headers. (They are not accessible from outside.)
				m_objHdrBuf.rewind();
				m_attrBuf.rewind();

				m_currBuf = m_objHdrBuf;
			}

			/**
			 * Returns null once both header and attributes are used up, so the base class then
			 * reads from channel().
			 */
			@Override
			protected ByteBuffer currentBuffer() {

				// Advance from header to attributes, then to the data channel, once a buffer is exhausted.
				ByteBuffer buf = m_currBuf;
				// Checked only when a buffer runs empty, so the header is always served in full
				// before the attributes.
				if(buf!=null && !buf.hasRemaining()) {
					buf = (buf==m_objHdrBuf ? m_attrBuf : null);
					m_currBuf = buf;
				}
				return buf;
			}
			@Override
			protected FileChannel channel() {
				return CacheObject.this.m_dataChannel;
			}
			@Override
			protected void saveState(final boolean mark) {
				super.saveState(mark);
				final int hdrPos = m_objHdrBuf.position();
				final int attrPos = m_attrBuf.position();
				if(mark) {
					m_markHdrPos = hdrPos;
					m_markAttrPos = attrPos;
				} else {
					m_savedHdrPos = hdrPos;
					m_savedAttrPos = attrPos;
				}
			}
			/**
			 * Restores both buffer positions and selects the first buffer that still has bytes.
			 */
			@Override
			protected void restoreState(final boolean mark) {
				super.restoreState(mark);
				m_objHdrBuf.position(mark ? m_markHdrPos : m_savedHdrPos);
				m_attrBuf.position(mark ? m_markAttrPos : m_savedAttrPos);
				// With both buffers spent, null makes reading continue from the data channel.
				m_currBuf = (m_objHdrBuf.hasRemaining() ? m_objHdrBuf : (m_attrBuf.hasRemaining() ? m_attrBuf : null));
			}
		}
	}
	/**
	 * Creates session caches, each wrapped in a reference whose disposal runs the cache's dispose.
	 */
	public final static class Factory
	extends SessionFileCacheFactory {

		@Override
		protected DispRef<? extends ISessionFileCache> _newInstance(final IServerSession session)
		throws FileCacheConfigurationException {

			final SessionFileCache cache = new SessionFileCache(session);
			// dispose on this reference releases the session's global locks.
			return new DispRef<SessionFileCache>(cache) {
				@Override
				public void dispose() {
					get().dispose();
				}
			};
		}
	}

	/**
	 * Collects Base64 characters in a 64-character array and passes them to the XML writer in
	 * blocks.
	 */
	private static final class Base64Sink
	implements Appendable {

		private final IXMLWriter m_writer;
		/// <remarks>All characters returned by <c>Base64.format</c> are either in the alphanumerical Unicode range (ASCII is sufficient) or <c>+</c>, <c>/</c> or <c>=</c>.</remarks>
		private final char[] m_buf = new char[64];
		/**
		 * Number of characters buffered and not yet written.
		 */
		private int m_offs;

		Base64Sink(final IXMLWriter writer) {
			m_writer = writer;
		}
		/**
		 * Buffered characters are written first so the output keeps its order.
		 */
		@Override
		public Appendable append(final CharSequence csq)
		throws IOException {

			flush();
			m_writer.characters(csq.toString());
			return this;
		}
		@Override
		public Appendable append(final CharSequence csq, final int start, final int end)
		throws IOException {

			flush();
			m_writer.characters(csq.subSequence(start, end).toString());
			return this;
		}
		/**
		 * The buffer is written out only when full and before the new character is added, so up to
		 * 64 characters can remain until flush.
		 */
		@Override
		public Appendable append(final char c)
		throws IOException {

			final char[] buf = m_buf;
			int offs = m_offs;
			if(offs==buf.length) {

				m_writer.characters(buf, 0, offs);
				offs = 0;
			}
			buf[offs++] = c;
			m_offs = offs;

			return this;
		}
		/**
		 * Must be called after formatting, or the last buffered characters are lost.
		 */
		void flush()
		throws IOException {

			final int offs = m_offs;

			if(offs!=0) {
				m_writer.characters(m_buf, 0, offs);
				m_offs = 0;
			}
		}
	}
}
