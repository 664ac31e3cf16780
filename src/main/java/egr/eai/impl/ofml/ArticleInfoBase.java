/*
 * Gives article-info classes shared state and helpers. It holds the project and OFML manager, a
 * deprecated meta-type flag and a resource override map that is created on first use. Subclasses
 * read and edit overrides through getResourceImpl, addResourceImpl and removeResourceImpl. The
 * static getOFMLClass resolves an article's runtime and class name: it reads the runtimes from the
 * OAM database, lets the session pick a supported one, then asks that runtime's planning for the
 * class.
 */
package egr.eai.impl.ofml;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.ofml.IArticleInfo;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.Name;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.ofml.UnsupportedRuntimeException;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.oam.IOAMDatabase;
import egr.eai.project.IProject;
import egr.eai.util.CatalogId;
import egr.eai.util.IDCheck;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements commonly needed functionality for IArticleInfo implementations.
 */
abstract class ArticleInfoBase implements IArticleInfo {

    private final IProject m_project;
    private final IOFMLManager m_ofmlManager;
    /**
     * Defaults to false and is read only by the deprecated no-argument getOFMLClass.
     */
    private boolean m_tryMetaType;
    /**
     * Stays null until the first override is added, so every reader must handle null; keys pair a
     * resource type with a language, where the empty language is the catch-all entry.
     */
    private SortedMap<Pair<ResourceType,String>,String> m_resources;

    /**
     * Creates a new ArticleInfoBase object.
     * @param project Project.
     * @param ofmlManager An OFML manager.
     * @throws egr.generic.NullArgumentException <paramref>project</paramref> or <paramref>ofmlManager</paramref>
     *         is a Java <code>null</code> reference.
     */
    protected ArticleInfoBase(IProject project, IOFMLManager ofmlManager) {
        if (project == null) {
            throw new NullArgumentException("project");
        }
        if (ofmlManager == null) {
            throw new NullArgumentException("ofmlManager");
        }
        m_project = project;
        m_ofmlManager = ofmlManager;
    }

    /**
     * Deprecated. Use the <code>tryMetaType</code> parameter instead.
     */
    @Deprecated
    public final Pair<OFMLRuntime, Name> getOFMLClass() 
    throws DataRegistrationException, DatabaseException, OFMLException {
        // Forwards the stored flag to the getOFMLClass(boolean) that the subclass implements, so
        // setTryMetaType must be called first for a true value to apply.
        return getOFMLClass(getTryMetaType());
    }

    /**
     * Deprecated. Use the <code>tryMetaType</code> parameter instead.
     */
    @Deprecated
    public final void setTryMetaType(boolean tryMetaType) {
        m_tryMetaType = tryMetaType;
    }

    /**
     * Deprecated. Use the <code>tryMetaType</code> parameter instead.
     */
    @Deprecated
    public final boolean getTryMetaType() {
        return m_tryMetaType;
    }

    protected final IProject getProject() {
        return m_project;
    }

    protected final IOFMLManager getOFMLManager() {
        return m_ofmlManager;
    }

    /**
     * Returns the first match found, or empty when nothing matches or no override was ever added;
     * for example, with overrides (T,"de") and (T,""), languages [en, de] miss on en and then
     * return the de value.
     */
    protected final Optional<String> getResourceImpl(ResourceType type, LanguageList langPrec) {
        String resValue;
        if (m_resources != null) {
            for (String lang : langPrec) {
                Pair<ResourceType,String> resSpec = new Pair<>(type, lang);
                resValue = m_resources.get(resSpec);
                if (resValue != null) {
                    return Optional.of(resValue);
                }
            }
            // Reached only when no listed language matched, so the catch-all override never beats
            // a language-specific one.
            Pair<ResourceType,String> dummyResSpec = new Pair<>(type, "");
            resValue = m_resources.get(dummyResSpec);
            if (resValue != null) {
                return Optional.of(resValue);
            }
        }
        return Optional.empty();
    }

    protected final void addResourceImpl(ResourceType type, String lang, String value) {
        if (type == null) {
            throw new NullArgumentException("type");
        }
        if (lang == null) {
            throw new NullArgumentException("lang");
        }
        if (value == null) {
            throw new NullArgumentException("value");
        }
        if (!IDCheck.isValidISOLanguageCode(lang)) {
            throw new IllegalArgumentException("lang: invalid language code: " + lang);
        }
        // Creates the map lazily here, since this is the only place that inserts overrides.
        if (m_resources == null) {
            m_resources = new TreeMap<>();
        }
        Pair<ResourceType,String> resSpec = new Pair<>(type, lang);
        // Replaces any existing value for the same type and language.
        m_resources.put(resSpec, value);
    }

    protected final void removeResourceImpl(ResourceType type, String lang) {
        if (type == null) {
            throw new NullArgumentException("type");
        }
        if (lang == null) {
            throw new NullArgumentException("lang");
        }
        // The wildcard skips the language-code check and removes every override of the given type.
        final boolean wildcard = lang.equals("*");
        if (!wildcard && !IDCheck.isValidISOLanguageCode(lang)) {
            throw new IllegalArgumentException("lang: invalid language code: " + lang);
        }
        if (m_resources != null) {
            if (wildcard) {
                SortedMap<Pair<ResourceType,String>,String> typeOverrides;
                Pair<ResourceType,String> startKey = new Pair<>(type, "");
                // Walks the tail view that starts at (type, ""), relying on all keys of one type
                // following it contiguously; removing through the view also removes from
                // m_resources, and the loop ends when the view is empty.
                for (typeOverrides = m_resources.tailMap(startKey); !typeOverrides.isEmpty(); ) {
                    Pair<ResourceType,String> nextKey = typeOverrides.firstKey();
                    if (nextKey.getFirst() != type) {
                        break;
                    }
                    typeOverrides.remove(nextKey);
                }
            }
            else {
                Pair<ResourceType,String> specificKey = new Pair<>(type, lang);
                m_resources.remove(specificKey);
            }
        }
    }

    protected static Pair<OFMLRuntime, Name> getOFMLClass(IProject project, IOFMLManager ofmlManager, 
    CatalogId catalogId, PackageId packageId, String artNo, boolean tryMetaType)
    throws DataRegistrationException, DatabaseException, OFMLException {
        Flags<OFMLRuntime> ofmlRts;
        // Try-with-resources closes the database before the runtime is selected; a null result
        // skips the close and takes the fallback.
        try (IOAMDatabase oamDb = ofmlManager.openOAMDatabase(catalogId, packageId)) {
            if (oamDb != null) {
                ofmlRts = oamDb.getOFMLRuntimes(artNo);
                if (ofmlRts.isEmpty()) {
                    // An article whose OAM entry lists no runtimes is treated the same as having
                    // no OAM database.
                    ofmlRts = OFMLRuntime.GF.flags(); //...fall back to GF
                }
            }
            else { //...fall back to GF
                ofmlRts = OFMLRuntime.GF.flags();
            }
        }
        OFMLRuntime ofmlRt = project.getSession().selectSupportedRuntime(ofmlRts);
        if (ofmlRt == null) {
            // Thrown with the full candidate set when the session supports none of them.
            throw new UnsupportedRuntimeException(ofmlRts);
        }
        Name ofmlClassName = ofmlManager.getContext(catalogId, ofmlRt).getPlanning()
            .articleToClass(packageId, artNo, tryMetaType);
        // Null means the planning found no class for the article number; callers such as the addon
        // lookup skip such entries.
        return (ofmlClassName != null) ? new Pair<>(ofmlRt, ofmlClassName) : null;
    }
}
