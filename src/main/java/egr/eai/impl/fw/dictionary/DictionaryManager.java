/*
 * Provides hyphenators and spell-check dictionaries per language from files under a dictionary
 * directory. Construction reads 'dictionaries.cfg' once and records, for each language, the
 * resource names to load. The pattern and dictionary data themselves are loaded lazily on first
 * request and cached; a load that returns null is cached as well. A resource is either a relative
 * path or an 'archive!/entry' reference into a ZIP file, and it may not climb out of the directory
 * through '..'. Load errors are logged rather than thrown, so callers get null for a language that
 * is unconfigured or failed to load.
 */
package egr.eai.impl.fw.dictionary;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.dictionary.DictionaryManagerFactory;
import egr.eai.fw.dictionary.IDictionary;
import egr.eai.fw.dictionary.IDictionaryManager;
import egr.eai.fw.dictionary.IHyphenator;
import egr.eai.fw.dictionary.ResourceNotFoundException;
import egr.eai.util.Logger;
import egr.epr.LanguageTag;
import egr.generic.ConfigFile;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;
import egr.generic.Util;
import egr.hunspell.Dictionary;
import egr.hunspell.SpellResult;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class DictionaryManager implements IDictionaryManager
{

    private final IApplication m_app;
    private final Path m_dictDir;

    // these two maps are populated by 'loadConfiguration()'
    private final LanguageMap<HyphenatorData> m_hyphenators;
    private final LanguageMap<DictionaryData> m_dictionaries;

    /**
     * Private, so instances come only from Factory. The configuration is read eagerly here, and
     * any problem with it leaves the manager without languages instead of failing construction.
     */
    private DictionaryManager(IApplication app, Path dictDir)
    {
        if (app == null)
            throw new NullArgumentException("app");
        if (dictDir == null)
            throw new NullArgumentException("dictDir");
        m_app = app;
        m_dictDir = dictDir;
        m_hyphenators = new LanguageMap<>();
        m_dictionaries = new LanguageMap<>();
        this.loadConfiguration();
    }

    @Override
    public IHyphenator getHyphenator(LanguageTag lang)
    {
        // The first request for a language loads its patterns. Null means the language has no
        // entry or its load failed.
        HyphenatorData hyphData = m_hyphenators.lookup(lang);
        return hyphData != null ? hyphData.getHyphenator() : null;
    }

    @Override
    public IDictionary getDictionary(LanguageTag lang)
    {
        DictionaryData dictData = m_dictionaries.lookup(lang);
        if (dictData == null)
            return null;
        final Dictionary dict = dictData.getDictionary();
        // the dictionary could not be loaded
        if (dict == null)
            return null;
        // Each call creates a new wrapper around the shared, cached Dictionary.
        return new IDictionary()
            {
                @Override
                public boolean contains(char[] cBuf, int offset, int count)
                {
                    // spell receives an end position, offset + count, not a length. A word counts
                    // as known when spell returns a result that is not marked forbidden.
                    SpellResult result = dict.spell(cBuf, offset, offset + count);
                    return result != null && !result.forbidden;
                }
            };
    }

    private ILogger log()
    {
        return Logger.get(m_app, LOG_FACILITY.get());
    }

    private void loadConfiguration()
    {
        Path configFile = m_dictDir.resolve("dictionaries.cfg");
        // A missing file is only a warning and leaves both maps empty.
        if (!Files.exists(configFile)) {
            this.log().warn("dictionary configuration file '%s' not found", configFile);
            return;
        }
        DictionaryConfiguration configuration = new DictionaryConfiguration();
        // Entries are copied into the maps only after load succeeds, so a malformed or unreadable
        // file leaves both maps empty rather than half-filled.
        try {
            configuration.load(configFile);
        } catch (ConfigFile.FormatException e) {
            this.log().err(e, "invalid dictionary configuration");
            return;
        } catch (IOException e) {
            this.log().err(e, "failed to read dictionary configuration");
            return;
        }
        for (Map.Entry<LanguageTag, String> hyphEntry : configuration.getHyphenationEntries().entrySet()) {
            LanguageTag lang = hyphEntry.getKey();
            String resName = hyphEntry.getValue();
            m_hyphenators.put(lang, new HyphenatorData(lang, resName));
        }
        LanguageMap<List<String>> dictLangMap = configuration.getDictionaryEntries();
        // Dictionaries are keyed by the affix entries. The configuration has already checked that
        // each affix entry has matching '.dic' entries, so dictResNames is not null here.
        for (Map.Entry<LanguageTag, String> affEntry : configuration.getAffixEntries().entrySet()) {
            LanguageTag lang = affEntry.getKey();
            String affResName = affEntry.getValue();
            List<String> dictResNames = dictLangMap.get(lang);
            m_dictionaries.put(lang, new DictionaryData(lang, affResName, dictResNames));
        }
    }

    private HyphenationTree loadHyphenator(LanguageTag lang, String resName)
    {
        // Read errors are logged and turn into a null result, and try-with-resources closes the
        // stream on either path.
        try (InputStream inStream = this.openResource(resName)) {
            HyphenationTree hyphenator = new HyphenationTree();
            hyphenator.loadPatterns(inStream);
            return hyphenator;
        } catch (IOException e) {
            this.log().err(e, "failed to load hyphenation patterns for language '%s'", lang);
            return null;
        }
    }

    private Dictionary loadDictionary(LanguageTag lang, String affResName, List<String> dictResNames)
    {
        // The dictionary streams are closed before the affix stream, the reverse of the order they
        // were opened. If opening the dictionary streams fails, the affix stream is still closed.
        // A ParseException from the Dictionary constructor is also logged and yields null.
        try (@SuppressWarnings("resource")
                InputStream affStream = this.openResource(affResName);
                InputStreamList dictStreams = this.openResources(dictResNames)) {
            return new Dictionary(affStream, dictStreams, true, true);
        } catch (IOException | ParseException e) {
            this.log().err(e, "failed to load dictionary for language '%s'", lang);
            return null;
        }
    }

    private InputStream openResource(String resName) throws IOException
    {
        // Splits the name at the first '!/'. Without a separator the whole name is a file path;
        // otherwise the part before it names a ZIP file and the part after it names an entry. For
        // 'de.zip!/de_DE.dic' the index is 6, so the archive is 'de.zip' under the dictionary
        // directory and the entry is 'de_DE.dic'.
        int separatorIndex = resName.indexOf("!/");
        if (separatorIndex == -1)
            separatorIndex = resName.length();
        Path path = m_dictDir.resolve(this.getRelativePath(resName, 0, separatorIndex));
        if (separatorIndex == resName.length()) {
            try {
                return Files.newInputStream(path);
            } catch (FileNotFoundException | NoSuchFileException e) {
                throw new ResourceNotFoundException(resName, "file not found");
            }
        } else {
            if (!Files.isRegularFile(path))
                throw new ResourceNotFoundException(resName, "(ZIP) file not found");
            // The ZipFile must stay open while the entry is read. The returned stream owns it and
            // closes it on close, and closing a ZipFile also closes the entry streams opened from
            // it.
            final ZipFile file = new ZipFile(path.toString(), StandardCharsets.US_ASCII);
            ZipEntry entry = file.getEntry(resName.substring(separatorIndex + 2));
            if (entry == null) {
                // Closed here because no returned stream will take ownership of it.
                file.close();
                throw new ResourceNotFoundException(resName, "ZIP entry not found");
            }
            InputStream entryStream = file.getInputStream(entry);
            return new FilterInputStream(entryStream) {
                @Override
                public void close() throws IOException
                {
                    file.close();
                }
            };
        }
    }

    /**
     * Opens the resources in list order. On any throwable, the close of the streams opened so far
     * is handed to Util.gCatchAll and the error is rethrown, so a partly filled list never reaches
     * the caller.
     */
    private InputStreamList openResources(List<String> resNames) throws IOException
    {
        InputStreamList resStreams = new InputStreamList();
        try {
            for (String resName : resNames) {
                InputStream resStream = this.openResource(resName);
                resStreams.add(resStream);
            }
        } catch (Throwable e) {
            Util.gCatchAll(e, resStreams::close);
            throw e;
        }
        return resStreams;
    }

    /**
     * Keeps a resource name inside the dictionary directory. The substring is parsed with the
     * directory's file system and absolute paths are refused. After normalization, the path may
     * not be empty or begin with '..'; for example, 'a/../../x' normalizes to '../x' and is
     * rejected. Unparsable names also become ResourceNotFoundException.
     */
    private Path getRelativePath(String name, int beginIndex, int endIndex) throws ResourceNotFoundException
    {
        try {
            Path relPath = m_dictDir.getFileSystem().getPath(name.substring(beginIndex, endIndex));
            if (relPath.isAbsolute())
                throw new ResourceNotFoundException(name, "path must not be absolute");
            Path normalizedRelPath = relPath.normalize();
            if (normalizedRelPath.getNameCount() == 0)
                throw new ResourceNotFoundException(name, "empty path after normalization");
            Path firstRelPathComp = normalizedRelPath.getName(0);
            if (firstRelPathComp.toString().equals(".."))
                throw new ResourceNotFoundException(name, "normalized path must not start with '..'");
            return normalizedRelPath;
        } catch (InvalidPathException e) {
            throw new ResourceNotFoundException(name, "invalid path");
        }
    }

    /**
     * Holds one language's pattern resource name and the hyphenator loaded from it.
     */
    private final class HyphenatorData
    {

        private final LanguageTag m_language;
        private final String m_hyphResName;

        private HyphenationTree m_hyphenator;
        private volatile boolean m_loaded;

        HyphenatorData(LanguageTag lang, String hyphResName)
        {
            m_language = lang;
            m_hyphResName = hyphResName;
        }

        HyphenationTree getHyphenator()
        {
            // Double-checked locking. m_loaded is volatile and is set only after m_hyphenator is
            // assigned, so a thread that sees true also sees the hyphenator. A load that returned
            // null also sets the flag and is never retried.
            if (!m_loaded) {
                synchronized (this) {
                    if (!m_loaded) {
                        m_hyphenator = loadHyphenator(m_language, m_hyphResName);
                        m_loaded = true;
                    }
                }
            }
            return m_hyphenator;
        }

    }

    private final class DictionaryData
    {

        private final LanguageTag m_language;
        private final String m_affResName;
        private final List<String> m_dictResNames;

        private Dictionary m_dictionary;
        private volatile boolean m_loaded;

        DictionaryData(LanguageTag lang, String affResName, List<String> dictResNames)
        {
            m_language = lang;
            m_affResName = affResName;
            m_dictResNames = dictResNames;
        }

        /**
         * Uses the same lazy loading as HyphenatorData.getHyphenator, and likewise caches a null
         * dictionary after a failed load.
         */
        Dictionary getDictionary()
        {
            if (!m_loaded) {
                synchronized (this) {
                    if (!m_loaded) {
                        m_dictionary = loadDictionary(m_language, m_affResName, m_dictResNames);
                        m_loaded = true;
                    }
                }
            }
            return m_dictionary;
        }

    }

    /**
     * Lets a variable number of streams be closed together in one try-with-resources statement.
     */
    private static final class InputStreamList extends ArrayList<InputStream> implements Closeable
    {

        InputStreamList()
        {
            super(2); // optimize for one or two items
        }

        @Override
        public void close() throws IOException
        {
            closeNext(this.iterator());
        }

        /**
         * Recurses through try-with-resources, so each stream is closed only after all streams
         * behind it. Streams therefore close in reverse order. A failing close neither skips the
         * others nor loses their exceptions, which are attached as suppressed. The recursion depth
         * equals the list size.
         */
        private static void closeNext(Iterator<InputStream> iter) throws IOException
        {
            if (iter.hasNext()) {
                try (InputStream in = iter.next()) {
                    closeNext(iter);
                }
            }
        }

    }

    /**
     * Public way to create managers. Each new instance reads its configuration during
     * construction.
     */
    public static final class Factory extends DictionaryManagerFactory
    {

        @Override
        protected IDictionaryManager _newInstance(IApplication app, Path dictDir)
        {
            return new DictionaryManager(app, dictDir);
        }

    }

}
