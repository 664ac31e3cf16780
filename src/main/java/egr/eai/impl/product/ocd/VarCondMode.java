package egr.eai.impl.product.ocd;

/**
 * Valid variant condition modes.
 */
enum VarCondMode {

	/**
	 * First constant, ordinal 0; inserting constants ahead of others changes their ordinals.
	 */
	Undefined,

	/**
	 * Differentiates between all different values of a variant condition in the
	 * variant code. In other words, in OCD a variant condition outputs a single
	 * character in the variant code.
	 */
	SingleValue,

	/**
	 * Differentiates between all different VC combinations, based on
	 * dependency of the length of the VC. In other words, the variant code
	 * uses as many characters as needed by the variant conditions (most
	 * significant first) to differentiate values of the VC.
	 */
	MultipleValues
}
