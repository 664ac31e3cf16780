package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;

import java.util.function.Supplier;

/**
 * A list of AbsorptionRate elements. Each entry keeps its own hertz, so several rates at different
 * frequencies can coexist.
 */
public final class AcousticAbsorptionRates
extends
DecodableXMLList<AcousticAbsorptionRates, AbsorptionRate> {

	/* The name of the XML tag that corresponds with this element. */
	public static final String TAG_NAME = "AcousticAbsorptionRates";
	
	/**
	 * Returns the name of the XML tag that corresponds with the elements in this list.
	 *
	 * @return The name of the XML tag that corresponds with the elements in this list.
	 */
	protected String getElementTagName() {
		// This must equal AbsorptionRate.TAG_NAME, which holds the same literal, or entries will
		// not be recognised.
		return "AbsorptionRate";
	}
	
	/**
	 * Returns a constructor that instantiate an empty element of this list.
	 *
	 * @return A constructor that instantiate an empty element of this list.
	 */
	protected Supplier<AbsorptionRate> getElementConstructor() {
		return AbsorptionRate::new;
	}
}
