/*
 * Abstract base for decoding failures, built from a format string and arguments, optionally with a
 * cause; only this package can create them.
 */
package egr.generic.gdr.convert;

import egr.generic.gdr.GDRDecodingException;

public abstract class GDCDecodingException extends GDRDecodingException
{
  private static final long serialVersionUID = 8607532001949528493L;

  GDCDecodingException(String msgFormatStr, Object... args) {
    super(msgFormatStr, args);
  }

  GDCDecodingException(Throwable cause, String msgFormatStr, Object... args) {
    super(cause, msgFormatStr, args);
  }

}
