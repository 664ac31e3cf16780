/*
 * Variable-length integer encoding whose bytes compare in numeric order for non-negative values. A
 * leading byte up to a threshold is the value itself. A larger leading byte tells how many
 * big-endian continuation bytes follow, and these hold the value minus the threshold. ints use
 * threshold 251 with up to 4 continuation bytes and longs 247 with up to 8, so every leading byte
 * fits in 0..255. The length helpers size an encoding from a value or from its leading byte alone,
 * without consuming input.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

final class PackedUnsigned {
	private PackedUnsigned() { }
	
	static int readSortedInt(TupleInput in) {
		int val = in.readUnsignedByte();
		int nb_cont = val - MAX_SB_UINT;
		// For example a leading byte of 253 means two continuation bytes; 0x02 0xED give 749, plus
		// 251 gives 1000.
		if ( nb_cont > 0 ) {
			val = in.readUnsignedByte();
			if ( nb_cont > 1 ) {
				val = (val << 8) | in.readUnsignedByte();
				if ( nb_cont > 2 ) {
					val = (val << 8) | in.readUnsignedByte();
					if ( nb_cont > 3 ) {
						val = (val << 8) | in.readUnsignedByte();
					}
				}
			}
			val += MAX_SB_UINT;
		}
		
		return val;
	}
	
	static void writeSortedInt(TupleOutput out, int val) {
		// A negative value also takes this path and needs 4 continuation bytes: -1 becomes 255
		// then 0xFF 0xFF 0xFF 0x04 and decodes back to -1 when the addition wraps.
		if ( (val < 0) || (val > MAX_SB_UINT) ) {
			val -= MAX_SB_UINT;
			
			int nb_cont = numberOfContinuationBytes(val);
			out.writeFast(MAX_SB_UINT + nb_cont);
			// With one continuation byte only the final write below runs, so 300 becomes 252 then
			// 49.
			if ( nb_cont > 1 ) {
				if ( nb_cont > 2 ) {
					if ( nb_cont > 3 ) {
						out.writeFast(val >>> 24);			// nb_cont = 4
					}
					
					out.writeFast(val >>> 16);
				}
				
				out.writeFast(val >>> 8);
			}
		}
		
		// write the last byte
		out.writeFast(val);
	}
	
	static int getSortedIntLength(int val) {
		if ( (val >= 0) && (val <= MAX_SB_UINT) )
			return 1;
		else {
			val -= MAX_SB_UINT;
			return 1 + numberOfContinuationBytes(val);
		}
	}
	
	static int getSortedIntLength(TupleInput in) {
		return getSortedIntLength(in.getBufferBytes(), in.getBufferOffset());
	}
	
	static int getSortedIntLength(byte[] data, int offset) {
		int klen = (data[offset] & 0xff) - MAX_SB_UINT;
		return ( klen <= 0 ) ? 1 : 1 + klen;
	}
	
	static long readSortedLong(TupleInput in) {
		int val = in.readUnsignedByte();
		int nb_cont = val - MAX_SB_ULONG;
		if ( nb_cont <= 0 )
			return (long)val;
		
		// long value는 4 byte보다 큰 경우가 발생할 수 있기 때문에
		// 이를 처리하기 위한 코드 추가
		int len = (nb_cont > 4) ? nb_cont - 4 : nb_cont;
		val = in.readUnsignedByte();
		if ( len > 1 ) {
			val = (val << 8) | in.readUnsignedByte();
			if ( len > 2 ) {
				val = (val << 8) | in.readUnsignedByte();
				if ( len > 3 ) {
					val = (val << 8) | in.readUnsignedByte();
				}
			}
		}
		long llval = val & 0xffffffffL;
		if ( nb_cont > 4 ) {
			val = (in.readUnsignedByte() << 8) | in.readUnsignedByte();
			val = (val << 8) | in.readUnsignedByte();
			val = (val << 8) | in.readUnsignedByte();
			llval = (llval << 32) | (val & 0xffffffffL);
		}
		
		return llval + MAX_SB_ULONG;
	}
	
	static void writeSortedLong(TupleOutput out, long val) {
		if ( (val >= 0) && (val <= MAX_SB_ULONG) ) {
			out.writeFast((int)val);
		}
		else {
			val -= MAX_SB_ULONG;
			
			int nb_cont = numberOfContinuationBytes(val);
			out.writeFast(MAX_SB_ULONG + nb_cont);
			if ( nb_cont > 4 ) {
				nb_cont -= 4;
				
				// nb_cont now counts only the bytes beyond four, so this shift leaves the top four
				// bytes of the value; the low nb_cont bytes follow below. With 5 continuation
				// bytes that is bits 8..39, then bits 0..7.
				int uval = (int)(val >>> (nb_cont << 3));
				out.writeFast(uval >>> 24);
				out.writeFast(uval >>> 16);
				out.writeFast(uval >>> 8);
				out.writeFast(uval);
			}
			
			int uval = (int)val;
			if ( nb_cont > 1 ) {
				if ( nb_cont > 2 ) {
					if ( nb_cont > 3 ) {
						out.writeFast(uval >>> 24);			// nb_cont = 4
					}
					out.writeFast(uval >>> 16);
				}
				out.writeFast(uval >>> 8);
			}
			
			// write the last byte
			out.writeFast(uval);
		}
	}
	
	static int getSortedLongLength(long val) {
		if ( (val >= 0) && (val <= MAX_SB_ULONG) ) {
			return 1;
		}
		else {
			val -= MAX_SB_ULONG;
			return 1 + numberOfContinuationBytes(val);
		}
	}
	
	static int getSortedLongLength(TupleInput in) {
		return getSortedLongLength(in.getBufferBytes(), in.getBufferOffset());
	}
	
	static int getSortedLongLength(byte[] data, int offset) {
		int klen = (data[offset] & 0xff) - MAX_SB_ULONG;
		return klen <= 0 ? 1 : 1 + klen;
	}

	//////////////////////////////////////////////////////////////////////////
	
	private static int numberOfContinuationBytes(int val) {
		assert (val != 0);
		int nbytes;
		// Below 0x10000 the count is 1 or 2; otherwise the upper half is sized the same way,
		// giving 3 or 4. 749 (0x2ED) needs 2.
		if ( (val & ~0xFFFF) == 0 )
			nbytes = 0;
		else {
			nbytes = 2;
			val >>>= 16;
		}
		nbytes += ((val & 0xFF00) != 0) ? 2 : 1;
		
		return nbytes;
	}
	
	private static int numberOfContinuationBytes(long lval) {
		assert (lval != 0);
		int hi, nbytes;
		// Values wider than 32 bits start at 4 and size the upper word the same way, giving 5 to
		// 8; 0x1_0000_0000 needs 5.
		if ( (lval & ~0xFFFFFFFFL) == 0 ) {
			nbytes = 0;
			hi = (int)lval;
		}
		else {
			nbytes = 4;
			hi = (int)(lval >>> 32);
		}
		if ( (hi & ~0xFFFF) != 0 ) {
			nbytes += 2;
			hi >>>= 16;
		}
		
		return nbytes + (((hi & 0xFF00) != 0) ? 2 : 1);
	}
	
	private static final int MAX_SB_UINT		= 251;
	private static final int MAX_SB_ULONG		= 247;
}
