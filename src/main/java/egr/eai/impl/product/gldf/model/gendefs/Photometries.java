/*
 * A Photometries list whose children all use the Photometry tag and are built by the XMLList base
 * with the Photometry no-argument constructor.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLList;

import java.util.function.Supplier;

public final class Photometries extends XMLList<Photometries, Photometry>
{
	public static final String TAG_NAME = "Photometries";


	@Override
	protected String getElementTagName()
	{
		return "Photometry";
	}

	@Override
	protected Supplier<Photometry> getElementConstructor()
	{
		return Photometry::new;
	}
}
