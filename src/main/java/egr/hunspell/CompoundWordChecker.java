/*
 * Tries each boundary of a word. The first piece is looked up as a part that may open or continue
 * a compound. The rest is accepted either as a final part or by recursing into compoundCheck, and
 * each entry found is stored in the parts array at the next index. Each boundary is also retried
 * with a SIMPLIFIEDTRIPLE letter or a CHECKCOMPOUNDPATTERN replacement undone. COMPOUNDRULE
 * matching runs only for a whole word, after every flag-based split has failed. Affixed parts go
 * through SpellCheck's prefix and suffix checks, which leave their affixes in the shared
 * SpellContext, so it is reset before each such check.
 */
package egr.hunspell;

/**
 * Checks whether a word is a compound of dictionary words, by the compounding options of the
 * affix file: the compound flags (COMPOUNDFLAG, COMPOUNDBEGIN, COMPOUNDMIDDLE, COMPOUNDEND) or the
 * compound rules (COMPOUNDRULE), with COMPOUNDMIN, COMPOUNDWORDMAX, COMPOUNDSYLLABLE, COMPOUNDROOT,
 * COMPOUNDFORBIDFLAG and the CHECKCOMPOUNDDUP, CHECKCOMPOUNDREP, CHECKCOMPOUNDCASE,
 * CHECKCOMPOUNDTRIPLE, SIMPLIFIEDTRIPLE and CHECKCOMPOUNDPATTERN checks. Parts may carry affixes
 * as {@link SpellCheck} allows them inside compounds.
 */
final class CompoundWordChecker {
	private final SpellCheck m_spell;
	private final SpellContext m_ctx;
	private final AffixFile m_config;
	private final WordTrie m_words;

	CompoundWordChecker(SpellCheck spell, SpellContext ctx) {
		m_spell = spell;
		m_ctx = ctx;
		m_config = spell.getConfig();
		m_words = spell.getWordTrie();
	}

	/**
	 * Checks whether word, or the rest of a word after wordNum parts, is a compound.
	 *
	 * @param wordNum the number of parts before word; 0 or less for the start of a word
	 * @param numSyllable the number of syllables of the parts before word
	 * @param maxWordNum the maximum number of parts
	 * @param wnum the index in words of the first part of word
	 * @param words the parts before word for the compound rules, or null to use rwords
	 * @param rwords receives the entries of the parts
	 * @param huMovRule the first part of word is not at the start of the compound
	 * @param isSug the check is made for a suggestion, so CHECKCOMPOUNDREP is not applied
	 * @param info with compound_2 set, only compounds of two parts are accepted
	 * @return the entry of the first part, or null if word is no compound
	 */
	WordEntry compoundCheck(StringView word, int wordNum, int numSyllable, int maxWordNum, int wnum,
			WordEntry[] words, WordEntry[] rwords, boolean huMovRule, boolean isSug, SpellInfo info) {
		// The recursion passes one array as both arguments, so all parts of one compound end up in
		// the same array.
		final WordEntry[] parts = words != null ? words : rwords;
		final int len = word.length();
		// At least 1, so neither side of a split is ever empty. For a word of 7 letters with
		// COMPOUNDMIN 3, the boundary i takes only the values 3 and 4.
		final int cmin = Math.max(1, m_config.getCompoundMin());
		// Begin applies only to the first part of a whole word; huMovRule or any earlier part
		// makes the position Middle.
		final PosInCompound pos = wordNum <= 0 && !huMovRule ? PosInCompound.Begin : PosInCompound.Middle;
		final int partsBefore = Math.max(0, wordNum);

		for (int i = cmin; i <= len - cmin; ++i) {
			// Only this boundary is skipped, so a later boundary may still split the word.
			if (m_config.getCheckCompoundTriple() && isTriple(word, i))
				continue;
			final StringView first = word.substring(0, i);
			final StringView rest = word.substring(i);

			// The plain split is tried first. For SIMPLIFIEDTRIPLE with "bbc" at i = 2, first is
			// "bb" and the rest "c" is retried as "bc".
			WordEntry rv = checkSplit(word, first, rest, i, pos, partsBefore, numSyllable, maxWordNum, wnum,
					parts, isSug, info);
			// SIMPLIFIEDTRIPLE: "ss" + "s..." may be written "ss..." with one of the three letters left out.
			if (rv == null && m_config.getSimplifiedTriple() && i >= 2 && word.get(i - 1) == word.get(i - 2))
				rv = checkSplit(word, first, new StringBuf(rest.length() + 1).append(word.get(i - 1)).append(rest),
						i, pos, partsBefore, numSyllable, maxWordNum, wnum, parts, isSug, info);
			if (rv != null)
				return rv;

			// CHECKCOMPOUNDPATTERN with a replacement: the replacement stands for the end of the
			// first part and the beginning of the next one.
			if (m_config.getSimplifiedCompoundForm()) {
				for (CheckCompoundPattern p : m_config.getCheckCompoundPatternTable()) {
					final int rlen = p.replacement.length();
					if (rlen == 0 || i + rlen > len || !word.regionMatches(i, p.replacement, 0, rlen))
						continue;
					// For word "abXcd" and a pattern with replacement "X", endChars "e" and
					// beginChars "f", the boundary i = 2 gives the split "abe" and "fcd".
					final StringBuf first2 = new StringBuf(i + p.endChars.length()).append(first).append(p.endChars);
					final StringBuf rest2 = new StringBuf(len).append(p.beginChars).append(word, i + rlen, len);
					rv = checkSplit(word, first2, rest2, first2.length(), pos, partsBefore, numSyllable, maxWordNum,
							wnum, parts, isSug, info);
					if (rv != null)
						return rv;
				}
			}
		}

		// Rules are tried only for a whole word, and only after every flag-based split failed.
		// Their parts fill the array from index 0.
		if (wordNum <= 0 && !m_config.getCompoundRules().isEmpty())
			return ruleCheck(word, 0, parts, 0);
		return null;
	}

	private WordEntry checkSplit(StringView word, StringView first, StringView rest, int boundary,
			PosInCompound pos, int partsBefore, int numSyllable, int maxWordNum, int wnum,
			WordEntry[] parts, boolean isSug, SpellInfo info) {
		// The affixes of the first part are always checked as at the beginning, even when the part
		// stands in the middle.
		final WordEntry rv = findPart(first, pos, PosInCompound.Begin);
		// Checked first without the next part, so a split is dropped early unless a pattern needs
		// the next part's flags.
		if (rv == null || !boundaryAllowed(first, rest, rv, null))
			return null;

		// A COMPOUNDROOT part is a compound itself and counts as two parts.
		final int count = partsBefore + 1 + (rv.flags.contains(StdFlags.COMPOUND_ROOT) ? 1 : 0);
		final int syllables = numSyllable + countSyllables(first);

		final WordEntry last = findPart(rest, PosInCompound.End, PosInCompound.End);
		// Checks the rest as the last part. This applies the full boundary check with both entries
		// and CHECKCOMPOUNDDUP against the first part. The COMPOUNDWORDMAX or syllable limit
		// counts the last part, as two if it is a COMPOUNDROOT. CHECKCOMPOUNDREP applies unless
		// this is a suggestion.
		if (last != null && boundaryAllowed(first, rest, rv, last)
				&& !(m_config.getCheckCompoundDup() && rv.getWord().equals(last.getWord()))
				&& partCountAllowed(count + 1 + (last.flags.contains(StdFlags.COMPOUND_ROOT) ? 1 : 0),
						syllables + countSyllables(rest), maxWordNum)
				&& (isSug || !m_config.getCheckCompoundRep() || !isRepFault(word))) {
			parts[wnum] = rv;
			parts[wnum + 1] = last;
			return rv;
		}

		// Three or more parts.
		if (info.compound_2 || count + 2 > maxWordNum)
			return null;
		// Reached only without compound_2 and with count + 2 within maxWordNum, since a further
		// split needs at least two more parts.
		parts[wnum] = rv;
		// count is above 0, so the rest starts as a Middle part, and the recursion writes its
		// first part at wnum + 1 of the same array.
		if (compoundCheck(rest, count, syllables, maxWordNum, wnum + 1, parts, parts, false, isSug, info) == null)
			return null;
		// CHECKCOMPOUNDDUP against the part right after this one, as the recursion stored it.
		if (m_config.getCheckCompoundDup() && rv.getWord().equals(parts[wnum + 1].getWord()))
			return null;
		return rv;
	}

	/**
	 * Finds a part that may stand at pos of a compound, as a dictionary word or with affixes, that
	 * are checked as at affixPos.
	 */
	private WordEntry findPart(StringView part, PosInCompound pos, PosInCompound affixPos) {
		final int posFlag = pos == PosInCompound.Begin ? StdFlags.COMPOUND_BEGIN
				: pos == PosInCompound.Middle ? StdFlags.COMPOUND_MIDDLE : StdFlags.COMPOUND_END;

		// As in SpellCheck, only the first entry of a word can forbid it.
		final WordEntry firstEntry = m_words.lookupFirst(part);
		// A forbidden first entry rejects the part, even when other entries share its spelling.
		if (firstEntry != null && firstEntry.flags.contains(StdFlags.FORBIDDEN_WORD))
			return null;
		// Any entry that needs no affix and carries COMPOUNDFLAG or the flag of this position is
		// enough.
		WordEntry rv = m_words.lookup(part, flags -> !flags.contains(StdFlags.NEED_AFFIX)
				&& (flags.contains(StdFlags.COMPOUND_FLAG) || flags.contains(posFlag)));
		if (rv != null)
			return rv;

		// An affixed part: the root or the affix must carry the compound flag.
		for (int flag : new int[] { StdFlags.COMPOUND_FLAG, posFlag }) {
			// Reset so that the affix flags read below come from this attempt alone; prefixes are
			// tried before suffixes.
			m_ctx.prefix = null;
			m_ctx.suffix = null;
			rv = m_spell.prefixCheck(part, affixPos, flag);
			if (rv == null)
				rv = m_spell.suffixCheck(part, false, null, 0, flag, affixPos);
			// COMPOUNDFORBID on either affix, or FORBIDDENWORD on the root, rejects this form.
			if (rv != null && !m_ctx.getPrefixFlags().contains(StdFlags.COMPOUND_FORBID)
					&& !m_ctx.getSuffixFlags().contains(StdFlags.COMPOUND_FORBID)
					&& !rv.flags.contains(StdFlags.FORBIDDEN_WORD))
				return rv;
		}
		return null;
	}

	/**
	 * The CHECKCOMPOUNDCASE and CHECKCOMPOUNDPATTERN checks at the boundary of two parts; next is
	 * null while the second part is not known yet, and then only the patterns without a begin
	 * flag are checked.
	 */
	private boolean boundaryAllowed(StringView first, StringView rest, WordEntry prev, WordEntry next) {
		final char a = first.get(first.length() - 1);
		final char b = rest.get(0);
		// For "fooBar" the boundary o|B is refused, while a hyphen on either side of the boundary
		// lets it pass.
		if (m_config.getCheckCompoundCase() && a != '-' && b != '-'
				&& (Character.isUpperCase(a) || Character.isUpperCase(b)))
			return false;

		for (CheckCompoundPattern p : m_config.getCheckCompoundPatternTable()) {
			// Patterns with a begin flag wait until the next part is known, at the full check in
			// checkSplit.
			if (p.beginFlag != 0 && next == null)
				continue;
			if (first.endsWith(p.endChars) && rest.startsWith(p.beginChars)
					&& (p.endFlag == 0 || prev.flags.contains(p.endFlag))
					&& (p.beginFlag == 0 || next.flags.contains(p.beginFlag)))
				return false;
		}
		return true;
	}

	/**
	 * COMPOUNDWORDMAX; more parts are allowed while the syllables stay within COMPOUNDSYLLABLE.
	 */
	private boolean partCountAllowed(int count, int syllables, int maxWordNum) {
		// With COMPOUNDWORDMAX 2 and a COMPOUNDSYLLABLE limit of 6, a three-part compound passes
		// only with at most 6 syllables. A negative limit refuses it.
		if (count > maxWordNum)
			return false;
		if (count <= m_config.getCompoundWordMax())
			return true;
		final CompoundSyllable cs = m_config.getCompoundSyllable();
		return cs.maxSyllable >= 0 && syllables <= cs.maxSyllable;
	}

	private int countSyllables(StringView part) {
		final StringView vowels = m_config.getCompoundSyllable().vowels;
		if (vowels.isEmpty())
			return 0;
		int n = 0;
		for (int i = 0; i < part.length(); ++i) {
			// Every vowel letter counts as one syllable; with no vowels configured, every part
			// counts 0.
			if (vowels.contains(part.get(i)))
				++n;
		}
		return n;
	}

	/**
	 * CHECKCOMPOUNDTRIPLE: three equal letters at the boundary, as in "ss" + "s...".
	 */
	private static boolean isTriple(StringView word, int i) {
		final char c = word.get(i);
		// && binds before ||, so the first case is "ss" + "s" and the second "s" + "ss". In
		// "aaab", i = 1 hits the second case and i = 2 the first.
		return i >= 2 && word.get(i - 1) == c && word.get(i - 2) == c
				|| i + 1 < word.length() && word.get(i - 1) == c && word.get(i + 1) == c;
	}

	/**
	 * CHECKCOMPOUNDREP: a compound is refused if a REP replacement turns it into a dictionary
	 * word, as it is then more likely that word with a typo.
	 */
	private boolean isRepFault(StringView word) {
		final ReplacementTable table = m_config.getReplacementTable();
		if (table == null)
			return false;
		final int len = word.length();
		for (ReplacementTable.Entry e : table) {
			final StringView pattern = e.getPattern();
			// at + 1 restarts the search one character further on, so overlapping occurrences are
			// tried too.
			for (int at = word.indexOf(pattern); at >= 0; at = word.indexOf(pattern, at + 1)) {
				final int end = at + pattern.length();
				// The kind of replacement depends on where the match lies, and a table entry with
				// no value for that kind is skipped.
				Replacement.Type type = at == 0 ? Replacement.Type.Begin : Replacement.Type.Middle;
				if (end == len)
					type = type.whenAtEnd();
				final StringView value = e.get(type);
				if (value == null)
					continue;
				final StringBuf candidate = new StringBuf(len + value.length())
						.append(word, 0, at).append(value).append(word, end, len);
				if (m_words.lookup(candidate, flags -> !flags.contains(StdFlags.FORBIDDEN_WORD)) != null)
					return true;
			}
		}
		return false;
	}

	/**
	 * COMPOUNDRULE: splits the word into dictionary words whose flags match one of the rules.
	 */
	private WordEntry ruleCheck(StringView word, int start, WordEntry[] parts, int n) {
		final int len = word.length();
		final int cmin = Math.max(1, m_config.getCompoundMin());
		for (int end = start + cmin; end <= len; ++end) {
			// For length 6, COMPOUNDMIN 2 and start 0, end runs from 2 to 6 but skips 5, which
			// would leave one letter.
			if (len - end != 0 && len - end < cmin)
				continue;
			final WordEntry e = m_words.lookup(word.substring(start, end),
					flags -> !flags.contains(StdFlags.FORBIDDEN_WORD) && !flags.contains(StdFlags.NEED_AFFIX));
			if (e == null || n + 1 >= parts.length)
				continue;
			// Backtracking overwrites parts[n] with the next candidate, so only the entries of a
			// successful split remain.
			parts[n] = e;
			if (end == len) {
				// A single word is no compound, so at least two parts are needed.
				if (n > 0 && matchesRule(parts, n + 1))
					return parts[0];
			} else {
				final WordEntry rv = ruleCheck(word, end, parts, n + 1);
				if (rv != null)
					return rv;
			}
		}
		return null;
	}

	private boolean matchesRule(WordEntry[] parts, int n) {
		for (FlagList rule : m_config.getCompoundRules()) {
			if (matches(rule.toArray(), 0, parts, 0, n))
				return true;
		}
		return false;
	}

	/**
	 * Matches the rule from ri against the parts from pi: a flag followed by '?' (-17) may match
	 * one part or none, one followed by '*' (-18) any number of parts.
	 */
	private static boolean matches(int[] rule, int ri, WordEntry[] parts, int pi, int n) {
		if (ri == rule.length)
			return pi == n;
		final int flag = rule[ri];
		// 0 stands for no operator when the flag is the last element of the rule.
		final int op = ri + 1 < rule.length ? rule[ri + 1] : 0;
		if (op == StdFlags.OPT_SINGLE_MATCH)
			return matches(rule, ri + 2, parts, pi, n)
					|| pi < n && parts[pi].flags.contains(flag) && matches(rule, ri + 2, parts, pi + 1, n);
		if (op == StdFlags.OPT_MULTI_MATCH) {
			// Tries zero repetitions first, then one more part at a time while the parts carry the
			// flag. For rule A B* and parts flagged A, B, B, it matches after taking both B parts.
			for (int k = pi; ; ++k) {
				if (matches(rule, ri + 2, parts, k, n))
					return true;
				if (k == n || !parts[k].flags.contains(flag))
					return false;
			}
		}
		// A plain flag must match exactly one part.
		return pi < n && parts[pi].flags.contains(flag) && matches(rule, ri + 1, parts, pi + 1, n);
	}
}
