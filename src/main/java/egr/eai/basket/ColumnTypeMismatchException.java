package egr.eai.basket;

/**
 * Thrown when an {@link IBasketColumn} does not have the expected {@link ColumnType}.
 *
 */
public class ColumnTypeMismatchException extends BasketException
{
    /** The serial version UID. */
    private static final long serialVersionUID = -2240753895137636762L;



    //
    // Construction
    //

    /**
     * Initializes a new instance of the {@link ColumnTypeMismatchException} class using the specified message.
     *
     * @param   msg
     *          The error message.
     */
    public ColumnTypeMismatchException(final String msg)
    {
        // isLogicError is not overridden here, so BasketException decides the classification.
        super(msg);
    }

    /**
     * Initializes a new instance of the {@link ColumnTypeMismatchException} class using the specified message parameters.
     *
     * @param   msg
     *          Formatting template of the error message.
     *
     * @param   args
     *          Arguments of {@code msg}.
     */
    public ColumnTypeMismatchException(final String msg, final Object ... args)
    {
        // A message-only call selects the single-String constructor. A Throwable given after msg
        // is a format argument, not the cause.
        super(msg, args);
    }

    /**
     * Initializes a new instance of the {@link ColumnTypeMismatchException} class using the specified inner
     * exception and message.
     *
     * @param   cause
     *          The inner exception to wrap.
     *
     * @param   msg
     *          The error message.
     */
    public ColumnTypeMismatchException(final Throwable cause, final String msg)
    {
        super(cause, msg);
    }

    /**
     * Initializes a new instance of the {@link ColumnTypeMismatchException} class using the specified inner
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
    public ColumnTypeMismatchException(final Throwable cause, final String msg, final Object ... args)
    {
        super(cause, msg, args);
    }
}
