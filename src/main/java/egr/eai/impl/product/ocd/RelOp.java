/*
 * Names the comparison an interval boundary uses, plus an Undefined constant.
 */
package egr.eai.impl.product.ocd;

/** Relational operator of an interval boundary of a property value. */
enum RelOp {
	Undefined,
	/** equal */
	EQ,
	/** less than */
	LT,
	/** less than or equal */
	LE,
	/** greater than */
	GT,
	/** greater than or equal */
	GE,
	;
}
