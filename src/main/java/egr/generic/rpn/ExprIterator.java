/*
 * Character cursor over a char array taken from a string, usable both as a
 * java.text.CharacterIterator and as a CharSequence, with package-private helpers for skipping,
 * searching, peeking, matching backwards and slicing around the cursor. The cursor m_pos stays
 * within 0..length, where length means past the end and reads give DONE. A clone is a separate
 * cursor over the same array, which this class never writes after construction.
 */
package egr.generic.rpn;

import java.text.CharacterIterator;
import java.util.Arrays;

final class ExprIterator implements CharacterIterator, CharSequence, Cloneable {
	private final char[] m_str;
	private int m_pos;
	
	ExprIterator(String str) {
		m_str = str.toCharArray();
	}
	
	private ExprIterator(char[] str, int pos) {
		m_str = str;
		m_pos = pos;
	}
	
	// Overridden from Object:
	@Override
	public ExprIterator clone() {
		return new ExprIterator(m_str, m_pos);
	}

	// Overridden from CharacterIterator:
	@Override
	public char first() {
		m_pos = 0;
		return m_str.length != 0 ? m_str[0] : CharacterIterator.DONE;
	}
	
	@Override
	public char last() {
		// The cursor is set to length first, so an empty text leaves it at 0; otherwise it steps
		// back onto the last character.
		if ((m_pos = m_str.length) == 0) {
			return CharacterIterator.DONE;
		} else{
			return m_str[--m_pos];
		}
	}
	
	@Override
	public char current() {
		return m_pos < m_str.length ? m_str[m_pos] : CharacterIterator.DONE; 
	}

	@Override
	public char next() {
		// Clamped at length, so repeated calls past the end keep returning DONE without moving
		// further.
		if (++m_pos >= m_str.length) {
			m_pos = m_str.length;
			return CharacterIterator.DONE;
		} else {
			return m_str[m_pos];
		}
	}
		
	@Override
	public char previous() {
		// Clamped at 0: at the first character, previous returns DONE and leaves the cursor there.
		if (--m_pos < 0) {
			m_pos = 0;
			return CharacterIterator.DONE;
		} else {
			return m_str[m_pos];
		}
	}
	
	@Override
	public char setIndex(int position) {
		if (position >= 0 && position < m_str.length) {
			return m_str[m_pos = position];
		} else if (position == m_str.length) {
			m_pos = position;
			return CharacterIterator.DONE;
		} else {
			throw new IllegalArgumentException("position");
		}
	}

	@Override
	public int getBeginIndex() {
		return 0;
	}

	@Override
	public int getEndIndex() {
		return m_str.length;
	}

	@Override
	public int getIndex() {
		return m_pos;
	}
	
	// Overridden from CharSequence:
	@Override
	public int length() {
		return m_str.length;
	}

	@Override
	public char charAt(int index) {
		return m_str[index];
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		// The copy starts at index 0, so indexes in the result count from start, not from the
		// original text.
		return new ExprIterator(Arrays.copyOfRange(m_str, start, end), 0);
	}
	
	// Helpers:
	public String toString() {
		return new String(m_str);
	}
	
	void skip() {
		assert m_pos < m_str.length;
		++m_pos;
	}
	
	void skip(int count) {
		assert m_pos + count <= m_str.length;
		m_pos += count;
	}

	/**
	 * Scans from the cursor, inclusive, for any of the given characters; e.g. on "a+b" from 0 with
	 * "+-" the cursor moves to 1 and '+' is returned. With no match the cursor stays put and DONE
	 * is returned.
	 */
	char findFirstOf(String chars) {
		char[] str = m_str;
		char[] arr = chars.toCharArray();
		int sl = str.length, al = arr.length;
		for (int np = m_pos; np < sl; ++np) {
			char ch = str[np];
			for (int na = 0; na < al; ++na) {
				if (arr[na] == ch) {					
					m_pos = np;
					return ch;
				}
			}
		}
		return CharacterIterator.DONE;
	}
	
	char peek() {
		// Looks one character ahead without moving the cursor.
		return m_pos + 1 < m_str.length ? m_str[m_pos + 1] : CharacterIterator.DONE;
	}

	/**
	 * Compares the characters just before the cursor, last to first; callers need at least
	 * chars.length() characters before the cursor or the array index goes out of range.
	 */
	boolean matchPrevious(String chars) {
		char[] str = m_str;
		int pos = m_pos;
		int len = chars.length();
		while (len > 0) {
			if (str[--pos] != chars.charAt(--len)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the text from startPos up to the cursor, exclusive; e.g. startPos 2 with the cursor
	 * at 5 yields 3 characters.
	 */
	String substring(int startPos) {
		return String.copyValueOf(m_str, startPos, m_pos - startPos);
	}
	
	String substring(int startPos, int endPos) {
		return String.copyValueOf(m_str, startPos, endPos - startPos);
	}
}
