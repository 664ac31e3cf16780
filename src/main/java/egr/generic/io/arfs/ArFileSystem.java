package egr.generic.io.arfs;

import egr.generic.CharIterator;
import egr.generic.Immutable;
import egr.generic.ImmutableMap;
import egr.generic.NullArgumentException;
import egr.generic.ObjectHolder;
import egr.generic.PatternMatcher;
import egr.generic.StringCharIterator;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.ar.ArArchiveIOException;
import egr.generic.ar.ArEntry;
import egr.generic.ar.ArFormatException;
import egr.generic.ar.ArReader;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AccessMode;
import java.nio.file.ClosedFileSystemException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.ReadOnlyFileSystemException;
import java.nio.file.StandardOpenOption;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

/**
 * Represents an .AR archive file, as a Java filesystem.
 */
final class ArFileSystem extends FileSystem
{
	private final ArFileSystemProvider m_provider;
	private final Path m_path;
	private final ChannelCache m_channelCache;
	private final ChannelCache.Key m_channelKey;
	private final Lock m_readLock, m_writeLock;
	private final ArPath m_rootDir;
	final ImmutableMap<String, Entry> m_entries;
	private volatile boolean m_isOpen;

	// support for caching root directory attributes
	private FileTime m_rootModTime;
	private Object m_rootFileKey;

	// important -- thread-safe
	private final Set<ChannelWrapper> m_channels = ConcurrentHashMap.newKeySet();

	ArFileSystem(ArFileSystemProvider provider, Path path) throws IOException
	{
		if(Files.notExists(path))
			throw new NoSuchFileException(path.toString());

		m_provider = provider;
		m_path = path;
		m_channelCache = provider.getChannelCache();
		m_channelKey = m_channelCache.getNewKey(m_path);
		ReentrantReadWriteLock globalLock = new ReentrantReadWriteLock();
		m_readLock = globalLock.readLock();
		m_writeLock = globalLock.writeLock();

		// prebuild root directory path for efficiency
		m_rootDir = new ArPath(this, "/", false);

		// acquire (thread-safe) access to channel for initialization only
		try(ChannelReference ref = new ChannelReference(m_channelCache, m_channelKey))
		{
			// Keys get a leading "/" so they match the absolute names from toRealPathName(); an
			// archive member "foo.o" is looked up as "/foo.o".
			m_entries = Immutable.asMap(new ArReader(m_path, ref.value, StandardCharsets.UTF_8).getEntries().entrySet(),
				ent -> "/" + ent.getKey(),
				ent -> new Entry(ent.getValue()));
			// Marks the shared channel as good so closing the reference keeps it cached for later
			// entry reads; without this flag the cache entry is dropped.
			ref.success = true;
		}
		catch(ArArchiveIOException ex)
		{
			// Rethrows the underlying I/O error rather than the archive wrapper.
			throw ex.getCause();
		}
		catch(ArFormatException ex)
		{
			throw new UnsupportedOperationException("invalid archive file", ex);
		}

		// success -- set flag
		m_isOpen = true;
	}

	@Override
	public String toString()
	{
		return m_path.toString();
	}

	@Override
	public FileSystemProvider provider()
	{
		return m_provider;
	}

	@Override
	public void close() throws IOException
	{
		// Cheap early exit; a close racing past this check is caught below as
		// ClosedFileSystemException.
		if(!isOpen()) return;

		try
		{
			// stop current threads that are using filesystem, and block others from using it
			prepareWrite();
			try
			{
				// free this file system from provider management
				m_isOpen = false;
				m_provider.removeFileSystem(this);

				// remove and close data channels associated with this file system
				for(ChannelWrapper chan : m_channels) chan._close(false);
				m_channels.clear();

				// close data file channel associated with this file system
				SeekableByteChannel ch = m_channelCache.remove(m_channelKey);
				if(ch != null && ch.isOpen()) ch.close();
			}
			finally
			{
				finishWrite();
			}
		}
		catch(ClosedFileSystemException ex)
		{
			// already closed by another thread
		}
	}

	@Override
	public boolean isOpen()
	{
		return m_isOpen;
	}

	@Override
	public boolean isReadOnly()
	{
		return true;
	}

	@Override
	public String getSeparator()
	{
		return "/";
	}

	@Override
	public Iterable<Path> getRootDirectories()
	{
		return Immutable.singletonList(m_rootDir);
	}

	@Override
	public Iterable<FileStore> getFileStores()
	{
		return Util.gNewIterable(new ArFileStore(this));
	}

	@Override
	public Set<String> supportedFileAttributeViews()
	{
		return Immutable.singletonSet("basic");
	}

	@Override
	public Path getPath(String first, String... more)
	{
		if(more.length == 0) return new ArPath(this, first, true);

		// reserve room for one separator per additional component
		int n = first.length() + more.length;
		for(String tmp : more) n += tmp.length();

		// get first component and prepare buffer with space for remaining path components
		char[] path = new char[n];
		// n is reused from here as the count of chars written so far.
		first.getChars(0, n = first.length(), path, 0);

		// append path components to buffer
		for(String tmp : more)
		{
			int m = tmp.length();
			// Empty components add nothing, not even a separator; a separator is added only after
			// some text, so an empty first gives no leading "/".
			if(m == 0) continue;
			if(n != 0) path[n++] = '/';
			tmp.getChars(0, m, path, n);
			n += m;
		}

		return new ArPath(this, new String(path, 0, n), true);
	}

	@Override
	public PathMatcher getPathMatcher(String syntaxAndPattern)
	{
		int delim = syntaxAndPattern.indexOf(':');
		// Rejects both a missing colon and an empty syntax name.
		if(delim <= 0) throw new IllegalArgumentException();

		final String syntax = syntaxAndPattern.substring(0, delim);
		final String pattern = syntaxAndPattern.substring(delim + 1);
		final PathMatcher matcher;

		switch(Strings.gToLower(syntax))
		{
		case "glob":
			{
				PatternMatcher.Options options = new PatternMatcher.Options();
				options.delimiter = '/';
				options.groups = true;

				PatternMatcher glob = new PatternMatcher(pattern, options);
				matcher = path -> glob.match(path.toString());
				break;
			}
		case "regex":
			{
				final Pattern regex = Pattern.compile(pattern);
				matcher = path -> regex.matcher(path.toString()).matches();
				break;
			}
		default:
			throw new UnsupportedOperationException(
				Strings.gFormatString("unknown pattern syntax '%s'", syntax));
		}

		return matcher;
	}

	@Override
	public UserPrincipalLookupService getUserPrincipalLookupService()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public WatchService newWatchService()
	{
		throw new UnsupportedOperationException();
	}

	Path getArFilePath()
	{
		return m_path;
	}

	ArPath getRootDirectory()
	{
		return m_rootDir;
	}

	String getDefaultDirectory()
	{
		return "/";
	}

	/*
	 * Returns a read-only SeekableByteChannel to read an entry contained within this archive file.
	 *
	 * @param path entry pathname within this archive file
	 * @param options open options for entry data channel
	 * @param attributes ignored
	 * @return seekable channel to read internal entry data
	 * @throws ReadOnlyFileSystemException if WRITE or APPEND is specified
	 * @throws ClosedFileSystemException if invoked after file system has been closed
	 * @throws NoSuchFileException if requested entry does not reside within archive
	 * @throws IOException if I/O error occurs
	 */
	SeekableByteChannel newByteChannel(ArPath path, Set<? extends OpenOption> options, FileAttribute<?>... attributes)
		throws IOException
	{
		// validate options/attributes as needed
		checkOptions(options);

		// process file operation options
		if(options.contains(StandardOpenOption.WRITE) ||
			options.contains(StandardOpenOption.APPEND))
			throw new ReadOnlyFileSystemException();

		// get real file path within archive -- apply a read lock for data structure integrity
		prepareRead();
		try
		{
			Entry entry = m_entries.get(path.toRealPathName());
			if(entry == null) throw new NoSuchFileException(path.toString());

			// obtain access to interior file pointer and create managed channel, read lock released on return below
			long offset = entry.offset;
			long limit = entry.size;
			SeekableByteChannel ch = m_channelCache.acquire(m_channelKey);
			if(!ch.isOpen())
			{
				// Release balances the acquire above before failing.
				m_channelCache.release(ch);
				throw new ClosedChannelException();
			}

			// return restricted channel wrapper (allows implementation to track open channels)
			ChannelWrapper wrapper = new ChannelWrapper(this, ch, offset, limit);
			// Tracked so close() can close channels the caller never closed.
			m_channels.add(wrapper);
			return wrapper;
		}
		finally
		{
			finishRead();
		}
	}

	/*
	 * Opens a stream over the entries of the root directory, the only directory in the archive.
	 */
	DirectoryStream<Path> newDirectoryStream(ArPath dir, DirectoryStream.Filter<? super Path> filter)
		throws IOException
	{
		if(dir == null) throw new NullArgumentException("dir");
		if(filter == null) throw new NullArgumentException("filter");

		// special case, only do this when requested path is not root directory already
		final boolean mustResolve = !dir.toString().equals("/");
		ArPath realDir = mustResolve ? dir.toRealPath() : dir;

		// acquire read lock to latest live state of archive
		prepareRead();
		try
		{
			// check if path is a directory
			if(!realDir.equals(m_rootDir))
			{
				// path does not represent directory, determine if path is actual file or non-existent
				String name = realDir.toString();
				if(m_entries.containsKey(name))
					throw new NotDirectoryException(name);
				else
					throw new NoSuchFileException(name);
			}

			// create new directory stream object
			return new DirectoryStream<Path>()
			{
				private DirStreamIterator m_iter = new DirStreamIterator(ArFileSystem.this, mustResolve, dir, filter);

				@Override
				public Iterator<Path> iterator()
				{
					DirStreamIterator iter = m_iter;
					// An iterator is handed out only once; a second call throws.
					if(iter == null) throw new IllegalStateException();
					m_iter = null;
					return iter;
				}

				@Override
				public void close()
				{
					// no cleanup facilities necessary
					// by this point, path has already been checked to be directory, and file system is open
				}
			};
		}
		finally
		{
			finishRead();
		}
	}

	/**
	 * Always throws, since the file system is read-only; the exception type tells an existing path
	 * from a missing or non-directory parent.
	 */
	void createDirectory(ArPath dir, FileAttribute<?>... attributes) throws IOException
	{
		prepareRead();
		try
		{
			// get absolute (real) path
			dir = dir.toRealPath();

			// check if specified path is directory
			if(dir.equals(m_rootDir) || m_entries.containsKey(dir.toString()))
				throw new FileAlreadyExistsException(dir.toString());

			// check if parent directory exists
			String name = dir.getParent().toString();
			if(!m_entries.containsKey(name)) throw new NoSuchFileException(name);
			throw new NotDirectoryException(name);
		}
		finally
		{
			finishRead();
		}
	}

	/**
	 * Always throws: AccessDeniedException if the path exists (root included), otherwise
	 * NoSuchFileException.
	 */
	void delete(ArPath path) throws IOException
	{
		prepareRead();
		try
		{
			// get absolute real path
			String name = path.toRealPathName();
			if(name.equals("/") || m_entries.containsKey(name))
				throw new AccessDeniedException(name, null, "read-only file system");

			throw new NoSuchFileException(name);
		}
		finally
		{
			finishRead();
		}
	}

	void checkSourceFile(ArPath path) throws IOException
	{
		prepareRead();
		try
		{
			String name = path.toRealPathName();
			if(!name.equals("/") && !m_entries.containsKey(name))
				throw new NoSuchFileException(name);
		}
		finally
		{
			finishRead();
		}
	}

	/**
	 * Always throws: FileAlreadyExistsException for the root, or for an existing entry without
	 * replaceExisting; otherwise AccessDeniedException.
	 */
	void checkTargetFile(ArPath path, boolean replaceExisting) throws IOException
	{
		prepareRead();
		try
		{
			// get absolute real path
			String name = path.toRealPathName();
			boolean isRoot = name.equals("/");
			boolean fileExists = !isRoot && m_entries.containsKey(name);

			if(isRoot || (fileExists && !replaceExisting))
				throw new FileAlreadyExistsException(name);
			else
				throw new AccessDeniedException(name, null, "read-only file system");
		}
		finally
		{
			finishRead();
		}
	}

	boolean isSameFile(ArPath path1, ArPath path2)
	{
		// Equal paths short-circuit without resolving either path.
		return path1.equals(path2) ||
			path1.toRealPathName().equals(path2.toRealPathName());
	}

	boolean isHidden(ArPath path)
	{
		return false;
	}

	ArFileStore getFileStore(ArPath path) throws IOException
	{
		// acquire (Java function-level) lock to ensure read is current and stable
		prepareRead();
		try
		{
			// get absolute real path and test for file existence
			String name = path.toRealPathName();
			if(!name.equals("/") && !m_entries.containsKey(name))
				throw new NoSuchFileException(name);

			// always return new instance
			return new ArFileStore(this);
		}
		finally
		{
			finishRead();
		}
	}

	void checkAccess(ArPath path, AccessMode[] modes) throws IOException
	{
		// check options
		boolean needsWrite = false;
		boolean needsExecute = false;
		for(AccessMode mode : modes)
		{
			switch(mode)
			{
			case READ:
				// READ is always granted for an existing path.
				continue;
			case WRITE:
				needsWrite = true;
				break;
			case EXECUTE:
				needsExecute = true;
				break;
			default:
				throw new UnsupportedOperationException(Strings.gFormatString("mode '%s' not supported", mode));
			}
		}

		// get absolute real path
		String name = path.toRealPathName();
		boolean isRoot = name.equals("/");

		// no-permission
		int status = 0;

		// check basic modes
		status |= (needsWrite) ? 1 : 0;

		// check real file
		if(!isRoot)
		{
			// acquire (Java function-level) lock to ensure read is current and stable
			prepareRead();
			try
			{
				// check if file exists
				if(!m_entries.containsKey(name))
					throw new NoSuchFileException(name);

				// change status to access denied if not root
				status |= (needsExecute) ? 2 : 0;
			}
			finally
			{
				finishRead();
			}
		}

		// throw exception for unmet access request
		if(status != 0)
		{
			String reason = ((status & 1) != 0)
				? "read-only file system"
				: "archive entries are not executable";
			throw new AccessDeniedException(name, null, reason);
		}
	}

	/**
	 * Returns a file attribute view of a given type.
	 *
	 * @param path entry path
	 * @param type class object of type file attribute view to be returned
	 * @param options indicate how symbolic links are handled for getting/setting attribute info
	 * @param <V> type of file attribute view to be returned
	 * @return a file attribute view of the specified type, or null if the file attribute view type is not available
	 */
	<V extends FileAttributeView> V getFileAttributeView(ArPath path, Class<V> type, LinkOption[] options)
	{
		return (type == BasicFileAttributeView.class)
			? type.cast(new ArFileAttributeView(path))
			: null;
	}

	/**
	 * Reads a file's attributes.
	 *
	 * @param path archivized file's entry pathname
	 * @param type class object of type file attributes to be returned
	 * @param options indicate how symbolic links are handled
	 * @param <A> type of file attributes to be returned
	 * @return a file attributes of the specified type
	 * @throws UnsupportedOperationException for unrecognized attribute type
	 * @throws IOException if I/O error occurs
	 */
	<A extends BasicFileAttributes> A readAttributes(ArPath path, Class<A> type, LinkOption[] options)
		throws IOException
	{
		if(type != BasicFileAttributes.class)
			throw new UnsupportedOperationException();

		return type.cast(readAttributes(path));
	}

	Map<String, Object> readAttributes(ArPath path, String attributes, LinkOption[] options)
		throws IOException
	{
		int offset;
		int delim = attributes.indexOf(':');
		// Without a "view:" prefix, names are taken as basic attributes.
		if(delim == -1)
			offset = 0;
		else
		{
			String type = attributes.substring(0, delim);
			if(!type.equals("basic"))
				throw new UnsupportedOperationException(Strings.gFormatString("unsupported attribute view '%s'", type));
			offset = delim + 1;
		}

		// process requested attributes
		boolean lastModifiedTime = false;
		boolean lastAccessTime = false;
		boolean creationTime = false;
		boolean isRegularFile = false;
		boolean isDirectory = false;
		boolean isSymbolicLink = false;
		boolean isOther = false;
		boolean size = false;
		boolean fileKey = false;
		boolean all = false;

		// Parses a comma-separated list; "*" selects all, and an empty list yields an empty map
		// once existence is checked.
		CharIterator iter = new StringCharIterator(attributes, offset);
		while(!iter.done())
		{
			int start = iter.getIndex();
			char ch = Strings.gSkipIfNot(iter, c -> c == ',');
			String attr = iter.headString(start);
			if(ch == ',') iter.next();

			switch(attr)
			{
			case "*": all = true; continue;
			case "lastModifiedTime": lastModifiedTime = true; continue;
			case "lastAccessTime": lastAccessTime = true; continue;
			case "creationTime": creationTime = true; continue;
			case "isRegularFile": isRegularFile = true; continue;
			case "isDirectory": isDirectory = true; continue;
			case "isSymbolicLink": isSymbolicLink = true; continue;
			case "isOther": isOther = true; continue;
			case "size": size = true; continue;
			case "fileKey": fileKey = true; continue;
			default:
				throw new IllegalArgumentException(
					Strings.gFormatString("attribute name '%s' not recognized", attr));
			}
		}

		// get basic attributes
		BasicFileAttributes attrs = readAttributes(path);

		// create requested set of access
		final Map<String, Object> map = new HashMap<>();
		if(all || lastModifiedTime) map.put("lastModifiedTime", attrs.lastModifiedTime());
		if(all || lastAccessTime) map.put("lastAccessTime", attrs.lastAccessTime());
		if(all || creationTime) map.put("creationTime", attrs.creationTime());
		if(all || isRegularFile) map.put("isRegularFile", attrs.isRegularFile());
		if(all || isDirectory) map.put("isDirectory", attrs.isDirectory());
		if(all || isSymbolicLink) map.put("isSymbolicLink", attrs.isSymbolicLink());
		if(all || isOther) map.put("isOther", attrs.isOther());
		if(all || size) map.put("size", attrs.size());
		if(all || fileKey) map.put("fileKey", attrs.fileKey());

		return map;
	}

	BasicFileAttributes readAttributes(ArPath path)
		throws IOException
	{
		// default attributes
		long size;
		FileTime modTime;
		Object fileKey;

		// get absolute real path
		String name = path.toRealPathName();
		boolean isRoot = name.equals("/");

		// lock for read
		prepareRead();
		try
		{
			if(isRoot)
			{
				// The root's size is its entry count.
				size = m_entries.size();

				// lazy initialization of cached attributes
				if(m_rootModTime == null)
				{
					m_rootModTime = Files.getLastModifiedTime(m_path);
					m_rootFileKey = new Object();
				}

				// assign attributes
				modTime = m_rootModTime;
				fileKey = m_rootFileKey;
			}
			else
			{
				Entry ent = m_entries.get(name);
				if(ent == null) throw new NoSuchFileException(name);

				// assign attributes
				size = ent.size;
				modTime = FileTime.from(ent.modificationTime, TimeUnit.SECONDS);
				// The Entry object is unique per member, so it serves as a stable file key.
				fileKey = ent;
			}
		}
		finally
		{
			finishRead();
		}

		return new BasicFileAttributes()
		{
			@Override
			public FileTime lastModifiedTime()
			{
				return modTime;
			}

			@Override
			public FileTime lastAccessTime()
			{
				// All three times report the single modification time.
				return modTime;
			}

			@Override
			public FileTime creationTime()
			{
				return modTime;
			}

			@Override
			public boolean isRegularFile()
			{
				return !isRoot;
			}

			@Override
			public boolean isDirectory()
			{
				return isRoot;
			}

			@Override
			public boolean isSymbolicLink()
			{
				return false;
			}

			@Override
			public boolean isOther()
			{
				return false;
			}

			@Override
			public long size()
			{
				return size;
			}

			@Override
			public Object fileKey()
			{
				return fileKey;
			}
		};
	}

	void setAttribute(ArPath path, String attribute, Object value, LinkOption... options)
		throws IOException
	{
		int delim = attribute.indexOf(':');
		if(delim != -1)
		{
			String type = attribute.substring(0, delim);
			if(!type.equals("basic"))
				throw new UnsupportedOperationException(Strings.gFormatString("unsupported attribute view '%s'", type));

			attribute = attribute.substring(delim + 1);
		}

		// set the values or throw exception
		FileTime lastModifiedTime = null;
		FileTime lastAccessTime = null;
		FileTime creationTime = null;

		switch(attribute)
		{
		// The cast throws ClassCastException for a value that is not a FileTime.
		case "lastModifiedTime": lastModifiedTime = (FileTime)value; break;
		case "lastAccessTime": lastAccessTime = (FileTime)value; break;
		case "creationTime": creationTime = (FileTime)value; break;
		default:
			throw new IllegalArgumentException(Strings.gFormatString("attribute name 'basic:%s' not recognized", attribute));
		}

		// Always ends in an exception: setTimes never succeeds.
		setTimes(path, lastModifiedTime, lastAccessTime, creationTime);
	}

	void setTimes(ArPath path, FileTime lastModifiedTime, FileTime lastAccessTime, FileTime creationTime)
		throws IOException
	{
		prepareRead();
		try
		{
			// get absolute real path and test for file existence
			String name = path.toRealPathName();
			if(!name.equals("/") && !m_entries.containsKey(name))
				throw new NoSuchFileException(name);

			// archive is read-only
			throw new AccessDeniedException(name, null, "read-only file system");
		}
		finally
		{
			finishRead();
		}
	}

	void releaseChannel(SeekableByteChannel channel) throws IOException
	{
		m_channelCache.release(channel);
	}

	void removeChannel(ChannelWrapper channel)
	{
		m_channels.remove(channel);
	}

	private static void checkOptions(Set<? extends OpenOption> options)
	{
		// validate - ensures all elements are non-null, and are StandardOpenOptions
		for(OpenOption option : options)
		{
			// A null option throws NullPointerException, not IllegalArgumentException.
			if(option == null)
				throw new NullPointerException("null option");
			if(!(option instanceof StandardOpenOption))
				throw new IllegalArgumentException("non-standard open option");
		}

		// ensure truncation and append are not both specified
		if(options.contains(StandardOpenOption.APPEND) && options.contains(StandardOpenOption.TRUNCATE_EXISTING))
			throw new IllegalArgumentException("APPEND && TRUNCATE_EXISTING not allowed");
	}

	private void prepareRead() throws ClosedFileSystemException
	{
		// Open state is checked after the lock is acquired, so a close that finishes first is
		// seen. The lock is released before throwing; callers call this before their try block so
		// finishRead() never runs without the lock.
		m_readLock.lock();
		if(!isOpen())
		{
			m_readLock.unlock();
			throw new ClosedFileSystemException();
		}
	}

	private void finishRead()
	{
		m_readLock.unlock();
	}

	private void prepareWrite() throws ClosedFileSystemException
	{
		// Same pattern as prepareRead(), under the exclusive lock.
		m_writeLock.lock();
		if(!isOpen())
		{
			m_writeLock.unlock();
			throw new ClosedFileSystemException();
		}
	}

	private void finishWrite()
	{
		m_writeLock.unlock();
	}

	private static final class ChannelReference extends ObjectHolder<SeekableByteChannel> implements Closeable
	{
		final private ChannelCache m_cache;
		final private ChannelCache.Key m_key;
		boolean success;

		ChannelReference(ChannelCache cache, ChannelCache.Key key) throws IOException
		{
			super(cache.acquire(key));
			m_cache = cache;
			m_key = key;
		}

		@Override
		public void close() throws IOException
		{
			SeekableByteChannel ch = value;
			if(ch != null)
			{
				// Clearing value makes a second close() a no-op.
				value = null;
				m_cache.release(ch);
				// On failure the key is removed so a later acquire does not reuse this channel.
				if(!success)
					m_cache.remove(m_key);
			}
		}
	}

	private static final class Entry
	{
		final long offset, size, modificationTime;

		Entry(ArEntry ent)
		{
			offset = ent.getOffset();
			size = ent.getSize();
			modificationTime = ent.getModificationTime();
		}
	}
}
