/*
 * Maps egr-ar URIs to the archive file they name and forwards every path operation to the
 * ArFileSystem that owns the path. Each method converts its path with ArPath.toArPath and then
 * calls that path's file system. File systems opened by URI are kept in one map keyed by the
 * normalized absolute archive path. Creation locks the map but lookups do not, and a file system
 * takes itself out through removeFileSystem. One channel cache is shared by all file systems of
 * this provider.
 */
package egr.generic.io.arfs;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.spi.FileSystemProvider;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provider of read-only file systems over .AR archive files, scheme {@code egr-ar}. It is found
 * through {@link java.util.ServiceLoader}. A URI of this scheme is the URI of the archive file,
 * followed by {@code !} and the path of an entry, as {@link ArPath#toUri()} makes it.
 */
public final class ArFileSystemProvider extends FileSystemProvider
{
	private static final int CHANNEL_CACHE_CAPACITY = 32;

	/**
	 * Shared by every file system of this provider, which reaches it through getChannelCache. Its
	 * capacity is fixed at 32.
	 */
	private final ChannelCache m_channelCache = new ChannelCache(CHANNEL_CACHE_CAPACITY);

	/**
	 * The file systems opened by URI, by absolute archive path.
	 */
	private final Map<Path, ArFileSystem> m_fileSystems = new ConcurrentHashMap<>();

	public ArFileSystemProvider()
	{
	}

	@Override
	public String getScheme()
	{
		return "egr-ar";
	}

	@Override
	public FileSystem newFileSystem(URI uri, Map<String, ?> env) throws IOException
	{
		Path path = toArchivePath(uri);
		synchronized(m_fileSystems)
		{
			// The env map is never read. The check and the put run under one lock, so two threads
			// opening the same archive cannot both succeed; the second one gets
			// FileSystemAlreadyExistsException.
			if(m_fileSystems.containsKey(path))
				throw new FileSystemAlreadyExistsException(path.toString());
			ArFileSystem fs = new ArFileSystem(this, path);
			m_fileSystems.put(path, fs);
			return fs;
		}
	}

	@Override
	public FileSystem newFileSystem(Path path, Map<String, ?> env) throws IOException
	{
		// A file system made from a Path never enters the map, so getFileSystem(URI) cannot find
		// it, and each call makes a new one even for the same archive.
		return new ArFileSystem(this, path);
	}

	@Override
	public FileSystem getFileSystem(URI uri)
	{
		Path path = toArchivePath(uri);
		// The key is absolute and normalized, so URIs that spell the same archive differently,
		// such as with a ./ segment, find the same file system.
		ArFileSystem fs = m_fileSystems.get(path);
		if(fs == null) throw new FileSystemNotFoundException(path.toString());
		return fs;
	}

	@Override
	public Path getPath(URI uri)
	{
		String ssp = uri.getSchemeSpecificPart();
		int sep = ssp.indexOf("!/");
		if(sep == -1) throw new IllegalArgumentException("URI has no entry path: " + uri);
		return getFileSystem(uri).getPath(ssp.substring(sep + 1));
	}

	@Override
	public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs)
		throws IOException
	{
		ArPath p = ArPath.toArPath(path, true);
		return p.getFileSystem().newByteChannel(p, options, attrs);
	}

	@Override
	public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter)
		throws IOException
	{
		ArPath p = ArPath.toArPath(dir, true);
		return p.getFileSystem().newDirectoryStream(p, filter);
	}

	@Override
	public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException
	{
		ArPath p = ArPath.toArPath(dir, true);
		p.getFileSystem().createDirectory(p, attrs);
	}

	@Override
	public void delete(Path path) throws IOException
	{
		ArPath p = ArPath.toArPath(path, true);
		p.getFileSystem().delete(p);
	}

	@Override
	public void copy(Path source, Path target, CopyOption... options) throws IOException
	{
		// Only the checks run here, and nothing is written to the archive.
		checkCopy(source, target, options);
	}

	@Override
	public void move(Path source, Path target, CopyOption... options) throws IOException
	{
		// Uses the same checks as copy, so a move of two paths is reported exactly as a copy of
		// them would be.
		checkCopy(source, target, options);
	}

	@Override
	public boolean isSameFile(Path path, Path path2) throws IOException
	{
		ArPath p = ArPath.toArPath(path, true);
		// Converted with false, so a null result makes the answer false instead of an error.
		ArPath p2 = ArPath.toArPath(path2, false);
		// File systems are compared by identity, so paths of two separate file systems over the
		// same archive are never the same file.
		return p2 != null && p.getFileSystem() == p2.getFileSystem() && p.getFileSystem().isSameFile(p, p2);
	}

	@Override
	public boolean isHidden(Path path) throws IOException
	{
		ArPath p = ArPath.toArPath(path, true);
		return p.getFileSystem().isHidden(p);
	}

	@Override
	public FileStore getFileStore(Path path) throws IOException
	{
		ArPath p = ArPath.toArPath(path, true);
		return p.getFileSystem().getFileStore(p);
	}

	@Override
	public void checkAccess(Path path, AccessMode... modes) throws IOException
	{
		ArPath p = ArPath.toArPath(path, true);
		p.getFileSystem().checkAccess(p, modes);
	}

	@Override
	public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options)
	{
		ArPath p = ArPath.toArPath(path, true);
		return p.getFileSystem().getFileAttributeView(p, type, options);
	}

	@Override
	public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options)
		throws IOException
	{
		ArPath p = ArPath.toArPath(path, true);
		return p.getFileSystem().readAttributes(p, type, options);
	}

	@Override
	public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options)
		throws IOException
	{
		ArPath p = ArPath.toArPath(path, true);
		return p.getFileSystem().readAttributes(p, attributes, options);
	}

	@Override
	public void setAttribute(Path path, String attribute, Object value, LinkOption... options)
		throws IOException
	{
		ArPath p = ArPath.toArPath(path, true);
		p.getFileSystem().setAttribute(p, attribute, value, options);
	}

	ChannelCache getChannelCache()
	{
		return m_channelCache;
	}

	void removeFileSystem(ArFileSystem fs)
	{
		// The two-argument remove drops the entry only while it still maps to fs. Closing a file
		// system that is not the mapped one, such as one made from a Path, therefore leaves the
		// mapped one in place.
		m_fileSystems.remove(fs.getArFilePath(), fs);
	}

	/**
	 * Copying and moving always fail on the read-only archive; the checks choose the exception.
	 */
	private static void checkCopy(Path source, Path target, CopyOption... options) throws IOException
	{
		ArPath src = ArPath.toArPath(source, true);
		ArPath dst = ArPath.toArPath(target, true);
		// The source is checked first, so a bad source is reported even when the target is bad
		// too.
		src.getFileSystem().checkSourceFile(src);
		// Of all the options, only REPLACE_EXISTING reaches the target check, as a flag.
		dst.getFileSystem().checkTargetFile(dst, Arrays.asList(options).contains(StandardCopyOption.REPLACE_EXISTING));
	}

	/**
	 * Returns the absolute path of the archive file that a URI of this scheme names.
	 */
	private Path toArchivePath(URI uri)
	{
		if(!getScheme().equalsIgnoreCase(uri.getScheme()))
			throw new IllegalArgumentException("URI scheme is not '" + getScheme() + "'");

		String ssp = uri.getRawSchemeSpecificPart();
		int sep = ssp.indexOf("!/");
		if(sep != -1) ssp = ssp.substring(0, sep);
		return Paths.get(URI.create(ssp)).toAbsolutePath().normalize();
	}
}
