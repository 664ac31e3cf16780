/*
 * Concrete ProjectException with no fields or logic of its own, existing only as a separate
 * catchable type.
 */
package egr.eai.project;

public class InvalidProjectFileException extends ProjectException {
    /**
     * Pinned so serialized copies still deserialize after recompiles.
     */
    private static final long serialVersionUID = -4178217865978132800L;

    public InvalidProjectFileException(String msg) {
        super(msg);
    }

    public InvalidProjectFileException(String msgFormat, Object... objs) {
        super(msgFormat, objs);
    }

    /**
     * Keeps the cause in the exception chain.
     */
    public InvalidProjectFileException(Throwable cause, String msg) {
        super(cause, msg);
    }

    public InvalidProjectFileException(Throwable cause, String msgFormat, Object... objs) {
        super(cause, msgFormat, objs);
    }
}
