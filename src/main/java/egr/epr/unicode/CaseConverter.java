package egr.epr.unicode;

import egr.epr.LanguageTag;

import java.util.Arrays;
import java.util.Locale;

/**
 * Implements Unicode case conversion.
 */
public final class CaseConverter {

	/**
	 * Predefined singleton instance for converting to upper case.
	 */
	private static final CaseConverter s_toUpper = new CaseConverter(UCD.getToUpperCaseData());

	/**
	 * Predefined singleton instance for converting to lower case.
	 */
	private static final CaseConverter s_toLower = new CaseConverter(UCD.getToLowerCaseData());

	/**
	 * Predefined singleton instance for case folding.
	 */
	private static final CaseConverter s_caseFold = new CaseConverter(UCD.getCaseFoldData());

	// Initialized from the case conversion data passed to the constructor
	private final int[] m_direct;
	private final int[][] m_indirect;
	private final byte[] m_index;
	private final int[] m_special;

	/**
	 * The lower-case two-letter language code: first letter in bits 24-31,
	 * second letter in bits 16-23, e.g. 0x656E0000 for "en"; 0 if undefined.
	 */
	private final int m_localeCode;

	private CaseConverter(CaseConvData data) {
		this(data, "");
	}

	private CaseConverter(CaseConvData data, Locale locale) {
		this(data, locale.getLanguage());
	}

	private CaseConverter(CaseConvData data, LanguageTag languageTag) {
		this(data, languageTag.getLanguageSubtag());
	}

	@SuppressWarnings("BoundFieldAssignment")
	private CaseConverter(CaseConvData data, String language) {
		m_direct = data.direct;
		m_indirect = data.indirect;
		m_index = data.index;
		m_special = data.special;
		m_localeCode = makeLocaleCode(language);
	}

	/**
	 * Converts a Java {@link String} for the case conversion defined by this
	 * {@link CaseConverter}.
	 *
	 * @param source The {@link String} to be converted.
	 *
	 * @return The converted {@link String}.
	 */
	public String convert(String source) {
		int srlen = source.length();

		// Return empty Strings as is without object creation.
		if (srlen == 0) {
			return source;
		}

		// Characters before the returned index are copied unchanged. The high half is where the
		// current run of marks starts, so a mark that needs reordering can still move within that
		// run.
		long indices = checkCase(source, srlen);
		int bidx = (int)indices;
		if (bidx == srlen) {    // no case conversion
			return source;
		}

		char[] buf = new char[CASE_CONV_RESERVE(srlen)];
		source.getChars(0, bidx, buf, 0);

		// Each source code point starts with at least three free chars in buf; otherwise buf grows
		// by the reserve for the rest of the source.
		int bmax = buf.length - 3;
		// Combining marks are only reordered behind this index in buf.
		int lim = (int)(indices >>> 32);
		int next;

		for (int sidx = bidx; sidx < srlen; sidx = next) {
			int cp = source.codePointAt(sidx);
			next = sidx + Character.charCount(cp);

			//noinspection ObjectAllocationInLoop
			if (bidx > bmax) {
				buf = Arrays.copyOf(buf, bidx + CASE_CONV_RESERVE(srlen - sidx));
				bmax = buf.length - 3;
			}

			int tmp;

			if (cp < m_direct.length) {
				tmp = m_direct[cp];
			} else {
				// Code points beyond m_direct are looked up in blocks of 64, so the direct table
				// must end on a block boundary.
				assert (m_direct.length & 63) == 0;
				int off = (cp - m_direct.length) >>> 6;
				// A block index that is out of range or negative means no mapping; the code point
				// is kept but is still placed by its combining class.
				if (off >= m_index.length || (off = m_index[off]) < 0) {
					int ncls = UCD.COMBINING_CLASS(cp);
					if (ncls == 0) {
						bidx = appendBaseCharacter(buf, bidx, cp);
						lim = bidx;
					} else {
						bidx = appendCombiningMark(buf, bidx, cp, ncls, lim);
					}
					continue;
				}
				tmp = m_indirect[off][cp & 63];
			}

			// Bits 21-31 of a table entry, when nonzero, index a record list in m_special; bits
			// 0-20 hold the simple mapping used when no record applies. Each record has a header
			// with the language code in bits 16-31, the condition in bits 8-15 and the count of
			// following code points in bits 0-7. A header of 0 ends the list.
			if ((tmp & 0xFFE00000) != 0) {
				for (int idx = tmp >>> 21;;) {
					int spec = m_special[idx++];
					if (spec == 0) {
						tmp &= 0x1FFFFF;
						break;
					}
					int tlen = spec & 0xFF;
					if ((spec & 0xFFFFFF00) != 0) {
						int lang = spec & 0xFFFF0000;
						// A record for another language, or one whose condition fails here, is
						// skipped by jumping over its code points.
						if (lang != 0 && lang != m_localeCode) {
							idx += tlen;
							continue;
						}
						int cond = spec & 0xFF00;
						if (cond != 0 && !conversionContextOk(source, sidx, cond)) {
							idx += tlen;
							continue;
						}
					}
					// The last code point of a matching record stays in tmp and is appended by the
					// common code below, so a record's count is at least 1.
					for (;;) {
						tmp = m_special[idx++];
						if (--tlen == 0) {
							break;
						}
						int ncls1 = UCD.COMBINING_CLASS(tmp);
						if (ncls1 == 0) {
							bidx = appendBaseCharacter(buf, bidx, tmp);
							lim = bidx;
						} else {
							bidx = appendCombiningMark(buf, bidx, tmp, ncls1, lim);
						}
					}
					break;
				}
			}

			int ncls = UCD.COMBINING_CLASS(tmp);
			if (ncls == 0) {
				bidx = appendBaseCharacter(buf, bidx, tmp);
				// Marks never move in front of a base character, so the reordering limit follows
				// each appended base.
				lim = bidx;
			} else {
				bidx = appendCombiningMark(buf, bidx, tmp, ncls, lim);
			}
		}

		return new String(buf, 0, bidx);
	}

	/**
	 * Converts a Unicode code point for the case conversion defined by this
	 * {@link CaseConverter}.
	 *
	 * @param cp The code point to be converted.
	 *
	 * @return The converted code point.
	 */
	public int convert(int cp) {
		int tmp;

		if (cp < m_direct.length) {
			tmp = m_direct[cp];
		} else {
			assert (m_direct.length & 63) == 0;
			int off = (cp - m_direct.length) >>> 6;
			// Code points without a table entry map to themselves.
			if (off >= m_index.length || (off = m_index[off]) < 0) {
				return cp;
			}
			tmp = m_indirect[off][cp & 63];
		}

		if ((tmp & 0xFFE00000) != 0) {
			int idx = tmp >>> 21;
			int tlen;
			for (;;) {
				int spec = m_special[idx++];
				if (spec == 0) {
					return tmp & 0x1FFFFF;
				}
				tlen = spec & 0xFF;
				// A record with neither a language nor a condition always applies.
				if ((spec & 0xFFFFFF00) == 0) {
					break;
				}
				int lang = spec & 0xFFFF0000;
				if (lang != 0 && lang != m_localeCode) {
					idx += tlen;
					continue;
				}
				int cond = spec & 0xFF00;
				if (cond == 0) {
					break;
				}
				// Without surrounding text only the Not_Before_Dot condition holds.
				boolean ok;
				switch (cond) {
					case 0x0100:
						ok = false;
						break;
					case 0x0200:
						ok = false;
						break;
					case 0x0300:
						ok = true;
						break;
					case 0x0400:
						ok = false;
						break;
					case 0x0500:
						ok = false;
						break;
					default:
						throw new AssertionError();
				}
				if (ok) {
					break;
				}
				idx += tlen;
			}
			// A single-code-point record can be returned as is. A longer mapping cannot fit one
			// int, so the simple mapping in bits 0-20 is returned instead.
			if (tlen == 1) {
				return m_special[idx];
			}
			return tmp & 0x1FFFFF;
		}

		return tmp;
	}

	/**
	 * Converts a Java {@code char} for the case conversion defined by this
	 * {@link CaseConverter}.
	 *
	 * @param c The {@code char} to be converted.
	 *
	 * @return The converted {@code char}.
	 */
	public char convert(char c) {
		int tmp = convert((int)c);

		// A mapping outside the BMP cannot fit a char, so the input is returned unchanged.
		return Character.isBmpCodePoint(tmp) ? (char)tmp : c;
	}

	/**
	 * Converts a Java {@link String} to upper case by applying the predefined
	 * {@link CaseConverter} for upper case.
	 *
	 * @param str The {@link String} to be converted to upper case.
	 *
	 * @return The upper case {@link String}.
	 */
	public static String toUpper(String str) {
		return s_toUpper.convert(str);
	}

	/**
	 * Converts a Java {@link String} to lower case by applying the predefined
	 * {@link CaseConverter} for lower case.
	 *
	 * @param str The {@link String} to be converted to lower case.
	 *
	 * @return The lower case {@link String}.
	 */
	public static String toLower(String str) {
		return s_toLower.convert(str);
	}

	/**
	 * Converts (folds) a Java {@link String} by applying the predefined
	 * {@link CaseConverter} for case folding.
	 *
	 * @param str The {@link String} to be folded.
	 *
	 * @return The folded {@link String}.
	 */
	public static String caseFold(String str) {
		return s_caseFold.convert(str);
	}

	/**
	 * @return The predefined {@link CaseConverter} for upper case.
	 */
	public static CaseConverter getToUpperInstance() {
		return s_toUpper;
	}

	/**
	 * @param locale The {@link Locale} whose language selects language specific mappings.
	 *
	 * @return A {@link CaseConverter} for upper case.
	 */
	public static CaseConverter getToUpperInstance(Locale locale) {
		// The root locale has no language, so it shares the singleton instead of allocating a
		// converter whose locale code would be 0.
		if (locale.equals(Locale.ROOT)) {
			return getToUpperInstance();
		}
		return new CaseConverter(UCD.getToUpperCaseData(), locale);
	}

	/**
	 * @param languageTag The {@link LanguageTag} whose language selects language specific mappings.
	 *
	 * @return A {@link CaseConverter} for upper case.
	 */
	public static CaseConverter getToUpperInstance(LanguageTag languageTag) {
		if (languageTag.isUndetermined()) {
			return getToUpperInstance();
		}
		return new CaseConverter(UCD.getToUpperCaseData(), languageTag);
	}

	/**
	 * @return The predefined {@link CaseConverter} for lower case.
	 */
	public static CaseConverter getToLowerInstance() {
		return s_toLower;
	}

	/**
	 * @param locale The {@link Locale} whose language selects language specific mappings.
	 *
	 * @return A {@link CaseConverter} for lower case.
	 */
	public static CaseConverter getToLowerInstance(Locale locale) {
		if (locale.equals(Locale.ROOT)) {
			return getToLowerInstance();
		}
		return new CaseConverter(UCD.getToLowerCaseData(), locale);
	}

	/**
	 * @param languageTag The {@link LanguageTag} whose language selects language specific mappings.
	 *
	 * @return A {@link CaseConverter} for lower case.
	 */
	public static CaseConverter getToLowerInstance(LanguageTag languageTag) {
		if (languageTag.isUndetermined()) {
			return getToLowerInstance();
		}
		return new CaseConverter(UCD.getToLowerCaseData(), languageTag);
	}

	/**
	 * @return The predefined {@link CaseConverter} for case folding.
	 */
	public static CaseConverter getCaseFoldInstance() {
		return s_caseFold;
	}

	/**
	 * @param locale The {@link Locale} whose language selects language specific mappings.
	 *
	 * @return A {@link CaseConverter} for case folding.
	 */
	public static CaseConverter getCaseFoldInstance(Locale locale) {
		if (locale.equals(Locale.ROOT)) {
			return getCaseFoldInstance();
		}
		return new CaseConverter(UCD.getCaseFoldData(), locale);
	}

	/**
	 * @param languageTag The {@link LanguageTag} whose language selects language specific mappings.
	 *
	 * @return A {@link CaseConverter} for case folding.
	 */
	public static CaseConverter getCaseFoldInstance(LanguageTag languageTag) {
		if (languageTag.isUndetermined()) {
			return getCaseFoldInstance();
		}
		return new CaseConverter(UCD.getCaseFoldData(), languageTag);
	}

	/**
	 * Finds the first position that needs conversion or reordering.
	 *
	 * @return The source index in the low 32 bits (or {@code srlen} if nothing
	 * changes) and the start index of its base character block in the high 32 bits.
	 */
	private long checkCase(String source, int srlen) {
		int blk = 0, ocl = 0, next;

		for (int sidx = 0; sidx < srlen; sidx = next) {
			int cp = source.codePointAt(sidx);
			next = sidx + Character.charCount(cp);

			// blk is the index right after the last class-0 character, where the current run of
			// marks begins.
			if (ocl == 0) {
				blk = sidx;
			}

			int ncl = UCD.COMBINING_CLASS(cp);
			// A nonzero class lower than the one before it is out of canonical order, so
			// conversion must start here to reorder it.
			if (ocl > ncl && ncl != 0) {
				return (long)blk << 32 | sidx;
			}
			ocl = ncl;

			int tmp;
			if (cp < m_direct.length) {
				tmp = m_direct[cp];
			} else {
				assert (m_direct.length & 63) == 0;
				int off = (cp - m_direct.length) >>> 6;
				if (off >= m_index.length || (off = m_index[off]) < 0) {
					continue;
				}
				tmp = m_indirect[off][cp & 63];
			}

			// Conversion is forced only by a mapping that differs from cp, or by a matching record
			// that is not the single code point cp.
			if (tmp != cp) {
				if ((tmp & 0xFFE00000) == 0) {
					return (long)blk << 32 | sidx;
				}

				for (int idx = tmp >>> 21;;) {
					int spec = m_special[idx++];
					if (spec == 0) {
						if ((tmp & 0x1FFFFF) != cp) {
							return (long)blk << 32 | sidx;
						}
						break;
					}
					int tlen = spec & 0xFF;
					if ((spec & 0xFFFFFF00) != 0) {
						int lang = spec & 0xFFFF0000;
						if (lang != 0 && lang != m_localeCode) {
							idx += tlen;
							continue;
						}
						int cond = spec & 0xFF00;
						if (cond != 0 && !conversionContextOk(source, sidx, cond)) {
							idx += tlen;
							continue;
						}
					}
					if (tlen == 1 && m_special[idx++] == cp) {
						break;
					}
					return (long)blk << 32 | sidx;
				}
			}
		}

		// A high half of 0 and a low half of srlen tell the caller that nothing changes.
		return srlen;
	}

	/**
	 * @param language A two-letter language code, in any case.
	 *
	 * @return The lower-case letters in bits 24-31 and 16-23, e.g. 0x656E0000
	 * for "en" or "EN"; 0 if {@code language} is not two ASCII letters.
	 */
	private int makeLocaleCode(String language) {
		int result = 0;

		// Anything but two ASCII letters, including null and three-letter codes, yields 0, so only
		// records without a language apply.
		if (language != null && language.length() == 2) {
			char a = language.charAt(0);
			char z = language.charAt(1);

			if (a >= 'A' && a <= 'Z') {
				result |= (a + 0x20) << 24;
			} else if (a >= 'a' && a <= 'z') {
				result |= a << 24;
			} else {
				return 0;
			}

			if (z >= 'A' && z <= 'Z') {
				result |= (z + 0x20) << 16;
			} else if (z >= 'a' && z <= 'z') {
				result |= z << 16;
			} else {
				return 0;
			}
		}

		return result;
	}

	private static int appendBaseCharacter(char[] buf, int idx, int cp) {
		return appendCodePoint(buf, idx, cp);
	}

	/**
	 * Walks back over the marks after lim, moving the new mark ahead of each mark with a higher
	 * class. An equal class stops the walk, so marks of the same class keep their order. Swapping
	 * does not change the length, so the end index from the append is returned.
	 */
	@SuppressWarnings({ "NumericCastThatLosesPrecision" })
	private static int appendCombiningMark(char[] buf, int idx, int cp, int cls, int lim) {
		assert (cls != 0 && UCD.COMBINING_CLASS(cp) == cls);
		int nlim = appendCodePoint(buf, idx, cp);

		if (idx > lim) {
			do {
				int ncp = Character.codePointBefore(buf, idx);
				idx -= Character.charCount(ncp);

				int ncl = UCD.COMBINING_CLASS(ncp);
				assert (ncl != 0);
				if (ncl <= cls) {
					break;
				}

				// Move the new mark in front of the preceding mark with a higher class.
				Character.toChars(ncp, buf, idx + Character.toChars(cp, buf, idx));
			} while (idx > lim);
		}

		return nlim;
	}

	private static int appendCodePoint(char[] buf, int idx, int cp) {
		if (Character.isBmpCodePoint(cp)) {
			buf[idx++] = (char)cp;
		} else {
			buf[idx++] = Character.highSurrogate(cp);
			buf[idx++] = Character.lowSurrogate(cp);
		}
		return idx;
	}

	/**
	 * Adds srlen/64 plus 6 chars of slack for expanding mappings; for example, 100 chars reserve
	 * 100 + 1 + 6 = 107.
	 */
	private static int CASE_CONV_RESERVE(int srlen) {
		return srlen + (srlen >>> 6) + 6;
	}

	private static boolean conversionContextOk(String source, int idx, int cls) {
		switch (cls) {
			case 0x0100:
				return isAfterSoftDotted(source, idx);
			case 0x0200:
				return isFinalSigma(source, idx);
			case 0x0300:
				return isNotBeforeDot(source, idx);
			case 0x0400:
				return isMoreAbove(source, idx);
			case 0x0500:
				return isAfterI(source, idx);
			default:
				throw new AssertionError();
		}
	}

	/**
	 * Condition 'After_Soft_Dotted'.
	 *
	 * @param source      The original source string to check the condition on.
	 * @param sourceIndex The index of the character to be mapped in {@code source}.
	 *
	 * @return {@code true} if a soft-dotted character precedes {@code sourceIndex}
	 * with no character of combining class 0 or 230 in between.
	 */
	private static boolean isAfterSoftDotted(String source, int sourceIndex) {
		while (sourceIndex > 0) {
			int ch = source.codePointBefore(sourceIndex);
			if ((UCD.CHAR_CLASS(ch) & 0x2000) != 0) {
				return true;
			}
			int ccc = UCD.COMBINING_CLASS(ch);
			if (ccc == 0 || ccc == 230) {
				return false;
			}
			sourceIndex -= Character.charCount(ch);
		}
		return false;
	}

	/**
	 * Returns {@code true} if the character at sourceIndex is preceded by a cased
	 * character and not followed by one, skipping case-ignorable characters.
	 */
	private static boolean isFinalSigma(String source, int sourceIndex) {
		return isPrecededByCased(source, sourceIndex) && !isFollowedByCased(source, sourceIndex);
	}

	/**
	 * Returns {@code true} if the first character before sourceIndex that is not
	 * case-ignorable is cased.
	 */
	private static boolean isPrecededByCased(String source, int sourceIndex) {
		while (sourceIndex > 0) {
			int ch = source.codePointBefore(sourceIndex);
			if (!isCaseIgnorable(ch)) {
				return isCased(ch);
			}
			sourceIndex -= Character.charCount(ch);
		}
		return false;
	}

	/**
	 * Returns {@code true} if the first character after the one at sourceIndex
	 * that is not case-ignorable is cased.
	 */
	private static boolean isFollowedByCased(String source, int sourceIndex) {
		int srclen = source.length();
		int ch = source.codePointAt(sourceIndex);
		// The scan starts past the character being mapped.
		while ((sourceIndex += Character.charCount(ch)) < srclen) {
			ch = source.codePointAt(sourceIndex);
			if (!isCaseIgnorable(ch)) {
				return isCased(ch);
			}
		}
		return false;
	}

	/**
	 * Returns {@code false} if U+0307 follows the character at sourceIndex before
	 * any character of combining class 0 or 230; {@code true} otherwise.
	 */
	private static boolean isNotBeforeDot(String source, int sourceIndex) {
		int srlen = source.length();
		int ch = source.codePointAt(sourceIndex);
		while ((sourceIndex += Character.charCount(ch)) < srlen) {
			ch = source.codePointAt(sourceIndex);
			if (ch == 0x0307) {
				return false;
			}
			int ccc = UCD.COMBINING_CLASS(ch);
			if (ccc == 0 || ccc == 230) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Returns {@code true} if a combining mark of class 230 follows the character
	 * at {@code sourceIndex} before the next character of combining class 0.
	 */
	private static boolean isMoreAbove(String source, int sourceIndex) {
		int srlen = source.length();
		int ch = source.codePointAt(sourceIndex);
		while ((sourceIndex += Character.charCount(ch)) < srlen) {
			ch = source.codePointAt(sourceIndex);
			int ccc = UCD.COMBINING_CLASS(ch);
			if (ccc == 0) {
				return false;
			}
			if (ccc == 230) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns {@code true} if U+0049 LATIN CAPITAL LETTER I precedes sourceIndex
	 * with no character of combining class 0 or 230 in between.
	 */
	private static boolean isAfterI(String source, int sourceIndex) {
		while (sourceIndex > 0) {
			int ch = source.codePointBefore(sourceIndex);
			if (ch == 0x0049) {
				return true;
			}
			int ccc = UCD.COMBINING_CLASS(ch);
			if (ccc == 0 || ccc == 230) {
				return false;
			}
			sourceIndex -= Character.charCount(ch);
		}
		return false;
	}

	private static boolean isCased(int cp) {
		int cls = UCD.CHAR_CLASS(cp);
		return (cls & 0x600) != 0 || (cls & 63) == 11;
	}

	private static boolean isCaseIgnorable(int cp) {
		int cls1 = UCD.CHAR_CLASS(cp);
		switch (cls1 & 0x7C000000) {
			case 0x28000000:
			case 0x30000000:
			case 0x34000000:
				return true;
			default:
				switch (cls1 & 63) {
					case 12:
					case 17:
					case 19:
					case 43:
					case 58:
						return true;
					default:
						return false;
				}
		}
	}
}
