package egr.eai.fw.fscache;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IService;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.Pair;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.util.Map;

/**
 * This interface declares the generic methods for a file cache.
 */
public interface IFileCache extends IService
{
	/**
	 * Get the cache ID for a file cache data object referenced by a {@code file} URI.
	 *
	 * @param fileURI	{@code file} URI referencing a data object in the file cache
	 *
	 * @return	file cache ID or {@code null}
	 */
	FileCacheId getCacheId(URI fileURI)
	;

	/**
	 * Save a cacheable data object in the file cache.
	 *
	 * @param cacheId	requested cache ID
	 * @param metadata	object metadata, may be {@code null}
	 * @param data		object data
	 * @param flags		{@link StoreObjectFlag}s to select file cache storage properties
	 *
	 * @throws FileCacheIOException	the I/O error occurred
	 */
	void storeObject(FileCacheId cacheId, Map<String,String> metadata, byte[] data, Flags<StoreObjectFlag> flags)
		throws FileCacheIOException
	;

	/**
	 * Save a cacheable data object in the file cache.
	 *
	 * @param cacheId	requested cache ID
	 * @param metadata	object metadata, may be {@code null}
	 * @param path		{@link Path} instance to data file paths
	 * @param modes		{@link TransferMode}s to select fastest transfer mode
	 * @param flags		{@link StoreObjectFlag}s to select file cache storage properties
	 *
	 * @throws ArgumentException	an argument has not a valid value
	 * @throws FileCacheIOException	the I/O error occurred
	 */
	void storeObject(FileCacheId cacheId, Map<String,String> metadata, Path path, Flags<TransferMode> modes, Flags<StoreObjectFlag> flags)
		throws ArgumentException, FileCacheIOException
	;

	/**
	 * Save a uncacheable data object in the file cache.
	 * The {@code rawData} object must be a valid file cache object in its serialized form.
	 *
	 * @param cacheId	requested file cache ID
	 * @param rawData	uncacheable object data
	 * @param flags		{@link StoreObjectFlag}s to select file cache storage properties
	 *
	 * @throws ArgumentException	an argument has not a valid value
	 * @throws FileCacheIOException	the I/O error occurred
	 */
	void storeRawObject(FileCacheId cacheId, byte[] rawData, Flags<StoreObjectFlag> flags)
		throws ArgumentException, FileCacheIOException
	;

	/**
	 * Import an object into the file cache.
	 *
	 * @param metadata		object metadata, may be {@code null}
	 * @param dataChannel	readable data channel
	 * @param length		length of data from the data channel, a negative value denotes that the end-of-file determines the length
	 * @param flags			{@link StoreObjectFlag}s to select file cache storage properties
	 *
	 * @return	import URL and the file cache ID of an imported object in a {@link Pair}.
	 *
	 * @throws ArgumentException	an argument has not a valid value
	 * @throws FileCacheIOException	the I/O error occurred
	 */
	Pair<URI,FileCacheId> importObject(Map<String,String> metadata, ReadableByteChannel dataChannel, long length, Flags<StoreObjectFlag> flags)
		throws ArgumentException, FileCacheIOException
	;

	/**
	 * Read an object from the file cache.
	 *
	 * @param cacheId	file cache ID of the object
	 *
	 * @return	object metadata and data
	 *
	 * @throws CachedObjectNotFoundException	an object with the requested ID was not found in the file cache
	 * @throws FileCacheIOException				the I/O error occurred
	 * @throws FileCacheInconsistencyException	an logical inconsisteny was detected during file cache operation
	 */
	Pair<Map<String,String>,byte[]> fetchObject(FileCacheId cacheId)
		throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
	;

	/**
	 * Read an object from the file cache.
	 *
	 * @param cacheId	file cache ID of the object
	 * @param path		{@link Path} instance to data file paths
	 * @param modes		{@link TransferMode}s to select fastest transfer mode
	 *
	 * @throws ArgumentException	an argument has not a valid value
	 * @throws CachedObjectNotFoundException	an object with the requested ID was not found in the file cache
	 * @throws FileCacheIOException				the I/O error occurred
	 * @throws FileCacheInconsistencyException	an logical inconsisteny was detected during file cache operation
	 */
	void fetchObject(FileCacheId cacheId, Path path, Flags<TransferMode> modes)
		throws ArgumentException, CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
	;

	/**
	 * Read an serialized cacheable object from the file cache.
	 *
	 * @param cacheId	file cache ID of the object
	 *
	 * @return	a serialized cacheable object
	 *
	 * @throws CachedObjectNotFoundException	an object with the requested ID was not found in the file cache
	 * @throws FileCacheIOException				the I/O error occurred
	 * @throws FileCacheInconsistencyException	an logical inconsisteny was detected during file cache operation
	 */
	byte[] fetchRawObject(FileCacheId cacheId)
		throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
	;

	/**
	 * Get an object from the file cache.
	 *
	 * @param cacheId	file cache ID of the object
	 *
	 * @return	an file cache object
	 *
	 * @throws CachedObjectNotFoundException	an object with the requested ID was not found in the file cache
	 * @throws FileCacheIOException				the I/O error occurred
	 * @throws FileCacheInconsistencyException	an logical inconsisteny was detected during file cache operation
	 */
	IFileCacheObject getObject(FileCacheId cacheId)
		throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
	;

	/**
	 * Read the attributes of an object from the file cache.
	 *
	 * @param cacheId	file cache ID of the object
	 *
	 * @return	object attributes map
	 *
	 * @throws CachedObjectNotFoundException	an object with the requested ID was not found in the file cache
	 * @throws FileCacheIOException				the I/O error occurred
	 * @throws FileCacheInconsistencyException	an logical inconsisteny was detected during file cache operation
	 */
	Map<String,String> getObjectAttributes(FileCacheId cacheId)
		throws CachedObjectNotFoundException, FileCacheIOException, FileCacheInconsistencyException
	;

	/**
	 * Lock one instance of a file cache object against garbage collection.
	 *
	 * @param cacheId	file cache ID of the object
	 *
	 * @return	{@code true} when the file cache lock count of the object was increased to 1, {@code false} when the object was already locked before
	 *
	 * @throws FileCacheIOException				the I/O error occurred
	 */
	default boolean lockObject(FileCacheId cacheId)
		throws FileCacheIOException
	{
		// Adds exactly one lock. Per the contract, true means this call raised the count to one,
		// so the caller can tell whether it placed the first lock.
		return lockObject(cacheId, 1);
	}

	/**
	 * Lock a specified number of instances of a file cache object against garbage collection.
	 *
	 * @param cacheId	file cache ID of the object
	 * @param count		number of locks to add
	 *
	 * @return	{@code true} when the file cache lock count of the object was increased to the {@code count}, {@code false} when the current lock count is greater.
	 *
	 * @throws FileCacheIOException				the I/O error occurred
	 */
	boolean lockObject(FileCacheId cacheId, int count)
		throws FileCacheIOException
	;

	/**
	 * Unlock one instance of a file cache object against garbage collection.
	 *
	 * @param cacheId	file cache ID of the object
	 */
	default void unlockObject(FileCacheId cacheId) {
		// Removes exactly one lock. It is the counterpart of lockObject(cacheId), so each single
		// lock should be matched by one unlock.
		unlockObject(cacheId, 1);
	}

	/**
	 * Unlock a specified number of instances of a file cache object against garbage collection.
	 *
	 * @param cacheId	file cache ID of the object
	 * @param count		number of locks to subtract
	 */
	void unlockObject(FileCacheId cacheId, int count);

	/**
	 * Query whether a file cache object is earmarked from garbage collection.
	 *
	 * @param cacheId	file cache ID of the object
	 *
	 * @return	{@code true} when the file cache ID is locked, {@code false} otherwise
	 */
	boolean isLockedObject(FileCacheId cacheId);

	/**
	 * Create a new {@code imp:} schema URI from a digest value.
	 *
	 * @param digest	digest value
	 *
	 * @return	{@code imp:} schema URI
	 */
	static URI newImportURI(final Digest digest)
	{
		// This is checked only when assertions are enabled. Otherwise the loop still reads exactly
		// indexes 0 to 15, so any further digest values are ignored.
		assert digest.length() == 16;

		// Capacity 36: the four-character prefix plus two hex digits for each of 16 values.
		final StringBuilder out = new StringBuilder(32 + "imp:".length());
		out.append("imp:");

		// Each value yields two characters, so the URI text is always "imp:" followed by 32
		// characters. This is the same digit scheme FileCacheId.toCharacters uses.
		for ( int idx = 0 ; idx < 16 ; ++ idx )
		{
			int n = digest.get(idx);
			for ( int i = 0 ; i < 2 ; ++ i )
			{
				// high nibble first, then low nibble
				int x = (i == 0) ? (n >> 4) : (n & 0xF);
				// Digits 0 to 9 map to '0'..'9' and 10 to 15 to uppercase 'A'..'F', so a value of
				// 0x3C appends "3C".
				out.append((char) ((x < 10) ? ('0' + x) : ('A' + (x - 10))));
			}
		}

		try {
			return new URI(out.toString());
		} catch (URISyntaxException exc) {
			// URISyntaxException is checked, but the text is a fixed prefix plus generated digits.
			// A failure is therefore treated as a programming error and raised as AssertionError,
			// which callers need not declare or catch.
			throw new AssertionError("unexpected invalid URI syntax", exc);
		}
	}
}
