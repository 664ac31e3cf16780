package egr.eai.impl.product.ocd;

// ///////////////////////////////////////////////////////////////////////////
// SymbolEscapeMode

/**
 * Escaping mode for symbol values in the product database.
 * Compatible prepends the symbol prefix to values starting with a digit;
 * Safe escapes leading digits with S and other characters with _ sequences.
 */
enum SymbolEscapeMode {
	/**
	 * Undefined leaves values unchanged for both escaping and unescaping.
	 */
	Undefined,
	Compatible,
	Safe,
	;
}
