package egr.epr.unicode;

import java.util.Comparator;

/**
 * Wraps a {@link String} for case-insensitive equality and hashing based on
 * Unicode case folding.
 */
public final class CaseInsensitiveString {

	private static final int[] s_direct;
	private static final int[][] s_indirect;
	private static final byte[] s_index;
	private static final int[] s_special;

	/**
	 * Each thread gets its own comparator because its iterators keep state during a comparison.
	 */
	private static final ThreadLocal<CaseInsensitiveComparator> s_threadLocalComparator = new ThreadLocal<CaseInsensitiveComparator>() {
		@Override
		protected CaseInsensitiveComparator initialValue() {
			return new CaseInsensitiveComparator();
		}
	};
	public static Comparator<String> ORDER = (a, b) -> s_threadLocalComparator.get().compare(a, b);
	private final String m_str;
	private int m_hash;

	static {
		CaseConvData caseFoldData = UCD.getCaseFoldData();
		s_direct = caseFoldData.direct;
		s_indirect = caseFoldData.indirect;
		s_index = caseFoldData.index;
		s_special = caseFoldData.special;
	}

	/**
	 * Constructs this {@link CaseInsensitiveString}-wrapped {@link String}.
	 *
	 * @param str The wrapped {@code String}.
	 *
	 * @throws NullPointerException If {@code str} is {@code null}.
	 */
	public CaseInsensitiveString(String str) {
		if (str == null) {
			throw new NullPointerException();
		}
		m_str = str;
	}

	@Override
	public boolean equals(Object obj) {
		CaseInsensitiveString that;

		if (!(obj instanceof CaseInsensitiveString)) {
			return false;
		}
		that = (CaseInsensitiveString)obj;
		// Strings that are equal after folding have equal hashes, so differing hashes rule out
		// equality before the slower comparison.
		return this.hashCode() == that.hashCode() && equals(this.m_str, that.m_str);
	}

	@Override
	public int hashCode() {
		int hash = m_hash;

		// 0 means the hash is not yet computed, so a computed hash of 0 is stored as
		// Integer.MIN_VALUE.
		if (hash == 0 && (hash = hashCode(m_str)) == 0) {
			hash = Integer.MIN_VALUE;
		}

		m_hash = hash;
		return hash;
	}

	@Override
	public String toString() {
		return m_str;
	}

	/**
	 * Compares two strings case-insensitively.
	 *
	 * @param s The first {@link String}.
	 * @param t The second {@link String}.
	 *
	 * @return {@code true} if both strings are equal after case folding.
	 */
	static public boolean equals(String s, String t) {
		return s_threadLocalComparator.get().compare(s, t) == 0;
	}

	/**
	 * Returns the hash code value for the given string for case-insensitive
	 * comparison.
	 *
	 * @param str The {@link String}.
	 *
	 * @return The (hash) value.
	 */
	static public int hashCode(String str) {
		int hash = 0;
		int cp, off, tmp, idx = 0, len = str.length();

		while (idx < len) {
			cp = str.codePointAt(idx);
			idx += Character.charCount(cp);

			if (cp < s_direct.length) {
				tmp = s_direct[cp];
			} else {
				assert (s_direct.length & 63) == 0;
				off = (cp - s_direct.length) >>> 6;
				if (off >= s_index.length || (off = s_index[off]) < 0) {
					hash = updateHashCode(hash, cp);
					continue;
				}
				tmp = s_indirect[off][cp & 63];
			}

			if ((tmp & 0xFFE00000) != 0) {
				for (int viaIdx = tmp >>> 21;;) {
					int spec = s_special[viaIdx++];
					if (spec == 0) {
						tmp &= 0x001FFFFF;
						break;
					}
					int tlen = spec & 255;
					// Records specific to a language or condition are skipped, as in
					// CaseFoldIterator.
					if ((spec & 0xFFFFFF00) != 0) {
						viaIdx += tlen;
						continue;
					}
					for (;;) {
						tmp = s_special[viaIdx++];
						if (--tlen == 0) {
							break;
						}
						hash = updateHashCode(hash, tmp);
					}
					break;
				}
			}

			hash = updateHashCode(hash, tmp);
		}
		return hash;
	}

	private static int updateHashCode(int hash, int cp) {
		// Marks are added without multiplying, so their order within a block does not change the
		// hash, in line with the comparator's reordering. Without marks or folding this equals
		// String.hashCode; for example, "ab" gives 97 * 31 + 98 = 3105.
		if (UCD.COMBINING_CLASS(cp) == 0) {
			hash *= 31;
		}
		hash += cp;
		return hash;
	}

	private static final class CaseInsensitiveComparator {
		private final CaseFoldIterator m_itb = new CaseFoldIterator();
		private final CaseFoldIterator m_ita = new CaseFoldIterator();

		int compare(String sa, String sb) {
			CaseFoldIterator ita = m_ita.setString(sa);
			CaseFoldIterator itb = m_itb.setString(sb);

			for (;;) {
				int blk;
				if (!ita.hasNext()) {
					// A string that is a folded prefix of the other orders first.
					return itb.hasNext() ? -1 : 0;
				} else if (!itb.hasNext()) {
					return 1;
				} else if ((blk = ita.next() - itb.next()) != 0) {
					return blk;
				}
			}
		}
	}
}
