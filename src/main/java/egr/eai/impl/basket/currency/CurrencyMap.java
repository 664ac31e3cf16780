package egr.eai.impl.basket.currency;

import egr.eai.basket.currency.ICurrencyProvider;
import egr.eai.fw.ILogger;
import egr.eai.types.Money;
import egr.epr.ieee754.Decimal64;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * base class used to maintain currency conversion rates
 * <p/>
 * this class can be either in initialization mode or operational mode
 */
abstract class CurrencyMap implements ICurrencyProvider {


    //region Member variables

    private final ILogger m_log;

    private ICurrencyProvider m_currencies;

    private HashMap<Currency, Decimal64> m_convRates;
    private Currency                     m_refCurrency;

    //endregion


    //region Construction

    /**
     * initializes a currency map
     *
     * @param log
     *         the log instance
     */
    protected CurrencyMap (ILogger log) {

        assert (log != null);

        m_log = log;
        m_currencies = CurrencyProvider.EMPTY;    // initialization mode by default
    }

    //endregion


    //region Final methods

    /**
     * a reference to the current immutable currency provider
     * <p/>
     * offers an atomic snapshot of the conversion rates parameter and the reference currency
     */
    final ICurrencyProvider getCurrencies () {

        ICurrencyProvider currencies;

        // The map is in one of two states. In operational state m_currencies is set and
        // m_convRates and m_refCurrency are null. In editing state m_currencies is null and the
        // other two are set. Only the editing state reaches this branch, and it freezes the
        // pending rates.
        if ((currencies = m_currencies) == null) {

            ICurrencyProvider defaults;

            defaults = this.getDefaultCurrencies();

            // The HashMap is handed over without a copy. The provider asserts that the reference
            // currency has a rate, so after clear() a reference currency must be set and given a
            // rate first.
            currencies = new CurrencyProvider(m_convRates, m_refCurrency, defaults);
            m_currencies = currencies;

            // clear mutable state
            m_convRates = null;
            // The accessors switch to m_currencies once m_refCurrency is null, which is why
            // m_currencies is assigned before this.
            m_refCurrency = null;
        }

        return (currencies);
    }


    /**
     * current reference currency
     */
    @Override
    public final Currency getReferenceCurrency () {

        Currency refCy;

        // In editing state this may be Money.UNKNOWN_CURRENCY, directly after clear().
        if ((refCy = m_refCurrency) == null) {
            refCy = m_currencies.getReferenceCurrency();
        }

        return (refCy);
    }


    /**
     * currencies this provider provides conversion rates for
     */
    @Override
    public final Set<Currency> getKnownCurrencies () {

        return
                        (m_refCurrency == null ?
                         m_currencies.getKnownCurrencies() :
                         Collections.unmodifiableSet(m_convRates.keySet()));
    }


    /**
     * get the conversion rate for the given currency on the given date
     *
     * @param currency
     *         a known currency
     * @param date
     *         the date to get the conversion rate for
     *
     * @return the requested conversion rate, or NaN if no conversion rate is available for the given currency / date
     */
    @Override
    public final Decimal64 getConversionRate (Currency currency, LocalDate date) {

        // The date is only passed on in operational state. Pending rates in editing state ignore
        // it, and unknown currencies give NaN.
        return
                        (m_refCurrency == null ?
                         m_currencies.getConversionRate(currency, date) :
                         m_convRates.getOrDefault(currency, Decimal64.NaN));
    }


    /**
     * tests if a conversion rate for the given currency is currently available from this currency provider
     */
    @Override
    public final boolean isKnownCurrency (Currency currency) {

        return
                        (m_refCurrency == null ?
                         m_currencies.isKnownCurrency(currency) :
                         m_convRates.containsKey(currency));
    }

    //endregion


    //region Protected methods

    /**
     * default implementation returns an empty currency provider; may be refined by derived classes to behave differently
     */
    protected ICurrencyProvider getDefaultCurrencies () {

        return (CurrencyProvider.EMPTY);
    }


    /**
     * clears the currency map, effectively returning it to the initialization state
     */
    protected final void clear () {

        // Previous rates are discarded. UNKNOWN_CURRENCY marks "no reference chosen yet", so the
        // next setReferenceCurrency call can claim it.
        m_currencies = null;
        m_convRates = new HashMap<>();
        m_refCurrency = Money.UNKNOWN_CURRENCY;
    }


    /**
     * retrieves the mutable conversion rates map
     * <p/>
     * if a internal currency provider exists, the conversion rates are copied over and the internal currency provider is cleared
     */
    protected final HashMap<Currency, Decimal64> getEditableConversionRates () {

        HashMap<Currency, Decimal64> map;

        // Only the operational state gets here. The current rates are copied, with each read at
        // LocalDate.MAX, and invalid rates are left out with a warning.
        if ((map = m_convRates) == null) {

            Set<Currency> currencies;
            ICurrencyProvider provider;
            Decimal64 convRate;

            provider = m_currencies;

            currencies = provider.getKnownCurrencies();
            map = new HashMap<>(currencies.size());

            for (Currency currency : currencies) {

                if (!Util.isValidConversionRate((convRate = provider.getConversionRate(currency, LocalDate.MAX)))) {

                    // invalid conversion rates are skipped
                    this.log().warn("no (valid) conversion rate for currency %s: %s", currency, convRate);
                    continue;
                }

                map.put(currency, convRate);
            }

            m_currencies = null;
            m_convRates = map;
            // When coming from EMPTY this is UNKNOWN_CURRENCY, so setReferenceCurrency can still
            // set it.
            m_refCurrency = provider.getReferenceCurrency();
        }

        return (map);
    }


    /**
     * sets the reference currency
     *
     * @param refCy
     *         the new reference currency
     *
     * @return {@code true} if {@code refCy} matches the new internal reference currency (which may, or may not be the same)
     */
    protected final boolean setReferenceCurrency (Currency refCy) {

        assert (refCy != null && Util.isValidCurrency(refCy));

        // Only the first call after the reference becomes UNKNOWN_CURRENCY wins. For example,
        // after clear(), setting EUR returns true. Setting USD afterwards returns false, and EUR
        // stays.
        if (m_refCurrency == Money.UNKNOWN_CURRENCY) {
            // no reference cy set yet

            m_refCurrency = refCy;
        }

        // Identity comparison works because java.util.Currency keeps one instance per currency.
        return (this.getReferenceCurrency() == refCy);
    }


    /**
     * convenience method for use in descendants
     */
    protected final ILogger log () {

        return (m_log);
    }

    //endregion


    //region Package internal methods

    /**
     * resets the currency map to the default currencies
     */
    void reset () {

        // This returns to operational state with the default provider, which derived classes may
        // replace, not necessarily EMPTY.
        m_currencies = this.getDefaultCurrencies();
        m_convRates = null;
        m_refCurrency = null;
    }


    /**
     * adds or updates the conversion rate for the given currency
     *
     * @param currency
     *         a valid currency
     * @param convRate
     *         the conversion rate (a valid nr > 0 x REF == a valid nr > 0 x {@code currency}; e.g., a {@code convRate} for USD of 0.9
     *         means 0.9 x REF == 1 x USD == 1 USD)
     */
    final void setConversionRate (Currency currency, Decimal64 convRate) {

        assert (currency != null && Util.isValidCurrency(currency));
        assert (convRate != null && Util.isValidConversionRate(convRate));

        // The first edit in operational state copies the current rates into an editable map.
        this.getEditableConversionRates().put(currency, convRate);
    }


    /**
     * sets all conversion rates at once (and the reference currency)
     */
    final void setConversionRates (Map<Currency, Decimal64> convRates, Currency refCy) {

        assert (convRates != null && !convRates.containsKey(null));
        assert (convRates.values().stream().allMatch((convRate) -> (convRate != null && Util.isValidConversionRate(convRate))));
        assert (refCy != null && Util.isValidCurrency(refCy) && convRates.containsKey(refCy));

        m_currencies = null;
        // The caller's map is copied, so later changes to it have no effect. The refCy assertion
        // above satisfies the CurrencyProvider constructor's requirement.
        m_convRates = new HashMap<>(convRates);
        m_refCurrency = refCy;
    }

    //endregion


    //region Nested types

    /**
     * immutable currency provider
     */
    private static final class CurrencyProvider implements ICurrencyProvider {

        private final Map<Currency, Decimal64> m_convRates;
        private final Currency m_refCy;
        private final ICurrencyProvider m_defaults;


        /**
         * EMPTY bypasses the asserting constructor. It has no rates, has UNKNOWN_CURRENCY as its
         * reference, and has no defaults, so its currency names are "".
         */
        static final CurrencyProvider EMPTY = new CurrencyProvider();

        /** used for initial instance (EMPTY) */
        private CurrencyProvider () {

            m_convRates = Collections.emptyMap();
            m_refCy = Money.UNKNOWN_CURRENCY;
            m_defaults = null;
        }


        /**
         * creates a currency provider
         *
         * @param convRates
         *         the conversion rates for all known currencies
         * @param refCy
         *         reference currency (must be present in {@code convRates})
         * @param defaults
         *         currency provider asked for currency names (may be {@code null})
         */
        CurrencyProvider (HashMap<Currency, Decimal64> convRates, Currency refCy, ICurrencyProvider defaults) {

            assert (refCy != null && Util.isValidCurrency(refCy));
            assert (convRates.containsKey(refCy));

            m_convRates = convRates;
            m_refCy = refCy;
            m_defaults = defaults;
        }


        /**
         * always true
         */
        @Override
        public boolean isImmutable () {

            return (true);
        }


        /**
         * currencies this provider provides conversion rates for
         */
        @Override
        public Set<Currency> getKnownCurrencies () {

            return (Collections.unmodifiableSet(m_convRates.keySet()));
        }


        /**
         * current reference currency
         */
        @Override
        public Currency getReferenceCurrency () {

            return (m_refCy);
        }


        @Override
        public Decimal64 getConversionRate (Currency currency, LocalDate date) {

            // The date is ignored, so every date gets the same rate.
            return (m_convRates.getOrDefault(currency, Decimal64.NaN));
        }


        @Override
        public boolean isKnownCurrency (Currency currency) {

            return (m_convRates.containsKey(currency));
        }


        @Override
        public String getCurrencyName (Currency currency, String language) {

            ICurrencyProvider defaults;

            return ((defaults = m_defaults) != null ? defaults.getCurrencyName(currency, language) : "");
        }
    }

    //endregion
}
