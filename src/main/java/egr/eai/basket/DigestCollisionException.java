package egr.eai.basket;

/**
 * Is thrown when a digest collision is detected.
 *
 */
public class DigestCollisionException extends BasketException
{
    /** The serial version UID. */
    private static final long serialVersionUID = -373306453703354L;


    /**
     * Initializes a new instance of the {@link DigestCollisionException} class using the specified message.
     *
     * @param   msg
     *          The error message.
     */
    public DigestCollisionException(final String msg)
    {
        super(msg);
    }

    /**
     * Initializes a new instance of the {@link DigestCollisionException} class using the specified message parameters.
     *
     * @param   msg
     *          Formatting template of the error message.
     *
     * @param   args
     *          Arguments of {@code msg}.
     */
    public DigestCollisionException(final String msg, final Object ... args)
    {
        // A message-only call selects the single-String constructor. The cause must come first; a
        // Throwable after msg is only a format argument.
        super(msg, args);
    }

    /**
     * Initializes a new instance of the {@link DigestCollisionException} class using the specified inner
     * exception and message.
     *
     * @param   cause
     *          The inner exception to wrap.
     *
     * @param   msg
     *          The error message.
     */
    public DigestCollisionException(final Throwable cause, final String msg)
    {
        super(cause, msg);
    }

    /**
     * Initializes a new instance of the {@link DigestCollisionException} class using the specified inner
     * exception and message parameters.
     *
     * @param   cause
     *          The inner exception to wrap.
     *
     * @param   msg
     *          The formatting template of the error message.
     *
     * @param   args
     *          The arguments of {@code msg}.
     */
    public DigestCollisionException(final Throwable cause, final String msg, final Object ... args)
    {
        super(cause, msg, args);
    }

    /**
     * Gets a value indicating if this exception can be classified as a logic error.
     *
     * @return  Always {@code true}.
     */
    @Override
    public boolean isLogicError()
    {
        // A collision is always classified as a logic error.
        return true;
    }
}
