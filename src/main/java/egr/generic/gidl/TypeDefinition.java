package egr.generic.gidl;

/**
 * Provides information about a named type.
 */
public interface TypeDefinition {

    /**
     * Gets the fully-qualified name of this type.
     *
     * @return the fully-qualified name.
     */
    public String getQName();

    /**
     * Gets the module name for this type. Top-level names are outside any
     * defined module and will return an empty string.
     *
     * @return the module name.
     */
    public String getModuleName();

    /**
     * Gets the simple name for this type, without any path prefix.
     *
     * @return the simple name.
     */
    public String getSimpleName();
}
