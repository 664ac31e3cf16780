/*
 * Exception type in the basket package that adds no state or behaviour; each of its four
 * constructors passes the message, any extra arguments and an optional cause straight to
 * BasketException.
 */
package egr.eai.basket;

public class ArticleDataNotFoundException extends BasketException
{
	/**
	 * A fixed stream identifier, so serialized instances stay readable as long as the class stays
	 * compatible.
	 */
	private static final long serialVersionUID = 7496595442035708363L;

	public ArticleDataNotFoundException(String msg)
	{
		super(msg);
	}
	
	public ArticleDataNotFoundException(String msg, Object... args)
	{
		super(msg, args);
	}
	
	public ArticleDataNotFoundException(Throwable cause, String msg)
	{
		super(cause, msg);
	}
	
	public ArticleDataNotFoundException(Throwable cause, String msg, Object... args)
	{
		super(cause, msg, args);
	}
}
