/*
 * Names the NominalVoltage tag for a Voltage element.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.Voltage;

public final class NominalVoltage extends Voltage
{
	public static final String TAG_NAME = "NominalVoltage";
}
