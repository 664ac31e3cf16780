package egr.eai.project.store;

import java.net.URI;
import java.nio.file.Path;
import java.util.Map;

/** Configuration parameters of the project store. */
public interface IProjectStoreConfigParams
{

    /**
     * Returns the configured OBK root.
     */
    public Path getOBKRoot();

    /** 
     * URI of the associated project database.
     */
    public URI getDatabaseURI();

    /**
     * Returns further store settings as string key/value pairs.
     */
    public Map<String, String> getProperties();

}
