/*
 * Offers the stringprep steps as independent, stateless static methods over int code points: a
 * mapping predicate, one prohibition predicate per table, an NFKC normalizer and the bidi check.
 * Nothing here chains them together. A profile must apply them in the RFC's order of mapping,
 * normalization, prohibition and then the bidi check, and must run the table tests on each code
 * point of the mapped and normalized string.
 */
package egr.generic;

import java.text.Normalizer;

/**
 * The tables and steps of stringprep (RFC 3454) that the SASLprep profile (RFC 4013) uses: the
 * mapping table B.1, the prohibition tables C.1.2 to C.9, NFKC normalization and the bidi rule of
 * section 6.<br>
 * <br>
 * The tables of appendix B and C are fixed by the RFC and written out here. Unassigned code points
 * (table A.1), the bidi categories (tables D.1 and D.2) and NFKC come from the Unicode version of
 * the Java runtime, not from Unicode 3.2 as the RFC has them.
 */
public final class StringPrep {
	private StringPrep() {}

	/** Table B.1: commonly mapped to nothing. */
	public static boolean isMappedToNothing(int cp) {
		switch (cp) {
			case 0x00AD, 0x034F, 0x1806, 0x180B, 0x180C, 0x180D, 0x200B, 0x200C, 0x200D, 0x2060, 0xFEFF:
				return true;
			default:
				return cp >= 0xFE00 && cp <= 0xFE0F;
		}
	}

	/** Table C.1.2: non-ASCII space characters. */
	public static boolean isNonAsciiSpace(int cp) {
		switch (cp) {
			case 0x00A0, 0x1680, 0x202F, 0x205F, 0x3000:
				return true;
			default:
				return cp >= 0x2000 && cp <= 0x200B;
		}
	}

	/** Table C.2.1: ASCII control characters. */
	public static boolean isAsciiControl(int cp) {
		// Covers DEL, 0x7F, as well as 0 to 0x1F.
		return (cp >= 0 && cp <= 0x1F) || cp == 0x7F;
	}

	/** Table C.2.2: non-ASCII control characters. */
	public static boolean isNonAsciiControl(int cp) {
		switch (cp) {
			case 0x06DD, 0x070F, 0x180E, 0x200C, 0x200D, 0x2028, 0x2029, 0x2060, 0x2061, 0x2062, 0x2063, 0xFEFF:
				return true;
			default:
				return (cp >= 0x0080 && cp <= 0x009F)
						|| (cp >= 0x206A && cp <= 0x206F)
						|| (cp >= 0xFFF9 && cp <= 0xFFFC)
						|| (cp >= 0x1D173 && cp <= 0x1D17A);
		}
	}

	/** Table C.3: private use. */
	public static boolean isPrivateUse(int cp) {
		return (cp >= 0xE000 && cp <= 0xF8FF)
				|| (cp >= 0xF0000 && cp <= 0xFFFFD)
				|| (cp >= 0x100000 && cp <= 0x10FFFD);
	}

	/** Table C.4: non-character code points (FDD0-FDEF and the last two of each plane). */
	public static boolean isNonCharacter(int cp) {
		// (cp & 0xFFFE) == 0xFFFE is true exactly for code points ending in FFFE or FFFF, the last
		// two of each plane: 0x1FFFE and 0x10FFFF pass, 0x1FFFD does not. The bounds keep negative
		// and out-of-range ints out.
		return (cp >= 0xFDD0 && cp <= 0xFDEF)
				|| (cp >= 0 && cp <= Character.MAX_CODE_POINT && (cp & 0xFFFE) == 0xFFFE);
	}

	/** Table C.5: surrogate codes. */
	public static boolean isSurrogate(int cp) {
		// Only unpaired surrogate chars reach this as code points, as codePointAt returns them
		// alone.
		return cp >= Character.MIN_SURROGATE && cp <= Character.MAX_SURROGATE;
	}

	/** Table C.6: inappropriate for plain text. */
	public static boolean isInappropriateForPlainText(int cp) {
		return cp >= 0xFFF9 && cp <= 0xFFFD;
	}

	/** Table C.7: inappropriate for canonical representation (ideographic description). */
	public static boolean isInappropriateForCanonicalRepresentation(int cp) {
		return cp >= 0x2FF0 && cp <= 0x2FFB;
	}

	/** Table C.8: change display properties or are deprecated. */
	public static boolean isChangeDisplayPropertiesOrDeprecated(int cp) {
		switch (cp) {
			case 0x0340, 0x0341, 0x200E, 0x200F:
				return true;
			default:
				return (cp >= 0x202A && cp <= 0x202E) || (cp >= 0x206A && cp <= 0x206F);
		}
	}

	/** Table C.9: tagging characters. */
	public static boolean isTaggingCharacter(int cp) {
		return cp == 0xE0001 || (cp >= 0xE0020 && cp <= 0xE007F);
	}

	/** Table A.1: code points unassigned (in the runtime's Unicode version). */
	public static boolean isUnassigned(int cp) {
		// What Character.getType treats as UNASSIGNED depends on the runtime's Unicode version, so
		// the result can change between Java versions.
		return Character.getType(cp) == Character.UNASSIGNED;
	}

	/** Normalization step: Unicode normalization form KC. */
	public static String normalize(CharSequence str) {
		// NFKC also folds compatibility forms, such as the ligature U+FB01 into "fi".
		return Normalizer.normalize(str, Normalizer.Form.NFKC);
	}

	/**
	 * The bidi rule of RFC 3454 section 6: a string with a character of bidi category R or AL
	 * (table D.1) must not hold one of category L (table D.2), and must begin and end with one of
	 * R or AL.
	 *
	 * @return whether the string meets the rule
	 */
	public static boolean checkBidiRequirements(CharSequence str) {
		boolean randAL = false;
		boolean l = false;
		// Steps by code point, so a surrogate pair is judged as one supplementary char; both flags
		// are gathered in one pass.
		for (int i = 0, n = str.length(), cp; i < n; i += Character.charCount(cp)) {
			cp = Character.codePointAt(str, i);
			randAL |= isRandALCat(cp);
			l |= Character.getDirectionality(cp) == Character.DIRECTIONALITY_LEFT_TO_RIGHT;
		}
		// A string with no R or AL char, the empty string included, meets the rule at once.
		if (!randAL) {
			return true;
		}
		int n = str.length();
		// codePointAt and codePointBefore read a surrogate pair at either end as one code point; n
		// is at least 1 here because an R or AL char was found.
		return !l
				&& isRandALCat(Character.codePointAt(str, 0))
				&& isRandALCat(Character.codePointBefore(str, n));
	}

	private static boolean isRandALCat(int cp) {
		byte d = Character.getDirectionality(cp);
		return d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
	}
}
