package egr.eai.impl.product.ocd;

/** Coding of the relation knowledge (OCD or SAP variants). */
enum RelCoding {
	/**
	 * Reordering these constants changes their ordinal() and compareTo results.
	 */
	Undefined,
	OCD_1,
	OCD_2,
	OCD_3,
	OCD_4,
	SAP_3_1,
	SAP_4_6,
	;
}
