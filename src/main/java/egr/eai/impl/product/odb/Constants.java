package egr.eai.impl.product.odb;

/**
 * Compile-time switches for the ODB package; the class cannot be instantiated.
 */
final class Constants {
private Constants() {}

/** Set to true for ODB-related debugging. */
static final boolean ODB_DEBUG    = false;

/** Set to true for geometry-related plausibility checks. */
static final boolean ODB_CHECK_GEO = false;

} // end class Constants
// end of file
