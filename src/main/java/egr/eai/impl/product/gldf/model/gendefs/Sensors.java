/*
 * The XMLList base manages the list itself. This class supplies only the child tag name "Sensor"
 * and Sensor::new, which creates each entry as it is read.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLList;

import java.util.function.Supplier;

/**
 * Container for sensors
 *
 */
public final class Sensors extends XMLList<Sensors, Sensor> {

	// ========================================
	// Constants
	// ========================================

	public static final String TAG_NAME = "Sensors";

	// ========================================
	// Implementation - XMLList
	// ========================================
	
	@Override
	protected String getElementTagName() {
		return "Sensor";
	}
	
	@Override
	protected Supplier<Sensor> getElementConstructor() {
		return Sensor::new;
	}

}
