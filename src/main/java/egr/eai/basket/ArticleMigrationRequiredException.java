/*
 * Basket exception with no fields or logic of its own; its four constructors forward the message,
 * the arguments and the cause unchanged to BasketException.
 */
package egr.eai.basket;

public class ArticleMigrationRequiredException extends BasketException
{
	/**
	 * A fixed value, so Java serialization does not derive the identifier from the class
	 * structure.
	 */
	private static final long serialVersionUID = 4163488826293806257L;

	public ArticleMigrationRequiredException(String msg)
	{
		super(msg);
	}

	public ArticleMigrationRequiredException(String msg, Object... args)
	{
		super(msg, args);
	}

	public ArticleMigrationRequiredException(Throwable cause, String msg)
	{
		super(cause, msg);
	}

	public ArticleMigrationRequiredException(Throwable cause, String msg, Object... args)
	{
		super(cause, msg, args);
	}
}
