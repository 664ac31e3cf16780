package egr.eai.basket;

/// ArticleSpecType: Indicates how an article is specified.
public enum ArtSpecType
{
	/// An unspecified or unknown value.
	Default,
	/// IDs of base configuration objects.
	Base,
	/// IDs of final configuration objects or parameter ID/value pairs which define a unique object configuration.
	Final,
	/// Generic product variant code.
	VarCode,
	/// OFML article variant code.
	OFMLVarCode
}
