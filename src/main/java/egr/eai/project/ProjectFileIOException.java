/*
 * ProjectException subtype carrying nothing extra; its constructor set mirrors the base class one
 * for one.
 */
package egr.eai.project;

public class ProjectFileIOException extends ProjectException {
    private static final long serialVersionUID = 2476769916834749061L;

    public ProjectFileIOException(String msg) {
        super(msg);
    }

    public ProjectFileIOException(String msgFormat, Object... objs) {
        super(msgFormat, objs);
    }

    /**
     * Records the cause in the chain along with a fixed message.
     */
    public ProjectFileIOException(Throwable cause, String msg) {
        super(cause, msg);
    }

    public ProjectFileIOException(Throwable cause, String msgFormat, Object... objs) {
        super(cause, msgFormat, objs);
    }
}
