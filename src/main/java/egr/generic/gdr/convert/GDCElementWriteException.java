/*
 * Decoding failure that always wraps a cause with a formatted message; only this package can
 * create it.
 */
package egr.generic.gdr.convert;

public class GDCElementWriteException extends GDCDecodingException
{
  private static final long serialVersionUID = 1380047057673750980L;

  GDCElementWriteException(Throwable cause, String msgFormatStr, Object... args) {
    super(cause, msgFormatStr, args);
  }

}
