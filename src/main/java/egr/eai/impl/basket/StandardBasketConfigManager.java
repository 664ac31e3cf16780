/*
 * Keeps one tax configuration and one pricing procedure loader per application, shared by all
 * standard basket configs and created lazily through getInstance. Construction loads etc/taxes.cfg
 * when the tax feature is enabled and the file exists, otherwise a default tax configuration, and
 * loads etc/pricing only when the price calculation feature is enabled and an etc directory
 * exists. When the application offers a config file watch service, listeners rebuild either part
 * on file changes and swap the volatile fields, so later getter calls see the new objects while
 * earlier callers keep what they received. Each loaded tax configuration sits behind its own
 * wrapper, whose DispRef disposal is registered with the watch service.
 */
package egr.eai.impl.basket;

import egr.eai.basket.pricing.IPricingProcedureLoader;
import egr.eai.basket.pricing.PricingProcedureDataException;
import egr.eai.basket.pricing.PricingProcedureLoaderFactory;
import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.IXMLTaxConfiguration;
import egr.eai.basket.tax.TaxConfigurationException;
import egr.eai.basket.tax.UnknownTaxSchemeException;
import egr.eai.basket.tax.XMLTaxConfigurationFactory;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.fw.IConfigFileSet;
import egr.eai.fw.IConfigFileWatchService;
import egr.eai.fw.ILogger;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.generic.DispRef;
import egr.generic.Immutable;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.SortedSet;
import java.util.WeakHashMap;

final class StandardBasketConfigManager
{
    private final IApplication m_app;
    private final IConfigFileWatchService m_cfgWatch;
    private final Path m_taxCfgPath;
    /**
     * Volatile so that a swap made by a reload listener is visible to threads calling
     * getTaxConfiguration.
     */
    private volatile XMLTaxConfigurationWrapper m_taxCfg;
    private final Path m_ppDir;
    private volatile IPricingProcedureLoader m_ppLoader;

    private StandardBasketConfigManager(IApplication app)
        throws TaxConfigurationException, PricingProcedureDataException
    {
        m_app = app;

        IConfigFileWatchService cfgWatch = getConfigFileWatchdog(app);
        m_cfgWatch = cfgWatch;

        // Used only for the initial load; reloads use the file set passed to the listener.
        IConfigFileSet cfsStatic = IConfigFileSet.getDefault();

        DispRef<? extends IXMLTaxConfiguration> xmlTaxCfgRef;
        Path taxCfgPath = getTaxConfigFilePath(app);
        if (taxCfgPath == null) {
            // feature disabled, no etc directory or no configuration
            // file: use the default configuration
            xmlTaxCfgRef = XMLTaxConfigurationFactory.newDefaultInstance(app);
        } else {
            // use the configuration file from the etc directory
            xmlTaxCfgRef = XMLTaxConfigurationFactory.newInstance(
                app, taxCfgPath, cfsStatic);
        }
        // A null path also means no tax listener is registered below, so a taxes.cfg created after
        // startup isn't picked up.
        m_taxCfgPath = taxCfgPath;
        m_taxCfg = new XMLTaxConfigurationWrapper(xmlTaxCfgRef);

        Path ppCfgPath = null;
        IPricingProcedureLoader ppLoader = null;
        // Both conditions are required; otherwise m_ppLoader stays null and
        // getPricingProcedureProvider returns null to the factory.
        if (Funcs.isFeatureEnabled(app, "egr.eai.basket.PriceCalculation")
            && app.getEtcDir() != null) {
            ppCfgPath = app.getEtcDir().resolve("pricing");
            ppLoader = PricingProcedureLoaderFactory.newInstance(
                app, ppCfgPath, cfsStatic);
        }
        m_ppDir = ppCfgPath;
        m_ppLoader = ppLoader;

        if (cfgWatch != null) {
            // without a watch service changes won't be detected; with one,
            // configurations are reloaded whenever their files change
            cfgWatch.registerForFinalization(m_taxCfg,
                () -> xmlTaxCfgRef.dispose());
            if (taxCfgPath != null)
                cfgWatch.addListener(Immutable.singletonList(taxCfgPath),
                    cfs -> reloadTaxConfiguration(cfs));
            if (ppLoader != null)
                cfgWatch.addListener(ppLoader.getConfigFiles(),
                    cfs -> reloadPricingProcedureProvider(cfs));
        }
    }

    /**
     * Keyed weakly by application. A manager holds its application, so it is held weakly too, or
     * no key would ever be cleared; the watch service's listeners keep a manager alive while they
     * may reload, and one that nothing holds is built anew. The initial capacity is small because
     * few applications are expected.
     */
    private static final WeakHashMap<IApplication,
        WeakReference<StandardBasketConfigManager>> s_instances =
        new WeakHashMap<>(4);

    /**
     * The lock covers lookup and construction, because WeakHashMap isn't thread-safe and two
     * sessions of one application must not build two managers. If the constructor throws, nothing
     * is cached and the next call tries again.
     */
    static StandardBasketConfigManager getInstance(IApplication app)
        throws TaxConfigurationException, PricingProcedureDataException
    {
        StandardBasketConfigManager ins;
        synchronized (s_instances) {
            WeakReference<StandardBasketConfigManager> ref = s_instances.get(app);
            ins = (ref != null ? ref.get() : null);
            if (ins == null) {
                ins = new StandardBasketConfigManager(app);
                s_instances.put(app, new WeakReference<>(ins));
            }
        }
        return ins;
    }

    IXMLTaxConfiguration getTaxConfiguration() {
        return m_taxCfg;
    }

    IPricingProcedureLoader getPricingProcedureProvider() {
        return m_ppLoader;
    }

    /**
     * Only ever called by the listener registered when both the watch service and the tax file
     * path exist, so m_cfgWatch and m_taxCfgPath are non-null here.
     */
    private void reloadTaxConfiguration(IConfigFileSet cfs) {
        // fall back to the default configuration if the configuration
        // file has disappeared
        boolean missing = !cfs.fileExists(m_taxCfgPath);
        DispRef<? extends IXMLTaxConfiguration> xmlTaxCfgRef;
        if (missing) {
            xmlTaxCfgRef = XMLTaxConfigurationFactory.
                newDefaultInstance(m_app);
        } else {
            try {
                xmlTaxCfgRef = XMLTaxConfigurationFactory.newInstance(
                    m_app, m_taxCfgPath, cfs);
            } catch (TaxConfigurationException x) {
                // keep the current configuration if the new one is faulty
                log().err(x, "failed to reload new tax configuration");
                // Returning before the swap leaves the previous wrapper in place, so readers keep
                // a working configuration.
                return;
            }
        }
        XMLTaxConfigurationWrapper wrapper =
            new XMLTaxConfigurationWrapper(xmlTaxCfgRef);
        // Each new wrapper gets its own disposal registration, so its configuration is released
        // independently of earlier ones.
        m_cfgWatch.registerForFinalization(wrapper,
            () -> xmlTaxCfgRef.dispose());
        // Published only after registration, so a reader never sees a wrapper without its disposal
        // hook.
        m_taxCfg = wrapper;
        if (missing)
            log().config("fallback tax configuration has been loaded");
        else
            log().config("tax configuration has been (re)loaded");
    }

    private void reloadPricingProcedureProvider(IConfigFileSet cfs) {
        try {
            IPricingProcedureLoader ppLoader =
                PricingProcedureLoaderFactory.newInstance(m_app, m_ppDir, cfs);
            // On failure this assignment is skipped and the previous loader stays in use.
            m_ppLoader = ppLoader;
            log().config("pricing procedures have been reloaded");
        } catch (PricingProcedureDataException x) {
            // keep the current procedures if the new ones are faulty
            log().err(x, "failed to reload pricing procedures");
        }
    }

    private ILogger log() {
        return Logger.get(m_app, LOG_FACILITY.get());
    }

    /**
     * Returns null in three cases: tax feature disabled (silently), no etc directory, or taxes.cfg
     * missing (each with a warning). The file's existence is checked only at the time of the call.
     */
    public static Path getTaxConfigFilePath(IApplication app) {
        Path taxCfg = null;
        if (Funcs.isFeatureEnabled(app, "egr.eai.basket.TaxConfig")) {
            Path cfgDir = app.getEtcDir();
            if (cfgDir == null) {
                // application has no etc directory
                Logger.get(app, LOG_FACILITY.get()).warn(
                    "can't read tax configuration " +
                    "(application has no etc directory)");
            } else {
                Path taxCfgPath = cfgDir.resolve("taxes.cfg");
                if (!Files.exists(taxCfgPath)) {
                    // configuration is missing
                    Logger.get(app, LOG_FACILITY.get()).warn(
                        "can't read tax configuration (%s doesn't exist)",
                        taxCfgPath);
                } else {
                    taxCfg = taxCfgPath;
                }
            }
        }
        return taxCfg;
    }

    /**
     * Null signals that configuration files aren't watched, so the constructor registers no reload
     * listeners.
     */
    private static IConfigFileWatchService getConfigFileWatchdog(IApplication app) {
        try {
            return app.getAppService(IConfigFileWatchService.class);
        } catch (ServiceNotSupportedException x) {
            return null;
        }
    }

    /**
     * Gives each loaded tax configuration a distinct object that the watch service can track for
     * disposal, while forwarding every call to the configuration held in the DispRef.
     */
    private static final class XMLTaxConfigurationWrapper
        implements IXMLTaxConfiguration
    {
        private final DispRef<? extends IXMLTaxConfiguration> m_target;

        XMLTaxConfigurationWrapper(DispRef<? extends IXMLTaxConfiguration> target) {
            assert target != null;
            m_target = target;
        }

        @Override
        public ITaxScheme getTaxScheme(String country)
            throws ArgumentException, UnknownTaxSchemeException
        {
            return m_target.get().getTaxScheme(country);
        }

        @Override
        public ITaxScheme getCurrentTaxScheme() {
            return m_target.get().getCurrentTaxScheme();
        }

        @Override
        public SortedSet<String> getKnownCountries() {
            return m_target.get().getKnownCountries();
        }

        @Override
        public SortedSet<String> getKnownRegions(String country)
            throws ArgumentException
        {
            return m_target.get().getKnownRegions(country);
        }

        @Override
        public SortedSet<String> getKnownTaxSchemes(String country,
            String region) throws ArgumentException
        {
            return m_target.get().getKnownTaxSchemes(country, region);
        }
    }
}
