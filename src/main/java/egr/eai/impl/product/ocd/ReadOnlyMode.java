/*
 * Lists the three read-only modes; their ordinals run from 0 for None to 2 for All.
 */
package egr.eai.impl.product.ocd;

// ///////////////////////////////////////////////////////////////////////////
// ReadOnlyMode

/** Read-only mode. */
enum ReadOnlyMode {
	None,
	External,
	All,
	;
}
