/*
 * Decoding failure with a formatted message and no cause; only this package can create it.
 */
package egr.generic.gdr.convert;

public class GDCDuplicateElementException extends GDCDecodingException
{
  private static final long serialVersionUID = -8652854211404924149L;

  GDCDuplicateElementException(String msgFormatStr, Object... args) {
    super(msgFormatStr, args);
  }

}
