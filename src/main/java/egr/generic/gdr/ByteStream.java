/*
 * An InputStream whose abstract read, skip, available and close throw GDRDecodingIOException,
 * which must therefore subclass IOException. read(byte[]) delegates to the three-argument read
 * over the whole array.
 */
package egr.generic.gdr;

import java.io.InputStream;

public abstract class ByteStream extends InputStream {
	protected ByteStream() {}

	public abstract int read() throws GDRDecodingIOException;

	@Override
	public int read(byte[] b) throws GDRDecodingIOException {
		return read(b, 0, b.length);
	}

	public abstract int read(byte[] b, int off, int len) throws GDRDecodingIOException;

	public abstract long skip(long n) throws GDRDecodingIOException;

	public abstract int available() throws GDRDecodingIOException;

	public abstract void close() throws GDRDecodingIOException;
}
