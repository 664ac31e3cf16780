/*
 * Project store exception for lock failures; its four constructors pass message, extra arguments
 * and cause straight to ProjectStoreException.
 */
package egr.eai.project.store;

public class ProjectLockException extends ProjectStoreException {
    public ProjectLockException(String msg) {super(msg);}

    public ProjectLockException(String msg, Object...args) {super(msg, args);}

    public ProjectLockException(Throwable cause, String msg) {super(cause, msg);}

    public ProjectLockException(Throwable cause, String msg, Object...args) {super(cause, msg, args);}

    private static final long serialVersionUID = 7600585031614463096L;
}
