/*
 * Checked exception that ties an EBase failure to a database path and an ErrorCode. When no
 * message was given, getMessage falls back to the error code's text, and it always appends the
 * path name. The Path itself is transient; its string form is cached in m_ebPathName, filled on
 * first request or just before serialization, so a deserialized exception still reports the path
 * name while getEBasePath returns null.
 */
package egr.ebase.db;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Path;

/**
 * An exception in EBase.
 */
public class EBaseException extends Exception {
    private final static long serialVersionUID = 6108539354010930731L;

    private final transient Path m_ebPath;
    private final ErrorCode m_errCode;
    /**
     * Not final because it is filled lazily; it is the only form of the path that survives
     * serialization.
     */
    private String m_ebPathName;


    public EBaseException(final Path ebPath, final ErrorCode errCode) {
        super();
        assert ebPath != null;
        assert errCode != null;
        m_ebPath = ebPath;
        m_errCode = errCode;
    }


    public EBaseException(
        final Path ebPath,
        final ErrorCode errCode,
        final Throwable cause)
    {
        // Throwable(cause) sets the message to cause.toString() when the cause is non-null, so
        // getMessage then shows that text instead of the error code's.
        super(cause);
        assert ebPath != null;
        assert errCode != null;
        m_ebPath = ebPath;
        m_errCode = errCode;
    }


    public EBaseException(
        final Path ebPath,
        final ErrorCode errCode,
        final String msg)
    {
        super(msg);
        assert ebPath != null;
        assert errCode != null;
        m_ebPath = ebPath;
        m_errCode = errCode;
    }


    public EBaseException(
        final Path ebPath,
        final ErrorCode errCode,
        final String msg,
        final Throwable cause)
    {
        super(msg, cause);
        assert ebPath != null;
        assert errCode != null;
        m_ebPath = ebPath;
        m_errCode = errCode;
    }


    @Override
    public String getMessage() {
        // Example: ErrOpen with no message for path data.db gives "can't open database file
        // (data.db)".
        String msg = super.getMessage();
        if (msg == null)
            msg = m_errCode.getErrorMessage();

        return msg + " (" + getEBasePathName() + ")";
    }


    /**
     * Returns the path of the EBase database for which this exception was
     * thrown.
     */
    public Path getEBasePath() {
        return m_ebPath;
    }


    /**
     * Returns the path name of the EBase database for which this exception was
     * thrown.
     */
    public String getEBasePathName() {
        String ebPathName = m_ebPathName;
        if (ebPathName == null) {
            final Path ebPath = m_ebPath;
            // m_ebPath is null only after deserialization, and by then writeObject has already
            // filled the cached name.
            ebPathName = (ebPath != null ? ebPath.toString() : "");
            m_ebPathName = ebPathName;
        }

        return ebPathName;
    }


    /**
     * Returns the error code for this EBase exception.
     */
    public ErrorCode getErrorCode() {
        return m_errCode;
    }


    private void writeObject(final ObjectOutputStream stream)
        throws IOException
    {
        final String ebPathName = m_ebPathName;
        if (ebPathName == null) {
            final Path ebPath = m_ebPath;
            m_ebPathName = (ebPath != null ? ebPath.toString() : "");
        }
        // The name is filled first because defaultWriteObject skips the transient Path.
        stream.defaultWriteObject();
    }
}
