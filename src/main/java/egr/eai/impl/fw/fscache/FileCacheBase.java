package egr.eai.impl.fw.fscache;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.fscache.FileCacheId;
import egr.eai.fw.fscache.FileCacheInconsistencyException;
import egr.eai.fw.fscache.TransferMode;
import egr.generic.Flags;
import egr.generic.Strings;
import egr.generic.Util;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//-----------------------------------------------------------------------------
//	Class:		FileCacheBase
//-----------------------------------------------------------------------------
/******************************************************************************
*
*	Provides common methods and functionality for file caches.
*
******************************************************************************/
abstract class FileCacheBase
{
    //-------------------------------------------------------------------------
    //	Protected methods
    //-------------------------------------------------------------------------

    protected FileCacheBase()
    {
        super();
    }


    /**************************************************************************
     *  Calculates a cache ID based on the normalized URI.   
     *
     **************************************************************************
     */

    protected static FileCacheId makeCacheId(URI uri)
    {
        uri = uri.normalize();
        byte[] msg = Strings.gEncodeUTF8(uri.toString());
        byte[] a = Util.gNewMD5MessageDigest().digest(msg);
        assert a != null && (a.length == 16);
        return new FileCacheId(a);
    }


    /**************************************************************************
     *  Encodes the given map with attributes in a byte buffer.   
     *
     **************************************************************************
     */

    protected static ByteBuffer encodeAttributes(Map<String,String> attr)
    {
        int size = 0;
        byte[][] a = new byte[attr.size() * 2][];

        int i = 0;
        for (Map.Entry<String,String> e : attr.entrySet()) {
            byte[] key = Strings.gEncodeUTF8(e.getKey());
            byte[] val = Strings.gEncodeUTF8(e.getValue());

            size += align32(key.length + 1); // plus null-termination
            size += align32(val.length + 1); // plus null-termination
            size += 8; // plus size fields

            a[i++] = key;
            a[i++] = val;
        }

        ByteBuffer buf = ByteBuffer.wrap(new byte[size]);
        for (i = 0; i < a.length; ) {
            byte[] key = a[i++];
            byte[] val = a[i++];

            buf.putInt(key.length + 1); // plus null-termination
            buf.put(key);
            buf.put((byte)'\u0000');
            align32(buf);

            buf.putInt(val.length + 1); // plus null-termination
            buf.put(val);
            buf.put((byte)'\u0000');
            align32(buf);
        }
        assert buf.remaining() == 0;

        buf.flip();
        return buf;
    }


    /**************************************************************************
     *  Searches for an attribute in the given buffer.   
     *
     **************************************************************************
     */

    protected static String findAttribute(Object id, ByteBuffer buf, String key)
    throws FileCacheInconsistencyException
    {
        byte[] keyBytes = Strings.gEncodeUTF8(key);
        for (; buf.hasRemaining(); ) {
            Map.Entry<String,String> e = decodeAttribute(id, buf, keyBytes);
            if (e != null) {
                return e.getValue();
            }
        }
        return null;
    }


    /**************************************************************************
     *  Decodes attributs from the given buffer into a map. 
     *	'numAttr' specifies the number of attributes to be read.
     *
     *  The returned map is a readonly map sorted by key.
     *
     **************************************************************************
     */

    protected static Map<String,String> decodeAttributes(
        Object id,
        ByteBuffer buf,
        final int numAttr)
    throws FileCacheInconsistencyException
    {
        ArrayList<Map.Entry<String,String>> attrList =
            new ArrayList<Map.Entry<String,String>>(
            numAttr >= 0 ? numAttr : 32);

        // First pass: decode attributes from the buffer
	while (buf.hasRemaining()) {
            Map.Entry<String,String> e = decodeAttribute(id, buf, null);
            attrList.add(e);
        }

        // Verify that the number of elements in the buffer matches the
        // numAttr parameter
        if (numAttr >= 0 && numAttr != attrList.size()) {
            throw new FileCacheInconsistencyException(
                "FS cache: attribute count mismatch reading attributes of object %s",
                new Object[] { id });
        }

        // Second pass: sort array by keys
        Collections.sort(
            attrList, 
            (Map.Entry<String,String> e1, Map.Entry<String,String> e2) -> e1.getKey().compareTo(e2.getKey()));
            
        // Third pass: check that all keys are unique
        String key = null;
        for (Map.Entry<String,String> e : attrList) {
            String nextKey = e.getKey();
            if (key != null && key.equals(nextKey)) {
                throw new FileCacheInconsistencyException(
                    "FS cache: found duplicate attribute '%s' reading object %s",
                    new Object[] { nextKey, id });
            }
            key = nextKey;
        }

        return (
            new AbstractMap<String,String> () {
                private final AbstractSet<Map.Entry<String,String>> setView =
                    new AbstractSet<Map.Entry<String,String>> () {
                        public Iterator<Map.Entry<String,String>> iterator() {
                            return attrList.iterator();
                        }
                
                        public int size() {
                            return attrList.size();
                        }
                    };
                    
                @Override public Set<Map.Entry<String,String>> entrySet() {
                    return setView;
                }
	
		@Override public boolean containsKey(Object key) {
                    return (findEntry(key) != null);
		}

               @Override public String get(Object key) {
                    Map.Entry<String,String> e = findEntry(key);
                    return (e != null ? e.getValue() : null);
                }
                
                private Map.Entry<String,String> findEntry(Object key) {
                    // Perform a binary seach in the array
                    if (key instanceof String) {
		        String searchFor = (String)key;
                        for (int low = 0, high = attrList.size(); low < high; ) {
                            int i = (low + high) / 2;
                            Map.Entry<String,String> e = attrList.get(i);
                            int diff = e.getKey().compareTo(searchFor);
                            if (diff == 0) {
                                return e;
                            }
                            if (diff < 0) {
                                low = i + 1;
                            } else {
                                high = i;
                            }
                        }
                    }
                    return null;
                }
            });
    }


    private static AbstractMap.SimpleImmutableEntry<String,String> decodeAttribute(
        Object id,
        ByteBuffer buf,
        byte[] searchFor)
    throws FileCacheInconsistencyException
    {
        int keyLen;
        int valLen;

        if (buf.remaining() < 4) {
            throw new FileCacheInconsistencyException(
                "FS cache: object %s corrupted (offset of attribute key length beyond end of attribute space)",
                new Object[] { id });
        }
        keyLen = buf.getInt();
        if (keyLen == 0 || align32(keyLen) > buf.remaining()) {
            throw new FileCacheInconsistencyException(
                "FS cache: object %s corrupted (invalid key length)",
                new Object[] { id });
        }
        byte[] keyBytes = new byte[keyLen - 1];
        buf.get(keyBytes);
        if (buf.get() != '\u0000') {
            throw new FileCacheInconsistencyException(
                "FS cache: object %s corrupted (key not null-terminated)",
                new Object[] { id });
        }
        align32(buf);

        if (buf.remaining() < 4) {
            throw new FileCacheInconsistencyException(
                "FS cache: object %s corrupted (offset of attribute key length beyond end of attribute space)",
                new Object[] { id });
        }
        valLen = buf.getInt();
        if (valLen == 0 || align32(valLen) > buf.remaining()) {
            throw new FileCacheInconsistencyException(
                "FS cache: object %s corrupted (invalid value length)",
		new Object[] { id });
        }

        if (searchFor == null || Arrays.equals(keyBytes, searchFor)) {
            byte[] valBytes = new byte[valLen - 1];
            buf.get(valBytes);
            if (buf.get() != '\u0000') {
                throw new FileCacheInconsistencyException(
			"FS cache: object %s corrupted (value not null-terminated)",
                	new Object[] { id });
            }
            align32(buf);

            // attribute found and decoded
            return (
                new AbstractMap.SimpleImmutableEntry<String,String>(
                    Strings.gDecodeUTF8(keyBytes),
                    Strings.gDecodeUTF8(valBytes)));
        }

        // attribute ignored
        buf.position(buf.position() + valLen);
        align32(buf);

        return null;
    }


    /**************************************************************************
     *  Returns the number of attributes stored in the byte buffer.   
     *
     **************************************************************************
     */

    protected static int countAttributes(Path path, ByteBuffer buf)
    throws FileCacheInconsistencyException
    {
        int count = 0;

        for (; buf.hasRemaining(); ) {
            skipAttribute(path, buf);
            count++;
        }

        return count;
    }   


    private static void skipAttribute(Path path, ByteBuffer buf)
    throws FileCacheInconsistencyException
    {
        int keyLen;
        int valLen;

        if (buf.remaining() < 4) {
            throw new FileCacheInconsistencyException(
                "FS cache: object file %s corrupted (offset of attribute key length beyond end of attribute space)",
                new Object[] { path });
        }
        keyLen = buf.getInt();
        if (keyLen == 0 || align32(keyLen) > buf.remaining()) {
            throw new FileCacheInconsistencyException(
                "FS cache: object file %s corrupted (invalid key length)",
                new Object[] { path });
        }
        buf.position(buf.position() + keyLen - 1);
        if (buf.get() != '\u0000') {
            throw new FileCacheInconsistencyException(
                "FS cache: object file %s corrupted (key not null-terminated)",
                new Object[] { path });
        }
        align32(buf);

        if (buf.remaining() < 4) {
            throw new FileCacheInconsistencyException(
                "FS cache: object file %s corrupted (offset of attribute key length beyond end of attribute space)",
                new Object[] { path });
        }
        valLen = buf.getInt();
        if (valLen == 0 || align32(valLen) > buf.remaining()) {
            throw new FileCacheInconsistencyException(
                "FS cache: object file %s corrupted (invalid value length)",
                new Object[] { path });
        }
        buf.position(buf.position() + valLen - 1);
        if (buf.get() != '\u0000') {
            throw new FileCacheInconsistencyException(
                "FS cache: object file %s corrupted (value not null-terminated)",
                new Object[] { path });
        }
        align32(buf);
    }


    /**************************************************************************
     *  Selects the best transfer mode from the requested and allowed modes.    
     *
     **************************************************************************
     */

    protected static TransferMode selectTransferMode(
        final Flags<TransferMode> requestedModes,
        final Flags<TransferMode> allowedModes)
    throws ArgumentException
    {
        Flags<TransferMode> modes = requestedModes.and(allowedModes);

        if (modes.isSet(TransferMode.HardLink)) {
            return TransferMode.HardLink;
        }

        if (modes.isSet(TransferMode.SymbolicLink)) {
            return TransferMode.SymbolicLink;
        }

        if (modes.isSet(TransferMode.Copy)) {
            return TransferMode.Copy;
        }

        throw new ArgumentException(
            "transferModes",
            "intersection of requested and allowed transfer modes is empty");
    }


    /**************************************************************************
     *  Aligns an offset on 32 bit by rounding it up. 
     *
     **************************************************************************
     */

    protected static int align32(int value)
    {
        return (value + 3) & ~3;
    }


    /**************************************************************************
     *  Aligns a buffer pos on 32 bit by rounding it up. 
     *
     **************************************************************************
     */

    protected static void align32(ByteBuffer buf)
    {
        buf.position(align32(buf.position()));
    }


    /**************************************************************************
     *  Converts a number of bytes to kilobytes.
     *
     **************************************************************************
     */

    protected static int toKiloByte(int size)
    {
        return (size + 1023) >>> 10;
    }


    /**************************************************************************
     *  Converts a number of bytes to kilobytes.
     *
     **************************************************************************
     */

    protected static int toKiloByte(long size)
    {
        return (int)((size + 1023L) >>> 10);
    }
}
