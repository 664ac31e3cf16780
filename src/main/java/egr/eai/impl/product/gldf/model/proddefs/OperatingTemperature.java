package egr.eai.impl.product.gldf.model.proddefs;

/**
 * Use this element to specify the temperature range the product is operating in.
 */
public final class OperatingTemperature extends TemperatureRange {
	
	/**
	 * Element name for this TemperatureRange subclass.
	 */
	public static final String TAG_NAME = "OperatingTemperature";
	
}
