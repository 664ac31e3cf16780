/*
 * Bundles the product-data managers, default locale and default session properties built for one
 * startup file and set of package group IDs, and tracks whether that bundle may still be used.
 * Holders take a use through incrementUseCount or incrementUseCountUnlessRetired and release it
 * through decrementUseCount. Once setRetired has been called and the count reaches zero,
 * isDisposable turns true and dispose may release the DispRef-held managers. isOutOfDate reports,
 * and then keeps reporting, whether the startup file or the package groups changed since creation.
 * The nested Key identifies a configuration by file, package group IDs and default encoding.
 */
package egr.eaisvr;

import egr.eai.dsr.IPackageGroupSet;
import egr.eai.dsr.IPackageManager;
import egr.eai.fw.ILogger;
import egr.eai.fw.IStartupConfig;
import egr.eai.fw.IStartupFile;
import egr.eai.fw.app.Locale;
import egr.eai.gf.sg.IMaterialManager;
import egr.eai.product.ars.IRenderingSetupManager;
import egr.eai.product.catalog.ICatalogManager;
import egr.eai.product.oam.IOAMDatabaseManager;
import egr.eai.product.ocd.IOCDProductDbManager;
import egr.eai.product.odb.IODBManager;
import egr.eai.product.ofml.IOFMLDatabaseManager;
import egr.eai.product.ppr.IOFMLPriceProfileManager;
import egr.eai.util.Funcs;
import egr.generic.DispRef;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.SortedArraySet;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

final class StartupConfig implements IStartupConfig
{
    // INSTANCE MEMBERS
    private final String m_name;
    /**
     * Identity of this configuration; the constructor asserts that its default encoding is
     * non-null, while StartupConfigSet stores the key with the encoding stripped.
     */
    private final Key m_key;
    private final SessionStartupFile m_startup;
    private final Locale m_defaultLocale;
    private final Map<String, Object> m_defaultSessionProperties;
    private final IPackageManager m_pkgMng;
    private final DispRef<ICatalogManager> m_catMng;
    private final IMaterialManager m_matFact;
    private final DispRef<IOFMLDatabaseManager> m_ofmlDbMng;
    private final DispRef<IOAMDatabaseManager> m_oamDbMng;
    private final IOCDProductDbManager m_ocdProdDbMng;
    private final IODBManager m_odbMng;
    private final DispRef<IOFMLPriceProfileManager> m_ofmlPPrMng;
    private final DispRef<IRenderingSetupManager> m_renderSetupMng;
    /**
     * Number of current holders, guarded by this object's monitor together with m_retired.
     */
    private int m_useCount;
    private boolean m_retired;
    /**
     * Latched flags: once true they never return to false, and being volatile they can be read by
     * isOutOfDate and isDisposable without taking the lock.
     */
    private volatile boolean m_outOfDate;
    private volatile boolean m_disposable;
    /**
     * Per-class extra data created on demand; a concurrent map because getConfigurationData is not
     * synchronized.
     */
    private final ConcurrentHashMap<Class<?>, Object> m_attachedData;

    /*
     * CONSTRUCTORS
     */
    StartupConfig(Key key, SessionStartupFile startup, Locale defaultLocale, Map<String, Object> defaultSessionProperties, IPackageManager pkgMng, DispRef<ICatalogManager> catMng,
        IMaterialManager matFact, DispRef<IOFMLDatabaseManager> ofmlDbMng, DispRef<IOAMDatabaseManager> oamDbMng, IOCDProductDbManager ocdProdDbMng, IODBManager odbMng,
        DispRef<IOFMLPriceProfileManager> ofmlPPrMng, DispRef<IRenderingSetupManager> renderSetupMng)
    {
        assert key != null && key.getDefaultEncoding() != null;
        assert startup != null;
        assert defaultLocale != null;
        assert defaultSessionProperties != null;
        assert pkgMng != null;
        assert catMng != null;
        assert matFact != null;
        assert ofmlDbMng != null;
        assert oamDbMng != null;
        assert ocdProdDbMng != null;
        assert ofmlPPrMng != null;
        assert renderSetupMng != null;
        
        // Initialize members.
        m_name = getStartupConfigName(key.getStartupFile());
        m_key = key;
        m_startup = startup;
        m_defaultLocale = defaultLocale;
        m_defaultSessionProperties = Immutable.copyMap(defaultSessionProperties);
        m_pkgMng = pkgMng;
        m_catMng = catMng;
        m_matFact = matFact;
        m_ofmlDbMng = ofmlDbMng;
        m_oamDbMng = oamDbMng;
        m_ocdProdDbMng = ocdProdDbMng;
        m_odbMng = odbMng;
        m_ofmlPPrMng = ofmlPPrMng;
        m_renderSetupMng = renderSetupMng;
        m_attachedData = new ConcurrentHashMap<>(8);
    }

    /*
     * IStartupConfig INTERFACE
     */
    public String getName()
    {
        return m_name;
    }

    public IStartupFile getStartupFile()
    {
        return m_startup;
    }
    
    @Override
    public Locale getLocale()
    {
        return m_defaultLocale;
    }

    /**
     * Returns the data attached for cls, creating it with factory on first use. If two threads
     * race, each may call factory, but putIfAbsent keeps only the first stored value and both
     * return it. A null factory, or a factory returning null, stores nothing and yields null, so a
     * later call may try again.
     */
    public <T> T getConfigurationData(Class<T> cls, Supplier<T> factory)
    {
        if (cls == null)
            throw new NullArgumentException("type");
        T dat = cls.cast(m_attachedData.get(cls));
        if (dat == null && factory != null)
            if ((dat = factory.get()) != null)
            {
                Object prevDat = m_attachedData.putIfAbsent(cls, dat);
                if (prevDat != null)
                    dat = cls.cast(prevDat);
            }
        return dat;
    }

    @Override
    public IPackageManager getPackageManager()
    {
        return m_pkgMng;
    }

    public ICatalogManager getCatalogManager()
    {
        return m_catMng.get();
    }

    @Override
    public IMaterialManager getMaterialManager()
    {
        return m_matFact;
    }

    @Override
    public IOFMLDatabaseManager getOFMLDatabaseManager()
    {
        return m_ofmlDbMng.get();
    }

    @Override
    public IOAMDatabaseManager getOAMDatabaseManager()
    {
        return m_oamDbMng.get();
    }

    @Override
    public IOCDProductDbManager getOCDProductDbManager()
    {
        return m_ocdProdDbMng;
    }

    @Override
    public IODBManager getODBManager()
    {
        return m_odbMng;
    }

    @Override
    public IOFMLPriceProfileManager getOFMLPriceProfileManager()
    {
        return m_ofmlPPrMng.get();
    }

    @Override
    public IRenderingSetupManager getRenderingSetupManager()
    {
        return m_renderSetupMng.get();
    }

    /*
     * OTHER PUBLIC MEMBERS
     */
    Key getKey()
    {
        return m_key;
    }
    
    Object getDefaultSessionProperty(String sessPropName)
    {
        return m_defaultSessionProperties.get(sessPropName);
    }
    
    /**
     * Adds one holder and returns this for chaining; the assertion forbids reviving a retired
     * configuration with no holders left, since it may already be marked disposable.
     */
    synchronized StartupConfig incrementUseCount()
    {
        assert !m_retired || (m_useCount != 0);
        ++m_useCount;
        return this;
    }

    /**
     * Releases one holder; a retired configuration becomes disposable when the last holder leaves,
     * so calls must balance earlier increments.
     */
    synchronized void decrementUseCount()
    {
        if (--m_useCount == 0)
            if (m_retired)
                m_disposable = true;
    }

    /**
     * Marks the configuration retired, returning false if it already was; with no holders it
     * becomes disposable at once, otherwise on the final decrementUseCount.
     */
    synchronized boolean setRetired()
    {
        if (m_retired)
            return false;
        m_retired = true;
        if (m_useCount == 0)
            m_disposable = true;
        return true;
    }

    /**
     * Check and increment happen under one lock, so a caller cannot acquire a configuration while
     * another thread retires it.
     */
    synchronized boolean incrementUseCountUnlessRetired()
    {
        if (m_retired)
            return false;
        ++this.m_useCount;
        return true;
    }

    /**
     * Once a change is seen the result is cached and the checks stop running. A change counts when
     * the startup file was modified, or when the package group manager now offers a set whose
     * timestamp differs from the one in use; if either set is null the timestamp check is skipped.
     */
    boolean isOutOfDate()
    {
        if (!m_outOfDate)
        {
            if (m_startup.startupFileHasBeenModified())
                m_outOfDate = true;
            else
            {
                IPackageGroupSet pkgs = m_pkgMng.getPackageGroupSet();
                if (pkgs != null)
                {
                    IPackageGroupSet mostRecent = pkgs.getPackageGroupManager().getPackageGroupSet();
                    if (mostRecent != null && !pkgs.getTimestamp().equals(mostRecent.getTimestamp()))
                        m_outOfDate = true;
                }
            }
        }
        return m_outOfDate;
    }

    boolean isDisposable()
    {
        return m_disposable;
    }

    /**
     * Disposes only the managers held through DispRef, each call wrapped in Funcs.eCatchAll with
     * the logger; the package, material, OCD product and ODB managers are not disposed here.
     */
    void dispose(ILogger logger)
    {
        Funcs.eCatchAll(logger, m_ofmlPPrMng::dispose);
        Funcs.eCatchAll(logger, m_renderSetupMng::dispose);
        Funcs.eCatchAll(logger, m_oamDbMng::dispose);
        Funcs.eCatchAll(logger, m_ofmlDbMng::dispose);
        Funcs.eCatchAll(logger, m_catMng::dispose);
    }

    /*
     * PRIVATE UTILITY MEMBERS
     */
    private static String getStartupConfigName(Path p)
    {
        // Name is the last path element with its final extension removed: "shop.cfg" gives "shop",
        // "a.b.cfg" gives "a.b", and a name without a dot is returned unchanged.
        String filename = p.getFileName().toString();
        int i = filename.lastIndexOf('.');
        if (i != -1)
            filename = filename.substring(0, i);
        return filename;
    }

    /*
     * NESTED CLASSES
     */
    static final class Key
    {
        // INSTANCE MEMBERS
        private final Path m_startupFile;
        /**
         * IDs are copied into a SortedArraySet, which equals compares directly.
         */
        private final SortedArraySet<UUID> m_pkgGrpIds;
        private final Charset m_defEncoding;
        /**
         * Hash is precomputed; the encoding term is added last so withDefaultEncoding can swap it
         * without recomputing the other parts.
         */
        private final int m_hashCode;

        /*
         * CONSTRUCTORS
         */
        Key(Path startupFile, Set<UUID> pkgGrpIds, Charset defEncoding)
        {
            m_startupFile = startupFile;
            m_pkgGrpIds = new SortedArraySet<>(pkgGrpIds);
            m_defEncoding = defEncoding;
            // With a file hash of 1, a set hash of 2 and an encoding hash of 5 this gives (77 + 1)
            // * 11 + 2 + 5 = 865; a null encoding contributes 0.
            m_hashCode = (((77 + m_startupFile.hashCode()) * 11) + m_pkgGrpIds.hashCode()) + Objects.hashCode(m_defEncoding);
        }

        /**
         * Used by withDefaultEncoding to share the existing ID set and pass in an already adjusted
         * hash.
         */
        private Key(final Path startupFile, final SortedArraySet<UUID> pkgGrpSet, final Charset defEncoding, final int hashCode)
        {
            m_startupFile = startupFile;
            m_pkgGrpIds = pkgGrpSet;
            m_defEncoding = defEncoding;
            m_hashCode = hashCode;
        }

        /*
         * OBJECT INTERFACE
         */
        @Override
        public boolean equals(Object obj)
        {
            Key o;
            // Equality uses the same three parts as the hash, so keys differing only in default
            // encoding are unequal; StartupConfigSet strips the encoding to make them collide.
            return obj instanceof Key ?
                m_startupFile.equals((o = (Key)obj).m_startupFile) &&
                m_pkgGrpIds.equals(o.m_pkgGrpIds) && Objects.equals(m_defEncoding, o.m_defEncoding) : false;
        }

        @Override
        public int hashCode()
        {
            return m_hashCode;
        }
        
        /*
         * OTHER PUBLIC MEMBERS
         */
        Key withoutDefaultEncoding()
        {
            return withDefaultEncoding(null);
        }

        Key withDefaultEncoding(Charset newDefEncoding)
        {
            // Returns this when the encoding is unchanged, so no new key is allocated.
            if (Objects.equals(m_defEncoding, newDefEncoding))
                return this;
            // Continuing the example, removing encoding hash 5 from 865 and adding 0 for null
            // gives 860, the same value the constructor would compute.
            int hashCode = (m_hashCode - Objects.hashCode(m_defEncoding)) + Objects.hashCode(newDefEncoding);
            return new Key(m_startupFile, m_pkgGrpIds, newDefEncoding, hashCode);
        }

        /*
         * GETTERS
         */
        Path getStartupFile()
        {
            return m_startupFile;
        }

        Set<UUID> getPackageGroupIds()
        {
            // Read-only view, so callers cannot alter the set the hash was computed from.
            return Collections.unmodifiableSet(m_pkgGrpIds);
        }

        Charset getDefaultEncoding()
        {
            return m_defEncoding;
        }
    }
}
