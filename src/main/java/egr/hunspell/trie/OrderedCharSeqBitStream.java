/*
 * Turns a character sequence into a bit stream in which each char is stored as its value plus one
 * in an 8-, 14- or 18-bit code, ending with 8 zero bits. fetchImpl packs as many whole codes as
 * fit into one 58-bit chunk and hands them, with their bit count, to the BitStream base.
 * remainingImpl counts the bits still to come, and decodeCodeUnit reads one code back.
 */
package egr.hunspell.trie;

public final class OrderedCharSeqBitStream extends BitStream {

	private final CharSequence m_csq;
	private final int m_length;
	private int m_idx;

	public OrderedCharSeqBitStream(CharSequence csq) {
		m_csq = egr.generic.Util.gCheckNonNullArg(csq, "csq");
		m_length = csq.length();
		long field = fetchImpl();
		// The first chunk is fetched here to prime the base class.
		setBits(field, (int)(field >>> 64 - 6));
	}
	
	public static int decodeCodeUnit(BitStream bs) {
		int unit;
		// A leading 0 bit selects the 8-bit form, 1 then 0 the 14-bit form, and 1 then 1 the
		// 18-bit form. The added offsets undo those subtracted when encoding.
		if (!bs.next()) {
			unit = Util.bswap8((((int)bs.next(8 - 1)) << 1));
			assert unit >= 0 && unit < (1 << 8 - 1);
		} else {
			if (!bs.next()) {
				unit = Util.bswap12((int)bs.next(12)) + (1 << 8 - 1);
				assert unit >= (1 << 8 - 1) && unit < ((1 << 8 - 1) + (1 << 12));
			} else {
				unit = Util.bswap16((int)bs.next(16)) + (1 << 8 - 1) + (1 << 12);
				assert unit >= ((1 << 8 - 1) + (1 << 12)) && unit <= (1 << 16);
			}
		}
		return unit - 1;
	}

	@Override
	protected int remainingImpl() {
		int idx = m_idx;
		// -1 means the terminator has already been fetched.
		if (idx < 0) {
			return 0;
		}
		int unit;
		final CharSequence csq = m_csq;
		// The count starts at 8 for the terminator. For example, 'a' followed by a char of value
		// 233 costs 8 + 8 + 14 = 30 bits, since 234 is at least 128 but below 4224.
		int result = 8;
		final int length = m_length;
		for (; idx < length; ++idx) {
			unit = csq.charAt(idx) + 1;
			if (unit < (1 << 7)) {
				result += 8;
			} else if (unit < ((1 << 7) + (1 << 12))) {
				result += 14;
			} else {
				result += 18;
			}
		}
		return result;
	}

	@Override
	protected long fetchImpl() {
		int idx = m_idx;
		if (idx < 0) {
			return 0;
		}
		final CharSequence csq = m_csq;
		long result = 0;
		int off = 0;
		final int length = m_length;
		// the top 6 bits of the result carry the bit count, leaving 58 bits for encoded units
		while (off <= 50) {
			// The end of input reserves 8 zero bits as the terminator and marks the sequence done.
			if (idx == length) {
				off += 8;
				idx = -1;
				break;
			}
			int unit = csq.charAt(idx) + 1;
			if (unit < (1 << 7)) {
				result |= ((long)Util.bswap8(unit)) << off;
				off += 8;
			} else if (unit < ((1 << 7) + (1 << 12))) {
				// A code that would not fit in the 58 bits breaks out before idx advances, so the
				// same char starts the next chunk.
				if (off <= 44) {
					result |= ((long)((Util.bswap12(unit - (1 << 7)) << 2) | 1)) << off;
					off += 14;
				} else {
					break;
				}
			} else {
				// 18-bit codes store the unit less 4224: char 5000 becomes unit 5001 and is stored
				// as 777.
				if (off <= 40) {
					unit -= ((1 << 7) + (1 << 12));
					result |= ((long)((Util.bswap16(unit) << 2) | 3)) << off;
					off += 18;
				} else {
					break;
				}
			}
			++idx;
		}
		m_idx = idx;
		return makeFetchResult(result, off);
	}
}
