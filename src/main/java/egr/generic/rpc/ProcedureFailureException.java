package egr.generic.rpc;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;

import java.util.Arrays;
import java.util.List;

/**
 * Exception returned by the callee when a procedure execution failed.
 */
public final class ProcedureFailureException extends RPCErrorException
{
    /** Standard Java serialization version UID. */
    private static final long serialVersionUID = -8425152759298454849L;


    private final ImmutableList<String> m_reason;


    /**
     * Creates a ProcedureFailureException deserialized from the input stream.
     *
     * @param dec  decoder providing access to the serialized object
     */
    public ProcedureFailureException (GDRDecoder dec) throws GDRDecodingException
    {
        // Read order is primary message, then the reason list, matching encode().
        super(dec.decodeString());
        m_reason = dec.decodeStringArray();
    }


    /**
     * Constructs a new RPC procedure failure exception from a simple error
     * message.
     *
     * @param cause  human-readable description of the error that occurred
     */
    public ProcedureFailureException (String cause)
    {
        super(cause);
        m_reason = Immutable.emptyList();
    }


    /**
     * Constructs a new RPC procedure failure exception from an exception
     * cause.
     *
     * @param cause  exception thrown during the procedure call execution
     */
    public ProcedureFailureException (Throwable cause)
    {
        // The primary message is the cause's toString(); the reason list covers only the causes
        // below it.
        super(cause.toString());
        m_reason = causeToStringArray(cause);
    }


    @Override
    public String getMessage ()
    {
        // Adds one "caused by:" line per reason to the primary message; with an empty list the
        // message is unchanged.
        String msg = super.getMessage();
        if (!m_reason.isEmpty())
        {
            final StringBuilder buf = new StringBuilder();
            buf.append(msg);
            for (final String reason : m_reason)
                buf.append('\n').append("    caused by: ").append(reason);
            msg = buf.toString();
        }
        return msg;
    }


    /**
     * Returns the top-level error message.
     *
     * @return  string giving a brief description of the error that occurred,
     *          according to the callee
     */
    public String getPrimaryMessage ()
    {
        return super.getMessage();
    }


    /**
     * Returns the immutable list of lower-level error messages.
     *
     * @return  immutable list of error messages (can be an empty list) giving
     *          additional information about the error that occurred
     */
    public List<String> getReason ()
    {
        return m_reason;
    }


    /**
     * Serializes the object into the stream provider.
     *
     * @param enc  data stream encoder
     */
    public void encode (GDREncoder enc) throws GDREncodingException
    {
        // Uses the primary message only, so the added lines are not duplicated when the decoding
        // constructor rebuilds them.
        enc.encodeString(super.getMessage());
        enc.encodeStringArray(m_reason);
    }


    public static ImmutableList<String> causeToStringArray (Throwable cause)
    {
        // Skips the top-level throwable because its text already forms the primary message.
        cause = cause.getCause();
        if (cause == null)
            return Immutable.emptyList();
        int len = 0;
        String reason[] = new String[4];
        do
        {
            final StringBuilder buf = new StringBuilder(64);
            buf.append(cause.getClass().getName());
            final String msg = cause.getMessage();
            cause = cause.getCause();
            // A message equal to the next cause's toString() is dropped, as with new
            // RuntimeException(cause), which adds nothing new.
            if ((msg != null) && ((cause == null) || !msg.equals(cause.toString())))
                buf.append(": ").append(msg);
            // Capacity grows 4, 8, 16, ...; only the first len slots are wrapped.
            if (reason.length == len)
                reason = Arrays.copyOf(reason, len << 1);
            reason[len++] = buf.toString();
        }
        while (cause != null);
        return Immutable.wrap(reason, len);
    }
}
