/*
 * ProjectException subclass that declares only pass-through constructors, so catching it separates
 * this failure from other project errors.
 */
package egr.eai.project;

public class ProjectFileNotFoundException extends ProjectException {
    private static final long serialVersionUID = -7779187199031113970L;

    public ProjectFileNotFoundException(String msg) {
        super(msg);
    }

    /**
     * A call with no arguments after the format string still picks the plain msg constructor.
     */
    public ProjectFileNotFoundException(String msgFormat, Object... objs) {
        super(msgFormat, objs);
    }

    public ProjectFileNotFoundException(Throwable cause, String msg) {
        super(cause, msg);
    }

    public ProjectFileNotFoundException(Throwable cause, String msgFormat, Object... objs) {
        super(cause, msgFormat, objs);
    }
}
