/*
 * Rated input voltage element taking all value handling from Voltage and adding only its tag name.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.Voltage;

/**
 * Rated input voltage.
 */
public final class RatedInputVoltage extends Voltage {

    public static final String TAG_NAME = "RatedInputVoltage";

}
