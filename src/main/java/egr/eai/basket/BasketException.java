/*
 * Abstract base of the basket exceptions; its protected constructors pass the message, the
 * arguments and the cause on to EAIException, so instances come only from subclasses.
 */
package egr.eai.basket;

public abstract class BasketException extends egr.eai.exceptions.EAIException
{
	private static final long serialVersionUID = -9187648979649123657L;

	protected BasketException(String msg)
	{
		super(msg);
	}
	
	protected BasketException(String msg, Object... args)
	{
		super(msg, args);
	}
	
	protected BasketException(Throwable cause, String msg)
	{
		super(cause, msg);
	}
	
	protected BasketException(Throwable cause, String msg, Object... args)
	{
		super(cause, msg, args);
	}
}
