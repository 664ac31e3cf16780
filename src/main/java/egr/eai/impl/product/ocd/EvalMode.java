package egr.eai.impl.product.ocd;

/**
 * Ordinals follow declaration order, so Undefined has ordinal 0.
 */
enum EvalMode {
	Undefined,		// unknown
	Constraint,		// the evaluation starts with a seen constraint
	Precondition	// the evaluation starts with an unseen precondition
}
