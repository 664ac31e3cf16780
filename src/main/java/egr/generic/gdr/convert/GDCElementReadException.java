/*
 * Encoding exception that always wraps a cause with a formatted message; only this package can
 * create it.
 */
package egr.generic.gdr.convert;

import egr.generic.gdr.GDREncodingException;

public class GDCElementReadException extends GDREncodingException
{
  private static final long serialVersionUID = -1635053591466640920L;

  GDCElementReadException(Throwable cause, String msgFormatStr, Object... args) {
    super(cause, msgFormatStr, args);
  }

}
