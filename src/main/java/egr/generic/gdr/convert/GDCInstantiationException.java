/*
 * Decoding failure that always wraps a cause, such as a reflective instantiation error; only this
 * package can create it.
 */
package egr.generic.gdr.convert;

public class GDCInstantiationException extends GDCDecodingException
{
  private static final long serialVersionUID = 4264613794840897124L;

  GDCInstantiationException(Throwable cause, String msgFormatStr, Object... args) {
    super(cause, msgFormatStr, args);
  }

}
