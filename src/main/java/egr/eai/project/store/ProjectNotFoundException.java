/*
 * Project store exception for a project that is not found; it offers only message constructors,
 * with no cause variant.
 */
package egr.eai.project.store;

public class ProjectNotFoundException extends ProjectStoreException {
    public ProjectNotFoundException(String msg) {super(msg);}

    public ProjectNotFoundException(String msg, Object...args) {super(msg, args);}

    private static final long serialVersionUID = 6261724255967696446L;
}
