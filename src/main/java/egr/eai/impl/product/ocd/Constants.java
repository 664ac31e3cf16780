package egr.eai.impl.product.ocd;

import egr.generic.Strings;

final class Constants {
	// To get debugging details about the evaluation of OCDRelation objects,
	// set this option to a valid debug level.
	//
	static final int OCD_REL_DEBUG			= getOCDRelationDebugMode();

	// Compatibility bit for the handling of ALS products. Note that COMPAT...
	// are *bit masks*. COMPAT_COBRA means that certain restrictions do not
	// apply which are required in OfficialALS mode.
	//
	static final int COMPAT_COBRA	= 0x1;

	// If true, a failed restriction will first disconnect a pair of
	// incompatible properties before trying to modify the values of the
	// variadic property.
	//
	static final boolean OCD_RELAXED		= true;

	// If true, an internal configuration is allowed to be inconsistent after
	// the initialization phase. If false, such inconsistencies will cause a
	// termination of the whole process.
	//
	static final boolean OCD_ALLOW_INCONSISTENCY_IN_INIT = true;

	// If true, no property values will be rounded to the TOP_10-th decimal
	// place before adding them to the changeSet.
	//
	static final boolean OCD_DONT_ROUND_PROP_VALUES = false;


	// Solver feature switches. Set the following flags to enable a feature.
	//
	static final boolean OCD_OPT_1			= true;	// implements feature CR
	static final boolean OCD_OPT_2			= true;	// implements MDRs and substs

	// Set the OCD transaction cache size. This defines for how many
	// transactions the OCD evaluation state is kept.
	//
	static final int OCD_TRX_CACHE_SIZE	= 8;


	private Constants() {}	// don't instantiate


	/**
	 * The system property takes precedence over the environment variable. A negative or
	 * non-numeric value prints a message and falls through to the next source; the default is 0.
	 */
	private static int getOCDRelationDebugMode()
	{
		// Inspect Java property 'egr.eai.product.ocd.rel_debug'.
		//
		final String s = System.getProperty("egr.eai.product.ocd.rel_debug");

		if (!Strings.gIsNullOrEmpty(s)) {
			try {
				final int n = Integer.parseInt(s);
				if (n>=0)
					return n;
			} catch (final NumberFormatException ignored) {
			}
			System.err.printf("egr.eai.product.ocd.rel_debug has invalid value '%s'", s);
		}

		// Inspect environment variable OCD_REL_DEBUG.
		//
		final String t = System.getenv("OCD_REL_DEBUG");

		if (!Strings.gIsNullOrEmpty(t)) {
			try {
				final int n = Integer.parseInt(t);
				if (n>=0)
					return n;
			} catch (final NumberFormatException ignored) {
			}
			System.err.printf("OCD_REL_DEBUG has invalid value '%s'", t);
		}

		return 0;
	}
}
