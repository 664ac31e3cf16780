/*
 * Basket exception whose constructors only forward the message, the optional arguments and the
 * cause to BasketException, so callers can catch this case apart from the others.
 */
package egr.eai.basket;

public class ArticleInstantiationException extends BasketException
{
	private static final long serialVersionUID = -2484364428932431275L;

	public ArticleInstantiationException(String msg)
	{
		super(msg);
	}
	
	/**
	 * How the extra arguments are merged into the message is decided further up, in EAIException.
	 */
	public ArticleInstantiationException(String msg, Object... args)
	{
		super(msg, args);
	}
	
	public ArticleInstantiationException(Throwable cause, String msg)
	{
		super(cause, msg);
	}
	
	public ArticleInstantiationException(Throwable cause, String msg, Object... args)
	{
		super(cause, msg, args);
	}
}
