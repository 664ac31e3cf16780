package egr.eai.product.gldf;

import java.util.List;

/**
 * Variant data from a GLDF export's point of view. In addition to the basic product data, this variant data
 * contains a list of files containing three-dimensional geometry, discussed in {@link GeometryFile}.
 */
public interface IVariantData extends IBasicProductData
{
	/**
	 * GeometryFile.validate accepts 1 to 9 such entries and returns them sorted.
	 */
	public List<GeometryFile> getGeometryFiles();
}
