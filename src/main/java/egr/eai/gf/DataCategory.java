package egr.eai.gf;

/**
 * Constants have no explicit codes, so name() and ordinal() depend on spelling and order; adding a
 * constant anywhere but the end shifts later ordinals.
 */
public enum DataCategory
{
	None,        // invalid category
	Scene,       // scene files
	Class,       // class definition files
	Geometry,    // geometry definition files
	Material,    // material definition files
	Image,       // image definition files
	Font,        // character font files
	LibAttr,     // Library Attribute Files (MLI psuedo category)
	
	DMPSymbol,   // CLC 2D definition
	FIGSymbol,   // CLC 2D definition
	EGMSymbol,   // CLC 2D definition
	DXFSymbol,   // CLC 2D definition
	DWGSymbol,   // CLC 2D definition
	VDWGSymbol,  // CLC 2D definition
	Symbol,      // CLC 2D definition
	
	StringRes,   // binary string resource files
	
	MLI,         // MLI pseudo category
	EBaseFile,   // CLC ebase category
	Text,        // text datatypes
	Binary;      // binary datatypes
};
