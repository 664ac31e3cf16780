/*
 * Another catchable ProjectException variant; all four constructors delegate unchanged, so message
 * formatting and cause handling are left to EAIException.
 */
package egr.eai.project;

public class ProjectCacheIOException extends ProjectException {
    private static final long serialVersionUID = -7834717965027299226L;

    public ProjectCacheIOException(String msg) {
        super(msg);
    }

    /**
     * Used only when format arguments follow; a lone string goes to the msg overload.
     */
    public ProjectCacheIOException(String msgFormat, Object... objs) {
        super(msgFormat, objs);
    }

    public ProjectCacheIOException(Throwable cause, String msg) {
        super(cause, msg);
    }

    public ProjectCacheIOException(Throwable cause, String msgFormat, Object... objs) {
        super(cause, msgFormat, objs);
    }
}
