/*
 * Base for the store's tuple bindings: each one keeps the Java class it handles, so callers can
 * cast values and build typed arrays through it. Output buffers start at the size the subclass's
 * estimateSize gives. The static helpers read and write fixed-width big-endian unsigned fields and
 * skip input bytes with a bounds check.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

import java.lang.reflect.Array;

abstract class Binding<T> extends TupleBinding<T> {
	protected Binding(Class<T> type) {
		assert type != null;
		m_type = type;
	}
	
	final Class<T> getType() {
		return m_type;
	}
	
	final T cast(Object o) {
		return m_type.cast(o);
	}
	
	abstract int estimateSize(T dval);
	
	/**
	 * Array.newInstance with the kept class builds a real T[] rather than an Object[], which is
	 * what makes the unchecked cast hold.
	 */
	final T[] newArray(int size) {
		@SuppressWarnings("unchecked")
		T[] ary = (T[])Array.newInstance(m_type, size);
		
		return ary;
	}
	
	/**
	 * Overrides the TupleBinding hook so that serializing a value starts with a buffer of the
	 * estimated size.
	 */
	protected TupleOutput getTupleOutput(T dval) {
		return new TupleOutput(new byte[estimateSize(dval)]);
	}
	
	//////////////////////////////////////////////////////////////////////////

	static int readUnsignedShort(TupleInput in) {
		int ch1 = in.readFast();
		int ch2 = in.readFast();
		// readFast gives a negative value past the end of the buffer, so OR-ing the bytes catches
		// a short input in one test.
		if ((ch1 | ch2) < 0)
			throw new IndexOutOfBoundsException();
		
		return (ch1 << 8) | ch2;
	}
	
	/**
	 * writeFast keeps only the low byte of its argument, so 0x1234 goes out as 0x12 then 0x34.
	 */
	static void writeUnsignedShort(TupleOutput out, int val) {
		out.writeFast(val >>> 8);
		out.writeFast(val);
	}
	
	static int readUnsignedInt(TupleInput in) {
		int ch1 = in.readFast();
		int ch2 = in.readFast();
		int ch3 = in.readFast();
		int ch4 = in.readFast();
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new IndexOutOfBoundsException();
		
		// A first byte of 0x80 or more makes the int negative; the 32 bits are returned as they
		// are.
		return (ch1 << 24) | (ch2 << 16) | (ch3 << 8) | ch4;
	}
	
	static void writeUnsignedInt(TupleOutput out, int val) {
		out.writeFast(val >>> 24);
		out.writeFast(val >>> 16);
		out.writeFast(val >>> 8);
		out.writeFast(val);
	}
	
	static long readUnsignedLong(TupleInput in) {
		// The low half goes through toUnsignedLong so that its sign bit does not spread into the
		// high half.
		return ((long)readUnsignedInt(in) << 32)
						| Integer.toUnsignedLong(readUnsignedInt(in));
	}
	
	static void writeUnsignedLong(TupleOutput out, long lval) {
		writeUnsignedInt(out, (int)(lval >>> 32));
		writeUnsignedInt(out, (int)lval);
	}

	static void advance(TupleInput in, int len) {
		// Checking available first turns an overrun into an exception instead of leaving skipFast
		// to handle a count larger than what remains.
		if ( len > in.available() )
			throw new IndexOutOfBoundsException();
		in.skipFast(len);
	}
	
	private final Class<T>		m_type;
}
