/*
 * Binding for values stored as record data: the TupleBinding entry points delegate to readData and
 * writeData. Subclasses also produce an index form, either from a value or by transcoding a
 * data-form field straight from the stored bytes.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

import egr.eai.fw.datastore.IndexColumn;

abstract class DataBinding<T> extends Binding<T> {
	protected DataBinding(Class<T> type) {
		super(type);
	}

	@Override
	public final T entryToObject(TupleInput in) {
		return readData(in);
	}

	@Override
	public final void objectToEntry(T dval, TupleOutput out) {
		writeData(out, dval);
	}
	
	abstract T readData(TupleInput in);

	abstract void writeData(TupleOutput out, T dval);
	
	abstract void writeIndex(TupleOutput out, IndexColumn col, T dval);
	
	/**
	 * Consumes one data-form field from in and writes its index form.
	 */
	abstract void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col);
}
