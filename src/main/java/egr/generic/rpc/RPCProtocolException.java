package egr.generic.rpc;

/**
 * Exception that denotes a protocol violation.
 */
public final class RPCProtocolException
        extends RPCException {

    /** Serial version UID. */
    private static final long serialVersionUID = -6133122002424114702L;

    /**
     * Creates a new instance.
     *
     * @param   msg                 Error message.
     */
    public RPCProtocolException(String msg) {
        super(msg);
    }

    /**
     * Indicates that the operation cannot be restarted
     * in case of a retry.
     *
     * @return  <tt>false</tt>.
     */
    @Override
    public boolean isRecoverable() {
        // A protocol violation is never reported as recoverable, so a client must handle it rather
        // than ignore or retry it.
        return false;
    }
}
