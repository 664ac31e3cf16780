/*
 * Lists plugins, optionally including failed ones, looks one up by id, and gives the search path.
 */
package egr.eai.fw;

import java.nio.file.Path;
import java.util.List;

public interface IPluginManager
{
    List<Path> getPluginSearchPath();
    List<? extends IPluginProxy> getPlugins(final boolean includeErrors);
    IPluginProxy getPlugin(final String id);
}
