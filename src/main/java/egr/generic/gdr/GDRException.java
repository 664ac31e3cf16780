/*
 * Base exception that holds a message and a recoverable flag. The flag starts true, can only be
 * cleared by setNotRecoverable, and is read through isRecoverable. Messages given without
 * arguments go through unescape, and messages given with arguments go through format.
 */
package egr.generic.gdr;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * {@code GDRException} is a base class for GDR exceptions.
 */
public abstract class GDRException extends Exception {
  private static final long serialVersionUID = 4973747325679314560L;

  private boolean m_recoverable = true;

  protected GDRException(final String message) {
    super(unescape(message));
  }

  protected GDRException(final String message, Object[] args) {
    super(format(message, args));
  }

  protected GDRException(Throwable cause, final String message) {
    super(unescape(message), cause);
  }

  protected GDRException(Throwable cause, final String message, Object[] args) {
    super(format(message, args), cause);
  }

  public final boolean isRecoverable() {
    return m_recoverable;
  }

  public final void setNotRecoverable() {
    m_recoverable = false;
  }

  /**
   * With no arguments the text is returned unchanged; a bad pattern or argument also falls back to
   * the raw text instead of throwing.
   */
  protected static String format(final String format, final Object... args) {
    if (args.length == 0) {
      return format;
    }
    try {
      // Locale.ROOT keeps the formatted numbers independent of the default locale.
      return String.format(Locale.ROOT, format, args);
    } catch (IllegalFormatException ex) {
      return format;
    }
  }

  /**
   * Turns each "%%" into a single "%", so a plain message reads the way a formatted one would; for
   * example "100%% done" becomes "100% done", and a lone "%" is kept.
   */
  private static String unescape(final String src) {
    int idx = src.indexOf("%%");
    if (idx != -1) {
      int len = src.length();
      StringBuilder sbldr = new StringBuilder(len);
      // keep the first '%' of the pair and skip the second one
      idx++;
      sbldr.append(src, 0, idx);
      while (++idx < len) {
        char ch = src.charAt(idx);
        sbldr.append(ch);
        // Every later pair is collapsed the same way: the first '%' is appended and the second is
        // stepped over.
        if (ch == '%' && idx + 1 < len && src.charAt(idx + 1) == '%') {
          ++idx;
        }
      }
      return sbldr.toString();
    }
    return src;
  }
}
