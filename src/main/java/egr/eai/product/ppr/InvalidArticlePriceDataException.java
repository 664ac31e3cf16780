/*
 * Exception for article price data that is not valid, built on ProductException. Its constructors
 * take a plain message or a format pattern with arguments, optionally with a cause, and pass them
 * unchanged to the parent.
 */
package egr.eai.product.ppr;

import egr.eai.product.ProductException;

public class InvalidArticlePriceDataException extends ProductException
{
	private static final long serialVersionUID = -1091478682263137757L;

	public InvalidArticlePriceDataException(String msg) {
		super(msg);
	}

	public InvalidArticlePriceDataException(String fmt, Object ... args) {
		super(fmt, args);
	}

	public InvalidArticlePriceDataException(Throwable cause, String msg) {
		super(cause, msg);
	}

	public InvalidArticlePriceDataException(Throwable cause, String fmt, Object ... args) {
		super(cause, fmt, args);
	}
}
