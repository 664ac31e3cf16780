/*
 * Basket exception with no logic of its own; its four constructors forward the message, the
 * arguments and the cause directly to BasketException.
 */
package egr.eai.basket;

public class BasketInitializationException extends BasketException
{
	private static final long serialVersionUID = 9124276604564882316L;

	public BasketInitializationException(String msg)
	{
		super(msg);
	}

	public BasketInitializationException(String msg, Object... args)
	{
		super(msg, args);
	}

	public BasketInitializationException(Throwable cause, String msg)
	{
		super(cause, msg);
	}

	public BasketInitializationException(Throwable cause, String msg, Object... args)
	{
		super(cause, msg, args);
	}
}
