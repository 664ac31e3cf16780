package egr.eai.impl.product.ocd;

// ///////////////////////////////////////////////////////////////////////////
// TextControl

/** Controls which texts (description and/or value) are output. */
enum TextControl {
	/**
	 * Reordering these constants changes their ordinal() and compareTo results.
	 */
	DescrAndValue,
	OnlyValue_1_N,
	DescrAndValue_2_N,
	OnlyValue_2_N,
	NoDescrNoValue,
	;
}
