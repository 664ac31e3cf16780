package egr.eai.fw.image;

import egr.generic.Flags;

import java.io.OutputStream;
import java.nio.file.Path;

public interface IImage
{
	/**
	 * Release any native resources associated with this object.
	 *
	 * <p>
	 * <em>Note: This method is not guaranteed to be called when this object is garbage collected (or finalized)
	 * so it is very important to ensure that this method is called in a timely fashion instead of waiting until this
	 * object is garbage collected.</em>
	 * </p>
	 *
	 * <p>
	 * This method is idempotent and it is safe to call this method more than once (additional calls will be ignored).
	 * </p>
	 */
	void dispose();

	/**
	 * Get image width (in pixels).
	 *
	 * @return Image width (in pixels).
	 */
	int getWidth();

	/**
	 * Get image height (in pixels).
	 *
	 * @return image height (in pixels).
	 */
	int getHeight();

	/**
	 * Get depth (in bits per pixel).
	 *
	 * @return Depth (in bits per pixel) of the image.
	 */
	int getDepth();

	/**
	 * Get density in dots per meter in the x direction.
	 *
	 * @return Density in dots per meter in the x direction.
	 */
	int getDotsPerMeterX();

	/**
	 * Set density in dots per meter in the x direction.
	 *
	 * @param  dotsPerMeterX_ New density in dots per meter in the x direction.
	 */
	void setDotsPerMeterX(int dotsPerMeterX_);

	/**
	 * Get density in dots per meter in the y direction.
	 *
	 * @return Density in dots per meter in the y direction.
	 */
	int getDotsPerMeterY();

	/**
	 * Set density in dots per meter in the y direction.
	 *
	 * @param  dotsPerMeterY_ New density in dots per meter in the y direction.
	 */
	void setDotsPerMeterY(int dotsPerMeterY_);

	/**
	 * Get number of color table entries (maximum is <code>2<sup>getDepth()</sup></code>).
	 *
	 * @return Number of color table entries.
	 */
	int getNumColors();

	/**
	 * Set number of color table entries (maximum is <code>2<sup>getDepth()</sup></code>).
	 *
	 * @param  numColors_ New number of colors in the color table.
	 */
	void setNumColors(int numColors_);

	/**
	 * Get color table entry.
	 *
	 * @param  entry_ Color table entry.
	 * @return Color table entry.
	 */
	ColorRGB getColor(short entry_);

	/**
	 * Set color table entry.
	 *
	 * @param  entry_ Color table entry to set.
	 * @param  color_ Color to store in entry. Note that the alpha component is ignored.
	 */
	void setColor(short entry_, ColorRGB color_);

	/**
	 * Check whether an alpha buffer is enabled.
	 *
	 * @return <code>true</code> if an alpha buffer is enabled; <code>false</code> otherwise.
	 */
	boolean isAlphaBufferEnabled();

	/**
	 * Enable alpha buffer.
	 *
	 * <p>
	 * The alpha buffer specifies that alpha compositing will be used when displaying this image (if graphics
	 * system supports it).
	 * </p>
	 *
	 * <p>
	 * Note that an alpha buffer is automatically created when a color converted image is created with an alpha
	 * bit depth. Normally, the client does not need to call this method.
	 * </p>
	 * @param flag_ enable/disable alpha buffer.
	 */
	void setAlphaBufferEnabled(boolean flag_);

	/**
	 * Checks to see if image is grayscale.
	 **/
	boolean isAllGray();

	/**
	 * Checks if the image consists of only grayscale and white colors.
	 * @return true if the image consists of only grayscale or white colors
	 */
	boolean isGrayscale();

	/**
	 * Get the color table.
	 *
	 * <p>
	 * The client can obtain a copy of the current contents of the color table by calling this method.
	 * </p>
	 *
	 * @return Color table (or <code>null</code> if depth is 24 or higher).
	 */
	ColorRGB[] getColorTable();

	/**
	 * Set the color table.
	 *
	 * <p>
	 * The size of the supplied color table must be consistent with the depth of this <code>Image</code>.
	 * </p>
	 *
	 * @param  colorTable_ Color table to assign to the image.
	 */
	void setColorTable(ColorRGB[] colorTable_);

	/**
	 * Get pixel color.
	 *
	 * <p>
	 * This method returns the pixel color of the pixel at (x,y). Note that a color table lookup is done
	 * for indexed images.
	 * </p>
	 *
	 * @param  x_ x-coordinate of pixel.
	 * @param  y_ y-coordinate of pixel.
	 * @return Pixel color.
	 */
	ColorRGB getPixelColor(int x_, int y_);

	/**
	 * Get pixel color table index.
	 *
	 * <p>
	 * This method returns pixel index of the pixel at (x,y). Note that this method must not be called if
	 * <code>this.getDepth() &gt;= 24</code>.
	 * </p>
	 *
	 * @param  x_ x-coordinate of pixel.
	 * @param  y_ y-coordinate of pixel.
	 * @return pixel index.
	 */
	int getPixelIndex(int x_, int y_);

	/**
	 * Set pixel color.
	 *
	 * <p>
	 * A color values of <code>Color.BLACK</code> and <code>Color.WHITE</code> are special cased and stored
	 * as indices 0 and 1 for 1-bit bitmaps. Note that <code>(color_.getAlpha() != 255)</code> can only be
	 * true for non-indexed images (bit depth of at least 16).
	 * </p>
	 *
	 * <p>
	 * This method returns silently if <code>(x, y) is <i>out of bounds</i></code>.
	 * </p>
	 *
	 * @param x_ x-coordinate of the pixel.
	 * @param y_ y-coordinate of the pixel.
	 * @param color_ The color used to set the pixel.
	 *
	 **/
	void setPixelColor(int x_, int y_, ColorRGB color_);

	/**
	 * Set pixel index.
	 *
	 * <p>
	 * This method sets the pixel color at (x,y) by index into the color table. Note that this method is
	 * only supported for images with bit depth less than 24.
	 * <p>
	 *
	 * <p>
	 * This method returns silently if <code>(x, y) is <i>out of bounds</i></code>.
	 * </p>
	 *
	 * @param x_ x-coordinate of the pixel.
	 * @param y_ y-coordinate of the pixel.
	 * @param index_ The index into the color table used to set the pixel.
	 *
	 **/
	void setPixelIndex(int x_, int y_, short index_);

	/**
	 * Get pixel colors.
	 *
	 * <p>
	 * This method returns the pixel colors of the image. One integer per pixel is returned with the
	 * underlying logical color stored at the location, 0xAARRGGBB, 0x00RRGGBB, or 0xRRGGBBAA.
	 * </p>
	 *
	 * <p>
	 * Note that the values returned in the pixel array will have already has the color table lookup
	 * applied if necessary. For example, indexed images will have the logical colors stored in the
	 * pixel array.
	 * </p>
	 *
	 * <p>
	 * If the underlying is indexed, then the method getPixelIndices() should be used instead.
	 * </p>
	 *
	 * @param mode_ the logical color storage mode
	 * @return the pixel colors.
	 */
	int[] getPixelColors(ColorFormat mode_);

	/**
	 * Set pixel colors.
	 *
	 * <p>
	 * Set the pixel colors of the image underlying this ImageSource. Each integer in the pixel array is
	 * stored with the underlying logical color stored at the location, 0xAARRGGBB, 0x00RRGGBB, or 0xRRGGBBAA.
	 * </p>
	 *
	 * <p>
	 * A reference to the colors input array is stored by the underlying image. Subsequent changes to the color
	 * array values <b>will</b> be reflected in the pixels of this image. Note that the values stored in the
	 * pixel array should not have the color table lookup applied.
	 * </p>
	 *
	 * <p>
	 * If the underlying is indexed, then the method getPixelIndices() should be used instead.
	 * </p>
	 *
	 * @param mode_ ordering of the colors.
	 * @param colors_ the pixel colors.
	 */
	void setPixelColors(ColorFormat mode_, int[] colors_);

	/**
	 * Get pixel indices.
	 *
	 * <p>
	 * A UnsupportedOperationException exception will be thrown if the depth is greater than 16 bits per pixel.
	 * </p>
	 *
	 * @return pixel indices.
	 */
	short[] getPixelIndices();

	/**
	 * Set pixel indices.
	 *
	 * <p>
	 * A UnsupportedOperationException exception will be thrown if the depth is greater than 16 bits per pixel.
	 * </p>
	 *
	 * @param indices_ pixel indices.
	 */
	void setPixelIndices(short[] indices_);

	/**
	 * Get colors in a scan line.
	 *
	 * <p>
	 * This method returns the logical colors for scan line at y_.
	 * </p>
	 *
	 * <p>
	 * This method is not supported if the underlying image is indexed.
	 * </p>
	 *
	 * @param mode_ storage order for the colors.
	 * @param y_ scan line index.
	 * @return the colors in scan line y_.
	 */
	int[] getScanLineColors(ColorFormat mode_, int y_);

	/**
	 * Set colors in a scan line.
	 *
	 * <p>
	 * This method sets the logical colors for scan line at y_.
	 * </p>
	 *
	 * <p>
	 * This method is not supported if the underlying image is indexed.
	 * </p>
	 *
	 * @param mode_ storage order for the colors.
	 * @param y_ scan line index.
	 * @param colors_ the logical colors for scan line y_.
	 */
	void setScanLineColors(ColorFormat mode_, int y_, int[] colors_);

	/**
	 * Get indices in a scan line.
	 *
	 * <p>
	 * This method returns the indices for scan line at y_.
	 * </p>
	 *
	 * <p>
	 * A UnsupportedOperationException exception will be thrown if the depth is greater than 16 bits per pixel.
	 * </p>
	 *
	 * @param y_ scan line index.
	 * @return the indices in scan line y_.
	 */
	short[] getScanLineIndices(int y_);

	/**
	 * Set indices in a scan line.
	 *
	 * <p>
	 * This method sets the indices for scan line at y_.
	 * </p>
	 *
	 * <p>
	 * A UnsupportedOperationException exception will be thrown if the depth is greater than 16 bits per pixel.
	 * </p>
	 *
	 * @param y_ scan line index.
	 * @param indices_ the indices for scan line y_.
	 */
	void setScanLineIndices(int y_, short[] indices_);

	/**
	 * Sets all the pixels of the image to one color.
	 * @param color_ the pixel color.
	 */
	void fillWithColor(ColorRGB color_);

	/**
	 * Sets the pixels to the color associated with one index in the colortable (for images with depths < 24 bits)
	 * @param index_ The index value
	 */
	void fillWithIndex(short index_);

	/**
	 * Inverts the colors of all the pixels in the image.
	 *
	 * @param maintainAlpha_ whether to preserve the alpha channel
	 */
	void invertPixels(boolean maintainAlpha_);

	/**
	 * Returns a new separate copy of this Image with a copy of the pixel data.
	 *
	 *
	 * @return
	 *           separate copy of this Image.
	 */
	IImage copy();

	/**
	 * Takes the rectangle given by left_, top_, width_ and height_, and ConversionFlag settings as
	 * the convertDepth overloads do. The returned IImage needs its own dispose call.
	 */
	IImage copyRect(int left_, int top_, int width_, int height_, Flags<ConversionFlag> flags_);

	/**
	 * Crops the image according to the minimum size of data in the image.
	 * @return cropped image, null if the whole image is cropped out
	 */
	IImage crop();

	/**
	 * Convert this image to specified depth.
	 *
	 * <p>
	 * The returned image may be this Image object if the depth matches. Otherwise, a new Image
	 * object is created.
	 * </p>
	 *
	 * <p>
	 * The initial colors are preserved as much as possible, but the colors actually
	 * present on the new image may be different (for example, the darkest gray may
	 * have disappeared when converting from a 16-grayscale to an 8-grayscale).
	 * </p>
	 *
	 * @param depth_
	 *           depth that the new image will have.
	 *
	 * @return New Image with the specified depth or this image if the depth matches.
	 */
	IImage convertDepth(int depth_);

	/**
	 * Convert this image to specified depth.
	 *
	 * <p>
	 * The returned image may be this Image object if the depth matches. Otherwise, a new Image
	 * object is created.
	 * </p>
	 *
	 * <p>
	 * The behavior of the conversion operation is determined by a collection of flags defined in
	 * class ConversionFlag (see that class for more information).
	 * </p>
	 *
	 * <p>
	 * The initial colors are preserved, but the colors actually present on the new image may be
	 * different (for example, the darkest gray may have disappeared when converting from a 16-gray
	 * scale to an 8-gray scale).
	 * </p>
	 *
	 * @param depth_
	 *           depth that the new image will have.
	 * @param flags_
	 *           conversion flags
	 *
	 * @return New Image with the specified depth.
	 */
	IImage convertDepth(int depth_, Flags<ConversionFlag> flags_);

	/**
	 * Convert this image to specified depth.
	 *
	 * <p>
	 * The returned image may be this Image object if the depth matches. Otherwise, a new Image
	 * object is created.
	 * </p>
	 *
	 * <p>
	 * The behavior of the conversion operation is determined by a collection of flags defined in class
	 * ConversionFlag (see that class for more information).
	 * </p>
	 *
	 * <p>
	 * The input color table will be converted into an optimized color table according to the current
	 * bit depth of the image, and the colors in the original table may have moved around.
	 * </p>
	 *
	 * <p>
	 * The optimized color table will be set into the returned image.
	 * </p>
	 *
	 * @param depth_
	 *           depth that the new image will have.
	 * @param colorTable_
	 *           this color table is read and reorganized if necessary to suit the conversion process.
	 * @param flags_
	 *           conversion flags.
	 *
	 * @return New Image with the specified depth.
	 */
	IImage convertDepth(int depth_, ColorRGB[] colorTable_, Flags<ConversionFlag> flags_);

	/**
	 * Scales the colors according to some interpolation algorithm.
	 *
	 * @param newWidth_ new image width.
	 * @param newHeight_ new image height.
	 * @param mode_ resizing mode.
	 * @return newly scaled image.
	 */
	IImage smoothScale(int newWidth_, int newHeight_, ScaleMode mode_);

	/**
	 * Scales the pixels according to a scaling factor.
	 *
	 * @param newWidth_ new image width.
	 * @param newHeight_ new image height.
	 * @param mode_ resizing mode.
	 * @return newly scaled image.
	 */
	IImage scale(int newWidth_, int newHeight_, ScaleMode mode_);

	/**
	 * Scales the pixels according to a scaling factor, preserving aspect ratio.
	 *
	 * @param newHeight_ new image height.
	 * @return newly scaled image.
	 */
	IImage scaleHeight(int newHeight_);

	/**
	 * Scales the pixels according to a scaling factor, preserving aspect ratio.
	 *
	 * @param newWidth_ new image width.
	 * @return newly scaled image.
	 */
	IImage scaleWidth(int newWidth_);

	/**
	 * Mirror image horizontally and/or vertically.
	 * @return mirrored image.
	 */
	IImage mirror(boolean horz, boolean vert);

	/**
	 * Swaps the red and blue channels of an image.
	 * If the image is indexed, the color table will be swapped.
	 */
	void swapRGB();

	/**
	 * Saves this image to a file.
	 *
	 * <p>
	 * For multi-frame formats, this method will save the current frame.
	 * </p>
	 *
	 * @param path_ Path of the file.
	 * @param format_ Image format.
	 * @param quality_ the quality to use, 0-100 (ignored for some formats).
	 */
	void save(Path path_, ImageFormat format_, int quality_);

	/**
	 * Saves this image to a stream.
	 *
	 * <p>
	 * For multi-frame formats, this method will save the current frame.
	 * </p>
	 *
	 * @param out_ Destination stream.
	 * @param format_ Image format.
	 * @param quality_ the quality to use, 0-100 (ignored for some formats).
	 */
	void save(OutputStream out_, ImageFormat format_, int quality_);
}
