/*
 * Builds the per-session standard basket configuration. The nested Factory takes the
 * application-wide tax configuration and pricing procedure loader from
 * StandardBasketConfigManager, constructs the config, and calls initialize before handing it out
 * in a DispRef whose disposal runs BasketConfig::dispose. The currency provider is resolved once
 * in the constructor, from the session's startup property or the application property, and falls
 * back to a built-in EUR-only provider when the service, the URI or the currency data is
 * unavailable. initialize adds the single standard view as default and installs an inner tax
 * configuration that delegates to the shared XML configuration but picks the current scheme from
 * the session locale.
 */
package egr.eai.impl.basket;

import egr.eai.basket.IStandardBasketConfig;
import egr.eai.basket.StandardBasketConfigFactory;
import egr.eai.basket.currency.CurrencyProviderException;
import egr.eai.basket.currency.ICurrencyProvider;
import egr.eai.basket.currency.ICurrencyProviderManager;
import egr.eai.basket.pricing.IPricingProcedureLoader;
import egr.eai.basket.pricing.PricingProcedureDataException;
import egr.eai.basket.tax.ITaxConfiguration;
import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.IXMLTaxConfiguration;
import egr.eai.basket.tax.TaxConfigurationException;
import egr.eai.basket.tax.UnknownTaxSchemeException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ISession;
import egr.eai.fw.ServiceNotSupportedException;
import egr.epr.ieee754.Decimal64;
import egr.generic.DispRef;
import egr.generic.Strings;
import egr.generic.io.Paths;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Currency;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

final class StandardBasketConfig
    extends BasketConfig
    implements IStandardBasketConfig
{
    /**
     * Resolved once during construction and never refreshed, so changes to the currency
     * configuration don't reach an existing config.
     */
    private final ICurrencyProvider m_currencies;
    private final IXMLTaxConfiguration m_xmlTaxCfg;
    private final StandardTaxConfiguration m_stdTaxCfg;
    private final IPricingProcedureLoader m_ppLoader;

    private StandardBasketConfig(
        ISession session, IXMLTaxConfiguration xmlTaxCfg,
        IPricingProcedureLoader ppLoader)
    {
        super(session);
        // Must run after super(session), because getCurrencyProviderImpl reads the session and
        // logs through the base class.
        m_currencies = getCurrencyProviderImpl();
        m_xmlTaxCfg = xmlTaxCfg;
        // Inner, non-static class, so it reads m_xmlTaxCfg and this config's session; it only
        // takes effect once initialize installs it.
        m_stdTaxCfg = new StandardTaxConfiguration();
        m_ppLoader = ppLoader;
    }

    @Override
    public ICurrencyProvider getCurrencyProvider() {
        return m_currencies;
    }

    @Override
    public IPricingProcedureLoader getPricingProcedureLoader() {
        return m_ppLoader;
    }

    @Override
    protected void initialize() {
        super.initialize();
        BasketViewConfig viewCfg = new BasketViewStandardConfig(this);
        addView(viewCfg);
        // The standard view is the only view added here, so it becomes the default.
        setDefaultViewId(viewCfg.getViewId());
        // The delegating configuration is installed instead of m_xmlTaxCfg so that
        // getCurrentTaxScheme follows this session's locale rather than the shared configuration's
        // own choice.
        setTaxConfiguration(m_stdTaxCfg);
    }

    private ICurrencyProvider getCurrencyProviderImpl() {
        ISession session = getSession();
        IApplication app = session.getApplication();
        try {
            ICurrencyProviderManager cpm = app.getAppService(
                ICurrencyProviderManager.class);
            String currencyConfigs;
            String key = "app.basket.currencies";
            // consult startup property first, then predefined property
            currencyConfigs = session.getStartupProperty(key, "");
            // An unset or blank startup property falls through to the application-wide property,
            // so a startup value of "" can't suppress the predefined one.
            if (currencyConfigs.isEmpty())
                currencyConfigs = app.getProperties().getProperty(key, "");
            // Stays null unless some line parses; each valid line overwrites it, so "a\nb" ends up
            // using b.cfg resolved against the etc directory.
            URI uri = null;
            // the last valid configuration specified is used
            for (String currencyConfig :
                Strings.gSplit(currencyConfigs, '\n'))
            {
                // trim surrounding whitespace
                currencyConfig = Strings.gTrim(currencyConfig);
                if (currencyConfig.isEmpty())
                    continue;
                // plain names without scheme, path or extension get ".cfg"
                if (Strings.gFindFirstOf(currencyConfig, ":/.") == -1)
                    currencyConfig = currencyConfig + ".cfg";
                try {
                    // relative URIs are resolved against the
                    // configuration directory
                    URI uriTry = new URI(currencyConfig);
                    // A relative entry such as "eur.cfg" is resolved against the URI of the etc
                    // directory, giving a file URI inside it.
                    if (!uriTry.isAbsolute()) {
                        Path cfgDir = app.getEtcDir();
                        uriTry = Paths.gPathToURI(cfgDir, true).
                            resolve(uriTry);
                    }
                    // accept the URI
                    uri = uriTry;
                } catch (URISyntaxException | IllegalArgumentException x) {
                    // don't accept illegal URIs
                    log().config("'%s' is not a valid " +
                        "currency provider URI (%s)", currencyConfig,
                        x.getMessage());
                    // Skipping leaves uri at the last earlier valid entry, so an invalid later
                    // line doesn't discard it.
                    continue;
                }
            }
            // Reached when the property is empty or no line yielded a valid URI.
            if (uri == null) {
                Path fnCurrCfg;
                try {
                    Path cfgDir = app.getEtcDir();
                    // use default configuration, if none was specified
                    fnCurrCfg = cfgDir.resolve("currencies.cfg");
                    // conversion to URI might throw an exception, as
                    // illegal path components can't be detected earlier
                    uri = Paths.gPathToURI(fnCurrCfg);
                } catch (IllegalArgumentException x) {
                    log().err(x, "failed to construct " +
                        "currency configuration URI");
                    return DefaultCurrencyProvider.INSTANCE;
                }
            }
            try {
                // Failures while loading the currency data are logged as errors and replaced by
                // the EUR-only provider rather than propagated.
                return cpm.getCurrencies(uri);
            } catch (ArgumentException | CurrencyProviderException |
                DatabaseException x)
            {
                log().err(x, "failed to fetch currency " +
                    "configuration for '%s'", uri);
                return DefaultCurrencyProvider.INSTANCE;
            }
        } catch (ServiceNotSupportedException |
            OperationNotSupportedException x)
        {
            // A missing currency provider manager service is expected in some setups, so it is
            // logged only at debug level before falling through to the default provider.
            log().debug(x);
        }
        return DefaultCurrencyProvider.INSTANCE;
    }

    public static final class Factory
        extends StandardBasketConfigFactory
    {
        @Override
        protected DispRef<IStandardBasketConfig> _newInstance(
            ISession session)
            throws TaxConfigurationException, PricingProcedureDataException
        {
            // The manager is shared by the whole application, so every session's config receives
            // the same tax configuration wrapper and pricing loader current at this moment; a
            // later reload doesn't change configs already built.
            StandardBasketConfigManager cfgMgr =
                StandardBasketConfigManager.
                getInstance(session.getApplication());
            IXMLTaxConfiguration xmlTaxCfg = cfgMgr.getTaxConfiguration();
            IPricingProcedureLoader ppLoader = cfgMgr.
                getPricingProcedureProvider();
            StandardBasketConfig cfg = new StandardBasketConfig(
                session, xmlTaxCfg, ppLoader);
            // Must precede wrapping, since views and the tax configuration are only set up here.
            cfg.initialize();
            return DispRef.wrap(cfg, BasketConfig::dispose);
        }
    }

    private final class StandardTaxConfiguration
        implements ITaxConfiguration
    {
        @Override
        public ITaxScheme getTaxScheme(String country) throws
            ArgumentException, UnknownTaxSchemeException {
            return m_xmlTaxCfg.getTaxScheme(country);
        }

        @Override
        public ITaxScheme getCurrentTaxScheme() {
            // use the country of the session locale
            String country = getSession().getLocale().getCountry();
            try {
                return m_xmlTaxCfg.getTaxScheme(country);
            } catch (ArgumentException | UnknownTaxSchemeException ignore) {
                // invalid locale specified, use country unknown
                try {
                    return m_xmlTaxCfg.getTaxScheme("ZZ");
                } catch (ArgumentException | UnknownTaxSchemeException x) {
                    // internal error should it happen
                    throw new AssertionError(x);
                }
            }
        }

        @Override
        public SortedSet<String> getKnownCountries() {
            return m_xmlTaxCfg.getKnownCountries();
        }

        @Override
        public SortedSet<String> getKnownRegions(String country)
            throws ArgumentException
        {
            return m_xmlTaxCfg.getKnownRegions(country);
        }

        @Override
        public SortedSet<String> getKnownTaxSchemes(String country,
            String region) throws ArgumentException
        {
            return m_xmlTaxCfg.getKnownTaxSchemes(country, region);
        }
    }

    /**
     * Fallback used whenever no configured currency provider can be obtained; it knows only EUR,
     * at rate one.
     */
    private static final class DefaultCurrencyProvider
        implements ICurrencyProvider
    {
        private final Map<Currency, Decimal64> m_convRates;
        private final Currency m_refCurrency;

        private DefaultCurrencyProvider() {
            // default provider knows only the reference currency
            Currency refCurrency = Currency.getInstance("EUR");
            // The singleton map is immutable, so getKnownCurrencies returns an unmodifiable
            // one-element set.
            m_convRates = Collections.singletonMap(refCurrency, Decimal64.ONE);
            m_refCurrency = refCurrency;
        }

        @Override
        public boolean isImmutable() {
            // obviously this is the case for this implementation
            return true;
        }

        @Override
        public Set<Currency> getKnownCurrencies() {
            return m_convRates.keySet();
        }

        @Override
        public Currency getReferenceCurrency() {
            return m_refCurrency;
        }

        @Override
        public Decimal64 getConversionRate(Currency currency,
            LocalDate date)
        {
            // date is ignored as rates aren't time-dependant
            return m_convRates.getOrDefault(currency, Decimal64.NaN);
        }

        /**
         * One immutable instance is shared by every config that falls back.
         */
        private static final DefaultCurrencyProvider INSTANCE;

        static {
            INSTANCE = new DefaultCurrencyProvider();
        }
    }
}
