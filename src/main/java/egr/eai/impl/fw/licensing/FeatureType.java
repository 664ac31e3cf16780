/*
 * Kinds of feature line; Undef marks an unparsed placeholder.
 */
package egr.eai.impl.fw.licensing;

enum FeatureType {
	Undef,
	Feature,
	Increment,
	Update
}
