/*
 * ProjectException variant with no logic of its own; its four constructors hand the message,
 * format arguments or cause directly to the superclass.
 */
package egr.eai.project;

public class ProjectFileOpenException extends ProjectException {
    /**
     * A fixed serial version keeps serialization stable.
     */
    private static final long serialVersionUID = 6174380697387824649L;

    public ProjectFileOpenException(String msg) {
        super(msg);
    }

    public ProjectFileOpenException(String msgFormat, Object... objs) {
        super(msgFormat, objs);
    }

    public ProjectFileOpenException(Throwable cause, String msg) {
        super(cause, msg);
    }

    public ProjectFileOpenException(Throwable cause, String msgFormat, Object... objs) {
        super(cause, msgFormat, objs);
    }
}
