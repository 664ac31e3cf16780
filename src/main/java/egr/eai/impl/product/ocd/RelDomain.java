package egr.eai.impl.product.ocd;

// ///////////////////////////////////////////////////////////////////////////
// RelDomain

/** Domain of a relation. */
enum RelDomain {
	/**
	 * Reordering these constants changes their ordinal() and compareTo results.
	 */
	Undefined,
	Config,
	Price,
	Packaging,
	BillOfItems,
	;
}
