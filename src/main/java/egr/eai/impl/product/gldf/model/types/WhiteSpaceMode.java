package egr.eai.impl.product.gldf.model.types;

/**
 * <p>
 * Whitespace processing modes from XSD.
 * </p><p>
 * The enumeration elements of this type are a named representation of the XSD
 * white space processing modes.
 * </p>
 * 
 */
public enum WhiteSpaceMode {
	/**
	 * Preserve all whitespace as is.
	 */
	Preserve {
		@Override
		public String normalize(String input) {
			return input;
		}
	},

	/**
	 * All occurrences of TAB (#x9), CR (#xD) and LF (#xA) are replaced by space
	 * (#x20).
	 * 
	 */
	Replace {

		@Override
		public String normalize(String input) {
			// The copy is made only when the first TAB, CR or LF is found, so input without them
			// is returned as the same instance.
			char[] array = null;

			final int len = input.length();
			for (int i = 0; i < len; ++i) {
				final char c = input.charAt(i);
				if (c == 0x09 || c == 0x0A || c == 0x0D) {
					if (array == null)
						array = input.toCharArray();
					// Replacement is one-for-one, so the length never changes; "a\tb" becomes "a
					// b".
					array[i] = 0x20;
				}
			}

			return array != null ? new String(array) : input;
		}
	},

	/**
	 * In addition to replace, all leading and trailing whitespace is removed
	 * and all contiguous applications of whitespace are replaced by a single
	 * space character (#x20).
	 */
	Collapse {
		@Override
		public String normalize(String input) {
			// Input that collapsable() rejects is returned unchanged and nothing is copied.
			if (!collapsable(input)) {
				return input;
			}

			final char[] array = input.toCharArray();
			int p = 0;
			// Starting as if after whitespace drops leading whitespace; for example, "  a \t b "
			// becomes "a b".
			boolean whitespace = true;
			for (final char c : array) {
				if (isWhiteSpace(c)) {
					if (!whitespace) {
						// A run of any length emits exactly one space, and only after a
						// non-whitespace character.
						array[p++] = 0x20;
						whitespace = true;
					}
				} else {
					array[p++] = c;
					whitespace = false;
				}
			}
			// drop the trailing space, if one was written
			if (whitespace && p > 0) {
				--p;
			}

			// The write index never passes the read index, so compacting in place in the same
			// array is safe.
			return new String(array, 0, p);
		}
	};

	/**
	 * Performs the whitespace processing nominated by this instance of
	 * {@link WhiteSpaceMode} on the specified string of character data.
	 * 
	 * @param input
	 *            the input string
	 * @return the specified input string with whitespace processed(normalized)
	 *         by the action of this instance of {@link WhiteSpaceMode}
	 */
	public abstract String normalize(String input);

	private static boolean collapsable(String s) {
		final int len = s.length();
		if (len == 0) {
			return false;
		}

		boolean prevIsWhiteSpace = true;
		for (int i = 0; i < len; i++) {
			if (isWhiteSpace(s.charAt(i))) {
				if (prevIsWhiteSpace || s.charAt(i) != 0x20) {
					return true;
				}

				prevIsWhiteSpace = true;
			} else {
				prevIsWhiteSpace = false;
			}
		}

		return prevIsWhiteSpace;
	}

	/**
	 * Only the four XSD whitespace characters count; other Unicode spaces are kept as content.
	 */
	private static boolean isWhiteSpace(char c) {
		return c == 0x20 || c == 0x09 || c == 0x0A || c == 0x0D;
	}
}
