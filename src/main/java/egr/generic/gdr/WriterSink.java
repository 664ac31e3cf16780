/*
 * Sends buffered text to a Writer: flushImpl hands the buffer to the static flush, which writes
 * its remaining characters, marks them consumed, and flushes the Writer only at end of stream.
 */
package egr.generic.gdr;

import egr.generic.Util;

import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;

public class WriterSink extends AbstractTextSink {
  private final Writer m_writer;
  
  public WriterSink ( Writer writer ) {
    super(64);
    m_writer = Util.gCheckNonNullArg(writer, "writer");
  }
  
  @Override
  protected void flushImpl(CharBuffer buffer, boolean endOfStream) throws GDROutputException {
    flush(m_writer, buffer, endOfStream);
  }

  static void flush(Writer writer, CharBuffer buffer, boolean endOfStream) throws GDROutputException {
    try {
      // Requires an array-backed buffer; the start index adds arrayOffset to position.
      writer.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
      buffer.position(buffer.limit());
      if (endOfStream) {
        writer.flush();
      }
    } catch (IOException ioe) {
      // Write or flush failures surface as GDROutputException.
      throw new GDROutputException(ioe);
    }
  }
}
