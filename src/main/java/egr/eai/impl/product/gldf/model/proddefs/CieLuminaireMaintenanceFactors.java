package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;

import java.util.function.Supplier;

/**
 * A list of CieLuminaireMaintenanceFactor entries stored under the "LuminaireMaintenanceFactor"
 * tag. This tag must match CieLuminaireMaintenanceFactor.TAG_NAME.
 */
public final class CieLuminaireMaintenanceFactors
extends
DecodableXMLList<CieLuminaireMaintenanceFactors, CieLuminaireMaintenanceFactor> {
	
	/* The name of the XML tag that corresponds to this element. */
	public static final String TAG_NAME = "CieLuminaireMaintenanceFactors";
	
	/**
	 * Returns the name of the XML tag that corresponds with the elements in this list.
	 *
	 * @return The name of the XML tag that corresponds with the elements in this list.
	 */
	@Override
	protected String getElementTagName() { return "LuminaireMaintenanceFactor"; }

	/**
	 * Returns a constructor that instantiate an empty element of this list.
	 *
	 * @return A constructor that instantiate an empty element of this list.
	 */
	@Override
	protected Supplier<CieLuminaireMaintenanceFactor> getElementConstructor() { return CieLuminaireMaintenanceFactor::new; }
}
