package egr.eai.impl.product.ocd;

/**
 * Only UserDefined makes parseScheme accept the type and read the scheme string.
 */
enum CodeSchemeType {	// OCD value
	Undefined,			// unknown
	Complete,			// KeyValueList
	ValuesOnly,			// ValueList
	UserDefined			// user-defined, defines a format for every configurable property
}
