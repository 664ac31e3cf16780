/*
 * Extends PluginManager for the server. It registers a factory under "java" that builds JavaPlugin
 * instances, then loads configurations, checks dependencies and loads default plugins, in that
 * order. It also gives each plugin a subdirectory name taken from its plugin directory's name.
 * That name is made unique across plugins and stays fixed for each plugin id once computed.
 */
package egr.eaisvr;

import egr.eai.fw.plugin.Plugin;
import egr.eai.fw.plugin.PluginFactory;
import egr.eai.fw.plugin.PluginManager;
import egr.generic.NullArgumentException;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class ServerPluginManager extends PluginManager {

    private final EAIServer m_eaiServer;

    /**
     * Maps each plugin id to the subdirectory name already assigned to it.
     */
    private final ConcurrentHashMap<String, String> m_subdirNameMap =
                                        new ConcurrentHashMap<>();
    /**
     * Records every name handed out, suffixed or not, so no two plugin ids can get the same name.
     */
    private final Set<String> m_subdirNames =
                                        Collections.synchronizedSet(new HashSet<>());

    ServerPluginManager (EAIServer eaiServer) {
        super(eaiServer);
        m_eaiServer = eaiServer;

        // The factory is registered before the configurations are loaded, so it is available while
        // they load.
        addFactory("java", new Factory());

        // Load plugin configurations.
        loadConfigs(false);
        // Validate app. plugin dependencies.
        checkDependencies();
        // Load default plugins.
        loadDefaultPlugins();
    }

    EAIServer getEAIServer () {

        return m_eaiServer;
    }

    String getUniqueSubdirName (Plugin plugin) {

        // computeIfAbsent computes a name at most once per plugin id, atomically for that key;
        // later calls return the same name.
        return m_subdirNameMap.computeIfAbsent(plugin.getPluginId(),
                                                this::makeUniqueSubdirName);
    }

    // Returns the unique sub-directory name of the specified plug-in;
    // appends a numeric suffix to the plug-in directory name, but only
    // when there is a conflict.
    private String makeUniqueSubdirName (String pluginId) {

        Plugin plugin = getPlugin(pluginId);
        // If this throws inside computeIfAbsent, no mapping is stored, so a later call for the
        // same id tries again.
        if (plugin == null)
            throw new IllegalStateException("no registered plugin with id '"+pluginId+"'");

        String name = plugin.getPluginDirectory().getFileName().toString();
        // Example: three plugins whose directories are all named "foo" get "foo", "foo~1" and
        // "foo~2", in the order they first ask.
        if (!m_subdirNames.add(name)) {
            for (int suffix = 1; ; ++suffix) {
                String sfxName = name + '~' + suffix;
                if (m_subdirNames.add(sfxName)) {
                    name = sfxName;
                    break;
                }
            }
        }
        return name;
    }

    private final class Factory extends PluginFactory {

        @Override
        protected Plugin create (PluginManager pluginMng, Path cfgFile, String id) {

            if (pluginMng == null)
                throw new NullArgumentException("pluginMng");
            if (cfgFile == null)
                throw new NullArgumentException("cfgFile");
            if (id == null)
                throw new NullArgumentException("id");
            // The factory serves only the manager that created it, since JavaPlugin is bound to
            // this manager.
            if (pluginMng != ServerPluginManager.this)
                throw new IllegalArgumentException("pluginMng: wrong instance");

            return new JavaPlugin(ServerPluginManager.this, cfgFile, id);
        }

    } // Factory

}
