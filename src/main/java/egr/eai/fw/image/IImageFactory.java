package egr.eai.fw.image;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;

/**
 * Only load(Path, ...) declares IOException; the other overloads declare no checked exception.
 * Every image returned holds native resources, so the caller must call dispose on it.
 */
public interface IImageFactory
{
	/**
	 * Load image from path.
	 *
	 * @param path_
	 *           Path of the image.
	 *
	 * @param format_
	 *           format of the image, or ImageFormat.Undef if unknown.
	 *
	 * @return An image object.
	 *
	 * @throws IOException
	 *           Thrown if the image could not be opened or a parsing error occurred.
	 */
	IImage load(Path path_, ImageFormat format_) throws IOException;

	/**
	 * Load image from input stream.
	 *
	 * @param in_ Source input stream.
	 * @param format_ format of the image, or ImageFormat.Undef if unknown.
	 * @return Loaded image.
	 */
	IImage load(InputStream in_, ImageFormat format_);

	/**
	 * Load image from image data.
	 *
	 * @param imgData_ image data.
	 * @param format_ format of the image, or ImageFormat.Undef if unknown.
	 * @return Loaded image.
	 */
	IImage load(byte[] imgData_, ImageFormat format_);

	/**
	 * Load image from URI.
	 *
	 * @param uri_
	 *           URI of the image, which may or may not be a file.
	 *
	 * @param format_
	 *           format of the image, or ImageFormat.Undef if unknown.
	 *
	 * @return An image object.
	 */
	IImage load(URI uri_, ImageFormat format_);

	/**
	 * Create a new image.
	 *
	 * @param depth_ depth of the image.
	 * @param width_ width of the image.
	 * @param height_ height of the image.
	 * @return created image.
	 **/
	IImage createImage(int depth_, int width_, int height_);

	/**
	 * Save an image obtained from the URI to a path.
	 *
	 * @param imgURI_ image URI to be saved
	 * @param path_ path to save the image to
	 */
	void saveImageFromURI(URI imgURI_, Path path_);
}
