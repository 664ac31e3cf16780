/*
 * Holds one log event: time stamp, level, notify flag, facility, optional origin frame and cause,
 * and a message template with its parameters. Constructors reject null for every argument except
 * origin and cause; the shorter ones stamp the record with Instant.now(), and the shortest one
 * uses no parameters. getFormattedMessage yields the text that LogFormatter and toString print.
 */
package egr.eai.fw;

import egr.generic.NullArgumentException;

import java.time.Instant;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Objects;

public final class LogRecord
{
    /**
     * Shared zero-length array; being empty, getParameters can hand it out without cloning.
     */
    public static final Object[] EMPTY_PARAMS = new Object[0];

    public LogRecord(LogLevel level, boolean notify, LogFacility facility, StackTraceElement origin, Throwable cause, String msg) {
        this(Instant.now(), level, notify, facility, origin, cause, msg, EMPTY_PARAMS);
    }

    public LogRecord(LogLevel level, boolean notify, LogFacility facility, StackTraceElement origin, Throwable cause, String msg, Object[] params) {
        this(Instant.now(), level, notify, facility, origin, cause, msg, params);
    }

    public LogRecord(Instant timeStamp, LogLevel level, boolean notify, LogFacility facility, StackTraceElement origin, Throwable cause, String msg, Object[] params) {
        if (timeStamp == null) {
            throw new NullArgumentException("timeStamp");
        }
        if (level == null) {
            throw new NullArgumentException("level");
        }
        if (facility == null) {
            throw new NullArgumentException("facility");
        }
        if (msg == null) {
            throw new NullArgumentException("msg");
        }
        if (params == null) {
            throw new NullArgumentException("params");
        }
        m_timeStamp = timeStamp;
        m_level = level;
        m_notify = notify;
        m_facility = facility;
        m_origin = origin;
        m_cause = cause;
        m_msg = msg;
        m_params = params;
    }

    /**
     * Compares every field except the time stamp, so equal events logged at different instants are
     * equal; facility is compared by identity and parameters deeply.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LogRecord)) {
            return false;
        }
        LogRecord other = (LogRecord)obj;
        return m_level == other.m_level &&
               m_notify == other.m_notify &&
               m_facility == other.m_facility &&
               Objects.equals(m_origin, other.m_origin) &&
               Objects.equals(m_cause, other.m_cause) &&
               m_msg.equals(other.m_msg) &&
               Arrays.deepEquals(m_params, other.m_params);
    }

    /**
     * Uses the same fields as equals, time stamp excluded, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        int result = 5;
        result = 47 * result + m_level.hashCode();
        result = 47 * result + Boolean.hashCode(m_notify);
        result = 47 * result + m_facility.hashCode();
        result = 47 * result + Objects.hashCode(m_origin);
        result = 47 * result + Objects.hashCode(m_cause);
        result = 47 * result + m_msg.hashCode();
        result = 47 * result + Arrays.deepHashCode(m_params);
        return result;
    }

    /**
     * Prints the enum constant name, e.g. "Error: <facility>: text", not the upper-case tag
     * LogFormatter writes.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append(m_level).append(": ").append(m_facility).append(": ").append(getFormattedMessage());
        return sb.toString();
    }

    public Instant getTimeStamp() {
        return m_timeStamp;
    }

    public LogLevel getLevel() {
        return m_level;
    }

    public boolean getNotify() {
        return m_notify;
    }

    public LogFacility getFacility() {
        return m_facility;
    }

    public StackTraceElement getOrigin() {
        return m_origin;
    }

    public Throwable getCause() {
        return m_cause;
    }

    public String getMessage() {
        return m_msg;
    }

    /**
     * Returns a clone so callers cannot alter the record's array; the empty case needs no copy.
     */
    public Object[] getParameters() {
        return m_params.length == 0 ? m_params : m_params.clone();
    }

    /**
     * With no parameters the template is returned as is, so a literal % needs no escaping;
     * otherwise it is formatted with Locale.ROOT. "%d items" with {"x"} throws an
     * IllegalFormatException subclass, and the raw template is returned.
     */
    public String getFormattedMessage() {
        if (m_params.length == 0) {
            return m_msg;
        }
        else {
            try {
                return String.format(Locale.ROOT, m_msg, m_params);
            }
            catch (IllegalFormatException ex) {
                return m_msg;
            }
        }
    }

    private final Instant m_timeStamp;
    private final LogLevel m_level;
    private final boolean m_notify;
    private final LogFacility m_facility;
    private final StackTraceElement m_origin;
    private final Throwable m_cause;
    private final String m_msg;
    private final Object[] m_params;
}

// end of file
