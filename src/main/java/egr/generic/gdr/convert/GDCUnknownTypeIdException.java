/*
 * Decoding failure with a formatted message and no cause; only this package can create it.
 */
package egr.generic.gdr.convert;

public class GDCUnknownTypeIdException extends GDCDecodingException
{
  private static final long serialVersionUID = -7294279443314372912L;

  GDCUnknownTypeIdException(String msgFormatStr, Object... args) {
    super(msgFormatStr, args);
  }

}
