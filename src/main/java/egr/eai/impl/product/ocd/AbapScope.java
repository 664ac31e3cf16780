package egr.eai.impl.product.ocd;

import egr.generic.InvalidOrdinalEnumValueException;
import egr.generic.Strings;

/**
 * definitions for ABAP {a|$}ROOT, {a|$}PARENT and $[ga]SELF
 */
enum AbapScope {
	Undefined("???"),	// no preference defined
	Root("$ROOT"),
	Parent("$PARENT"),
	Self("$SELF");

	/**
	 * Counts Root, Parent and Self only; Undefined is excluded, which matches the range 0 to 2
	 * returned by idx().
	 */
	static final int NUM_SCOPES = 3;

	private final String m_str;

	private AbapScope(final String str)
	{
		m_str = str;
	}

	@Override
	public String toString()
	{
		return m_str;
	}

	public static AbapScope fromString(final String str)
	{
		if (!Strings.gIsNullOrEmpty(str)) {
			if (str.charAt(0)=='$') {
				for (AbapScope scope: AbapScope.values()) {
					final String s = scope.toString();
					if (str.equals(s))
						return scope;
				}
				// fall through to Undefined
			} else {
				// Without a leading '$', "ROOT" matches "$ROOT"; matching is case-sensitive, and
				// Undefined's "???" never matches because it has no '$'.
				final int n = str.length();

				for (AbapScope scope: AbapScope.values()) {
					final String s = scope.toString();

					// check if toString is of form '$...' (at least one
					// character besides '$')
					//
					if (s.length() == 1+n && s.charAt(0)=='$') {
						// see if 'str' is a suffix of 's'
						//
						if (s.endsWith(str))
							return scope;
					}
				}
				// fall through to Undefined
			}
		}
		return Undefined;
	}

	/**
	 * Root gives 0, Parent 1 and Self 2; Undefined gives -1.
	 */
	int idx()
	{
		return this.ordinal()-1;
	}

	/**
	 * Accepts 0 to 3, the ordinals in declaration order; any other value throws.
	 */
	static AbapScope fromOrdinal(final int idx) throws InvalidOrdinalEnumValueException
	{
		switch (idx) {
			case 0: return Undefined;
			case 1: return Root;
			case 2: return Parent;
			case 3:	return Self;
		}
		throw new InvalidOrdinalEnumValueException(idx);
	}
}
