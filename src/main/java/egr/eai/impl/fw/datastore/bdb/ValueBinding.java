/*
 * Encodes an array of column values as one tuple: each element's encoding in order, then a table
 * of start offsets for every column after the first. Each offset takes one, two or four bytes,
 * chosen from the total size of the element data, so the table's start can be computed from the
 * entry size alone. getColumnOffsets uses that to find column boundaries without decoding,
 * entryToObject decodes the elements and checks the table, and estimateSize predicts the encoded
 * size the same way.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;
import com.sleepycat.je.DatabaseEntry;

final class ValueBinding extends Binding<Object[]>
{
	private final DataBinding<?>[] m_elemBindings;
	
	ValueBinding(DataBinding<?>[] elemBindings)
	{
		super(Object[].class);
		m_elemBindings = elemBindings;
	}
	
	@Override
	public Object[] entryToObject(TupleInput input)
	{
		int cols = m_elemBindings.length;
		Object[] objs = new Object[cols];
        // Offsets are measured from where this value starts in the input, matching how the writer
        // recorded them.
        final int start = input.getBufferOffset();

		for (int i = 0; i < cols; i++)
		{
			objs[i] = m_elemBindings[i].readData(input);
		}
		
        if (cols > 1)
        {
            final int nbytes = input.getBufferOffset() - start;
            int ofs = 0;
            
            // The width rule mirrors objectToEntry: element data of up to 255 bytes uses one-byte
            // offsets, up to 65535 two-byte, otherwise four-byte.
            if ((nbytes & ~0xff) == 0)
            {
                // one-byte offsets
                for (int i = 1; i < cols; ++i)
                {
                    final int next = input.readUnsignedByte();

                    if (next <= ofs)
                    {
                        // offsets must be in ascending order
                        throw new IllegalArgumentException();
                    }

                    ofs = next;
                }
            }
            else if ((nbytes & ~0xffff) == 0)
            {
                // two-byte offsets
                for (int i = 1; i < cols; ++i)
                {
                    final int next = input.readUnsignedShort();

                    if (next <= ofs)
                    {
                        // offsets must be in ascending order
                        throw new IllegalArgumentException();
                    }

                    ofs = next;
                }
            }
            else
            {
                // four-byte offsets
                for (int i = 1; i < cols; ++i)
                {
                    final int next = (int)input.readUnsignedInt();

                    if (next <= ofs)
                    {
                        // offsets must be in ascending order
                        throw new IllegalArgumentException();
                    }

                    ofs = next;
                }
            }
            
            // With the ascending check this keeps every column non-empty. Example: 8 data bytes
            // with offset 3 pass, while offset 8 would leave the last column empty and throw.
            if (ofs >= nbytes)
            {
                // last column can not be empty
                throw new IllegalArgumentException();
            }
        }
		
		return objs;
	}

    @Override
    public void objectToEntry(Object[] object, TupleOutput output)
    {
        assert object.length == m_elemBindings.length;

        final int cols = m_elemBindings.length;
        final int start = output.getBufferLength();
        final int[] ofs = new int[cols];
        
        for (int i = 0; i < cols; ++i)
        {
            // Each column's start is recorded before it is written and measured from start, so
            // bytes already in the output do not shift the offsets; ofs[0] is always 0 and is
            // never written.
            ofs[i] = output.getBufferLength() - start;
            writeData(m_elemBindings[i], output, object[i]);
        }

        if (cols > 1)
        {
            // Establish offsets for columns excepting the first one.
            
            final int nbytes = output.getBufferLength() - start;

            // Example: two columns encoded in 3 and 5 bytes give nbytes 8, so one byte holding 3
            // follows and the value is 9 bytes long.
            if ((nbytes & ~0xff) == 0)
            {
                // one-byte offsets
                for (int i = 1; i < cols; ++i)
                {
                    final int next = ofs[i];
                    output.writeUnsignedByte(next);
                }
            }
            else if ((nbytes & ~0xffff) == 0)
            {
                // two-byte offsets
                for (int i = 1; i < cols; ++i)
                {
                    final int next = ofs[i];
                    output.writeUnsignedShort(next);
                }
            }
            else
            {
                // four-byte offsets
                for (int i = 1; i < cols; ++i)
                {
                    final int next = ofs[i];
                    output.writeUnsignedInt(next);
                }
            }
        }
    }

    private static <T> void writeData(DataBinding<T> binding,
        TupleOutput out, Object value)
    {
        binding.writeData(out, binding.cast(value));
    }

    /*package*/ int[] getColumnOffsets(DatabaseEntry key)
    {
        final byte[] data = key.getData();
        final int start = key.getOffset();
        final int nbytes = key.getSize();
        final int cols = m_elemBindings.length;

        if (cols == 0)
        {
            return null;
        }
        else if (cols == 1)
        {
            // A single column has no offset table, so it spans the whole entry.
            return new int[]{ 0, nbytes };
        }

        // Column i spans ofs[i] to ofs[i+1]; ofs[0] stays 0 and ofs[cols] is the end of the last
        // column.
        final int[] ofs = new int[cols + 1];
        final int last = cols - 1;
        // Widths are tried from one byte up, and the entry must hold only this value, since the
        // table is read from its end. nbytes minus the table size is the data size, and the first
        // width whose range holds that size is the one the writer chose. Example: a 9-byte entry
        // with two columns gives base 8, so one offset byte at position 8 is read.
        int base;

        // Compute the start of the offsets array,
        // which is also the end of the last column.

        if (((base = nbytes - last) & ~0xff) == 0)
        {
            // one-byte offsets
            int pos = base + start;

            for (int i = 1; i < cols; ++i)
            {
                ofs[i] = data[pos++] & 0xff;
            }
        }
        else if (((base -= last) & ~0xffff) == 0)
        {
            // two-byte offsets
            int pos = base + start;

            for (int i = 1; i < cols; ++i)
            {
                // Multi-byte offsets are read big-endian, the order TupleOutput's unsigned writes
                // use.
                int next = (data[pos++] & 0xff) << 8;
                next |= (data[pos++] & 0xff);
                ofs[i] = next;
            }
        }
        else
        {
            // four-byte offsets
            base -= last + last;
            int pos = base + start;

            for (int i = 1; i < cols; ++i)
            {
                int next = (data[pos++] & 0xff) << 24;
                next |= (data[pos++] & 0xff) << 16;
                next |= (data[pos++] & 0xff) << 8;
                next |= (data[pos++] & 0xff);
                ofs[i] = next;
            }
        }

        ofs[cols] = base;

        assert validateOffsets(ofs);

        return ofs;
    }

    private static boolean validateOffsets(int[] ofs)
    {
        final int cols = ofs.length;

        for (int i = 1; i < cols; ++i)
        {
            if (ofs[i - 1] >= ofs[i])
            {
                return false;
            }
        }

        return true;
    }

    private static <T> int estimateSize(DataBinding<T> binding, Object value)
    {
        return binding.estimateSize(binding.cast(value));
    }

    @Override
    int estimateSize(Object[] object)
    {
        assert object.length == m_elemBindings.length;

        final int cols = m_elemBindings.length;
        int bytes = 0;

        for (int i = 0; i < cols; ++i)
        {
            bytes += estimateSize(m_elemBindings[i], object[i]);
        }

        if (cols > 1)
        {
            // The table starts at one byte per offset and is widened whenever the running total,
            // table included, outgrows the current width. Example: three columns with 300 data
            // bytes give 302, then 304 with two-byte offsets.
            bytes += cols - 1;

            if ((bytes & ~0xff) != 0)
            {
                bytes += cols - 1;

                if ((bytes & ~0xffff) != 0)
                {
                    // Adds 2*(cols-1) more, bringing the table to four bytes per offset.
                    bytes += (cols + cols - 2);
                }
            }
        }

        return bytes;
    }
}
