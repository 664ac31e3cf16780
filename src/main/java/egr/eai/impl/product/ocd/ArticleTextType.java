package egr.eai.impl.product.ocd;

/**
 * Short has ordinal 1 and Long 2; reordering changes that mapping.
 */
enum ArticleTextType {
	// Note that the ordinals match the values sent by the switch.
	//
	Undefined,
	Short,
	Long
}
