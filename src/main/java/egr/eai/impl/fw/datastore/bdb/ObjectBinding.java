/*
 * Self-describing binding for values whose class is known only at run time. Each value is written
 * as a packed header naming its element binding, optionally followed by a rank, and then the
 * element's own encoding. Reading reverses this through Bindings, and the shared INSTANCE is the
 * only one.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

final class ObjectBinding extends Binding<Object> {
	private ObjectBinding() {
		super(Object.class);
	}
	
	@Override
	public Object entryToObject(TupleInput in) {
		// The header holds the element tag value shifted left by one, with the low bit marking a
		// following rank; tag value 3 with rank 2 is written as 7 then 2 and read back as 3 and 2.
		int tag = PackedUnsigned.readSortedInt(in);
		TaggedBinding.Tag elemTag = TaggedBinding.Tag.fromValue(tag >>> 1);
		
		return ( elemTag == null ) ? null
								: ((Binding)Bindings.getInstance(elemTag, ((tag & 0x1) == 0 ? 0 : PackedUnsigned.readSortedInt(in))))
											.entryToObject(in);
	}
	
	@Override
	public void objectToEntry(Object dobj, TupleOutput out) {
		if ( dobj == null ) {
			// null is written as the single packed value 0.
			PackedUnsigned.writeSortedInt(out, 0);
		}
		else {
			writeData2(out, dobj);
		}
	}
	
	@Override
	int estimateSize(Object val) {
		return ( val != null ) ? estimateSize2(val) : 1;
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	private <T> void writeData2(TupleOutput out, T dobj) {
		TaggedBinding ebinding = Bindings.getInstance(dobj.getClass());
		if ( ebinding == null )
			throw new IllegalArgumentException("serialization of " + dobj.getClass() + " not supported");
		
		int tag = ebinding.getElementTag().getValue() << 1;
		int rank = ebinding.getRank();
		if ( rank == 0 )
			PackedUnsigned.writeSortedInt(out, tag);
		else {
			PackedUnsigned.writeSortedInt(out, tag | 0x1);
			PackedUnsigned.writeSortedInt(out, rank);
		}
		
		ebinding.objectToEntry(dobj, out);
	}
	
	private <T> int estimateSize2(T dobj) {
		TaggedBinding ebinding = Bindings.getInstance(dobj.getClass());
		if ( ebinding == null )
			throw new IllegalArgumentException("serialization of " + dobj.getClass() + " not supported");
		
		// The header estimate counts one byte for the tag and one for a rank, which matches
		// writeSortedInt only while each is at most 251.
		return (ebinding.getRank() == 0 ? 1 : 2) + ebinding.estimateSize(dobj);
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	static final ObjectBinding		INSTANCE = new ObjectBinding();
}
