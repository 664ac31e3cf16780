/*
 * Reference to a sensor file, which differs from other file references only by reporting "sensor"
 * as its content category. Cloning is passed to FileDefinitionReference unchanged, with the return
 * type narrowed to this class.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.FileDefinitionReference;

/**
 * Reference to a sensor file
 *
 */
public final class SensorFileReference extends FileDefinitionReference<SensorFileReference> {

	// ========================================
	// Constants
	// ========================================

	public static final String TAG_NAME = "SensorFileReference";

	// ========================================
	// Implementation - Object
	// ========================================

	@Override
	public SensorFileReference clone() {
		return super.clone();
	}

	// ========================================
	// Implementation - FileDefinitionReference
	// ========================================

	@Override
	protected String getContentCategory() {
		return "sensor";
	}

}
