/*
 * Checked exception for unit formatting failures, carrying an optional message; callers must catch
 * or declare it.
 */
package egr.eai.gf;

public class UnitFormatException extends Exception {
    private static final long serialVersionUID = 6329343120493828362L;

    public UnitFormatException() {
        super();
    } /* UnitFormatException() */

    public UnitFormatException(String msg) {
        super(msg);
    } /* UnitFormatException() */

} /* class UnitFormatException */
