/*
 * Finds plugin.xml files in the subdirectories of a search path, reads each with a streaming XML
 * reader and creates plugins through factories registered per plugin type, keeping them in a map
 * keyed by plugin ID. Factories must be added with addFactory before loadConfigs for a plugin to
 * be created. With deferral on, entries whose type has no factory yet are kept and retried by
 * loadDeferredPluginConfigs. checkDependencies and loadDefaultPlugins then work on the loaded map,
 * which the package-scoped methods also iterate to release plugins, gather actions and merge menu
 * and tool bar specs.
 */
package egr.eai.fw.plugin;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.Action;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.IModule;
import egr.eai.fw.IPluginManager;
import egr.eai.fw.IPluginProxy;
import egr.eai.fw.IRegNode;
import egr.eai.fw.RegistryException;
import egr.eai.fw.app.MenuManager;
import egr.eai.fw.app.ToolBarManager;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.eai.util.xml.XML;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.SortedArrayMap;
import egr.generic.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.function.Predicate;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Installed plugin registry (one per application).
 */
public class PluginManager implements IPluginManager
{
    /**
     * Protected so only subclasses or same-package code create the manager; the non-null check
     * runs only when assertions are enabled.
     */
    protected PluginManager(IApplication app) {
        assert app != null;
        m_app = app;
    }

    /////////////////////////////////////////////////////////////
    //                  overrides: IPluginManager              //
    /////////////////////////////////////////////////////////////

    public List<Path> getPluginSearchPath()
    {
        // Computed once and cached, so registry or directory changes after the first call are not
        // seen.
        if (m_searchPath == null) {
            // Set before any work so that if an error escapes below, such as the AssertionError
            // for a relative root, later calls return an empty list instead of recomputing.
            m_searchPath = Immutable.emptyList(); // sanity
            List<Path> list = new ArrayList<>();

            // (1) collect search path from registry and the root plugins directory
            Path rootDir = m_app.getRootDir();
            // Relative root is rejected because the "plugins" directory is resolved against it.
            if (!rootDir.isAbsolute()) throw new AssertionError("app root dir not absolute");
            Path roaming = rootDir.resolve("plugins");

            // Both registry nodes are opened with the create flag set and closed in reverse order
            // by try-with-resources.
            try (
                IRegNode app = m_app.getRegistry().openLocalMachineAppModule("FW", true);
                IRegNode plugins = app.open("Plugins", true);
            )
            {
                // The value is split at File.pathSeparatorChar, so on Unix "/opt/a:/opt/b" yields
                // two entries.
                String str = plugins.get("SearchPath", "");
                if (!str.isEmpty()) {
                    for (String elem : Strings.gSplit(str, File.pathSeparatorChar, true)) {
                        try {
                            Path path = Paths.get(elem);

                            // Relative entries are logged and dropped; only absolute paths are
                            // kept.
                            if (path.isAbsolute()) {
                                list.add(path);
                            }
                            else {
                                log() .warn("SearchPath '%s' from registry node %s ignored because it is not absolute",
                                    path, plugins);
                            }
                        }
                        catch (InvalidPathException ex) {
                            // An entry that cannot form a path is logged and skipped, and the
                            // remaining entries are still processed.
                            log() .warn("SearchPath from registry node %s has invalid value '%s'",
                                plugins, elem);
                        }
                    }
                }
            }
            catch (RegistryException ex) {
                // A registry failure is logged only; entries added before it stay, and the root
                // plugins directory is still considered.
                log().errp(ex, "failed to fetch plugin search path");
            }

            // Appended last, so registry entries come first in the search order.
            if (Files.exists(roaming)) {
                list.add(roaming);
            }

            // (2) check for directories existence
            for (Iterator<Path> i = list.iterator(); i.hasNext();) {
                Path dir = i.next();
                // Entries that are missing or not directories are removed, including a root
                // "plugins" that exists as a plain file.
                if (!Files.isDirectory(dir)) {
                    log() .warn("plugin search path element '%s' doesn't exist or isn't a directory", dir);
                    i.remove();
                }
            }

            // (3) complete
            m_searchPath = Immutable.copy(list);
        }

        return m_searchPath;
    }


    /**
     * The array is sized for all plugins but wrapped with only the filled count; order follows the
     * map's sorted ID order.
     */
    public List<? extends IPluginProxy> getPlugins(boolean enabledOnly)
    {
        Plugin[] array = new Plugin[m_plugins.size()];
        int size = 0;

        for (Plugin p : m_plugins.values()) {
            if (!enabledOnly || p.isEnabled()) {
                array[size++] = p;
            }
        }

        return Immutable.wrap(array, size);
    }


    @Override
    public Plugin getPlugin(String pluginId)
    {
        // Null or empty IDs throw; an unknown ID returns null.
        if (pluginId == null)    throw new NullArgumentException("pluginId");
        if (pluginId.isEmpty())  throw new IllegalArgumentException("pluginId: empty");

        return m_plugins.get(pluginId);
    }


    /////////////////////////////////////////////////////////////
    //                protected interface                      //
    /////////////////////////////////////////////////////////////

    protected final void addFactory(String type, PluginFactory factory)
    {
        if (type == null)     throw new NullArgumentException("type");
        if (factory == null)  throw new NullArgumentException("factory");

        // A second factory for the same type replaces the first.
        m_factories.put(type, factory);
    }


    protected final PluginFactory getFactory(String type)
    {
        if (type == null)  throw new NullArgumentException("type");
        // Null means no factory for this type; loadPluginConfig treats that as an unknown type.
        return m_factories.get(type);
    }


    protected final void loadConfigs(boolean defer)
    {
        for (Path cfgFile : this.findPluginConfigFiles()) {
            // The cancel predicate is always false, so every plugin element in each file is read.
            for (PluginInfo i : this.loadPluginConfigs(cfgFile, id -> false, defer)) {
                // A null plugin means its type had no factory; such entries are kept only when
                // deferring, otherwise dropped after the warning.
                if (i.plugin != null)
                    m_plugins.put(i.id, i.plugin);
                else if (defer)
                    m_deferredPlugins.add(i);
            }
        }
    }


    /**
     * Returns how many deferred plugins were created in this call; entries whose type still has no
     * factory stay queued for another call.
     */
    protected final int loadDeferredPluginConfigs()
    {
        int loaded = 0;
        ListIterator<PluginInfo> iter = m_deferredPlugins.listIterator();

        while (iter.hasNext()) {
            PluginInfo i = iter.next();
            // Re-reads the whole file but cancels every other ID, so only the deferred entry is
            // parsed; defer is false, so an unknown type is logged now.
            Iterator<PluginInfo> tmp = this.loadPluginConfigs(
                i.cfgFile, ((String id) -> !id.equals(i.id)), false).iterator();

            if (tmp.hasNext()) {
                PluginInfo j = tmp.next();
                // Every other ID in the file is skipped, so at most one entry comes back.
                assert !tmp.hasNext();

                if (j.plugin != null) {
                    m_plugins.put(j.id, j.plugin);
                    // Removed through the iterator so the list can change while it is being
                    // walked.
                    iter .remove(); ++loaded;
                }
            }
        }

        return loaded;
    }


    /**
     * First settles dependencies on non-plugin object classes, repeating until no enabled plugin
     * reports a change; then repeats prerequisite passes until stable, then conflict passes until
     * stable, and redoes both while either changed anything.
     */
    protected final void checkDependencies()
    {
        // All dependency classes except Plugin, which the second phase handles.
        Flags DepObjClassAll = Plugin.DepObjClass.All.reset(Plugin.DepObjClass.Plugin);
        Collection<Plugin> plugins = m_plugins.values();
        boolean modified = true;

        // check plugin vs other dependency objects
        while (modified) {
            modified = false;

            for (Plugin p : plugins) {
                if (p.isEnabled()) {
                    // In this phase conflicts are checked only when the prerequisite check
                    // reported no change for that plugin in the same pass.
                    if (p.checkPrerequisites(DepObjClassAll))
                        modified = true;
                    else if (p.checkConflicts(DepObjClassAll))
                        modified = true;
                }
            }
        }

        // check plugin vs plugin dependencies
        for (modified = true;  modified;) {
            modified = false;

            for (boolean moved = true;  moved;) {
                moved = false;

                for (Plugin p : plugins) {
                    if (p.isEnabled() && p.checkPrerequisites(Plugin.DepObjClass.Plugin.flags())) {
                        moved    = true;
                        modified = true;
                    }
                }
            }

            for (boolean moved = true;  moved;) {
                moved = false;

                for (Plugin p : plugins) {
                    if (p.isEnabled() && p.checkConflicts(Plugin.DepObjClass.Plugin.flags())) {
                        moved    = true;
                        modified = true;
                    }
                }
            }
        }
    }


    protected final void loadDefaultPlugins()
    {
        for (Plugin p : m_plugins.values()) {
            // Only enabled plugins whose load mode is AtStartup are loaded here.
            if (p.isEnabled() && p.getLoadMode() == Plugin.LoadMode.AtStartup)
                p.loadAtStartup();
        }
    }


    /////////////////////////////////////////////////////////////
    //                package-scoped methods                   //
    /////////////////////////////////////////////////////////////

    final IApplication getApp() {
        return m_app;
    }


    final void releasePlugins()
    {
        for (Plugin p : m_plugins.values()) {
            // Only loaded plugins are released; others are left alone.
            if (p.isLoaded())
                p.release();
        }
    }


    final List<Plugin> getPlugins() {
        // Snapshot of all plugins, disabled ones included.
        return Immutable.copy(m_plugins.values());
    }


    final List<Action> getActions()
    {
        ArrayList<Action> actions = new ArrayList<>();

        for (Plugin p : m_plugins.values()) {
            // Actions come from every plugin, enabled or not, into a new mutable list.
            actions .addAll(p.getActions());
        }

        return actions;
    }


    final void updateActionState()
    {
        IModule mod = m_app.getActiveModule();
        // An empty key stands for "no active module" when none is active.
        String modId = mod != null ? mod.getModuleKey() : "";

        for (Plugin p : m_plugins.values()) {
            if (p.isEnabled())
                p.updateActionState(modId);
        }
    }


    final void mergeMenus(MenuManager mgr)
    {
        for (Plugin p : m_plugins.values()) {
            Element menu = p.getMenuSpec();
            if (menu != null)
                mgr.mergeMenus(p.getConfigFile(), menu);
        }
    }


    final void mergeToolBars(ToolBarManager mgr)
    {
        for (Plugin p : m_plugins.values()) {
            Element toolBar = p.getToolBarSpec();
            if (toolBar != null)
                mgr.mergeToolBars(p.getConfigFile(), toolBar);
        }
    }


    final Path getPluginDirectory(String id)
    {
        Plugin p = m_plugins.get(id);
        // Null for an unknown ID or a disabled plugin.
        return p != null && p.isEnabled() ? p.getPluginDirectory() : null;
    }


    final Element getDocumentElement()
    {
        // The DOM document is created on first use with a "plugin" root element; later calls
        // return that same root.
        Document doc = m_doc;
        Element elem;

        if (doc != null) {
            elem = doc.getDocumentElement();
        }
        else {
            doc  = XML.newDOMDocument();
            elem = doc.createElement("plugin"); doc.appendChild(elem);
            m_doc = doc;
        }

        return elem;
    }


    /////////////////////////////////////////////////////////////
    //                 private implementation                  //
    /////////////////////////////////////////////////////////////

    private ILogger log() {
        // Looked up on each call rather than cached.
        return Logger.get(m_app, LOG_FACILITY.get());
    }


    private List<Path> findPluginConfigFiles()
    {
        List<Path> searchPath = this.getPluginSearchPath();

        switch (searchPath.size()) {
            // With no directories the result is empty; with one, that directory's list is returned
            // without being copied into a new list.
            case 0 : return Immutable.emptyList();
            case 1 : return findPluginConfigFiles(searchPath.get(0));
        }

        ArrayList<Path> list = new ArrayList<>();

        for (Path p : searchPath) {
            // Directories are concatenated in search path order, each already sorted.
            list .addAll(findPluginConfigFiles(p));
        }

        return list;
    }


    private List<Path> findPluginConfigFiles(Path searchPath)
    {
        ArrayList<Pair<String,Path>> files = new ArrayList<>();
        // Only subdirectories are scanned, and only a regular file named plugin.xml directly
        // inside one counts.
        DirectoryStream.Filter<Path> filter = (dir -> Files.isDirectory(dir));

        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(searchPath, filter)) {
            for (Path dir : dirs) {
                Path cfgPath = dir.resolve("plugin.xml");

                if (Files.isRegularFile(cfgPath)) {
                    // The lowercased folder name serves only as the sort key, so "Beta" and
                    // "alpha" sort as "alpha", "beta".
                    String pluginId = Strings.gToLower(dir.getFileName().toString());
                    files.add (new Pair<>(pluginId, cfgPath));
                }
            }
        }
        catch (IOException ex) {
            // On an I/O error the files found so far are still sorted and returned.
            Notification.error(log(), ex, i18n("I/O error reading plugin directory"));
        }

        Collections.sort(files, ((Pair<String,Path> p1, Pair<String,Path> p2)
            -> p1.getFirst().compareTo(p2.getFirst())));

        return Immutable.map(files, (Pair<String,Path> p) -> p.getSecond());
    }


    /**
     * Returns the entries parsed from one file; on any error it notifies and returns what was
     * parsed before the failure, so plugins created earlier in the file are still returned.
     */
    private Collection<PluginInfo> loadPluginConfigs(
        final Path cfgPath, final Predicate<String> cancel, final boolean defer)
    {
        final Map<String,PluginInfo> map = new SortedArrayMap<>(2);
        final String filename = cfgPath.toString();
        // Stays false until the file is open, so the message tells an open failure from a read
        // failure.
        boolean ioerror = false;

        try (InputStream in = Files.newInputStream(cfgPath))
        {
            // file is open: further I/O errors are read errors
            ioerror = true;
            XMLStreamReader r = XML.newXMLStreamReader(filename, in);

            boolean foundRoot = false;
            // Runs until END_DOCUMENT; only one root element is allowed, and other events such as
            // comments are ignored.
            do {
                switch (r.next()) {
                    case XMLStreamConstants.START_ELEMENT:
                        if (foundRoot)
                            throw XML.newSchemaException(r, "multiple document elements");

                        switch (r.getLocalName()) {
                            case "plugins" :
                                // The nested reader consumes the root's children up to the root's
                                // end tag.
                                this.loadPluginConfigs(cfgPath, r, cancel, defer, map);
                                break;
                            case "plugin" :
                                // plugin.xml with a single top element instead of plugins
                                this.loadPluginConfig(cfgPath, r, cancel, defer, map);
                                break;
                            default :
                                throw XML.newSchemaException(r, "invalid document element");
                        }

                        foundRoot = true;
                        break;

                    case XMLStreamConstants.END_DOCUMENT :
                        if (!foundRoot)
                            throw XML.newSchemaException(r, "no document element");
                        return map.values();
                }
            }
            while (true);
        }
        catch (IOException ex) {
            Notification.error(log(), ex, ioerror
                ? i18n("I/O error reading %1.")           .arg(filename)
                : i18n("Failed to open %1 for reading.").arg(filename));
        }
        catch (XMLStreamException | XMLSchemaException ex) {
            Notification.error(log(), i18n("Failed to read %1: %2").arg(filename, ex.toString()));
        }

        return map.values();
    }


    /**
     * Each plugin child is loaded in turn; unknown children are logged with their line and
     * skipped, so the rest of the file still loads.
     */
    private void loadPluginConfigs(
        final Path filepath, final XMLStreamReader r, final Predicate<String> cancel,
        final boolean defer, final Map<String,PluginInfo> map)
        throws XMLStreamException, XMLSchemaException
    {
        String name;

        while ((name = XML.readNextStartElementTag(r)) != null) {
            switch (name) {
                case "plugin" :
                    this.loadPluginConfig(filepath, r, cancel, defer, map);
                    break;
                default :
                    Location loc = r.getLocation();
                    log() .warn("%s[%d]: unknown element <%s>",
                        loc.getSystemId(), loc.getLineNumber(), r.getLocalName());
                    XML.skipElement(r);
            }
        }
    }


    private void loadPluginConfig(
        final Path filepath, final XMLStreamReader r, final Predicate<String> cancel,
        final boolean defer, final Map<String,PluginInfo> map)
        throws XMLStreamException, XMLSchemaException
    {
        String id = XML.getAttribute(r, "id");

        // The cancel test comes first, so skipped IDs are not checked for duplicates.
        if (cancel.test(id)) {
            XML.skipElement(r); return;
        }

        // A duplicate ID within one file throws, which stops reading the rest of that file.
        if (map.containsKey(id)) {
            throw XML.newSchemaException(r, "duplicate plugin ID '%s'", id);
        }

        // The same ID already created from an earlier file is rejected.
        Plugin plugin = m_plugins.get(id);
        if (plugin != null) {
            throw XML.newSchemaException(
                r, "plugin with ID '%s' already loaded from %s", id, plugin.getConfigFile());
        }

        for (PluginInfo i : m_deferredPlugins) {
            // A deferred entry from the same file is allowed, because loadDeferredPluginConfigs
            // re-reads that very file.
            if (i.id.equals(id) && !i.cfgFile.equals(filepath)) {
                throw XML.newSchemaException(
                    r, "plugin with ID '%s' already found in %s", id, i.cfgFile);
            }
        }

        String type = XML.getAttribute(r, "type");
        PluginFactory factory = this.getFactory(type);

        if (factory != null) {
            plugin = factory.create(this, filepath, id);
            // The new plugin reads its own element from the reader; without a factory the element
            // is skipped below.
            plugin.loadConfig(r);
        }
        else if (!defer) {
            // Unknown types are warned about only when not deferring; deferred ones are retried
            // silently.
            Location loc = r.getLocation();
            log() .warn("%s[%d]: '%s' is not a known plugin type",
                loc.getSystemId(), loc.getLineNumber(), type);
        }
        if (factory == null) {
            XML.skipElement(r);
        }

        // Recorded even with a null plugin so the caller can queue it for deferral.
        map.put (id, new PluginInfo(id, type, filepath, plugin));
    }


    private static MsgStr i18n(String template) {
        return Translator.i18n(PluginManager.class, template);
    }


    private final static class PluginInfo
    {
        /**
         * Plugin may be null when no factory existed for the type.
         */
        PluginInfo(String id, String type, Path cfgFile, Plugin plugin)
        {
            assert id != null;
            assert type != null;
            assert cfgFile != null;

            this.id      = id;
            this.type    = type;
            this.cfgFile = cfgFile;
            this.plugin  = plugin;
        }

        final String id, type;
        final Path cfgFile;
        final Plugin plugin;
    }


    ////////////////////////////////////////////////////////////////////////////
    //                               fields                                   //
    // ------------------------------------------------------------------------
    private final  IApplication m_app;
    /**
     * Loaded plugins keyed by ID; all iterations here follow sorted ID order.
     */
    private final  SortedMap<String,Plugin> m_plugins = new SortedArrayMap<>();
    // m_searchPath: created lazily:
    private        ImmutableList<Path> m_searchPath;
    /**
     * Factories keyed by plugin type string.
     */
    private final  Map<String,PluginFactory> m_factories = new SortedArrayMap<>(2);
    /**
     * Entries seen without a factory, waiting for loadDeferredPluginConfigs.
     */
    private final  ArrayList<PluginInfo> m_deferredPlugins = new ArrayList<>();
    /**
     * Created on demand by getDocumentElement.
     */
    private       Document m_doc;
}
