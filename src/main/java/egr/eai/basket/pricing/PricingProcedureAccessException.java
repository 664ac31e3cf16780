package egr.eai.basket.pricing;

/**
 * The concrete form of PricingProcedureDataException; handlers catching that class or
 * DatabaseException also receive this one.
 */
public class PricingProcedureAccessException extends PricingProcedureDataException
{
	private static final long serialVersionUID = -2960561254864559892L;

	/**
	 * @param msg the detail message. The detail message is saved for later retrieval by the
	 *			{@link #getMessage()} method.
	 */
    public PricingProcedureAccessException(String msg) {
		// A call with one string resolves to this constructor rather than the varargs one, and a
		// cause with one string resolves to the (Throwable, String) form.
		super(msg);
	}

	/**
	 * @param fmt the format string of the detail message. The detail message is saved for later
	 *			retrieval by the {@link #getMessage()} method.
	 * @param args optional arguments for the format.
	 */
    public PricingProcedureAccessException(String fmt, Object... args) {
		super(fmt, args);
	}

	/**
	 * @param cause the cause of this exception. This is saved for later retrieval by the
	 *			{@link #getCause()} method. (A null value is permitted, and indicates that the
	 *			cause is nonexistent or unknown.)
	 * @param msg the detail message. The detail message is saved for later retrieval by the
	 *			{@link #getMessage()} method.
	 */
    public PricingProcedureAccessException(Throwable cause, String msg) {
		super(cause, msg);
	}

	/**
	 * @param cause the cause of this exception. This is saved for later retrieval by the
	 *			{@link #getCause()} method. (A null value is permitted, and indicates that the
	 *			cause is nonexistent or unknown.)
	 * @param fmt the format string of the detail message. The detail message is saved for later
	 *			retrieval by the {@link #getMessage()} method.
	 * @param args optional arguments for the format.
	 */
    public PricingProcedureAccessException(Throwable cause, String fmt, Object... args) {
		super(cause, fmt, args);
	}

}
