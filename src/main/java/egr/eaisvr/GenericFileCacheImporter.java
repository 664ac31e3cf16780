package egr.eaisvr;

import egr.eai.fw.fscache.IFileCache;
import egr.generic.Immutable;
import egr.generic.ImmutableSet;

import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cache importer for generic files. The import URI is derived from the digest
 * of the file content.
 * <p>
 * Supported attributes:
 * <ul>
 * <li>'suffix': extension of import file</li>
 * <li>'width','height': size of the image, if image</li>
 * </ul>
 */
final class GenericFileCacheImporter extends CacheImporter
{

    /**
     * Set of attribute names which this cache importer supports.
     */
    private static final ImmutableSet<String> SUPPORTED_ATTRS = Immutable.asSet(new String[]{
        "suffix", "width", "height"});

    /**
     * Constructor: set up a cache importer for the specified file and attributes.
     *
     * @param session session context.
     * @param import_ the file to import.
     * @param attrs metadata attributes.
     */
    GenericFileCacheImporter(Session session, Path import_, Map<String, String> attrs)
    {
        // Map order does not matter here, because the attributes do not affect the import URI.
        super(session, import_, attrs, HashMap::new);
    }

    @Override
    protected Set<String> getSupportedAttributes()
    {
        return SUPPORTED_ATTRS;
    }

    @Override
    protected URI getImportURI()
    {
        // The URI depends only on the content digest. Identical files with different attributes
        // therefore map to the same URI.
        return IFileCache.newImportURI(getDigest());
    }

}
