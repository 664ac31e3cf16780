/*
 * Tests the plug-in manager's rules through a manager whose constructor registers a factory for
 * the type "test", reads the configs, checks dependencies and loads the default plug-ins. Each
 * test writes plugin.xml files under the plugins folder of a temporary root and builds an
 * Application on that root. It then checks which plug-ins exist and which are enabled or loaded.
 */
package egr.eai.fw.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.eai.fw.IApplication;
import egr.eai.fw.app.Application;
import egr.eai.http.IOFMLDataServer;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.server.IHttpServer;
import egr.eai.types.Version;
import egr.generic.Pair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the server's plug-in manager inherits (dependencies, versions, conflicts, load
 * modes, duplicate ids), run through a manager that starts the same way with a plug-in type of its
 * own; egr.eaisvr.ServerPluginTest loads a plug-in through the server's own manager.
 */
class PluginManagerTest {

    static final class TestPlugin extends Plugin {
        TestPlugin(PluginManager mng, Path cfgFile, String id) { super(mng, cfgFile, id); }
        /**
         * A plug-in whose id starts with "broken" fails loadImpl, which the first test expects to
         * leave it disabled.
         */
        @Override protected boolean loadImpl() { return !getPluginId().startsWith("broken"); }
        @Override protected void release() {}
        @Override public List<? extends IHttpServer> getHttpServers() { return List.of(); }
        @Override public IOFMLDataServer getOFMLDataServer() { return null; }
        @Override public ISimpleHttpServer getFileServer() { return null; }
        @Override public Path getSessionCacheDirectory(UUID sessionId) { return null; }
        @Override public Optional<List<Pair<String, String>>> sendMessage(UUID s, String m, List<Pair<String, String>> a) {
            return Optional.empty();
        }
    }

    static final class TestPluginManager extends PluginManager {
        TestPluginManager(IApplication app) {
            super(app);
            // Only the type "test" has a factory, so an entry of any other type yields no plug-in,
            // and getPlugin gives null for it.
            addFactory("test", new PluginFactory() {
                @Override protected Plugin create(PluginManager mng, Path cfgFile, String id) {
                    return new TestPlugin(mng, cfgFile, id);
                }
            });
            // Dependencies are checked only after every config is read, and default plug-ins load
            // only after that check.
            loadConfigs(false);
            checkDependencies();
            loadDefaultPlugins();
        }
    }

    @Test
    void loadsPluginsOfThePluginsFolderByTheirRules(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("plugins/a"));
        Files.createDirectories(root.resolve("plugins/b"));
        Files.writeString(root.resolve("plugins/a/plugin.xml"), """
            <plugins>
              <plugin id="base" type="test" version="1.5"/>
              <plugin id="newer" type="test" version="1.0"><dependencies><requires what="plugin:base" version="[2.0"/></dependencies></plugin>
              <plugin id="older" type="test" version="1.0"><dependencies><conflicts with="app:eaisvr" version="1.0]"/></dependencies></plugin>
              <plugin id="lazy" type="test" version="1.0" load="onDemand"><dependencies><requires what="plugin:base" version="[1.0,2.0)"/></dependencies></plugin>
              <plugin id="broken" type="test" version="1.0"/>
              <plugin id="other" type="unknown" version="1.0"/>
            </plugins>""");
        // The first file read keeps an ID.
        Files.writeString(root.resolve("plugins/b/plugin.xml"), "<plugin id=\"base\" type=\"test\" version=\"3.0\"/>");
        // base 1.5 loads. newer needs base from 2.0, so it is disabled. older conflicts with app
        // eaisvr up to and including 1.0, and the app is 1.0, so it is disabled. lazy needs base
        // in [1.0,2.0), which 1.5 meets, and loads on demand, so it is enabled but not loaded.
        // broken fails to load. other has no factory.
        PluginManager mng = new TestPluginManager(newApplication(root));

        assertEquals(List.of(root.resolve("plugins")), mng.getPluginSearchPath());
        assertTrue(mng.getPlugin("base").isLoaded());
        // 1.5 rather than 3.0 shows that the entry in folder a, not the one in folder b, holds the
        // id base.
        assertEquals(new Version(1, 5), mng.getPlugin("base").getPluginVersion());
        assertTrue(mng.getPlugin("lazy").isEnabled());
        assertFalse(mng.getPlugin("lazy").isLoaded());
        assertFalse(mng.getPlugin("newer").isEnabled());
        assertFalse(mng.getPlugin("older").isEnabled());
        assertFalse(mng.getPlugin("broken").isEnabled());
        assertNull(mng.getPlugin("other"));
        // Of the five plug-ins made, only base and lazy are enabled, which gives the count 2.
        assertEquals(2, mng.getPlugins(true).size());
    }

    /** A plug-in of a type that no factory knows is passed over whole; the entries after it load. */
    @Test
    void pluginsAfterOneOfAnUnknownTypeLoad(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("plugins/a"));
        Files.writeString(root.resolve("plugins/a/plugin.xml"), """
            <plugins>
              <plugin id="other" type="unknown" version="1.0"/>
              <plugin id="base" type="test" version="1.0"/>
            </plugins>""");
        PluginManager mng = new TestPluginManager(newApplication(root));

        assertNull(mng.getPlugin("other"));
        assertTrue(mng.getPlugin("base").isLoaded());
    }

    /**
     * Builds the application with US as the default locale and restores the previous default in
     * finally, even if construction throws.
     */
    private static IApplication newApplication(Path root) throws Exception {
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            // The application key eaisvr and version 1.0 are what the app:eaisvr conflict of
            // older, up to 1.0], matches.
            return new Application(root, "egr", "eaisvr", new Version(1, 0));
        } finally {
            Locale.setDefault(old);
        }
    }
}
