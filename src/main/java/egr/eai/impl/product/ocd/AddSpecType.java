package egr.eai.impl.product.ocd;

/**
 * Ordinals follow declaration order, so Undefined has ordinal 0.
 */
enum AddSpecType {
	Undefined,	// not yet set; must not be used except in statistics
	VarCode,	// variant code expected as additional specification
	Final		// a re-entry is not expected
}
