/*
 * Decoding failure with a formatted message and no cause; only this package can create it.
 */
package egr.generic.gdr.convert;

public class GDCNoDefaultValueException extends GDCDecodingException
{
  private static final long serialVersionUID = 8336578172548825599L;

  GDCNoDefaultValueException(String msgFormatStr, Object... args) {
    super(msgFormatStr, args);
  }
  
}
