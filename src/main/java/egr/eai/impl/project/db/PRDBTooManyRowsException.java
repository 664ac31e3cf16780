/*
 * A data exception with a fixed message that marks itself as a logic error when constructed.
 */
package egr.eai.impl.project.db;

public class PRDBTooManyRowsException extends PRDBDataException {

	/** serialVersionUID */
	private static final long serialVersionUID = 204027096223605078L;

	public PRDBTooManyRowsException() {
		super("SQL query returned too many rows");
		setLogicError(true);
	}
}
