/*
 * Wraps a GDRDecodingException in an IOException so that decoding errors can leave InputStream
 * methods, as ByteStreamBase does, and be unwrapped again through getCause, as endDecoding does.
 */
package egr.generic.gdr;

import java.io.IOException;

/**
 * An {@link IOException} that carries a {@link GDRDecodingException}, so that decoding failures
 * can pass through the methods of {@link java.io.InputStream} (see {@link ByteStream}).
 */
public class GDRDecodingIOException extends IOException {
  private static final long serialVersionUID = -1400923402745281787L;

  public GDRDecodingIOException(GDRDecodingException cause) {
    // Reusing the cause's message keeps the text the same whether the IOException or its cause is
    // reported.
    super(cause.getMessage(), cause);
  }

  /**
   * Gets the decoding exception that caused this exception.
   */
  @Override
  public GDRDecodingException getCause() {
    // The cast holds because the constructor accepts only a GDRDecodingException as the cause.
    return (GDRDecodingException) super.getCause();
  }
}
