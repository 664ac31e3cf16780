/*
 * A checked exception whose message is built with String.format under Locale.ROOT.
 */
package egr.ebase.writer;

import java.util.IllegalFormatException;
import java.util.Locale;

public class EBaseLimitException
    extends Exception {

  private static final long serialVersionUID = -313175447310218390L;

  public EBaseLimitException(String format, Object... args) {
    super(formatMessage(format, args));
  }

  private static String formatMessage(String format, Object... args) {
    if (args.length == 0) {
      // With no arguments the text is used unchanged, so a literal % is kept.
      return format;
    }
    try {
      return String.format(Locale.ROOT, format, args);
    }
    catch (IllegalFormatException e) {
      // A malformed format falls back to the raw text rather than throwing.
      return format;
    }
  }

}
