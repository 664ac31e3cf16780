package egr.generic;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;

/**
 * Utility that matches a search pattern against a string similarly to the wildcard dialect used in
 * pathnames. For example, the pattern <tt>"base_*.[hc]pp"</tt> matches any string starting with
 * <tt>"base_"</tt> and ending with <tt>".cpp"</tt> or <tt>".hpp"</tt>.
 * <p>
 * The following special characters are recognized:
 * <ul>
 * <li><tt>*</tt> - matches any number of any characters; a single asterisk does not match the
 * delimiter character, two or more consecutive asterisks do</li>
 * <li><tt>?</tt> - matches any single character except the delimiter</li>
 * <li><tt>[...]</tt> - matches a single character of a specific set of characters: for example,
 * <tt>[a-f0-9_]</tt> matches lowercase letters a to f, digits, or underscore. A leading <tt>!</tt>
 * or <tt>^</tt> negates the set</li>
 * <li><tt>{...}</tt> - if {@link Options#groups} is set, detects a group consisting of any number
 * of sub-patterns delimited with commas ','. For example the pattern "v1.{*.txt,*.jpg}" matches
 * any string starting with "v1." and ending with ".txt" or ".jpg".</li>
 * </ul>
 * A period character at the start of the input or following a delimiter is not matched by
 * <tt>*</tt> or <tt>?</tt>.
 */

public final class PatternMatcher
{
	/**
	 * The pattern text is stored as given; each match call walks it with a fresh PatternIterator,
	 * and only parsed groups are kept between calls.
	 */
	private final String m_pattern;
	private final char m_escape, m_delim, m_period;
	private final boolean m_escapeInRange;
	private final boolean m_groups;
	/**
	 * Parsed groups are indexed by group nesting depth. An entry is added the first time the depth
	 * just past the array's end is reached. The field is read once into a local before each use.
	 */
	private volatile Group[] m_cachedGroups = NO_GROUPS;

	private static final Options DEFAULT_OPTIONS;

	static
	{
		Options options = new Options();
		// These defaults differ from new Options() only in that escapes are also honoured inside
		// ranges.
		options.escapeInRange = true;
		DEFAULT_OPTIONS = options;
	}

	/**
	 * Character value denoting that no character is used.
	 */
	public static final char NO_CHAR = 0xFFFE;

	/**
	 * Options for parsing pattern and matching input sequences against it.
	 */
	public static final class Options
	{
		/**
		 * Escape character; makes the following pattern character match literally. To turn off
		 * escaping, set {@link #escape} to <tt>{@value PatternMatcher#NO_CHAR}</tt>. In this case
		 * {@link #escapeInRange} and {@link #groups} flags are required to be false.
		 * <p>
		 * The escape character must not be one of the special characters, and must not be equal to
		 * {@link #delimiter} or {@link #period}.
		 */
		public char escape;

		/**
		 * Delimiter; a single asterisk '*' and the question mark '?' will not match the
		 * delimiter, while two or more consecutive asterisks will. Set to
		 * <tt>{@value PatternMatcher#NO_CHAR}</tt> to use no delimiter.
		 */
		public char delimiter;

		/**
		 * Period character; at the start of the input or following a delimiter it is not matched
		 * by '*' or '?'. Set this property to <tt>{@value PatternMatcher#NO_CHAR}</tt> to disable
		 * this behavior.
		 */
		public char period;

		/**
		 * If set, the implementation recognizes escape characters in character ranges enclosed with
		 * [].
		 * <p>
		 * If set, the <tt>escape</tt> field must not be equal to {@value PatternMatcher#NO_CHAR}.
		 */
		public boolean escapeInRange;

		/**
		 * If set, the implementation parses groups of comma-separated sub-patterns enclosed with
		 * '{' and '}'.
		 * <p>
		 * If set, the <tt>escape</tt> field must not be equal to {@value PatternMatcher#NO_CHAR}.
		 */
		public boolean groups;

		/**
		 * Constructs options with '\' as the escape character, no delimiter, no period, and all
		 * flags unset.
		 */
		public Options()
		{
			this.escape = '\\';
			this.delimiter = this.period = NO_CHAR;
		}

		/**
		 * Constructs options with the given characters; {@link #escapeInRange} is set if an escape
		 * character is given.
		 */
		private Options(char escape, char delimiter, char period)
		{
			this.escape = escape;
			this.delimiter = delimiter;
			this.period = period;
			// escapeInRange follows the escape, so passing NO_CHAR to a deprecated constructor
			// passes the validation below instead of throwing.
			this.escapeInRange = escape != NO_CHAR;
		}
	}

	/**
	 * Constructs pattern matcher with default options: '\' as the escape character, also
	 * recognized in ranges, no delimiter, no period, and no groups.
	 *
	 * @param pattern
	 *            Pattern to match against. See class description on permitted patterns.
	 *
	 * @exception NullArgumentException
	 *                pattern argument is null.
	 */
	public PatternMatcher(String pattern)
	{
		this(pattern, DEFAULT_OPTIONS);
	}

	/**
	 * Constructs pattern matcher using the given escape character.
	 *
	 * @param pattern
	 *            Pattern to match against. See class description on permitted patterns.
	 * @param escapeChar
	 *            Escape character to denote special characters as literals. Pass
	 *            <tt>{@value PatternMatcher#NO_CHAR}</tt> to disable escaping.
	 *
	 * @deprecated Use {@link #PatternMatcher(String, Options)} instead.
	 *
	 * @exception NullArgumentException
	 *                pattern argument is null.
	 * @exception IllegalArgumentException
	 *                escapeChar is a special character.
	 */
	@SuppressWarnings("deprecation")
    @Deprecated
	public PatternMatcher(String pattern, char escapeChar)
	{
		this(pattern, new Options(escapeChar, NO_CHAR, NO_CHAR));
	}

	/**
	 * Constructs pattern matcher using the given escape and delimiter characters.
	 *
	 * @param pattern
	 *            Pattern to match against. See class description on permitted patterns.
	 * @param escapeChar
	 *            Escape character to denote special characters as literals. Pass
	 *            <tt>{@value PatternMatcher#NO_CHAR}</tt> to disable escaping.
	 * @param delimiter
	 *            Delimiter (or path separator); see {@link Options#delimiter}.
	 *
	 * @deprecated Use {@link #PatternMatcher(String, Options)} instead.
	 *
	 * @exception NullArgumentException
	 *                pattern argument is null.
	 * @exception IllegalArgumentException
	 *                escapeChar is a special character or equal to delimiter.
	 */
	@SuppressWarnings("deprecation")
    @Deprecated
	public PatternMatcher(String pattern, char escapeChar, char delimiter)
	{
		this(pattern, new Options(escapeChar, delimiter, NO_CHAR));
	}

	/**
	 * Constructs pattern matcher using the given escape, delimiter and period characters.
	 *
	 * @param pattern
	 *            Pattern to match against. See class description on permitted patterns.
	 * @param escapeChar
	 *            Escape character to denote special characters as literals. Pass
	 *            <tt>{@value PatternMatcher#NO_CHAR}</tt> to disable escaping.
	 * @param delimiter
	 *            Delimiter (or path separator); see {@link Options#delimiter}.
	 * @param period
	 *            Period character; see {@link Options#period}.
	 *
	 * @deprecated Use {@link #PatternMatcher(String, Options)} instead.
	 *
	 * @exception NullArgumentException
	 *                pattern argument is null.
	 * @exception IllegalArgumentException
	 *                escapeChar is a special character or equal to delimiter or period.
	 */
	@SuppressWarnings("deprecation")
    @Deprecated
	public PatternMatcher(String pattern, char escapeChar, char delimiter, char period)
	{
		this(pattern, new Options(escapeChar, delimiter, period));
	}

	/**
	 * Constructs pattern matcher using options as given.
	 *
	 * @param pattern
	 *            Pattern to match against. See class description on permitted patterns.
	 * @param options
	 *            Pattern-matching options; see {@link Options}.
	 * @exception NullArgumentException
	 *                pattern and/or options arguments are null.
	 * @exception IllegalArgumentException
	 *                escape character is missing while escapeInRange or groups are set, is a
	 *                special character, or is equal to the delimiter or period.
	 */
	public PatternMatcher(String pattern, Options options)
	{
		if(pattern == null)
			throw new NullArgumentException("pattern");

		if(options == null)
			throw new NullArgumentException("options");

		char escapeChar = options.escape;
		char delimiter = options.delimiter;
		// Groups need an escape character because group parsing inserts escapes before '{' and
		// unterminated '[' inside sub-patterns.
		if(escapeChar == NO_CHAR)
		{
			if(options.escapeInRange)
				throw new IllegalArgumentException("escapeInRange requires escape character");

			if(options.groups)
				throw new IllegalArgumentException("groups require escape character");
		}
		else
		{
			// NO_CHAR is passed as the escape so the escape character is not reported as special
			// just for being itself. '{' counts only when groups are on.
			if(isSpecial(escapeChar, NO_CHAR, options.groups))
			{
				String specialChars = options.groups ? "'*', '?', '[', or '{'" : "'*', '?', or '['";
				throw new IllegalArgumentException(
						"escape character can't be " + specialChars);
			}

			if(escapeChar == delimiter
			|| escapeChar == options.period)
				throw new IllegalArgumentException("escape character must not be equal to " +
						"delimiter or period character");
		}

		m_pattern = pattern;
		m_escape = escapeChar;
		m_delim = delimiter;
		m_period = options.period;
		m_escapeInRange = options.escapeInRange;
		m_groups = options.groups;
	}

	/**
	 * Equivalent with calling {@link #match(CharacterIterator)} with a
	 * {@link StringCharacterIterator} constructed from the <tt>text</tt> parameter.
	 * <p>
	 * For instance,<blockquote>
	 *
	 * <pre>
	 * new PatternMatcher("a?").match(&quot;a&quot;)
	 * </pre>
	 *
	 * </blockquote> returns <tt>false</tt>.
	 *
	 * @param text
	 *            Any string to match against the pattern.
	 *
	 * @return True if the parameter <tt>text</tt> matches against the pattern; false otherwise.
	 */
	public boolean match(String text)
	{
		return match(new StringCharacterIterator(text));
	}

	/**
	 * Matches the characters from the current position of the iterator on against the stored
	 * pattern. The iterator is advanced while matching.
	 *
	 * @param text
	 *            Characters to match against the pattern.
	 *
	 * @return True if the parameter <tt>text</tt> matches against the pattern; false otherwise.
	 */
	public boolean match(CharacterIterator text)
	{
		// The delimiter is passed as the preceding character. A period at the start of the text is
		// therefore treated like one after a delimiter and is not matched by '*' or '?'.
		return match(text, m_delim, new PatternIterator(m_pattern), 0);
	}

	/**
	 * Matches the text from its current position against the pattern from expr's position to its
	 * end. initiator is the text character before the current one. nested is the group nesting
	 * depth.
	 */
	private boolean match(
		CharacterIterator text, char initiator, PatternIterator expr, int nested)
	{
		for(char textChar = text.current(), exprChar = expr.current();;)
		{
			// The pattern is read one character ahead; postExprChar becomes the next exprChar
			// unless a case consumes more.
			char postExprChar = expr.next();
			switch(exprChar)
			{
			case '*':
				Boolean ret = matchStar(text, textChar, initiator, expr, postExprChar, nested);
				if(ret != null)
					return ret;

				// matchStar left the text at a delimiter and the pattern at the same delimiter;
				// the common step below consumes both.
				textChar = text.current();
				postExprChar = expr.next();
				break;

			case '?':
				if(textChar == CharacterIterator.DONE
					|| textChar == m_delim)
					return false;

				// '?' does not match a period at the start of the text or right after a delimiter.
				if(textChar == m_period && initiator == m_delim)
					return false;

				break;

			case '[':
			{
				if(!matchRange(textChar, expr))
					return false;

				// matchRange leaves the pattern after the closing ']', or just after '[' when the
				// range is unterminated.
				postExprChar = expr.current();
				break;
			}

			case '{':
				if(m_groups)
					return matchGroup(text, initiator, expr, nested);

				// With groups off, '{' is an ordinary character.
				if(textChar != exprChar)
					return false;

				break;

			case CharacterIterator.DONE:
				// The end of the pattern matches only the end of the text.
				return textChar == CharacterIterator.DONE;

			default:
				// A trailing escape with nothing after it is matched as an ordinary character.
				if(exprChar == m_escape && postExprChar != CharacterIterator.DONE)
				{
					exprChar = postExprChar;
					postExprChar = expr.next();
				}

				if(textChar != exprChar)
					return false;
			}

			// The consumed character becomes the initiator for the period check on the next one.
			initiator = textChar;
			textChar = text.next();
			exprChar = postExprChar;
		}
	}

	// Returns the match result, or null if matching continues at the delimiter the text is now at.
	private Boolean matchStar(
		CharacterIterator text, char textChar, char initiator, PatternIterator expr,
				char postExprChar, int nested)
	{
		if(textChar == m_period && initiator == m_delim)
			return Boolean.FALSE;

		// A single '*' may not cross the delimiter. Two or more consecutive '*' set c to NO_CHAR
		// so it can be crossed. The extra stars are skipped here.
		char c = m_delim;
		while(postExprChar == '*')
		{
			c = NO_CHAR;
			postExprChar = expr.next();
		}
		if(postExprChar == CharacterIterator.DONE)
		{
			// For a trailing star the rest of the text matches unless a single star would cross a
			// delimiter.
			if(c != NO_CHAR)
				while(textChar != CharacterIterator.DONE)
				{
					if(textChar == c)
						return Boolean.FALSE;

					textChar = text.next();
				}
			
			return Boolean.TRUE;
		}

		// A single star followed by the delimiter only skips to the next delimiter in the text. No
		// backtracking is needed since the star cannot cross it.
		if(postExprChar == c)
		{
			while(textChar != c)
			{
				if(textChar == CharacterIterator.DONE)
					return Boolean.FALSE;
	
				textChar = text.next();
			}
			
			return null; // Continue
		}

		// When the next pattern element is special, including the escape, no literal comparison
		// can rule out positions, so every position is tried.
		boolean special = isSpecial(postExprChar, m_escape, m_groups);
		int idx = expr.getIndex();
		for(; textChar != CharacterIterator.DONE; textChar = text.next())
		{
			if(textChar == postExprChar || special)
			{
				int i = text.getIndex();
				// Try the rest of the pattern from here; on failure both iterators are rewound for
				// the next candidate.
				if(match(text, initiator, expr, nested))
					return Boolean.TRUE;

				text.setIndex(i);
				expr.setIndex(idx);
			}

			// The delimiter position itself is tried before stopping, so an escaped delimiter
			// after the star can still match it.
			if(textChar == c)
				break;

			initiator = textChar;
		}
		return Boolean.FALSE;
	}

	/**
	 * Matches one text character against the range after '['. A terminated range leaves expr after
	 * ']'. An unterminated one rewinds to just after '[' and matches only a literal '['.
	 */
	private boolean matchRange(char textChar, PatternIterator expr)
	{
		assert expr.peekPrevious() == '[';
		// The delimiter never matches a range, even a negated one. A '[' delimiter is not rejected
		// here, since an unterminated range matches '[' literally.
		if(textChar == CharacterIterator.DONE || textChar == m_delim && textChar != '[')
			return false;

		int idx = expr.getIndex();
		char escape = m_escapeInRange ? m_escape : NO_CHAR;
		char exprChar = expr.current();
		boolean ret = false;
		// A ']' right after '[' or the negation is a member, not the end: "[]a]" matches ']' or
		// 'a'.
		boolean negate = exprChar == '!' || exprChar == '^';
		if(negate)
			exprChar = expr.next();

		do
		{
			if(exprChar == escape)
				exprChar = expr.next();

			if(exprChar == CharacterIterator.DONE)
			{
				expr.setIndex(idx);
				return textChar == '[';
			}

			ret |= textChar == exprChar;
			char next = expr.next();
			if(next == '-')
			{
				next = expr.next();
				// A '-' before ']' is a literal member: "[a-]" matches 'a' or '-'.
				if(next == ']')
					ret |= textChar == '-';
				else if(next != CharacterIterator.DONE && (next != escape || (next = expr.next()) != CharacterIterator.DONE))
				{
					// Bounds are inclusive: "[a-f]" matches 'a' through 'f'.
					ret |= textChar >= exprChar && textChar <= next;
					next = expr.next();
				}
			}

			exprChar = next;
		}
		while(exprChar != ']');
		expr.next();

		return ret ^ negate;
	}

	/**
	 * Tries the sub-patterns in order, each followed by the rest of the pattern; the first success
	 * wins.
	 */
	private boolean matchGroup(CharacterIterator text, char initiator, PatternIterator expr,
			int nested)
	{
		assert expr.peekPrevious() == '{';
		Group group = getGroup(expr, nested);
		if(group.isEmpty()) // Unterminated group: a literal '{' is compared, then the rest.
		{
			if(text.current() != '{')
				return false;

			text.next();
			return match(text, '{', expr, nested);
		}

		int tailIdx = expr.getIndex();
		// Example: for "{ab*,c}.txt", maxLen is 3 and the tail ".txt" has 4 characters, so tmpExpr
		// has 7. For "ab*" the text must start with "ab", then "*.txt" is matched from index 2.
		int maxLen = group.maxSubPatternLength;
		int exprLen = expr.getEndIndex() - expr.getIndex();
		// Sub-pattern remainders are placed right before the rest of the pattern.
		char[] tmpExpr = new char[maxLen + exprLen];
		expr.getTailChars(tmpExpr, maxLen, exprLen);

		int i = text.getIndex();
		for(SubPattern subpattern: group.subPatterns)
		{
			char[] subpatternChars = subpattern.chars;
			int len = subpatternChars.length;
			// Leading characters up to the first special one are compared directly with the text
			// and left out of tmpExpr.
			int discardedCharCount = subpattern.ordinaryPrefixLength();
			// A fully literal sub-pattern matches the original tail without copying. Its last
			// character becomes the initiator, or the outer one if it is empty.
			if(discardedCharCount == len)
			{
				if(isTextMatch(text, subpattern.chars, len))
				{
					if(match(text, len == 0 ? initiator : subpatternChars[len - 1],
							expr, nested + 1))
						return true;
					// Restore the tail position for the next sub-pattern.
					expr.setIndex(tailIdx);
				}
			}
			else if(discardedCharCount == 0
				|| isTextMatch(text, subpatternChars, discardedCharCount))
			{
				int dstPos2 = maxLen - (len - discardedCharCount);
				System.arraycopy(subpatternChars, discardedCharCount, tmpExpr, dstPos2,
						len - discardedCharCount);
				// The last compared character is the initiator, as for a fully literal one.
				if(match(text, discardedCharCount == 0 ? initiator
						: subpatternChars[discardedCharCount - 1],
						new PatternIterator(tmpExpr, dstPos2, tmpExpr.length), nested + 1))
					return true;
			}

			// Rewind the text for the next alternative.
			text.setIndex(i);
		}

		return false;
	}

	/**
	 * Returns the group at expr's position and moves expr past its '}'. A cached group advances
	 * expr by its stored length instead of being parsed again. An unterminated group yields
	 * Group.EMPTY and expr does not move.
	 */
	private Group getGroup(PatternIterator expr, int nested)
	{
		Group[] cachedGroups = m_cachedGroups;
		int groupCount = cachedGroups != null ? cachedGroups.length : 0;
		Group ret;
		if(nested < groupCount)
		{
			ret = cachedGroups[nested];
			expr.setIndex(expr.getIndex() + ret.groupLength);
		}
		else
		{
			ret = expr.parseGroup();
			// Another thread may have put back a shorter array; a group is stored only at its own
			// depth's index, so a deeper one is parsed again rather than kept at a lower index.
			if(nested != groupCount)
				return ret;

			Group[] newCachedPatterns;
			if(groupCount == 0)
				newCachedPatterns = new Group[]{ret};
			else
			{
				newCachedPatterns = Arrays.copyOf(cachedGroups, groupCount + 1);
				newCachedPatterns[groupCount] = ret;
			}

			// A new array replaces the old one rather than changing it, so a reader holding the
			// old array sees it unchanged.
			m_cachedGroups = newCachedPatterns;
		}

		return ret;
	}

	/**
	 * The escape counts as special because it changes how the next character is read.
	 */
	private static boolean isSpecial(char c, char escapeChar, boolean groups)
	{
		return c == '*' || c == '?'
				|| c == '[' || c == escapeChar
				|| groups && c == '{';
	}

	/**
	 * Advances the text past the compared characters. On a mismatch the text is left part-way and
	 * the caller rewinds it.
	 */
	private static boolean isTextMatch(CharacterIterator text, char[] chars, int count)
	{
		char textChar = text.current();
		for(int i = 0; i < count; i++)
		{
			if(chars[i] != textChar)
				return false;

			textChar = text.next();
		}

		return true;
	}

	/**
	 * groupLength counts the pattern characters from after '{' through '}'. maxSubPatternLength
	 * sizes the slot area in matchGroup.
	 */
	private record Group(
		int groupLength, ImmutableList<SubPattern> subPatterns, int maxSubPatternLength)
	{
		static final Group EMPTY = new Group(0, Immutable.emptyList(), 0);

		boolean isEmpty()
		{
			return this.subPatterns.isEmpty();
		}
	}

	/**
	 * chars already has nested '{' and unterminated '[' escaped. ordinaryPrefixLength counts the
	 * leading non-special characters.
	 */
	private record SubPattern(char[] chars, int ordinaryPrefixLength)
	{
	}

	private static final Group[] NO_GROUPS = new Group[0];

	/**
	 * Iterates over a pattern or over the slice [begin, end) of a scratch array. setIndex accepts
	 * end and reads DONE there; any other position outside the slice throws.
	 */
	private class PatternIterator implements CharacterIterator
	{
		private final char[] m_chars;
		private int m_begin, m_index;
		private final int m_end;

		PatternIterator(String wildcardStr)
		{
			m_chars = wildcardStr.toCharArray();
			m_end = m_chars.length;
		}

		PatternIterator(char[] tmp, int pos, int end)
		{
			m_chars = tmp;
			m_begin = pos;
			m_end = end;
			m_index = pos;
		}

		@Override
		public PatternIterator clone()
		{
			try
			{
				return (PatternIterator)super.clone();
			}
			catch(CloneNotSupportedException e)
			{
				throw new AssertionError(e);
			}
		}

		@Override
		public char first()
		{
			return setIndex(m_begin);
		}

		@Override
		public char last()
		{
			return setIndex(m_end - 1);
		}

		@Override
		public char current()
		{
			return m_index < m_end ? m_chars[m_index] : CharacterIterator.DONE;
		}

		@Override
		public char next()
		{
			// The index never passes end, so repeated calls keep returning DONE.
			if(++m_index < m_end)
				return m_chars[m_index];
			else
			{
				m_index = m_end;
				return CharacterIterator.DONE;
			}
		}

		@Override
		public char previous()
		{
			if(m_index <= m_begin)
				return CharacterIterator.DONE;

			return m_chars[--m_index];
		}

		@Override
		public char setIndex(int position)
		{
			char ret;
			int end = m_end;
			if(position < m_begin || position >= end)
			{
				if(position != end)
					throw new IllegalArgumentException();

				ret = CharacterIterator.DONE;
			}
			else
				ret = m_chars[position];

			m_index = position;
			return ret;
		}

		@Override
		public int getBeginIndex()
		{
			return 0;
		}

		@Override
		public int getEndIndex()
		{
			return m_end;
		}

		@Override
		public int getIndex()
		{
			return m_index;
		}

		char peekPrevious()
		{
			return m_index > m_begin ? m_chars[m_index - 1] : CharacterIterator.DONE;
		}

		void getTailChars(char[] dst, int dstPos, int len)
		{
			System.arraycopy(m_chars, m_index, dst, dstPos, len);
		}

		/**
		 * Scans from just after '{' to the first '}' that is neither escaped nor inside a complete
		 * range. '{' and unterminated '[' are counted in groupDepth so copySubPattern escapes
		 * them, making inner braces literal rather than nested groups. Returns Group.EMPTY if no
		 * '}' follows or the pattern ends on an escape.
		 */
		Group parseGroup()
		{
			char[] chars = m_chars;
			int idx = m_index, i = idx;

			assert chars[i - 1] == '{';

			SubPattern[] subPatterns = new SubPattern[7];
			int count = 0, maxLen = 0;
			char escape = PatternMatcher.this.m_escape;
			int subPatternStart = i, groupDepth = 0;
			Group maybeGroup = null;
			int end = this.m_end;
			for(; i != end; ++i)
			{
				char c = chars[i];
				if(c == '{')
					++groupDepth;
				else if(c == escape)
				{
					if(++i == end)
					{
						maybeGroup = Group.EMPTY;
						break;
					}
				}
				else if(c == '[')
				{
					// A complete range is skipped whole, so a ',' or '}' inside it does not split
					// the group.
					int pos = endOfRange(chars, i, end);
					if(pos == -1)
						++groupDepth;
					else
						i = pos;
				}
				else if(c == ',' || c == '}')
				{
					boolean endOfGroup = c == '}';
					if(subPatterns.length == count)
						subPatterns = Arrays.copyOf(subPatterns, (count << 1) | 1);

					SubPattern subPattern = copySubPattern(chars, subPatternStart, i, groupDepth,
							escape);
					subPatterns[count++] = subPattern;
					maxLen = Math.max(maxLen, subPattern.chars.length);
					if(endOfGroup)
					{
						m_index = ++i;
						maybeGroup = new Group(m_index - idx, Immutable.wrap(subPatterns, count),
								maxLen);
						break;
					}

					// groupDepth is counted per sub-pattern.
					subPatternStart = i + 1;
					groupDepth = 0;
				}
			}

			return maybeGroup == null ? Group.EMPTY : maybeGroup;
		}

		/**
		 * Copies one sub-pattern with an escape inserted before each of its groupDepth '{' or
		 * unterminated '[' characters. The source is placed groupDepth slots to the right and
		 * shifted left as escapes are inserted; once all are in, the rest is already in place.
		 * Example: "a{b" with depth 1 goes from [_, a, {, b] to [a, \, {, b].
		 */
		private SubPattern copySubPattern(char[] src, int subPatternStart, int subPatternEnd,
				int groupDepth, char escape)
		{
			int len = subPatternEnd - subPatternStart;
			char[] subPatternChars = new char[len + groupDepth];
			System.arraycopy(src, subPatternStart, subPatternChars, groupDepth, len);
			int dstPos = 0, escapeTimes = groupDepth;
			char c;
			while(escapeTimes != 0)
			{
				c = subPatternChars[dstPos + escapeTimes];
				if(c == '{')
				{
					subPatternChars[dstPos++] = escape;
					subPatternChars[dstPos++] = c;
					--escapeTimes;
				}
				else if(c == escape)
				{
					// An existing escape pair is copied as is. An escape never ends a sub-pattern,
					// because parseGroup skips the character after it.
					subPatternChars[dstPos++] = escape;
					subPatternChars[dstPos] = subPatternChars[dstPos + escapeTimes];
					++dstPos;
				}
				else if(c == '[')
				{
					int rangeEnd = endOfRange(subPatternChars, dstPos + escapeTimes,
							subPatternChars.length);
					if(rangeEnd == -1)
					{
						subPatternChars[dstPos++] = escape;
						subPatternChars[dstPos++] = c;
						--escapeTimes;
					}
					else
					{
						subPatternChars[dstPos++] = c;
						// Convert rangeEnd from a source offset to a destination index.
						rangeEnd -= escapeTimes;
						while(dstPos <= rangeEnd)
						{
							subPatternChars[dstPos] = subPatternChars[dstPos + escapeTimes];
							++dstPos;
						}
					}
				}
				else
					subPatternChars[dstPos++] = c;
			}

			return new SubPattern(subPatternChars, getOrdinaryPrefixLength(subPatternChars, escape));
		}

		/**
		 * Returns the index of the ']' that closes the range at rangeStart, or -1 if end comes
		 * first. Follows the same syntax as matchRange: optional negation, a leading ']' as a
		 * member, escapes only with escapeInRange, and "x-]" ending the range.
		 */
		private int endOfRange(char[] patternChars, int rangeStart, int end)
		{
			assert patternChars[rangeStart] == '[' && end <= patternChars.length;
			if(++rangeStart == end)
				return -1;

			char escape = m_escapeInRange ? m_escape : NO_CHAR;
			char c = patternChars[rangeStart];
			if(c == '!' || c == '^')
			{
				if(++rangeStart == end)
					return -1;

				c = patternChars[rangeStart];
			}
			do
			{
				if(c == escape && ++rangeStart == end)
					return -1;

				if(++rangeStart == end)
					return -1;

				c = patternChars[rangeStart];
				if(c == '-')
				{
					if(++rangeStart == end)
						return -1;

					c = patternChars[rangeStart];
					if(c != ']')
					{
						if(c == escape && ++rangeStart == end)
							return -1;

						if(++rangeStart == end)
							return -1;

						c = patternChars[rangeStart];
					}
				}
			}
			while(c != ']');

			return rangeStart;
		}

		private int getOrdinaryPrefixLength(char[] patternChars, char escape)
		{
			int len = patternChars.length, i = 0;
			for(; i < len; ++i)
				if(isSpecial(patternChars[i], escape, true))
					break;

			return i;
		}
	}
}
