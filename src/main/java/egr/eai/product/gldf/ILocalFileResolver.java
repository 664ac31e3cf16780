package egr.eai.product.gldf;

import java.io.InputStream;

/**
 * Converts a file name into an {@link InputStream}, so that the GLDF export does not depend on the caller's
 * specific file system implementation.
 */
public interface ILocalFileResolver
{
	/**
	 * Returns an {@link InputStream} that the GLDF library can use to access the given
	 * file.
	 * 
	 * @param name		File name to be resolved
	 * @param role		Specifies the file's role (useful to e.g. address different locations)
	 * @return The {@link InputStream}
	 */
	public InputStream resolveFile(String name,ContentType role) throws GLDFException;
}
