/*
 * Decoding failure with a formatted message and no cause; only this package can create it.
 */
package egr.generic.gdr.convert;

public class GDCUnknownElementException extends GDCDecodingException
{
  private static final long serialVersionUID = 218918237355112737L;

  GDCUnknownElementException(String msgFormatStr, Object... args) {
    super(msgFormatStr, args);
  }

}
