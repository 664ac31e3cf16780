package egr.eai.fapi;

import egr.eai.ofml.OFMLRuntimeException;

import java.util.Locale;

/**
 * Generic FApi error.
 * 
 * @see IFApiBase#getLastErrorMessage()
 */
public class FApiException extends OFMLRuntimeException
{
    /** Typical. */
    private static final long serialVersionUID = -381057601808610065L;
    
    /**
     * Any int is accepted, including codes that stand for notifications rather than errors, such
     * as F_NOTHING_TO_DO (4).
     */
    private final int m_errCode;
    
    /**
     * Ctor. 
     *
     * @param errCode The error code (see {@link FApiConstants})
     * @param msg The message
     */
    public FApiException(final int errCode, final String msg)
    {
        super(msg);
        m_errCode = errCode;
    }

    /**
     * Ctor. 
     *
     * @param errCode The error code (see {@link FApiConstants})
     * @param msg Format string for the message
     * @param args Format arguments
     */
    public FApiException(final int errCode, final String msg, final Object... args)
    {
        super(msg, args);
        m_errCode = errCode;
    }

    /**
     * Ctor. 
     *
     * @param errCode The error code (see {@link FApiConstants})
     * @param cause Cause
     * @param msg Message
     */
    public FApiException(final int errCode, final Throwable cause, final String msg)
    {
        super(cause, msg);
        m_errCode = errCode;
    }

    /**
     * Ctor. 
     *
     * @param errCode The error code (see {@link FApiConstants})
     * @param cause Cause
     * @param msg Message format string
     * @param args Format arguments
     */
    public FApiException(final int errCode, final Throwable cause, final String msg, final Object... args)
    {
        super(cause, msg, args);
        m_errCode = errCode;
    }
    
    /**
     * {@inheritDoc}
     * 
     * <p>
     * The message is prefixed with the error code.
     * </p>
     */
    @Override
    public String getMessage()
    {
        // Locale.ROOT keeps the code in plain ASCII digits in every default locale, e.g. code 8
        // with "read failed" gives "error 8: read failed"; a null base message prints as "null".
        return String.format(Locale.ROOT, "error %d: %s", m_errCode, super.getMessage());
    }

    /**
     * Get the error code. Note that in the C++ FAPI, several error codes represent informational messages.
     *
     * @return The error code (see {@link FApiConstants})
     * @see IFApiBase#getLastErrorMessage()
     */
    public int getErrorCode()
    {
        return m_errCode;
    }
}
