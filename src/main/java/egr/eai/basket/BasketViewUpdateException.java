package egr.eai.basket;

/**
 * Exception that is thrown when a basket view could not be updated or changed as requested.
 *
 * @see     BasketException
 */
public class BasketViewUpdateException extends BasketException
{
    /** The serial version UID. */
    private static final long serialVersionUID = 826777112933470192L;



    //
    // Construction
    //

    /**
     * Initializes a new instance of the {@link BasketViewUpdateException} class using the specified message.
     *
     * @param   msg
     *          The error message.
     */
    public BasketViewUpdateException(final String msg)
    {
        super(msg);
    }

    /**
     * Initializes a new instance of the {@link BasketViewUpdateException} class using the specified message parameters.
     *
     * @param   msg
     *          Formatting template of the error message.
     *
     * @param   args
     *          Arguments of {@code msg}.
     */
    public BasketViewUpdateException(final String msg, final Object ... args)
    {
        // A call with only a message selects the single-String constructor, not this one with
        // empty args. The cause must come first; a Throwable passed after msg becomes a format
        // argument, not the cause.
        super(msg, args);
    }

    /**
     * Initializes a new instance of the {@link BasketViewUpdateException} class using the specified inner
     * exception and message.
     *
     * @param   cause
     *          The inner exception to wrap.
     *
     * @param   msg
     *          The error message.
     */
    public BasketViewUpdateException(final Throwable cause, final String msg)
    {
        super(cause, msg);
    }

    /**
     * Initializes a new instance of the {@link BasketViewUpdateException} class using the specified inner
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
    public BasketViewUpdateException(final Throwable cause, final String msg, final Object ... args)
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
        // Every failure to update a view is reported as a logic error, whatever the cause.
        return true;
    }
}
