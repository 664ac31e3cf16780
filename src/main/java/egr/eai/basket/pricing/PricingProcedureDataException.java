package egr.eai.basket.pricing;

import egr.eai.exceptions.DatabaseException;

/**
 * Abstract with protected constructors, so only subclasses such as PricingProcedureAccessException
 * can be thrown; it is the exception declared by PricingProcedureLoaderFactory.newInstance.
 */
public abstract class PricingProcedureDataException extends DatabaseException
{
	private static final long serialVersionUID = -8979939138463189128L;

	/**
	 * @param msg the detail message. The detail message is saved for later retrieval by the
	 *			{@link #getMessage()} method.
	 */
    protected PricingProcedureDataException(String msg) {
		// As in the subclasses, a single string binds here rather than to the varargs constructor.
		super(msg);
	}

	/**
	 * @param fmt the format string of the detail message. The detail message is saved for later
	 *			retrieval by the {@link #getMessage()} method.
	 * @param args optional arguments for the format.
	 */
    protected PricingProcedureDataException(String fmt, Object... args) {
		super(fmt, args);
	}

	/**
	 * @param cause the cause of this exception. This is saved for later retrieval by the
	 *			{@link #getCause()} method. (A null value is permitted, and indicates that the
	 *			cause is nonexistent or unknown.)
	 * @param msg the detail message. The detail message is saved for later retrieval by the
	 *			{@link #getMessage()} method.
	 */
    protected PricingProcedureDataException(Throwable cause, String msg) {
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
    protected PricingProcedureDataException(Throwable cause, String fmt, Object... args) {
		super(cause, fmt, args);
	}

}
