package egr.eai.basket;

/**
 * Indicates that a digest did not match the expected value.
 *
 */
public class DigestMismatchException extends BasketException
{
    /** The serial version UID. */
    private static final long serialVersionUID = -2780108049947198009L;



    //
    // Construction
    //

    /**
     * Initializes a new instance of the {@link DigestMismatchException} class using the specified message.
     *
     * @param   msg
     *          The error message.
     */
    public DigestMismatchException(final String msg)
    {
        super(msg);
    }

    /**
     * Initializes a new instance of the {@link DigestMismatchException} class using the specified message parameters.
     *
     * @param   msg
     *          Formatting template of the error message.
     *
     * @param   args
     *          Arguments of {@code msg}.
     */
    public DigestMismatchException(final String msg, final Object ... args)
    {
        // A message-only call selects the single-String constructor. A Throwable after msg becomes
        // a format argument, not the cause.
        super(msg, args);
    }

    /**
     * Initializes a new instance of the {@link DigestMismatchException} class using the specified inner
     * exception and message.
     *
     * @param   cause
     *          The inner exception to wrap.
     *
     * @param   msg
     *          The error message.
     */
    public DigestMismatchException(final Throwable cause, final String msg)
    {
        super(cause, msg);
    }

    /**
     * Initializes a new instance of the {@link DigestMismatchException} class using the specified inner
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
    public DigestMismatchException(final Throwable cause, final String msg, final Object ... args)
    {
        super(cause, msg, args);
    }



    //
    // Implementation: BasketException
    //

    /**
     * Gets a value indicating if this exception can be classified as a logic error.
     *
     * @return  Always {@code true}.
     */
    @Override
    public boolean isLogicError()
    {
        // A mismatch is always classified as a logic error.
        return true;
    }
}
