/*
 * Pass-through subclass of ProjectException that lets handlers catch this failure by type; it
 * mirrors the four base constructors exactly.
 */
package egr.eai.project;

public class ProjectInitializationException extends ProjectException {
    private static final long serialVersionUID = -7677033403077217071L;

    public ProjectInitializationException(String msg) {
        super(msg);
    }

    public ProjectInitializationException(String msgFormat, Object... objs) {
        super(msgFormat, objs);
    }

    public ProjectInitializationException(Throwable cause, String msg) {
        super(cause, msg);
    }

    /**
     * The cause leads the parameter list so the varargs cannot absorb it.
     */
    public ProjectInitializationException(Throwable cause, String msgFormat, Object... objs) {
        super(cause, msgFormat, objs);
    }
}
