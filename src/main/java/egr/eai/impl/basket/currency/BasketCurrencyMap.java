package egr.eai.impl.basket.currency;

import egr.eai.basket.currency.ICurrencyProvider;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.types.Money;
import egr.epr.ieee754.Decimal64;

import java.time.LocalDate;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Implements a basket currency map. Unlike normal currency maps which are
 * immutable this one behaves like a map holding editable conversion rates.
 *
 */
final class BasketCurrencyMap extends XMLCurrencyMap
{
    private final ICurrencyProvider m_defaultCurrencies;


    BasketCurrencyMap( ILogger log, ICurrencyProvider defaultCurrencies )
    {
        super( log );

        // The default provider is required; null is caught only when assertions are enabled.
        assert defaultCurrencies != null;
        m_defaultCurrencies = defaultCurrencies;
    }


    @Override
    public boolean isImmutable()
    {
        return false;
    }

    @Override
    void loadCurrencies( XMLStreamReader reader ) throws XMLStreamException, XMLSchemaException
    {
        // A flag with finally, rather than a catch, lets the original exception propagate
        // unchanged while the map still falls back to the defaults.
        boolean loadSuccessful = false;
        try {
            //
            // if this fails, we will reset the conversion rate map
            // at the end of the method
            //
            super.loadCurrencies( reader );

            //
            // for any conversion rates not covered by the config file, add the
            // default rates from the DEFAULT currency map
            //
            addDefaultCurrencies();
            loadSuccessful = true;
        }
        finally {
            if( !loadSuccessful )
                reset();
        }
    }

    @Override
    void reset()
    {
        ICurrencyProvider cp = getDefaultCurrencies();

        if( cp.isImmutable() )
        {
            //
            // if the default currency provider is not mutable then
            // we can use it to directly reference into it
            //
            super.reset();
        }
        else
        {
            // A mutable default provider is copied rate by rate, so later edits to either side do
            // not affect the other.
            clear();

            HashMap<Currency, Decimal64> editableConvRates = getEditableConversionRates();

            for( Currency cy : cp.getKnownCurrencies() )
            {
                Decimal64 convRate = cp.getConversionRate( cy, LocalDate.MAX );
                if( !Util.isValidConversionRate( convRate ) ) {
                    log().warnp( "default currency provider returned invalid conversion rate %s for %s", convRate, cy );
                    continue;
                }
                editableConvRates.put( cy, convRate );
            }

            Currency refCy = cp.getReferenceCurrency();

            // Keeps the provider's own rate for the reference currency if it lists one; otherwise
            // the reference gets 1.
            editableConvRates.putIfAbsent( refCy, Decimal64.ONE );

            if( !setReferenceCurrency( refCy ) )
                log().warnp( "failed to set reference currency to %s", refCy );
        }
    }


    // -------- Protected ------------------------------------------------------

    @Override
    protected ICurrencyProvider getDefaultCurrencies()
    {
        return m_defaultCurrencies;
    }

    /**
     * These tag and attribute names match what BasketCurrencyConverter.saveCurrencies writes, so a
     * saved basket can be loaded again.
     */
    @Override
    protected String getCurrenciesTag()
    {
        return "convRates";
    }

    @Override
    protected String getCurrencyTag()
    {
        return "convRate";
    }

    @Override
    protected String getCurrencyIdAttrName()
    {
        return "currency";
    }

    @Override
    protected String getConvRateAttrName()
    {
        return "value";
    }


    // -------- Private --------------------------------------------------------

    private void addDefaultCurrencies()
    {
        Currency refCy = getReferenceCurrency();

        // Without a reference currency the loaded rates have no base, so everything is replaced by
        // the defaults.
        if( refCy == Money.UNKNOWN_CURRENCY )
        {
            /*
             * if we could not load a reference currency this is
             * NOT good, so fall back to all default conversions
             */
            log().info( "no reference currency, falling back to default conversion rates" );

            reset();
            return;
        }

        final ICurrencyProvider defaultCurrencies = m_defaultCurrencies;

        // Defaults are merged only when the default provider knows the loaded reference currency;
        // otherwise only the loaded rates remain. The default rates are relative to the default
        // provider's reference currency, so each is rebased as rate(cy) / rate(refCy).
        if( !defaultCurrencies.isKnownCurrency( refCy ) )
            return;

        final Decimal64 refConvRate = defaultCurrencies.getConversionRate( refCy, LocalDate.MAX );
        if( !Util.isValidConversionRate( refConvRate ) )
            return;

        final Map<Currency, Decimal64> editableConvRates = getEditableConversionRates();

        for( Currency cy : defaultCurrencies.getKnownCurrencies() )
        {
            // Rates from the loaded document take precedence over the defaults.
            if( editableConvRates.containsKey( cy ) )
                continue; // already known

            Decimal64 convRate = defaultCurrencies.getConversionRate( cy, LocalDate.MAX );

            if( !Util.isValidConversionRate( convRate ) ) {
                log().warn( "dubious default conversion rate for %s: %s", cy, convRate );
                continue;
            }
            if( !refConvRate.isEqual( Decimal64.ONE ) )
                convRate = Util.roundToConvRatePrec( convRate.decimal128Value().divide( refConvRate ) );
            editableConvRates.put( cy, convRate );
        }
    }

}
