package egr.generic;

/**
 * Provides character string iteration functionality.
 */
public final class StringBuilderIterator implements CharIterator, Cloneable {
	/**
	 * Shared, not copied. Clones and the head and tail iterators edit the same builder, but each
	 * keeps its own indexes, and insert, remove and replace on one do not adjust the others.
	 */
	private final StringBuilder m_builder;
	private final int m_begIdx;
	/**
	 * Not final because insert, remove and replace grow or shrink the range, while the begin index
	 * never moves.
	 */
	private int m_endIdx;
	private int m_index;

	/**
	 * Constructor.
	 * 
	 * <p>
	 * The beginning and end index are initialized to 0 (inclusive) and the
	 * length of {@code builder} (exclusive), respectively. The current index
	 * is initialized to 0.
	 * 
	 * @param builder the {@link StringBuilder} to iterate over.
	 */
	public StringBuilderIterator(StringBuilder builder) {
		m_builder = builder;
		m_begIdx = 0;
		m_endIdx = builder.length();
		m_index = 0;
	}

	/**
	 * Constructor.
	 *
	 * <p>
	 * Initializes the beginning and end indexes to {@code begIdx} and
	 * {@code endIdx}, respectively. The current index is set to
	 * {@code begIdx}.
	 *
	 * @param builder the {@link StringBuilder} to iterate over.
	 * @param begIdx the initial beginning index (inclusive).
	 * @param endIdx the initial end index (exclusive).
	 */
	private StringBuilderIterator(StringBuilder builder, int begIdx, int endIdx) {
		m_builder = builder;
		m_begIdx = begIdx;
		m_endIdx = endIdx;
		m_index = begIdx;
	}

	/**
	 * Creates and returns a copy of this object.
	 *
	 * <p>
	 * 	The precise meaning of "copy" may depend on the class of the object. The
	 * 	general intent is that, for any object x, the expression:
	 * <blockquote>
	 * <pre>x.clone() != x</pre>
	 * </blockquote>
	 * 
	 * will be {@code true}, and that the expression:
	 * <blockquote>
	 * <pre>x.clone().getClass() == x.getClass()</pre>
	 * </blockquote>
	 * 
	 * will be {@code true}, but these are not absolute requirements. While it
	 * is typically the case that:
	 * <blockquote>
	 * <pre>x.clone().equals(x)</pre>
	 * </blockquote>
	 * 
	 * will be {@code true}, this is not an absolute requirement.
	 * By convention, the returned object should be obtained by calling
	 * {@code super.clone()}. If a class and all of its superclasses except
	 * {@code Object} obey this convention, it will be the case that:
	 * <blockquote>
	 * <pre>x.clone().getClass() == x.getClass()</pre>
	 * </blockquote>
	 * 
	 * <p>
	 * By convention, the object returned by this method should be independent
	 * of this object (which is being cloned). To achieve this independence, it
	 * may be necessary to modify one or more fields of the object returned by
	 * {@code super.clone()} before returning it. Typically, this means copying
	 * any mutable objects that comprise the internal "deep structure" of the
	 * object being cloned and replacing the references to these objects with
	 * references to the copies. If a class contains only primitive fields or
	 * references to immutable objects, then it is usually the case that no
	 * fields in the object returned by {@code super.clone()} need to be
	 * modified.
	 * 
	 * <p>
	 * The method {@code clone} for class {@code Object} performs a specific
	 * cloning operation. First, if the class of this object does not implement
	 * the interface {@link java.lang.Cloneable}, then a
	 * {@link CloneNotSupportedException} is thrown.
	 * 
	 * @return this object's copy.
	 */
	@Override
	public StringBuilderIterator clone() {
		try {
			// Shallow copy: the clone gets its own indexes but shares the builder.
			return (StringBuilderIterator)super.clone();
		}
		catch (CloneNotSupportedException e) {
			// Cannot happen, since this class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	/**
	 * Sets the current position to the start of this object's text range
	 * and returns the first character in the range.
	 * 
	 * @return the first character in the text range.
	 */
	@Override
	public char first() {
		m_index = m_begIdx;
		return m_begIdx < m_endIdx ? m_builder.charAt(m_begIdx) : '\uffff';
	}

	/**
	 * Sets the current position to the end of this object's text range
	 * and returns the last character in the range.
	 *
	 * <p>
	 * If this object's text range is empty, the current position is left
	 * unchanged and {@code '\uffff'} is returned.
	 *
	 * <p>
	 * Implementations of this method <b>must</b> ensure the invariants
	 * documented in the description of {@code getEndIndex} hold for
	 * this object.
	 * 
	 * @return the last character in the range.
	 */
	@Override
	public char last() {
		// On an empty range the index is left unchanged; otherwise it moves to the last character.
		return m_endIdx != m_begIdx ? m_builder.charAt(m_index = m_endIdx - 1) : '\uffff';
	}

	/**
	 * Returns the character at the current position; returns {@code '\uffff'}
	 * if the current position is at the end of the text range.
	 *
	 * @return the character at the current position.
	 */
	@Override
	public char current() {
		return m_index < m_endIdx ? m_builder.charAt(m_index) : '\uffff';
	}

	/**
	 * Advances the iterator to the next position and returns the
	 * character at that position.
	 * 
	 * @return the next character; returns {@code '\uffff'} if the current
	 *         position is at the end of the text range.
	 */
	@Override
	public char next() {
		int next = m_index + 1;
		// Clamped, so stepping from the last character or from the end leaves the index at the
		// end, never past it.
		if (next >= m_endIdx) {
			m_index = m_endIdx;
			return '\uffff';
		}
		m_index = next;
		return m_builder.charAt(next);
	}

	/**
	 * Moves the iterator to the previous position and returns the
	 * character at that position.
	 * 
	 * @return the previous character; returns {@code '\uffff'} if the current
	 *         position is at the beginning of the text range.
	 */
	@Override
	public char previous() {
		int previous = m_index - 1;
		// At the beginning the index stays where it is, unlike next(), which moves onto the end.
		if (previous < m_begIdx) {
			return '\uffff';
		}
		m_index = previous;
		return m_builder.charAt(previous);
	}

	/**
	 * Sets the current position to the specified character in this
	 * object's text range and returns the character. The first
	 * character in the range is returned if the value of {@code index}
	 * is {@code getBeginIndex}. If the value of {@code index} is
	 * {@code getEndIndex} then {@code '\uffff'} is returned.
	 *
	 * <p>
	 * Implementations of this method <b>must</b> ensure the invariants
	 * documented in the description of {@link #getBeginIndex} and
	 * {@link #getEndIndex} hold for this object.
	 * 
	 * @param index the position index.
	 * @return the character at the specified index.
	 * @exception IllegalArgumentException if the specified position is
	 *            outside of the character iterator's text range.
	 */
	@Override
	public char setIndex(int index) {
		if (index < m_begIdx || index > m_endIdx) {
			throw new IllegalArgumentException("position: out of range");
		}
		m_index = index;
		// Positioning at the end index is allowed and yields the sentinel.
		return index < m_endIdx ? m_builder.charAt(index) : '\uffff';
	}

	/**
	 * Returns the start index of the text range.
	 *
	 * <p>
	 * The start index of the text range is always less than or equal to
	 * the end index and the current index.
	 * 
	 * @return the beginning index.
	 */
	@Override
	public int getBeginIndex() {
		return m_begIdx;
	}

	/**
	 * Returns the end index of the text range. The index is one past
	 * the last character in the text range.
	 *
	 * <p>
	 * The end index of the range is always greater than or equal to the
	 * start index and the current index.
	 * 
	 * @return the end index.
	 */
	@Override
	public int getEndIndex() {
		return m_endIdx;
	}

	/**
	 * Returns the current index.
	 *
	 * <p>
	 * Must be greater than or equal to the start index and
	 * less than or equal to the end index.
	 *
	 * <p>
	 * Invariant: {@code getBeginIndex() <= getIndex() <= getEndIndex()}
	 *
	 * @return the current index.
	 */
	@Override
	public int getIndex() {
		return m_index;
	}

	/**
	 * Returns whether the current position is at the end of the text range.
	 * 
	 * @return {@code true} if the current index equals the end index.
	 */
	@Override
	public boolean done() {
		return m_index == m_endIdx;
	}

	/**
	 * Returns the character immediately after this object's current
	 * position. Does not alter the state of this object.
	 * 
	 * @return the character after the current position; returns
	 *         {@code '\uffff'} if the current position is at the end of the range.
	 */
	@Override
	public char peek() {
		int index = m_index;
		// Compares with m_endIdx - 1 so that index + 1 stays inside the range.
		return index < m_endIdx - 1 ? m_builder.charAt(index + 1) : '\uffff';
	}

	/**
	 * Returns the character at the specified offset from the current
	 * position. Does not advance the iterator's position.
	 * 
	 * @param offset a non-negative offset after the current position.
	 * @return the character at the specified offset; returns
	 *         {@code '\uffff'} if the offset reaches the end of the range.
	 * @exception IllegalArgumentException if the specified offset
	 *            is negative or overflows the position.
	 */
	@Override
	public char peek(int offset) {
		int index = m_index + offset;
		// With a non-negative offset, a sum smaller than the current index can only come from int
		// overflow.
		if (offset < 0 || index < m_index) {
			throw new IllegalArgumentException();
		}
		return index < m_endIdx ? m_builder.charAt(index) : '\uffff';
	}

	/**
	 * Advances the iterator 1 or more positions and returns the
	 * last character advanced over.
	 *
	 * <p>
	 * If the advance has attempted to run past the end of this object's
	 * text range, then {@code '\uffff'} is returned and the iterator's
	 * position is set to {@link #getEndIndex}.
	 *
	 * @return the last character advanced over.
	 * @throws IllegalArgumentException if {@code count} is negative
	 */
	@Override
	public char advance(int count) {
		if (count < 0) {
			throw new IllegalArgumentException();
		}
		int next = m_index + count;
		// Same overflow guard as peek(int). For example, with index 5 and end 10, advance(0)
		// returns the character at 5 and advance(3) moves to 8.
		if (next >= m_endIdx || next < m_index) {
			m_index = m_endIdx;
			return '\uffff';
		}
		m_index = next;
		return m_builder.charAt(next);
	}

	/**
	 * Returns a character iterator for the head of this object's
	 * text range.
	 * 
	 * @return a character iterator.
	 */
	@Override
	public CharIterator headIterator() {
		// The new iterator covers the begin up to the current position and starts at its own
		// begin.
		return new StringBuilderIterator(m_builder, m_begIdx, m_index);
	}

	/**
	 * Returns a character iterator for the head of this object's
	 * text range.
	 * 
	 * @return a character iterator.
	 */
	@Override
	public CharIterator headIterator(int index) {
		if (index < m_begIdx || index > m_index) {
			throw new IndexOutOfBoundsException();
		}
		return new StringBuilderIterator(m_builder, index, m_index);
	}

	/**
	 * Returns a character iterator for the tail of this object's
	 * text range.
	 * 
	 * @return a character iterator.
	 */
	@Override
	public CharIterator tailIterator() {
		// Starts at the current position, which becomes the new iterator's begin.
		return new StringBuilderIterator(m_builder, m_index, m_endIdx);
	}

	/**
	 * Returns the head of the iterator's text range as a character
	 * string.
	 * 
	 * @param index the index where the head string begins.
	 * @return a character string.
	 */
	@Override
	public String headString(int index) {
		if (index < m_begIdx || index > m_index) {
			throw new IndexOutOfBoundsException();
		}
		return m_builder.substring(index, m_index);
	}

	/**
	 * Returns the characters contained in the specified range.
	 * 
	 * @param begIdx the inclusive starting position.
	 * @param endIdx the exclusive ending position.
	 * @return a character string.
	 */
	@Override
	public String substring(int begIdx, int endIdx) {
		// Only the outer bounds are checked here. begIdx > endIdx is rejected by
		// StringBuilder.substring with StringIndexOutOfBoundsException.
		if (begIdx < m_begIdx || endIdx > m_endIdx) {
			throw new IndexOutOfBoundsException();
		}
		return m_builder.substring(begIdx, endIdx);
	}

	/**
	 * Returns {@code true} if the sequence of {@code char} values
	 * represented by this {@link StringBuilderIterator} object ends with
	 * the specified suffix.
	 *
	 * @param suffix the suffix.
	 * @return {@code true} if the characters of the text range before the
	 *         current position end with the specified suffix; {@code false}
	 *         otherwise. Note that {@code false} is returned if
	 *         {@code suffix} is longer than the characters before the
	 *         current position.
	 */
	@Override
	public boolean endsWith(String suffix) {
		// Start of the candidate suffix. An empty suffix always matches, and a null one throws
		// NullPointerException.
		int begIdx = m_index - suffix.length();
		if (begIdx < m_begIdx) {
			return false;
		}
		StringBuilder sb = m_builder;
		for (int i = 0; i < suffix.length(); i++) {
			if (sb.charAt(begIdx + i) != suffix.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns {@code true} if the sequence of {@code char} values
	 * represented by this {@link StringBuilderIterator} object begins with
	 * the specified prefix.
	 *
	 * @param prefix the prefix.
	 * @return {@code true} if the character sequence represented by this
	 *         activated sequence of characters starting at the current
	 *         position begins with the specified prefix; {@code false}
	 *         otherwise. Note that {@code false} is returned if
	 *         {@code prefix} is longer than this activated sequence of
	 *         {@code char} values remaining to be iterated.
	 */
	@Override
	public boolean startsWith(String prefix) {
		int length = prefix.length();
		// The prefix must fit between the current position and the end. An empty prefix always
		// matches.
		if (length > m_endIdx - m_index) {
			return false;
		}
		StringBuilder sb = m_builder;
		for (int i = 0; i < length; i++) {
			if (sb.charAt(m_index + i) != prefix.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Inserts the specified character sequence at this object's current
	 * position. The insertion adds characters at the current index,
	 * shifting characters after the current position toward the end.
	 * The current index is after the inserted text after the insertion.
	 * The end index is adjusted.
	 * 
	 * @param s the character sequence to be added.
	 * @return this {@link StringBuilderIterator}.
	 * 
	 * @exception NullArgumentException if the specified character
	 *            sequence is {@code null}.
	 */
	public StringBuilderIterator insert(CharSequence s) {
		if (s == null) {
			throw new NullArgumentException("csq");
		}
		// Inserts before the current character, and the index then moves past the new text, so
		// repeated inserts keep their order. For example, with index 3 and end 10, inserting "ab"
		// gives index 5 and end 12.
		m_builder.insert(m_index, s);
		int count = s.length();
		m_index += count;
		m_endIdx += count;
		return this;
	}

	/**
	 * Inserts the specified character subsequence at this object's current
	 * position. The insertion adds characters at the current index,
	 * shifting characters after the current position toward the end.
	 * The current index is after the inserted text after the insertion.
	 * The end index is adjusted.
	 *
	 * <p>
	 * The character subsequence starts with character at the specified
	 * position {@code start} and ends with the character at position
	 * {@code end - 1}.
	 *
	 * @param s the character sequence containing the subsequence to be
	 *        added.
	 * @param start the start index of the subsequence.
	 * @param end the end index of the subsequence.
	 * @return this {@link StringBuilderIterator}.
	 *
	 * @exception NullArgumentException if the specified character
	 *            sequence is {@code null}.
	 * @exception IndexOutOfBoundsException if {@code start} or {@code end}
	 *            are negative, or {@code end} is greater than the length
	 *            of the character sequence, or {@code start} is greater
	 *            than {@code end}.
	 */
	public StringBuilderIterator insert(CharSequence s, int start, int end) {
		if (s == null) {
			throw new NullArgumentException("csq");
		}
		if (start < 0 || end > s.length()) {
			throw new IndexOutOfBoundsException();
		}
		// Ensure valid range.
		int length = end - start;
		// Checked after the bounds so that start > end is caught too. Together the checks ensure 0
		// <= start <= end <= s.length() before the builder is touched.
		if (length < 0) {
			throw new IndexOutOfBoundsException();
		}
		m_builder.insert(m_index, s, start, end);
		m_index += length;
		m_endIdx += length;
		return this;
	}

	/**
	 * Removes a number of characters relative to the current index.
	 * If the number is positive, their corresponding characters,
	 * starting at the current position, are removed. The end index
	 * is adjusted.
	 *
	 * <p>
	 * If the number is negative, its absolute value of characters,
	 * before the current index, are removed. The current and end
	 * indexes are adjusted.
	 * 
	 * @param n the number of characters to be removed.
	 * @return this {@link StringBuilderIterator}.
	 *
	 * @exception IllegalArgumentException if the specified number
	 *            falls outside of the character iterator's text
	 *            range.
	 */
	public StringBuilderIterator remove(int n) {
		if (n > 0) {
			if (n > m_endIdx - m_index) {
				throw new IllegalArgumentException("n: out of range");
			}
			// Forward removal keeps the index, which now points at the first character after the
			// deleted run.
			m_builder.delete(m_index, m_index + n);
			m_endIdx -= n;
		}
		else if (n < 0) {
			if (n < m_begIdx - m_index) {
				throw new IllegalArgumentException("n: out of range");
			}
			// For example, with index 5, end 10 and n = -2, characters 3 and 4 are deleted,
			// leaving index 3 and end 8.
			m_builder.delete(m_index + n, m_index);
			m_index += n;
			m_endIdx += n;
		}
		// n == 0 changes nothing.
		return this;
	}

	/**
	 * Replaces a number of characters relative to the current index
	 * with a character sequence. If the number is non-negative,
	 * the number of characters, starting at the current position,
	 * are replaced, starting at {@code m_index} up to, but not
	 * including, position {@code m_index + n}, with the specified
	 * character sequence. The current position is moved to after the
	 * replacing sequence and the end index is adjusted.
	 *
	 * <p>
	 * If the number is negative, its absolute value of characters,
	 * before the current index, are replaced, starting at position
	 * {@code m_index + n} up to, but not including, position
	 * {@code m_index}, with the specified character sequence.
	 * The current position is moved to after the replacing sequence
	 * and the end position is adjusted.
	 * 
	 * @param n the number of characters to be replaced.
	 * @param s the character sequence.
	 *
	 * @return this {@link StringBuilderIterator}.
	 *
	 * @exception NullArgumentException if {@code s} is {@code null}.
	 * @exception IllegalArgumentException if the specified number
	 *            falls outside of the character iterator's text
	 *            range.
	 */
	public StringBuilderIterator replace(int n, String s) {
		if (s == null) {
			throw new NullArgumentException("str");
		}
		if (n >= 0) {
			if (n > m_endIdx - m_index) {
				throw new IllegalArgumentException("n: out of range");
			}
			// For example, with index 2 and end 10, replace(3, "ab") turns characters 2..4 into
			// "ab", giving index 4 and end 9.
			m_builder.replace(m_index, m_index + n, s);
			m_index += s.length();
			m_endIdx += s.length() - n;
		}
		else if (n < 0) {
			if (n < m_begIdx - m_index) {
				throw new IllegalArgumentException("n: out of range");
			}
			m_builder.replace(m_index + n, m_index, s);
			// n now holds the net shift, so the index lands after the new text at the old m_index
			// + n + s.length(). For example, with index 5 and end 10, replace(-2, "xyz") makes n
			// 1, giving index 6 and end 11.
			n += s.length();
			m_index += n;
			m_endIdx += n;
		}
		return this;
	}
}
