package egr.eai.fw.fscache;

import egr.generic.Flags;

import java.nio.file.Path;

/**
 * This interface declares an abstract {@link IGlobalFileCache} configuration.
 */
public interface IGlobalFileCacheConfig
{
	/**
	 * Get the maximum size of the file cache in octets.
	 *
	 * @return	maximum file cache size
	 */
	long getCacheSize();

	/**
	 * Get the file cache directory.
	 *
	 * @return	file cache directory
	 */
	Path getCacheDirectory();

	/**
	 * Query whether the caller wants a shared file cache.
	 *
	 * The caller may use a configuration value to control global or session file caches.
	 *
	 * @return	{@code true} for a global file cache, {@code false} for a session file cache
	 */
	boolean isSharedCache();

	/**
	 * Query whether the caller wants extended file attributes.
	 *
	 * @return	{@code true} for active extended file attributes, {@code false} otherwise
	 */
	boolean getExtendedAttributesEnabled();

	/**
	 * Get the available transfer modes of the underlying file system.
	 *
	 * Application may probe the file system for the transfer modes, when not explicitly configured.
	 *
	 * @return	available file system transfer modes.
	 */
	Flags<TransferMode> getTransferModes();
}
