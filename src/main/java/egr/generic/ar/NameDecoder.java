/*
 * Turns raw entry-name bytes into strings, decoding all-ASCII runs directly and other bytes with
 * the given charset's decoder, whose failures become ArEntryNameException. read first fills a
 * reusable buffer with exactly the requested number of bytes from a channel, then decodes them the
 * same way.
 */
package egr.generic.ar;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;

final class NameDecoder {
    private final CharsetDecoder m_decoder;
    /**
     * Reused across read calls and replaced only when a longer name arrives, so its array can
     * exceed the current name.
     */
    private ByteBuffer m_buf;

    NameDecoder(Charset charset) {
        m_decoder = charset.newDecoder();
    }

    String decode(byte[] buf, int offset, int length)
        throws ArEntryNameException
    {
        if (isAscii(buf, offset, length))
            return new String(buf, offset, length, StandardCharsets.US_ASCII);
        else try {
            return m_decoder.decode(ByteBuffer.wrap(buf, offset, length)).toString();
        }
        catch (CharacterCodingException e) {
            throw new ArEntryNameException("failed to decode name (%s)", e.getMessage());
        }
    }

    String read(ReadableByteChannel chan, long len)
        throws IOException, ArEntryNameException
    {
        var bb = m_buf;
        int ln = (int)len;
        // For example, with capacity 16, a length of 20 allocates a new 20-byte buffer, while a
        // length of 8 reuses the old one limited to 8 bytes.
        if (bb == null || len > bb.capacity())
            if (len <= Integer.MAX_VALUE) {
                bb = ByteBuffer.allocate(ln);
                m_buf = bb;
            }
            else
                throw new OutOfMemoryError();
        else
            bb.clear().limit(ln);
        ArReader.read(chan, bb);
        return decode(bb.array(), 0, ln);
    }

    private static boolean isAscii(byte[] buf, int offset, int length) {
        int end = offset + length;
        for (int x = offset; x < end; ++x)
            if (buf[x] < 0)
                return false;
        return true;
    }
}
