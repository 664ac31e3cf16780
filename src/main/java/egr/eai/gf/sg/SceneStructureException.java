/*
 * Exception for this package that passes its message, any extra arguments and an optional cause
 * straight to GFException. The four constructors differ only in which of these they take.
 */
package egr.eai.gf.sg;

import egr.eai.gf.GFException;

public class SceneStructureException extends GFException
{
    private static final long serialVersionUID = -2771390471693325291L;



    public SceneStructureException(String msg) {
        super(msg);
    }

    public SceneStructureException(Throwable cause, String msg) {
        super(cause, msg);
    }

    public SceneStructureException(String msg, Object... args) {
        super(msg, args);
    }

    public SceneStructureException(Throwable cause, String msg, Object... args) {
        super(cause, msg, args);
    }
}
