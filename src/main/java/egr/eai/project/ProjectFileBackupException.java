/*
 * Thin ProjectException subclass with no added behavior, told apart only by its type in catch
 * clauses.
 */
package egr.eai.project;

public class ProjectFileBackupException extends ProjectException {
    /**
     * An explicit serial version keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = -6003256566491266049L;

    public ProjectFileBackupException(String msg) {
        super(msg);
    }

    public ProjectFileBackupException(String msgFormat, Object... objs) {
        super(msgFormat, objs);
    }

    public ProjectFileBackupException(Throwable cause, String msg) {
        super(cause, msg);
    }

    public ProjectFileBackupException(Throwable cause, String msgFormat, Object... objs) {
        super(cause, msgFormat, objs);
    }
}
