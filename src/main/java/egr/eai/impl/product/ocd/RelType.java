package egr.eai.impl.product.ocd;

// ///////////////////////////////////////////////////////////////////////////
// RelType

/** Type of a relation. */
enum RelType {
	/**
	 * Reordering these constants changes their ordinal() and compareTo results.
	 */
	Undefined,
	Precondition,
	SelectCondition,
	Action,
	Constraint,
	Reaction,
	Procedure,
	;
}
