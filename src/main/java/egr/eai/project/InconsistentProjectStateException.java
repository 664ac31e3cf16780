/*
 * A ProjectException subtype that adds no state or behavior, so handlers can catch this case on
 * its own; every constructor passes its arguments straight up.
 */
package egr.eai.project;

public class InconsistentProjectStateException extends ProjectException {
    private static final long serialVersionUID = -8639719195951765760L;

    public InconsistentProjectStateException(String msg) {
        super(msg);
    }

    /**
     * A call with a single string binds to the msg overload instead, because Java prefers
     * non-varargs overloads.
     */
    public InconsistentProjectStateException(String msgFormat, Object... objs) {
        super(msgFormat, objs);
    }

    public InconsistentProjectStateException(Throwable cause, String msg) {
        super(cause, msg);
    }

    public InconsistentProjectStateException(Throwable cause, String msgFormat, Object... objs) {
        super(cause, msgFormat, objs);
    }
}
