/*
 * List container for Spectrum definitions. The child tag comes from Spectrum.TAG_NAME, so the two
 * stay in step, and each entry is built with Spectrum::new.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLList;

import java.util.function.Supplier;

/**
 * Container for spectrums
 * 
 *
 */
public final class Spectrums extends XMLList<Spectrums, Spectrum> {

	// ========================================
	// Constants
	// ========================================
	
	public static final String TAG_NAME = "Spectrums";

	// ========================================
	// Implementation - XMLList
	// ========================================
	
	@Override
	protected String getElementTagName() {
		return Spectrum.TAG_NAME;
	}
	
	@Override
	protected Supplier<Spectrum> getElementConstructor() {
		return Spectrum::new;
	}
	
}
