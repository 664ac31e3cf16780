package egr.eai.fw.fscache;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Map;

/**
 * This interface declares the generic methods for a file cache object.
 *
 */
public interface IFileCacheObject extends Closeable
{
	/**
	 * Get the cache ID of the object.
	 *
	 * @return	file cache ID
	 */
	FileCacheId getCacheId()
	;

	/**
	 * Get the metadata attributes of the cache data object.
	 *
	 * @return	metadata attributes
	 *
	 * @throws FileCacheIOException	the I/O error occurred
	 * @throws FileCacheInconsistencyException	an logical inconsisteny was detected during file cache operation
	 */
	Map<String,String> getAttributes()
		throws FileCacheIOException, FileCacheInconsistencyException
	;

	/**
	 * Get a metadata attribute value of the cache data object.
	 *
	 * @param name	attribute name
	 *
	 * @return	the attribute value of {@code null}
	 *
	 * @throws FileCacheIOException	the I/O error occurred
	 * @throws FileCacheInconsistencyException	an logical inconsisteny was detected during file cache operation
	 */
	String getAttribute(String name)
		throws FileCacheIOException, FileCacheInconsistencyException
	;

	/**
	 * Read the cache data.
	 *
	 * <p>
	 * The data of a cache object may be compressed. When caller passes the data to a third party receiver, the data
	 * must be decompressed before sending. In this case, {@link #newDataInputStream()} should be used to get an input
	 * stream supporting automatic decompression of the cache data.
	 *
	 * @return	cache data
	 *
	 * @see	#newDataInputStream
	 *
	 * @throws FileCacheIOException	the I/O error occurred
	 */
	byte[] getData()
		throws FileCacheIOException
	;

	/**
	 * Create an input stream for the cacheable object data.
	 *
	 * @return	input stream for the cacheable object data
	 */
	InputStream newDataInputStream()
	;

	/**
	 * Create an input stream for the raw, serialized, cacheable object data.
	 * The serialized data includes the metadata attributes and the raw uncompressed object data.
	 *
	 * <p>
	 * In case of cache inconsistencies, this methods does <em>not</em> throw an exception, although the stream
	 * cannot be read.
	 *
	 * @return	input stream for the raw cacheable object data
	 *
	 * @throws FileCacheInconsistencyException	an logical inconsisteny was detected during file cache operation
	 */
	InputStream newRawObjectInputStream()
		throws FileCacheInconsistencyException
	;
}
