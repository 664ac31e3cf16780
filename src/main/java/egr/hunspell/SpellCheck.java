package egr.hunspell;

import egr.epr.LanguageTag;
import egr.generic.BooleanHolder;
import egr.generic.CType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A heart of the spell check engine.
 *
 * Handles casing variants, affix stripping and compound words.
 * Negative flag values denote reserved flags.
 */
final class SpellCheck {
	private final AffixFile m_config;
	private final CharUnaryOperator m_toLowerFunc;
	private final AffixManager m_affixMng;
	private final WordTrie m_words;

	private final SpellContext m_ctx;
	private final ArrayDeque<ImmutableStringView> m_candidateStack;
	private final LanguageTag m_lang;

	/**
	 * m_info, m_root and m_abbrev hold per-call state, and nested spellCheck calls on word parts
	 * overwrite them, so this class must not be shared between concurrent checks.
	 */
	private SpellInfo m_info;
	private StringView m_root;
	private boolean m_abbrev;
	private CompoundWordChecker m_compWordChk;

	private static final int MAX_SUGGESTIONS = 15;
	private static final int MAX_SHARPS = 5;
	private static final int MAX_WORD_LEN = 100;


	SpellCheck(AffixFile config, AffixManager affixMng, WordTrie words) {
		m_config = config;
		m_toLowerFunc = config.getToLowerFunc();
		m_affixMng = affixMng;
		m_words = words;
		m_ctx = new SpellContext();
		m_candidateStack = new ArrayDeque<ImmutableStringView>();
		m_lang = config.getLanguage().getLanguage();
	}

	AffixFile getConfig() {
		return m_config;
	}

	WordTrie getWordTrie() {
		return m_words;
	}

	LanguageTag getLanguage() {
		return m_lang;
	}


	// ------------------------------------------------------------------------
	// Public interface


	/**
	 * Spell checks and constructs the best root and spell information for a word.
	 *
	 * @param word a word to check
	 * @return {@code null} if the word is misspelt,
	 * otherwise, a valid {@code SpellResult} describing the word and its root
	 */
	SpellResult spell(StringView word) {
		if (!spellCheck(word))
			return null;

		ConversionTable otable = m_config.getOutputConversionTable();
		if (otable != null)
			m_root = otable.convert(m_root);

		return new SpellResult(m_info, m_root.toString());
	}

	/**
	 * Performs a mere spell-check for a word.
	 *
	 * It is used by {@link #spell} for computing a spell-check result
	 * and for checking the parts of broken words.
	 */
	boolean spellCheck(StringView word) {
		// The stack holds every word currently being checked, including parts of broken words, and
		// the assertion rejects checking a word while it is already being checked.
		assert !contains(m_candidateStack, word);

		ImmutableStringView immWord = word.asImmutableView();
		// Pushed before and popped after the check so that the stack mirrors the current nesting.
		m_candidateStack.push(immWord);
		boolean r = spellInternal(immWord);
		m_candidateStack.pop();
		return r;
	}



	// ------------------------------------------------------------------------
	// Spell check


	/**
	 * Performs a mere spell-check for a word.
	 *
	 * For result, sets {@link #m_root} and {@link #m_info} which additionally
	 * offer to be used by {@link #spell} to get a proper {@code SpellResult}.
	 *
	 * @param word a word to spell-check
	 * @return {@code false} if the word is misspelt
	 * @see #spell
	 */
	private boolean spellInternal(StringView word) {
		// Words of MAX_WORD_LEN or more characters are rejected outright; the compound checker
		// works with arrays of that size.
		if (word.length() >= MAX_WORD_LEN)
			return false;

		// Reset for every call so that no result from a previous word leaks into this one.
		m_info = new SpellInfo();
		m_root = ImmutableStringView.EMPTY;

		StringBuf w = copyIn(word);

		if (w.isEmpty())
			return true;

		// Simple numbers are always recognized.
		if (isNumberLike(w))
			return true;

		WordEntry rv = null;

		var casing = CasingStatus.detect(w);
		switch (casing) {
		case LowerCase:
		case Caseless: // TODO Also check if lowercase variant is correct?
			rv = checkWord(w, m_abbrev, true);
			break;
		case Capitalized:
			rv = checkCapitalized(w, true, null);
			break;
		case UpperCase:
			rv = checkUpperCase(w);
			break;
		case MixedCase:
		case CapMixedCase:
			rv = checkMixedCase(w);
			break;
		default:
			throw new AssertionError(casing);
		}

		if (rv != null) {
			// Found a root. Words with flag -2 produce a warning
			// and are rejected if warnings are forbidden.
			if (rv.flags.contains(StdFlags.WARN_FLAG)) {
				m_info.warn = true;
				if (m_config.getForbidWarn())
					return false;
			}
			return true;
		}

		if (m_info.forbidden)
			return false;

		return breakAndSpellCheckParts(w);
	}

	/** @return a root with maximum precision */
	private WordEntry checkCapitalized(StringBuf w, boolean first, StringBuf reuse) {
		// The capitalized flag is set only around the first lookup, where it makes checkWord skip
		// entries with flag -16.
		m_info.origCap = true;

		if (first)
			m_info.capitalized = true;
		var rv = checkWord(w, m_abbrev, first);
		if (first)
			m_info.capitalized = false;

		if (m_info.forbidden)
			return null;

		if (rv != null)
			return rv;

		char c0 = w.get(0);

		// A dotted capital I is only lowercased for Turkic languages.
		if (c0 == '\u0130' && m_lang != Languages.AZ && m_lang != Languages.TR && m_lang != Languages.CRH)
			return null;

		reuse = copyWord(w, reuse, CharUnaryOperator.identity());

		// Ensure that the first character is in lowercase.
		// TODO duplicate of CasingStatus detection code
		reuse.set(0, m_toLowerFunc.applyAsChar(c0));

		// The keep-case check is kept only when sharp-s checking applies and the lowered word
		// contains 'ß'.
		if (first && (!m_config.getCheckSharps() || reuse.indexOf('ß') == -1))
			first = false;

		return checkWord(reuse, m_abbrev, first);
	}

	private WordEntry checkUpperCase(StringBuf w) {
		m_info.origCap = true;
		WordEntry rv;
		rv = checkWord(w, m_abbrev, true);
		if (rv != null)
			return rv;

		char c0 = w.get(0); // original (first) upper case character to restore
		StringBuf mixed = null;

		// Check for apostrophe case-sensitive forms (useful for Catalan).
		int apostAt = w.indexOf('\'');
		if (apostAt >= 0 && apostAt+1 < w.length()) {
			// Lowercases everything except the character after the apostrophe, e.g. "SANT'ANTONI"
			// becomes "sant'Antoni" and then "Sant'Antoni".
			mixed = new StringBuf(w, w.length()+1, m_toLowerFunc);
			mixed.set(apostAt+1, w.get(apostAt+1)); // restore case

			if ((rv = checkWord(mixed)) != null)
				return rv;

			mixed.set(0, c0); // upper case the first letter again
			if ((rv = checkWord(mixed)) != null)
				return rv;
		}

		if (m_config.getCheckSharps() && w.indexOf("SS") >= 0) {
			mixed = copyWord(w, mixed, m_toLowerFunc);

			if ((rv = spellSharps(mixed)) != null)
				return rv;

			mixed.set(0, c0);
			if ((rv = spellSharps(mixed)) != null)
				return rv;

			if (m_abbrev) {
				mixed.set(0, m_toLowerFunc.applyAsChar(c0));
				mixed.append('.');

				if ((rv = spellSharps(mixed)) != null)
					return rv;

				mixed.set(0, c0);
				if ((rv = spellSharps(mixed)) != null)
					return rv;
			}
		}

		// Falls back to the capitalized form, e.g. "HELLO" to "Hello", and reuses the mixed buffer
		// when it exists.
		w.transform(m_toLowerFunc);
		w.set(0, c0);
		return checkCapitalized(w, false, mixed);
	}

	private WordEntry checkMixedCase(StringBuf w) {
		m_info.origCap = true;
		return checkWord(w, m_abbrev, true);
	}


	/**
	 * @return {@code true} if {@code w} was broken into correct parts
	 */
	private boolean breakAndSpellCheckParts(StringView w) {
		var breakList = m_config.getBreakDefinitions();
		if (breakList.isEmpty())
			return false;

		// Check patterns anchored to the end or beginning of the word.
		final int wl = w.length();
		for (StringView s : breakList) {
			int len = s.length()-1;

			// len excludes the anchor character; len < wl guarantees that the remaining part is
			// not empty.
			if (len <= 0 || len >= wl)
				continue;

			if (s.startsWith('^') && w.regionMatches(0, s, 1, len)
					&& spellCheck(w.substring(len))) {
				m_info.compound = true;
				return true;
			}
			if (s.endsWith('$') && w.regionMatches(wl-len, s, 0, len)
					&& spellCheck(w.substring(0, wl-len))) {
				m_info.compound = true;
				return true;
			}
		}

		var points = findBreakPoints(w, breakList);
		if (points != null) {
			for (long entry : points) {
				// Only the first count slots are sorted and the rest stay zero; a real entry never
				// packs to zero because a pattern length is never 0, so zero marks the end of the
				// list.
				if (entry == 0)
					return false;

				int pos = (int)(entry >>> 32);
				int mid = pos + (int)entry;
				if (checkBreak(w, pos, mid))
					return true;
			}
			return false;
		}
		else
			return false;
	}

	/**
	 * @return break points sorted by position, each packed as position (high 32 bits)
	 * and pattern length (low 32 bits), or {@code null} if there are too many
	 */
	private long[] findBreakPoints(StringView w, List<? extends StringView> breakList) {
		long[] points = new long[10];
		int count = 0;

		for (StringView s : breakList) {
			final int len = s.length();
			assert len != 0;
			// Ignore start- and end-word patterns here.
			if (s.startsWith('^') || s.endsWith('$'))
				continue;

			int from = 0;
			for (int at; (at = w.indexOf(s, from)) >= 0; from = at+len) {
				// More than ten matches give null, and the caller then gives up on breaking the
				// word.
				if (count == points.length)
					return null;

				// For a match at index 3 of a one-character pattern this packs to (3 << 32) | 1,
				// which the caller unpacks to pos 3 and mid 4.
				points[count] = (long)at << 32 | len;
				++count;
			}
		}

		Arrays.sort(points, 0, count);
		return points;
	}

	private boolean checkBreak(StringView w, int dotPos, int dpEnd) {
		if (dotPos == 0 || dpEnd == w.length())
			return false; // hyphen at begin/end could end the recursion

		// The second part is checked first, and the first part is tried only when it succeeds.
		if (spellCheck(w.substring(dpEnd))) {
			// Check the first part.
			if (spellCheck(w.substring(0, dotPos))) {
				m_info.compound = true;
				return true;
			}

			// Check the first part together with the hyphen.
			if (m_lang == Languages.HU && dotPos+1 == dpEnd && w.get(dotPos) == '-'
					&& spellCheck(w.substring(0, dpEnd))) {
				m_info.compound = true;
				return true;
			}
		}
		return false;
	}


	// ------------------------------------------------------------------------
	// Helper functions


	private StringBuf copyIn(StringView w) {
		int l = w.length();

		final StringBuf dest;
		final ConversionTable table = m_config.getInputConversionTable();
		if (table == null) {
			dest = new StringBuf(l + 2);
			dest.append(w);
		}
		else {
			dest = new StringBuf(l + 8);

			table.convert(w.iterator(), dest);
		}

		// remove IGNORE chars, if any
		dest.removeChars(m_config.getIgnoredChars());

		// Leading spaces are removed before casing detection.
		while (dest.startsWith(' '))
			dest.removePrefix(1);

		// Trailing dots are stripped and remembered in m_abbrev, e.g. "etc.." becomes "etc" with
		// m_abbrev true.
		boolean abbrev = dest.endsWith('.');
		if (abbrev) {
			do
				dest.removeSuffix(1);
			while (dest.endsWith('.'));
		}
		m_abbrev = abbrev;

		return dest;
	}

	/**
	 * Accepts digit runs joined by single '.', '-' or ',' characters that start and end with a
	 * digit: "1,000.5" passes, while "1..2", "-5" and "5." do not.
	 */
	private boolean isNumberLike(StringView w) {
		boolean sep = true;
		for (int i = 0, wl = w.length(); i < wl; ++i) {
			char c = w.charAt(i);
			if (CType.isAsciiDigit(c))
				sep = false;
			else if (c == '.' || c == '-' || c == ',') {
				if (sep)
					return false;
				sep = true;
			}
			else
				return false;
		}
		return !sep;
	}


	/**
	 * @param dot appends a dot to word if enabled and word does not contain it
	 * @param keepCase disable shortcut in case of words marked as KEEPCASE,
	 * needed for special cases like PL title case of Roman numbers ("II A")
	 */
	private WordEntry checkWord(StringBuf w, boolean dot, boolean keepCase) {
		WordEntry rv;

		if ((rv = checkWord(w)) != null) {
			// Word may be forbidden in specific form.
			if (!keepCase && isKeepCase(rv))
				rv = null;
		}

		if (rv == null && dot) {
			// The dot is appended only temporarily; the buffer is restored before returning, so
			// callers see it unchanged.
			w.append('.'); // TODO shouldn't re-check capitalization (?)

			if ((rv = checkWord(w)) != null) {
				if (!keepCase && isKeepCase(rv))
					rv = null;
			}

			w.removeSuffix(1); // restore the word
		}
		return rv;
	}

	private WordEntry checkWord(StringView word) {
		WordEntry rv = null;
		word = cleanIgnore(word);
		int wordLen = word.length();
		if (wordLen == 0)
			return null;

		Iterator<WordEntry> iter = m_words.lookup(word);
		// Only the first dictionary entry can mark the word forbidden; later homonyms are checked
		// only for the special-form flags.
		for (boolean wordFlagsMatter = true; iter.hasNext(); wordFlagsMatter = false) {
			WordEntry entry = iter.next();
			final FlagSet flags = entry.flags;

			if (wordFlagsMatter && flags.contains(StdFlags.FORBIDDEN_WORD)) {
				m_info.forbidden = true;
				if (m_lang == Languages.HU && flags.contains(StdFlags.COMPOUND_FLAG))
					m_info.compound = true;
				return null;
			}

			// Skip entries that are only valid in special forms.
			if (flags.contains(StdFlags.NEED_AFFIX)
					|| flags.contains(StdFlags.ONLY_IN_COMPOUND)
					|| m_info.capitalized && flags.contains(StdFlags.ONLY_UPCASE)) {
				continue;
			}

			return entry;
		}

		rv = affixCheck(word, 0, PosInCompound.None);
		if (rv != null) {
			FlagSet flags = rv.flags;
			if (flags.contains(StdFlags.ONLY_IN_COMPOUND) || m_info.capitalized && flags.contains(StdFlags.ONLY_UPCASE))
				rv = null;
			if (rv != null) {
				if (rv.flags.contains(StdFlags.FORBIDDEN_WORD)) {
					m_info.forbidden = true;
					return null;
				}
				else
					m_root = rv.getWord();
			}
		}

		// Check compound word with two parts.
		if (rv == null) {
			WordEntry[] wordPart = new WordEntry[MAX_WORD_LEN];

			if (m_compWordChk == null)
				m_compWordChk = new CompoundWordChecker(this, m_ctx);

			// The first compound pass works on a clone with compound_2 set; m_info is replaced by
			// that clone afterwards whether or not it succeeded.
			SpellInfo tmpCompound = m_info.clone();
			tmpCompound.compound_2 = true;
			rv = m_compWordChk.compoundCheck(word, 0, 0, MAX_WORD_LEN, 0, null, wordPart, false, false, tmpCompound);

			tmpCompound.compound_2 = false;
			// Captured before m_info is replaced, so it reflects the state from before the first
			// compound pass.
			boolean tmpInfo = !m_info.compound_2;
			m_info = tmpCompound;
			if (rv == null && tmpInfo) {
				rv = m_compWordChk.compoundCheck(word, 0, 0, MAX_WORD_LEN, 0, null, wordPart, false, false, m_info);

				// example: 24-hora: compounding-forbidden root 'hora' is needed
				if (rv != null && !CType.isAsciiDigit(word.get(0))
						&& suggest(new ArrayList<String>(), word, null, true))
					rv = null;
			}

			// In Hungarian, also check the word without its trailing dash.
			if (rv == null && m_lang == Languages.HU && word.endsWith('-'))
				rv = m_compWordChk.compoundCheck(word.substring(0, wordLen-1), -5, 0, MAX_WORD_LEN, 0, null, wordPart, true, false, m_info);

			// Set information about word to the SpellResult class
			if (rv != null) {
				m_root = rv.getWord();
				m_info.compound = true;
			}
		}

		return rv;
	}

	private StringView cleanIgnore(StringView w) {
		return Util.removeChars(w, m_config.getIgnoredChars());
	}

	/**
	 * Checks the word with combinations of up to {@link #MAX_SHARPS} occurrences
	 * of {@code ss} (not at the start) replaced by {@code ß}.
	 * The buffer is restored before returning.
	 */
	private WordEntry spellSharps(StringBuf w) {
		int prev = w.indexOf("ss", 1);
		if (prev == -1)
			return null;

		int[] spos = new int[MAX_SHARPS];
		int nr = 0;
		do {
			spos[nr++] = prev;
		} while (nr < spos.length && (prev = w.indexOf("ss", prev+3)) >= 0);

		WordEntry rv = null;

		final boolean[] state = new boolean[spos.length];
		// Counts N from 2^nr-1 down to 1, so every non-empty set of replacements is tried with the
		// all-replaced set first; with nr=2 the order is both, only the second, then only the
		// first, and at most 31 lookups happen.
		for (int N = (1<<nr); --N > 0; ) {
			for (int i = 0; i < nr; ++i) {
				boolean shower = (N & (1<<i)) != 0;
				if (shower != state[i]) {
					state[i] = shower;

					int pos = spos[i];

					final int offs;

					if (shower) {
						w.replace(pos, pos+2, "ß");
						offs = -1;
					}
					else {
						w.replace(pos, pos+1, "ss");
						offs = 1;
					}

					// Replacing "ss" by "ß" shortens the buffer by one, so the later recorded
					// positions shift by -1 (or +1 when restoring) to keep pointing at their
					// occurrence.
					for (int k = i+1; k < nr; ++k)
						spos[k] += offs;
				}
			}

			// Stop at the first combination that yields a root.
			if ((rv = checkWord(w)) != null)
				break;
		}

		// Restore ss.
		for (int i = nr; --i >= 0;) {
			if (state[i]) {
				int pos = spos[i];
				w.replace(pos, pos+1, "ss");
			}
		}

		return rv;
	}

	private boolean isKeepCase(WordEntry entry) {
		return entry.flags.contains(StdFlags.KEEP_CASE);
	}



	// ------------------------------------------------------------------------
	// Affix stripping


	WordEntry affixCheck(StringView path, int affixedExceptCompound, PosInCompound inCompound) {
		WordEntry rv;

		// Prefixes are tried first, then single suffixes, then two-fold suffixes only when the
		// configuration defines continuation classes.
		if ((rv = prefixCheck(path, inCompound, affixedExceptCompound)) != null)
			return rv;

		rv = suffixCheck(path, false, null, 0, affixedExceptCompound, inCompound);

		// Check for two-fold suffixes.
		if (m_config.haveContinuationClasses()) {
			// Cleared so that the two-fold checks do not see the prefix or suffix of the failed
			// single-affix attempts.
			m_ctx.prefix = null;
			m_ctx.suffix = null;

			if (rv == null) {
				rv = suffixCheckTwoSuffixes(path, false, null, affixedExceptCompound);
				if (rv == null)
					rv = prefixCheckTwoSuffixes(path, PosInCompound.None, affixedExceptCompound);
			}
		}

		return rv;
	}

	WordEntry prefixCheck(StringView path, PosInCompound inCompound, int affixedExceptCompound) {
		// Resets the context so that values from an earlier attempt do not survive a failed prefix
		// search.
		m_ctx.prefix = null;
		m_ctx.prevSuffix = null;
		m_ctx.sfxExtra = 0;

		Iterator<PrefixRule> iter = m_affixMng.getPrefixIterator(path);

		while (iter.hasNext()) {
			PrefixRule pfx = iter.next();
			final FlagSet flags = pfx.getFlags();

			if (inCompound == PosInCompound.None && flags.contains(StdFlags.ONLY_IN_COMPOUND)
					|| inCompound == PosInCompound.End && !flags.contains(StdFlags.COMPOUND_PERMIT))
				continue;

			WordEntry rv = checkWord(pfx, path, inCompound, affixedExceptCompound);
			if (rv != null) {
				m_ctx.prefix = pfx;
				return rv;
			}
		}

		return null;
	}

	/**
	 * @param affixedExceptCompound a flag the root must have unless the prefix has it, or 0
	 * @param inCompound word position
	 */
	private WordEntry checkWord(PrefixRule pfx, StringView path, PosInCompound inCompound, int affixedExceptCompound) {
		assert path.startsWith(pfx.getAffix());

		int prefixLen = pfx.getAffix().length();
		final int fullLen = path.length();
		int suffixLen = fullLen - prefixLen;

		// An empty remainder is allowed only when the configuration permits full stripping.
		if (suffixLen == 0 && !m_config.getFullStrip())
			return null;

		String oldPref = pfx.getStrip();
		StringBuf ncfst = new StringBuf(oldPref.length()+suffixLen);
		// The rebuilt root is the rule's strip text followed by the rest of the word after the
		// prefix, e.g. "undo" with prefix "un" and empty strip gives "do".
		ncfst.append(oldPref).append(path, prefixLen, fullLen);

		// Check the rule's condition on the stripped word.
		if (!pfx.testCondition(ncfst, true))
			return null;

		PrefixClass cl = pfx.getAffixClass();
		final WordEntry rv;
		var prefixes = m_words;
		int prefixId = cl.getAffixClassFlag();
		int affixedFlag = affixedExceptCompound;
		final FlagSet prefixFlags = pfx.getFlags();

		if (!prefixFlags.contains(StdFlags.NEED_AFFIX)) {
			if (affixedFlag != 0 && !prefixFlags.contains(affixedFlag)) {
				rv = prefixes.lookup(ncfst, flags -> flags.contains(prefixId) && flags.contains(affixedFlag));
			}
			else {
				rv = prefixes.lookup(ncfst, flags -> flags.contains(prefixId));
			}

			if (rv != null)
				return rv;
		}

		// Without the cross-product flag, this prefix cannot be combined with a suffix, so the
		// search ends here.
		if (!cl.getXProductFlag())
			return null;

		return suffixCheck(ncfst, true, pfx, 0, affixedFlag, inCompound);
	}

	/**
	 * @param affixedExceptCompound types of affixation expected (all flags except the compound flag)
	 */
	WordEntry suffixCheck(StringView path, boolean cpdSuffix, PrefixRule pfx,
			int sfxOpt, int affixedExceptCompound, PosInCompound inCompound) {
		Iterator<SuffixRule> iter;
		boolean nopLevel = true;
		boolean level = (pfx == null);

		final FlagSet pfxFlags = level ? FlagSet.EMPTY : pfx.getFlags();

		for (iter = m_affixMng.getSuffixIterator(path); iter.hasNext();) {
			SuffixRule sfx = iter.next();
			final FlagSet sfxFlags = sfx.getFlags();

			// Stays true only while every suffix seen so far has an empty affix.
			nopLevel = nopLevel && sfx.getAffix().isEmpty();

			if (nopLevel && sfxOpt != 0 && sfxFlags.isEmpty()
					|| inCompound == PosInCompound.Begin && !sfxFlags.contains(StdFlags.COMPOUND_PERMIT)
					|| pfxFlags.contains(StdFlags.CIRCUMFIX) != sfxFlags.contains(StdFlags.CIRCUMFIX)
					|| sfxFlags.contains(StdFlags.ONLY_IN_COMPOUND)
					&& (inCompound == PosInCompound.None || !nopLevel
					&& level && inCompound == PosInCompound.End)
					|| sfxOpt == 0 && sfxFlags.contains(StdFlags.NEED_AFFIX) && (level || pfxFlags.contains(StdFlags.NEED_AFFIX)))
				continue;

			// Outside compounds the root must not carry flag -7; inside compounds 0 disables that
			// test.
			WordEntry rv = checkWord(sfx, path, cpdSuffix, pfx, sfxOpt, affixedExceptCompound, inCompound != PosInCompound.None ? 0 : StdFlags.ONLY_IN_COMPOUND);
			if (rv != null) {
				m_ctx.suffix = sfx;
				// Suffix context is only recorded once a non-empty suffix has been seen.
				if (!nopLevel) {
					m_ctx.sfxClassFlag = sfx.getAffixClass().getAffixClassFlag();

					if (sfxFlags.isEmpty())
						m_ctx.prevSuffix = sfx.getAffix();
					else
					// Hungarian: mark suffixes ending in 'i', except -yi and -ti.
					if (m_lang == Languages.HU) {
						StringView sfxAffix = sfx.getAffix();
						if (sfxAffix.endsWith('i') && !(sfxAffix.endsWith("yi") || sfxAffix.endsWith("ti")))
							m_ctx.sfxExtra = 1;
					}
				}
				return rv;
			}
		}
		return null;
	}

	private WordEntry checkWord(SuffixRule sfx, StringView path,
			boolean cpdSuffix, PrefixRule pfx,
			int sfxOpt, int affixedExceptCompound, int inCompound) {
		assert path.endsWith(sfx.getAffix());
		assert cpdSuffix == (pfx != null);
		assert pfx == null || pfx.getAffixClass().getXProductFlag();

		if (cpdSuffix && !sfx.getAffixClass().getXProductFlag())
			return null;

		final FlagSet flags = sfx.getFlags();
		// The suffix must carry the requested continuation flag.
		if (sfxOpt != 0 && !flags.contains(sfxOpt))
			return null;

		final int fullLen = path.length();
		// Strip the suffix.
		int stripLen = fullLen - sfx.getAffix().length();

		// Stripping the whole word is allowed only when the configuration permits full stripping.
		if (stripLen == 0 && !m_config.getFullStrip())
			return null;

		String se = sfx.getStrip();
		StringBuf nptr = new StringBuf(stripLen+se.length());
		nptr.append(path, 0, stripLen).append(se);

		// Check the rule's condition on the stripped word.
		if (!sfx.testCondition(nptr, true))
			return null;

		Iterator<WordEntry> iter;
		var travs = m_words;
		int pfxFlagM = pfx != null ? pfx.getAffixClass().getAffixClassFlag() : 0;
		var sfxCls = sfx.getAffixClass();
		int sfxFlagM = sfxCls.getAffixClassFlag();

		// The root needs the suffix class flag unless the prefix already carries it.
		boolean needPfxFlag = pfx == null || !pfx.getFlags().contains(sfxFlagM);
		// In a prefix-and-suffix combination the root also needs the prefix class flag unless the
		// suffix carries it.
		boolean needCrossFlag = cpdSuffix && !flags.contains(pfxFlagM);
		boolean needAffixedFlag = affixedExceptCompound != 0 && !flags.contains(affixedExceptCompound);

		for (iter = travs.lookup(nptr); iter.hasNext();) {
			final WordEntry entry = iter.next();
			final FlagSet entryFlags = entry.flags;

			if (!needPfxFlag || entryFlags.contains(sfxFlagM))
				if (!needCrossFlag || entryFlags.contains(pfxFlagM))
					if (inCompound == 0 || !entryFlags.contains(inCompound))
						if (!needAffixedFlag || entryFlags.contains(affixedExceptCompound))
							return entry;
		}

		return null;
	}

	WordEntry suffixCheckTwoSuffixes(StringView path, boolean cpdSuffix, PrefixRule pfx, int affixedExceptCompound) {
		boolean nopLevel = true;
		var sfxRules = m_affixMng.getSuffixIterator(path);

		var outerSfx = m_config.getContinuationClasses();
		WordEntry rv = null;

		while (sfxRules.hasNext()) {
			SuffixRule sfx = sfxRules.next();
			nopLevel = nopLevel && sfx.getAffix().isEmpty();

			int flag = sfx.getAffixClass().getAffixClassFlag();
			if (outerSfx.contains(flag)) {
				rv = suffixCheckTwoSuffixes(path, cpdSuffix, pfx, affixedExceptCompound, sfx);
				if (rv != null) {
					if (!nopLevel) {
						m_ctx.sfxClassFlag = flag;
						if (!sfx.getFlags().isEmpty())
							m_ctx.prevSuffix = sfx.getAffix();
					}
					break;
				}
			}
		}
		return rv;
	}

	private WordEntry suffixCheckTwoSuffixes(StringView path, boolean cpdSuffix,
			PrefixRule pfx, int affixedExceptCompound, SuffixRule outerSfix) {
		assert cpdSuffix == (pfx != null);
		assert pfx == null || pfx.getAffixClass().getXProductFlag();

		final SuffixClass outerCls = outerSfix.getAffixClass();

		if (cpdSuffix && !outerCls.getXProductFlag())
			return null;

		final int fullLen = path.length();
		int striplen = fullLen - outerSfix.getAffix().length();
		assert striplen >= 0;

		// A negative length means the affix is longer than the word; zero is allowed only with
		// full stripping.
		if (striplen <= 0 && (striplen < 0 || !m_config.getFullStrip()))
			return null;

		if (striplen < outerSfix.getConditionLength())
			return null;

		String se = outerSfix.getStrip();
		StringBuf nptr = new StringBuf(striplen+se.length());
		nptr.append(path, 0, striplen).append(se);

		if (!outerSfix.testCondition(nptr, true))
			return null;

		// Handle this as the case without a prefix if the outer suffix contains the prefix's flag.
		if (pfx != null && outerSfix.getFlags().contains(pfx.getAffixClass().getAffixClassFlag())) {
			cpdSuffix = false;
			pfx = null;
		}

		// The outer suffix class flag is passed as sfxOpt, so only inner suffixes carrying that
		// flag can match the remaining word.
		return suffixCheck(nptr, cpdSuffix, pfx, outerCls.getAffixClassFlag(), affixedExceptCompound, PosInCompound.None);
	}

	private WordEntry prefixCheckTwoSuffixes(StringView word, PosInCompound inCompound, int affixedFlag) {
		m_ctx.prefix = null;
		m_ctx.prevSuffix = null;
		m_ctx.sfxExtra = 0;

		boolean level = true;
		for (Iterator<PrefixRule> iter = m_affixMng.getPrefixIterator(word); iter.hasNext();) {
			var pfx = iter.next();
			// Stays true only while every prefix seen so far has an empty affix; the prefix
			// context is recorded only once a non-empty one is seen.
			level = level && pfx.getAffix().isEmpty();

			var rv = prefixCheckTwoSuffixes(word, inCompound, affixedFlag, pfx);
			if (rv != null) {
				if (!level)
					m_ctx.prefix = pfx;
				return rv;
			}
		}

		return null;
	}

	private WordEntry prefixCheckTwoSuffixes(StringView word, PosInCompound inCompound, int affixedFlag, PrefixRule pfx) {
		final int fullLen = word.length();

		var affix = pfx.getAffix();
		int affslen = affix.length();
		int striplen = fullLen - affslen;
		assert striplen >= 0;

		if (striplen <= 0 && (striplen < 0 || !m_config.getFullStrip()))
			return null;
		if (striplen < pfx.getConditionLength())
			return null;

		String strip = pfx.getStrip();
		StringBuf nptr = new StringBuf(strip.length()+striplen);
		nptr.append(strip).append(word, affslen, fullLen);

		if (!pfx.testCondition(nptr, true))
			return null;

		// Two-fold suffixes after a prefix are tried only for cross-product prefixes and never at
		// the beginning of a compound.
		if (pfx.getAffixClass().getXProductFlag() && inCompound != PosInCompound.Begin)
			return suffixCheckTwoSuffixes(nptr, true, pfx, affixedFlag);
		else
			return null;
	}




	private boolean suggest(ArrayList<String> slst, StringView word, BooleanHolder onlyCompoundBool, boolean want_cpdsuggest) {
		return false;
	}



	// ------------------------------------------------------------------------
	// Utilities


	/**
	 * @param reuse for efficiency, reuse container (requires slightly extra code)
	 * @param tf a transformation applied to the copy
	 * @return the copy
	 */
	private static StringBuf copyWord(StringView src, StringBuf reuse, CharUnaryOperator tf) {
		// When a buffer is reused, its content is replaced by src and then transformed, so no
		// earlier content survives.
		if (reuse == null)
			reuse = new StringBuf(src, src.length()+1, tf);
		else {
			reuse.assign(src);
			reuse.transform(tf);
		}
		return reuse;
	}

	private static boolean contains(Collection<? extends StringView> list, StringView startsWith) {
		return list.contains(startsWith);
	}
}
