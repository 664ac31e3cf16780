package egr.eai.fapi;

/**
 * Database callback API.
 */
public interface IDatabaseCallbacks
{
    /**
     * While loading a scene file, this method is called to map a symbolic resource name to a physical file
     * name.
     *
     * @param resourceType the resource type
     * @param resourceName the logical resource name
     *
     * @return The physical resource name (may be {@code null} iff the resource is invalid or unknown)
     */
    String mapResourceCB(final DataCategory resourceType, final String resourceName);
}
