/*
 * Bindings for row ids stored as Integer or Long, shared as INTEGER and LONG. The data form is
 * PackedUnsigned's order-preserving encoding, and an ascending index column uses that same
 * encoding. A descending column stores the bitwise complement as a fixed 4 or 8 byte big-endian
 * field, so that larger ids sort first. minValue is 1 for both types, and box converts a long to
 * the id type.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

import egr.eai.fw.datastore.IndexColumn;

abstract class RowIdBinding<RID extends Number & Comparable<RID>> extends DataBinding<RID> {
	protected RowIdBinding(Class<RID> type) {
		super(type);
	}
	
	abstract RID minValue();
	
	abstract RID box(long value);

	//////////////////////////////////////////////////////////////////////////
	
	private static final class IntegerRowIdBinding extends RowIdBinding<Integer> {
		private IntegerRowIdBinding() {
			super(Integer.class);
		}
		
		@Override
		int estimateSize(Integer dval) {
			return PackedUnsigned.getSortedIntLength(dval.intValue());
		}

		@Override
		Integer readData(TupleInput in) {
			return PackedUnsigned.readSortedInt(in);
		}

		@Override
		void writeData(TupleOutput out, Integer dval) {
			PackedUnsigned.writeSortedInt(out, dval);
		}

		@Override
		void writeIndex(TupleOutput out, IndexColumn col, Integer dval) {
			if ( col.isDescending() ) {
				// For non-negative ids the complement shrinks as the id grows: 1 becomes
				// 0xFFFFFFFE and 2 becomes 0xFFFFFFFD, so 2 sorts ahead of 1.
				int uval = ~dval;
				writeUnsignedInt(out, uval);
			}
			else {
				PackedUnsigned.writeSortedInt(out, dval);
			}
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col) {
			if ( col.isDescending() ) {
				int uval = PackedUnsigned.readSortedInt(in);
				uval = ~uval;
				writeUnsignedInt(out, uval);
			}
			else {
				// The ascending index form equals the data form, so the packed bytes are copied
				// without decoding; the buffer position has to be read before advance moves it.
				byte[] data = in.getBufferBytes();
				int offset = in.getBufferOffset();
				int klen = PackedUnsigned.getSortedIntLength(data, offset);
				advance(in, klen);
				out.writeFast(data, offset, klen);
			}
		}
		
		@Override
		Integer minValue() {
			return s_minValue;
		}
		
		@Override
		Integer box(long value) {
			// Gives null when the value does not fit in an int: 2^31 narrows to Integer.MIN_VALUE,
			// which differs from it.
			int val = (int)value;
			return ( val == value ) ? Integer.valueOf(val) : null;
		}

		private static final Integer	s_minValue = 1;
	}
	
	private static final class LongRowIdBinding extends RowIdBinding<Long> {
		private LongRowIdBinding() {
			super(Long.class);
		}

		@Override
		int estimateSize(Long dval) {
			return PackedUnsigned.getSortedLongLength(dval.longValue());
		}

		@Override
		Long readData(TupleInput in) {
			return PackedUnsigned.readSortedLong(in);
		}

		@Override
		void writeData(TupleOutput out, Long dval) {
			PackedUnsigned.writeSortedLong(out, dval);
		}

		@Override
		void writeIndex(TupleOutput out, IndexColumn col, Long dval) {
			if ( col.isDescending() ) {
				long uval = ~dval;
				writeUnsignedLong(out, uval);
			}
			else {
				PackedUnsigned.writeSortedLong(out, dval);
			}
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col) {
			if ( col.isDescending() ) {
				long uval = PackedUnsigned.readSortedLong(in);
				uval = ~uval;
				writeUnsignedLong(out, uval);
			}
			else {
				// Same byte copy as the Integer case, sized from the long encoding's leading byte.
				byte[] data = in.getBufferBytes();
				int offset = in.getBufferOffset();
				int klen = PackedUnsigned.getSortedLongLength(data, offset);
				advance(in, klen);
				out.writeFast(data, offset, klen);
			}
		}
		
		@Override
		Long minValue() {
			return s_minValue;
		}
		
		@Override
		Long box(long value) {
			return value;
		}

		private static final Long	s_minValue = 1L;
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	static final RowIdBinding<Integer>		INTEGER = new IntegerRowIdBinding();
	static final RowIdBinding<Long>			LONG = new LongRowIdBinding();
}
