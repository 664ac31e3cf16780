/*
 * Runtime exception for view item sorting; its message is formatted with Locale.ROOT and falls
 * back to the raw format string when the pattern and arguments do not fit.
 */
package egr.eai.impl.basket;

import java.util.IllegalFormatException;
import java.util.Locale;

class ViewItemSortException extends RuntimeException
{
  ViewItemSortException (Throwable cause) {
    super (cause);
  }

  ViewItemSortException (String format, Object ... args) {
    super (format (format, args));
  }

  private static String format (String format, Object[] args) {
    try {
      return String.format (Locale.ROOT, format, args);
    }
    catch (IllegalFormatException ifex) {
      return format;
    }
  }
}
