package egr.eai.impl.product.ocd;

/**
 * Represents the type of a variant code.
 */
enum VarCodeType {

	/**
	 * First constant, ordinal 0; inserting constants ahead of others changes their ordinals.
	 */
	Undefined,

	/**
	 * The variant code was not explicitly defined in OCD, and we need to
	 * generate it from evaluating each CC expression.
	 */
	Complete,

	/**
	 * In this variant code only FSID that are assigned specific codes in CC
	 * expressions or that have direct CT relationships (and as a result they
	 * affect the generated value VC) are included in the variant code.
	 */
	ValuesOnly,

	/**
	 * The variant code was explicitly defined in OCD and we assume that is the
	 * correct and full specification for this configuration.
	 */
	UserDefined
}
