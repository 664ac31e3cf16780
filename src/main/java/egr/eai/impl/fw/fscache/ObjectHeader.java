/*
 * Holds the fixed header at the start of a cached object's file: a magic number and a version,
 * then the offset, size and count of the attribute section, then the offset and size of the data
 * section. A writer builds it with the four-argument constructor and calls write. A reader uses
 * the empty constructor, calls read, then calls validate before trusting any offset or size.
 */
package egr.eai.impl.fw.fscache;

import egr.eai.fw.fscache.FileCacheId;
import egr.eai.fw.fscache.FileCacheInconsistencyException;

import java.nio.ByteBuffer;

//-----------------------------------------------------------------------------
//	Class:		ObjectHeader
//-----------------------------------------------------------------------------
/******************************************************************************
*
*	The header of a cached object
*
******************************************************************************/
final class ObjectHeader
{
    //-------------------------------------------------------------------------
    //	Constants
    //-------------------------------------------------------------------------

    static final int SIZE = 28; // bytes


    //-------------------------------------------------------------------------
    //	Private variables
    //-------------------------------------------------------------------------

    private static final int MAGIC = 244996930;
    /**
     * validate rejects any header whose version differs from this value.
     */
    private static final int VERSION = 1;

    /**
     * The seven fields are written and read in this order as 4-byte ints, which gives SIZE = 7 × 4
     * = 28 bytes.
     */
    int magic;
    int version;
    int attrOffs; // in bytes
    int attrSize; // in bytes
    int numAttr;
    int dataOffs; // in bytes
    int dataSize; // in bytes


    //-------------------------------------------------------------------------
    //	Constructors
    //-------------------------------------------------------------------------

    ObjectHeader()
    {
        // Fields stay zero until read fills them from a buffer.
        super();
    }


    ObjectHeader(
        final int attrSize,
        final int numAttr,
        final int dataOffs,
        final int dataSize)
    {
        super();

        this.magic = MAGIC;
        this.version = VERSION;
        // Attributes start directly after the header, so attrOffs is SIZE for every header built
        // here; where the data starts is left to the caller.
        this.attrOffs = SIZE;
        this.attrSize = attrSize;
        this.numAttr = numAttr;
        this.dataOffs = dataOffs;
        this.dataSize = dataSize;
    }


    //-------------------------------------------------------------------------
    //	Public methods
    //-------------------------------------------------------------------------

    void write(ByteBuffer buf)
    {
        // Writes at the buffer's current position in its current byte order; the buffer needs at
        // least SIZE bytes remaining.
        buf.putInt(magic);
        buf.putInt(version);
        buf.putInt(attrOffs);
        buf.putInt(attrSize);
        buf.putInt(numAttr);
        buf.putInt(dataOffs);
        buf.putInt(dataSize);
    }


    void read(ByteBuffer buf)
    {
        // Must mirror the order used by write; no check is done here, which is why validate
        // exists.
        magic = buf.getInt();
        version = buf.getInt();
        attrOffs = buf.getInt();
        attrSize = buf.getInt();
        numAttr = buf.getInt();
        dataOffs = buf.getInt();
        dataSize = buf.getInt();
    }


    void validate(final Object id, final long fileSize)
    throws FileCacheInconsistencyException
    {
        if (magic != MAGIC) {
            throw new FileCacheInconsistencyException(
                "FS cache: %s is not a valid cache object (invalid magic number)",
                new Object[] { toString(id) });
        }

        if (version != VERSION) {
            throw new FileCacheInconsistencyException(
                "FS cache: %s has wrong version number (expected %d, got %d)",
                new Object[] { toString(id), VERSION, version });
        }

        // Compares a difference after checking the offset order, so no sum is formed: with
        // attrOffs 28 and dataOffs 68, attrSize 40 passes and attrSize 41 fails.
        if (attrOffs > dataOffs || attrSize > dataOffs - attrOffs) {
            throw new FileCacheInconsistencyException(
                "FS cache: attribute offs (%d) plus attribute size (%d) of %s"
                + " beyond data offset (%d)",
                new Object[] { attrOffs, attrSize, toString(id), dataOffs });
        }

        // Same pattern against the long file size: dataOffs 68 with dataSize 100 fits a 168-byte
        // file, but dataSize 101 does not.
        if (dataOffs > fileSize || dataSize > fileSize - dataOffs) {
            throw new FileCacheInconsistencyException(
                "FS cache: data offset (%d) plus data size (%d) of %s beyond object size (%d)",
                new Object[] { dataOffs, dataSize, toString(id), fileSize });
        }
    }


    private static String toString(Object id)
    {
        // Cache IDs get a descriptive prefix; anything else, such as a file path, is shown as is.
        if (id instanceof FileCacheId) {
            return "object with cache ID " + id;
        }
        return id.toString();
    }
}
