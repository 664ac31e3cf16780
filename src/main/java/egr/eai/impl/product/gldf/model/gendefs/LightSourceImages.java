/*
 * Names the LightSourceImages tag for an Images list typed to this class.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.Images;

public final class LightSourceImages extends Images<LightSourceImages>
{
	public static final String TAG_NAME = "LightSourceImages";
}
