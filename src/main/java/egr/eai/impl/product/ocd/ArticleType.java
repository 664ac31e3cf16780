/*
 * Article kinds, with trailing comments giving the matching OCD value.
 */
package egr.eai.impl.product.ocd;

enum ArticleType {			// OCD value
	Undefined,				// undefined
	Plain,					// 0
	Configurable,			// 1
	Set,					// 2
	Composite				// 3
}
