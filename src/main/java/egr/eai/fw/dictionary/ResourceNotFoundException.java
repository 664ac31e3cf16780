/*
 * Reports a missing dictionary resource as a FileNotFoundException whose message joins the
 * resource name and the reason, e.g. "a.txt: no such entry".
 */
package egr.eai.fw.dictionary;

import java.io.FileNotFoundException;

/**
 * Thrown when a dictionary resource, a file or an entry of a ZIP file, can't be found, or its name
 * leaves the dictionary directory.
 */
public class ResourceNotFoundException extends FileNotFoundException
{
	/** Serial version UID. */
	private static final long serialVersionUID = 5120486312046721953L;

	/**
	 * @param resName	the name of the resource
	 * @param reason	why it wasn't found
	 */
	public ResourceNotFoundException(String resName, String reason) {
		super(resName + ": " + reason);
	}
}
