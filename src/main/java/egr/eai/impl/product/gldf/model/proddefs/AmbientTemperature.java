package egr.eai.impl.product.gldf.model.proddefs;

/**
 * Only the tag name differs; the lower and upper temperature structure comes from
 * TemperatureRange.
 */
public final class AmbientTemperature extends TemperatureRange {

	/* The name of the XML tag that corresponds to this element. */
	public static final String TAG_NAME = "AmbientTemperature";
}
