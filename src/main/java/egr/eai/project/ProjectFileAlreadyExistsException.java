/*
 * Separate ProjectException subtype that callers can catch on its own; it stores nothing, and each
 * constructor just relays the message, format arguments and cause.
 */
package egr.eai.project;

public class ProjectFileAlreadyExistsException extends ProjectException {
    private static final long serialVersionUID = 1891318677765005089L;

    public ProjectFileAlreadyExistsException(String msg) {
        super(msg);
    }

    public ProjectFileAlreadyExistsException(String msgFormat, Object... objs) {
        super(msgFormat, objs);
    }

    public ProjectFileAlreadyExistsException(Throwable cause, String msg) {
        super(cause, msg);
    }

    /**
     * The cause comes first so the varargs cannot take it as a format argument.
     */
    public ProjectFileAlreadyExistsException(Throwable cause, String msgFormat, Object... objs) {
        super(cause, msgFormat, objs);
    }
}
