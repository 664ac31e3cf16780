/*
 * Abstract factory whose subclasses build a Plugin from a PluginManager, a data directory and a
 * module string.
 */
package egr.eai.fw.plugin;

import java.nio.file.Path;

public abstract class PluginFactory
{
    /**
     * Protected, so only subclasses can create instances.
     */
    protected PluginFactory()
    {
    }

    protected abstract Plugin create(PluginManager pluginManager, Path dataDir, String module);
}
