/*
 * Streams the case-folded code points of a string one at a time, using the fold tables but only
 * unconditional, language-independent mappings. Each read folds one source code point into a
 * growable ring buffer and inserts combining marks in class order after the last buffered base
 * character. hasNext reads ahead until a base character is buffered, so that later marks can still
 * be sorted. With the no-argument constructor, setString must be called before iterating; it also
 * lets one instance be reused.
 */
package egr.epr.unicode;

import java.util.NoSuchElementException;

final class CaseFoldIterator {
	private static final int[] s_direct;
	private static final int[][] s_indirect;
	private static final byte[] s_index;
	private static final int[] s_special;

	static {
		CaseConvData caseFoldData = UCD.getCaseFoldData();
		s_direct = caseFoldData.direct;
		s_indirect = caseFoldData.indirect;
		s_index = caseFoldData.index;
		s_special = caseFoldData.special;
	}

	private String m_str;
	private int    m_sidx;

	/**
	 * Ring buffer whose size is always a power of two, with m_mask one less than it; m_bidx and
	 * m_eidx are unmasked read and write counters, and each mark entry carries its combining class
	 * from bit 21 up.
	 */
	private int[] m_buf;
	private int   m_bidx;
	private int   m_eidx;
	private int   m_mask;
	private int   m_nbase;
	private int   m_combBase;

	CaseFoldIterator() {
		m_mask = 3;
		m_buf = new int[m_mask + 1];
	}

	CaseFoldIterator(String str) {
		m_mask = 3;
		m_str = str;
		m_buf = new int[m_mask + 1];
	}

	CaseFoldIterator setString(String str) {
		m_str = str;
		m_bidx = m_eidx = m_sidx = m_nbase = m_combBase = 0;
		return this;
	}

	boolean hasNext() {
		while (m_nbase == 0) {
			if (!readMore()) {
				break;
			}
		}
		return m_eidx - m_bidx > 0;
	}

	int next() {
		if (m_bidx == m_eidx && !hasNext()) {
			throw new NoSuchElementException();
		}
		// A base entry has no class bits, so masking leaves it unchanged and the count of buffered
		// bases drops.
		int entry = m_buf[m_bidx++ & m_mask];
		int cp = entry & 0x001FFFFF;
		if (cp == entry) {
			m_nbase--;
		}
		return cp;
	}

	private boolean readMore() {
		String str = m_str;
		int    pos = m_sidx, cp, cnt;
		if (pos == str.length()) {
			return false;
		}
		cp = str.codePointAt(pos);
		pos += Character.charCount(cp);
		m_sidx = pos;

		if (cp < s_direct.length) {
			cnt = s_direct[cp];
		} else {
			assert (s_direct.length & 63) == 0;
			int off = (cp - s_direct.length) >>> 6;
			if (off < s_index.length && (off = s_index[off]) >= 0) {
				cnt = s_indirect[off][cp & 63];
			} else {
				return append(cp);
			}
		}

		if ((cnt & 0xFFE00000) != 0) {
			for (int idx = cnt >>> 21;;) {
				int spec = s_special[idx++];
				if (spec == 0) {
					cnt &= 0x001FFFFF;
					break;
				}
				int tlen = spec & 255;
				// Entries tied to a language or a context condition are skipped, since the
				// iterator has neither.
				if ((spec & 0xFFFFFF00) != 0) {
					idx += tlen;
					continue;
				}
				for (;;) {
					cnt = s_special[idx++];
					if (--tlen == 0) {
						break;
					}
					this.append(cnt);
				}
				break;
			}
		}

		return append(cnt);
	}

	private boolean append(int cp) {
		int[] buf  = m_buf;
		int   mask = m_mask;
		int   eind = m_eidx;
		int   cls, clsBits;

		if (eind - m_bidx > mask) {
			int nmask = mask << 1 | 1;
			int[] nbuf = new int[nmask + 1];

			for (int bidx = m_bidx; bidx < eind; bidx++) {
				nbuf[bidx & nmask] = buf[bidx & mask];
			}
			buf = nbuf;
			m_buf = nbuf;
			mask = nmask;
			m_mask = nmask;
		}

		cls = UCD.COMBINING_CLASS(cp);
		if (cls != 0) {
			clsBits = cls << 21;
			cls = eind++;

			// Insert the mark sorted by combining class behind the last base character.
			while (cls > m_combBase) {
				// Equal classes stop the shift, which keeps marks of one class in arrival order;
				// appending class 220 after a class-230 mark moves the 230 mark up one slot.
				int last = buf[cls - 1 & mask];
				if ((last & 0xFFE00000) <= clsBits) {
					break;
				}

				buf[cls-- & mask] = last;
			}

			buf[cls & mask] = clsBits | cp;
		} else {
			buf[eind++ & mask] = cp;
			m_nbase++;
			m_combBase = eind;
		}

		m_eidx = eind;
		return true;
	}

}
