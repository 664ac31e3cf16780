package egr.generic.gidl;

/**
 * A <i>scope</i> holds named definitions. Modules and structured types are
 * scopes.
 */
public interface Scope {
    /**
     * Gets the fully-qualified name that identifies this scope. Top-level names
     * are outside any defined module and will return an empty string.
     *
     * @return the fully-qualified name.
     */
    String getQName();
}
