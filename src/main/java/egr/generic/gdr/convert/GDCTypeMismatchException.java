/*
 * Decoding failure with a formatted message and no cause; unlike its siblings, its constructor is
 * public.
 */
package egr.generic.gdr.convert;

public class GDCTypeMismatchException extends GDCDecodingException
{
  private static final long serialVersionUID = 4594846821173614653L;

  public GDCTypeMismatchException(String msgFormatStr, Object... args) {
    super(msgFormatStr, args);
  }

}
