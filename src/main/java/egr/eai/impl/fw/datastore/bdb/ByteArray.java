/*
 * Read-only view of a slice of a byte array, taken from a DatabaseEntry's data, offset and size
 * without copying, and read through a TupleInput bounded to exactly that slice.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.je.DatabaseEntry;

final class ByteArray {
	final byte[]		data;
	final int			offset;
	final int			length;
	
	ByteArray(byte[] data, int offset, int length) {
		assert (data != null);
		assert (offset >= 0) && (length >= 0) && (length <= data.length - offset);
		
		this.data = data;
		this.offset = offset;
		this.length = length;
	}
	
	ByteArray(DatabaseEntry entry) {
		this(entry.getData(), entry.getOffset(), entry.getSize());
	}
	
	TupleInput newTupleInput() {
		return new TupleInput(data, offset, length);
	}
}
