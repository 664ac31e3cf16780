package egr.eai.project;

import egr.eai.fw.fscache.FileCacheIOException;
import egr.generic.Digest;
import egr.generic.FileFormatException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * The caller must close the container. Check hasOBX before calling getOBXStream. getGeometry
 * returns null when no geometry matches the digest, so callers must handle a missing resource.
 */
public interface IPEContainer extends Closeable
{
	/**
	 * Indicates if a custom OBX resource exists in the archive.
	 */
	public boolean hasOBX();

	/**
	 * Returns the OBX resource if exists (see {@link #hasOBX()}).
	 *
	 * @throws FileFormatException  Thrown if the OBX resource is malformed.
	 * @throws IOException          Thrown on I/O errors.
	 */
	public InputStream getOBXStream()
		throws FileFormatException, IOException;

	/**
	 * Imports the file resources included in the archive to the file cache.
	 */
	public void importResources()
		throws FileFormatException, IOException, FileCacheIOException;

	public boolean isKnownResource(URI uri);

	/**
	 * Returns the cache URI of the extracted geometry file matching the given digest, or <code>null</code> if no
	 * matching geometry resource is available.
	 */
	public URI getGeometry(Digest digest);

	/**
	 * Returns the cache URI of the extracted scene file.
	 */
	public URI getScene();
}
