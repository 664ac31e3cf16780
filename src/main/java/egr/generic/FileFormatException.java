/*
 * An IOException subtype with a message and an optional cause, so any handler that catches
 * IOException also catches it.
 */
package egr.generic;

import java.io.IOException;

import javax.annotation.Nullable;

public class FileFormatException extends IOException
{
  private static final long serialVersionUID = -3415085661548471376L;

  public FileFormatException(String message)
  {
    super(message);
  }

  public FileFormatException(String message, @Nullable Throwable cause)
  {
    super(message, cause);
  }
}
