package egr.eai.impl.product.catalog.oas;

import java.nio.file.Path;
import java.util.Locale;

/**
 * The exception thrown by this package if catalog data doesn't comply with the
 * specification.
 * 
 */
final class CatalogDataException extends Exception {

    private final Path m_file;
    private final int m_lineNumber;

    /**
     * Constructs a CatalogDataException with the specified detail message.
     * 
     * @param format A format string as described in {@code java.util.Formatter}
     * describing the message to be stored in this {@code CatalogDataException}.
     * 
     * @param args The list of arguments, passed to the formatter.
     */
    CatalogDataException(String format, Object... args) {
        // Locale.ROOT keeps number formatting independent of the default locale. format is a
        // Formatter pattern, so a literal '%' in it must be written as "%%".
        super(String.format(Locale.ROOT, format, args));
        // Without a file or line number, getMessage returns the plain reason.
        m_file = null;
        m_lineNumber = 0;
    }
    
    /**
     * Constructs a CatalogDataException with a specified detail string, and the
     * current file and line number.
     * 
     * @param file The name of the file the exception occured in, or
     * {@code null}.
     * 
     * @param lineNumber The line number the exception occured at, or 0.
     * 
     * @param format A format string as described in {@code java.util.Formatter}
     * describing the message to be stored in this {@code CatalogDataException}.
     * 
     * @param args The list of arguments, passed to the formatter.
     */
    CatalogDataException(Path file, int lineNumber, String format, Object... args)
    {
        super(String.format(Locale.ROOT, format, args));
        m_file = file;
        m_lineNumber = lineNumber;
    }

    
    /**
     * Modifies the existing message text by inserting the file name and line
     * number in front of this message.
     * 
     * @return a representation of this catalog data exception's message.
     */
    @Override
    public String getMessage()
    {
        // Builds "file, line: reason", e.g. "data/a.csv, 12: too few fields". A null file or a
        // line number of 0 or less is left out together with its separator.
        String strReason = super.getMessage();
        if (m_file != null || m_lineNumber > 0) {
            final StringBuilder sbMessage = new StringBuilder();
            if (m_file != null) {
                sbMessage.append(m_file.toString());
            }
            if (m_lineNumber > 0) {
                if (sbMessage.length() > 0) {
                    sbMessage.append(", ");
                }
                sbMessage.append(m_lineNumber);
            }
            if (sbMessage.length() > 0) {
                sbMessage.append(": ");
            }
            sbMessage.append(strReason);
            strReason = sbMessage.toString();
        }
        
        return strReason;
    }
    
    /**
     * Returns the file name having caused this exception, or null.
     */
    Path getFile()
    {
        return m_file;
    }

    /**
     * Returns the line number of the line having caused this exception, or 0.
     */
    int getLineNumber()
    {
        return m_lineNumber;
    }

    /**
     * Returns the exception's reason, without any other information.
     */
    String getReason() {
        // Calls the superclass method directly, so no file or line prefix is added.
        return super.getMessage();
    }
}
