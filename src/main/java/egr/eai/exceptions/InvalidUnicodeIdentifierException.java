/*
 * ArgumentException naming parameter and identifier: parameter "key" with id "x y" gives "key:
 * invalid Unicode identifier: x y".
 */
package egr.eai.exceptions;

public class InvalidUnicodeIdentifierException extends ArgumentException
{

	public InvalidUnicodeIdentifierException(String paramName, String id)
	{
		super(paramName, "invalid Unicode identifier: %s", id);
	}

	private static final long serialVersionUID = -2731238246033591708L;

}
