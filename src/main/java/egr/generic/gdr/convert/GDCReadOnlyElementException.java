/*
 * Decoding failure with a formatted message and no cause; only this package can create it.
 */
package egr.generic.gdr.convert;

public class GDCReadOnlyElementException extends GDCDecodingException
{
  private static final long serialVersionUID = -5070147199872357712L;

  GDCReadOnlyElementException(String msgFormatStr, Object... args) {
    super(msgFormatStr, args);
  }

}
