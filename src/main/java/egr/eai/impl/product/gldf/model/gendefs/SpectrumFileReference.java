/*
 * Reference to a spectrum file, which differs from other file references only by reporting
 * "spectrum" as its content category. Cloning is passed to FileDefinitionReference unchanged, with
 * the return type narrowed to this class.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.FileDefinitionReference;

/**
 * Reference to a spectrum file
 *
 */
public final class SpectrumFileReference extends FileDefinitionReference<SpectrumFileReference> {

	// ========================================
	// Constants
	// ========================================

	public static final String TAG_NAME = "SpectrumFileReference";

	// ========================================
	// Implementation - Object
	// ========================================

	@Override
	public SpectrumFileReference clone() {
		return super.clone();
	}

	// ========================================
	// Implementation - FileDefinitionReference
	// ========================================

	@Override
	protected String getContentCategory() {
		return "spectrum";
	}
	
}
