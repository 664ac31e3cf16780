/*
 * Keeps an editable table of conversion rates on top of the base converter; every rate lookup goes
 * to a BasketCurrencyMap that is seeded from a default currency provider and can be replaced by
 * loading XML. Edits through setReferenceCurrency and setConversionRate require the editable-rates
 * feature in the session, update the map, then schedule a change notification. Notification is
 * deferred: notifyChanged registers an idle callout on the session only when none is pending, and
 * the callout clears that key and calls each registered listener. saveCurrencies writes the latest
 * rates sorted by currency code, followed by the reference currency.
 */
package egr.eai.impl.basket.currency;

import egr.eai.basket.currency.IBasketCurrencyConverter;
import egr.eai.basket.currency.ICurrencyConversionChangeListener;
import egr.eai.basket.currency.ICurrencyProvider;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.UnknownCurrencyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ISession;
import egr.eai.util.Funcs;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.ieee754.Decimal;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.NullArgumentException;
import egr.generic.ObjectKey;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Implements the main functionality of a basket currency converter. It is
 * responsible for loading and persisting currency information.
 *
 */
public final class BasketCurrencyConverter extends CurrencyConverter implements IBasketCurrencyConverter
{
    /**
     * Holds both the current rates and the default provider; the getters here all delegate to it.
     */
    private final BasketCurrencyMap                          m_currencyMap;
    private final CopyOnWriteArraySet<ICurrencyConversionChangeListener> m_changeListeners;
    /**
     * Key of the pending idle callout, or null when none is scheduled; because notifyChanged only
     * registers while it is null, several changes before the session goes idle produce a single
     * notification.
     */
    private ObjectKey                                        m_notifyChangedCallout;


    /**
     * BasketCurrencyConverter constructor.
     *
     * @param session
     *        The session
     * @param defaultCurrencies
     *        A currency provider to provide default currency information until
     *        updated conversion rates are available.
     */
    public BasketCurrencyConverter( ISession session, ICurrencyProvider defaultCurrencies )
    {
        super( session /* session */ );

        m_currencyMap = new BasketCurrencyMap( log(), defaultCurrencies );
        m_changeListeners = new CopyOnWriteArraySet<>();
    }
    

    @Override
    public ICurrencyProvider getCurrencies()
    {
        return m_currencyMap.getCurrencies();
    }

    public void addChangeListener( ICurrencyConversionChangeListener listener )
    {
        if( listener == null )
            throw new NullArgumentException( "listener" );

        // CopyOnWriteArraySet.add returns false for a listener already present, so a second
        // registration is an error rather than a silent no-op; copy-on-write also lets the callout
        // iterate while listeners are added or removed.
        if( !m_changeListeners.add( listener ) )
            throw new IllegalStateException( "already registered" );
    }

    public void removeChangeListener( ICurrencyConversionChangeListener listener )
    {
        // Removing a listener that was never registered does nothing.
        m_changeListeners.remove( listener );
    }

    public ICurrencyProvider getDefaultCurrencies()
    {
        return m_currencyMap.getDefaultCurrencies();
    }

    public void reset()
    {
        // Differs from loadDefaultCurrencies only in that it schedules a change notification.
        loadDefaultCurrencies();
        notifyChanged();
    }

    public Currency getReferenceCurrency()
    {
        return m_currencyMap.getReferenceCurrency();
    }

    public Set<Currency> getKnownCurrencies()
    {
        return m_currencyMap.getKnownCurrencies();
    }

    public boolean isKnownCurrency( Currency currency )
    {
        return m_currencyMap.isKnownCurrency( currency );
    }

    public boolean hasValidConversionRate( Currency currency )
    {
        // LocalDate.MAX asks for the latest rate; an unknown currency yields an invalid rate and
        // therefore false.
        return Util.isValidConversionRate( getConversionRate( currency, LocalDate.MAX ) );
    }

    public void setReferenceCurrency( Currency refCy )
        throws FeatureNotEnabledException, UnknownCurrencyException
    {
        if( refCy == null )
            throw new NullArgumentException( "refCy" );

        // Currency keeps one instance per code, so identity comparison suffices; re-setting the
        // current reference returns before the feature check, so it succeeds even when editing is
        // disabled and sends no notification.
        if( refCy == m_currencyMap.getReferenceCurrency() )
            return;

        // The feature check comes before validation, so with editing disabled even an unknown
        // currency raises FeatureNotEnabledException.
        Funcs.checkFeatureEnabled( getSession(), "egr.eai.basket.EditableConversionRates" );

        if( !hasValidConversionRate( refCy ) )
            throw new UnknownCurrencyException( refCy );

        // Rebuilds the whole table relative to refCy, each entry being rate(cy)/rate(refCy); e.g.
        // with old rates EUR 1, USD 1.10, GBP 0.85 and new reference USD, GBP becomes 0.85/1.10 ≈
        // 0.7727, EUR 1/1.10 ≈ 0.9091 and USD 1.
        Set<Currency> knownCurrencies = m_currencyMap.getKnownCurrencies();
        HashMap<Currency,Decimal64> newConvRates = new HashMap<>( knownCurrencies.size() );

        for( Currency cy : knownCurrencies )
        {
            try
            {
                Decimal64 convRate = getConversionRate( refCy, cy );
                if( !Util.isValidConversionRate( convRate ) ) {
                    log().warn( "new reference currency %s results in invalid conversion rate for conversion to %s",
                                refCy, cy );
                    // A currency whose rebased rate is invalid or cannot be determined is dropped
                    // from the new table instead of aborting the switch.
                    continue;
                }
                newConvRates.put( cy, convRate );
            }
            catch( UnknownCurrencyException e ) {
                log().warn( e, "unable to determine conversion rate from new reference currency %s to %s",
                            refCy, cy );
            }
        }
        // The rebuilt rates and the new reference are handed to the map in one call.
        m_currencyMap.setConversionRates( newConvRates, refCy );
        notifyChanged();
    }

    public void setConversionRate( Currency from, Currency to, Decimal64 convRate )
        throws FeatureNotEnabledException, UnknownCurrencyException
    {
        if( from == null )
            throw new NullArgumentException( "from" );

        if( to == null )
            throw new NullArgumentException( "to" );

        if( convRate == null )
            throw new NullArgumentException( "convRate" );

        if( !Util.isValidConversionRate( convRate ) )
            throw new IllegalArgumentException( "convRate: invalid conversion rate" );

        // Equal currencies need no stored rate; only 1 is accepted, and the call returns before
        // the feature check and without notification.
        if( from == to )
        {
            //
            // same currency?
            //
            if( convRate.isNotEqual( Decimal64.ONE ) )
                throw new IllegalArgumentException( "convRate: must be 1 if from and to are equal" );

            return;
        }

        Funcs.checkFeatureEnabled( getSession(), "egr.eai.basket.EditableConversionRates" );

        if( !isKnownCurrency( from ) )
            throw new UnknownCurrencyException( from );

        if( !isKnownCurrency( to ) )
            throw new UnknownCurrencyException( to );

        //
        // after this, 'from' or 'to' must be a reference currency
        //
        Currency refCy = getReferenceCurrency();

        // Stored rates are units of a currency per one unit of the reference, so a rate from the
        // reference is stored as given, while a rate to the reference is inverted; e.g. USD→EUR
        // 0.9 with EUR as reference stores 1/0.9 ≈ 1.1111 for USD, rounded to conversion-rate
        // precision.
        if( from == refCy ) {
            // convert reference currency to 'to'
            m_currencyMap.setConversionRate( to, convRate );
        }
        else if( to == refCy ) {
            // convert 'from' to reference currency
            Decimal128 invRate = Decimal128.ONE.divide( convRate );
            m_currencyMap.setConversionRate( from, Util.roundToConvRatePrec( invRate ) );
        }
        else
            throw new IllegalArgumentException( "'from' or 'to' must be reference currency" );

        notifyChanged();
    }

    public void loadDefaultCurrencies()
    {
        m_currencyMap.reset();
    }

    public void loadCurrencies( XMLStreamReader reader )
        throws XMLStreamException, XMLSchemaException
    {
        m_currencyMap.loadCurrencies( reader );
    }

    public void saveCurrencies( IXMLWriter writer ) throws IOException
    {
        // These element and attribute names ("convRates", "convRate", "currency", "value") are the
        // ones BasketCurrencyMap reads, so saved output can be reloaded through loadCurrencies.
        writer.startElement( "convRates" /* tag */, ElementFormat.MultiLine );
        ICurrencyProvider cp = getCurrencies();

        /*
         * sort currencies in ascending alphanumerical order
         */
        ArrayList<Currency> knownCurrencies = new ArrayList<Currency>( cp.getKnownCurrencies() );
        // Sorting by ISO code gives a stable output order, since the set's iteration order is not
        // defined.
        Collections.sort( knownCurrencies, (c1, c2) -> {
            return c1.getCurrencyCode().compareTo( c2.getCurrencyCode() );
        });
        for( Currency cy : knownCurrencies ) {
            saveCurrency( writer, cy, cp.getConversionRate( cy, LocalDate.MAX ) ); // latest
        }
        // The reference currency is written after all convRate elements, inside the same convRates
        // element.
        saveRefCurrency( writer );
        writer.endElement();
    }
    
    //--- Protected ----------------------------------------------------------
    
    @Override
    protected Decimal64 getConversionRate( Currency currency, LocalDate date )
    {
        // Every rate lookup of the base class, including convert and getConversionRate(from, to),
        // ends up here.
        return m_currencyMap.getConversionRate( currency, date );
    }


    //--- Private ------------------------------------------------------------

    private void saveCurrency( IXMLWriter writer, Currency currency, Decimal64 convRate ) throws IOException
    {
        writer.startElement( "convRate" /* tag */, ElementFormat.SingleLine );
        writer.attribute( "currency" /* name */, currency.getCurrencyCode() /* value */ );
        writer.attribute( "value" /* name */, (Decimal) convRate /* value */ );
        writer.endElement();
    }

    private void saveRefCurrency( IXMLWriter writer ) throws IOException
    {
        Currency refCy = getReferenceCurrency();

        writer.startElement( "refCurrency" /* tag */, ElementFormat.SingleLine );
        writer.attribute( "id" /* name */, refCy.getCurrencyCode() /* value */ );
        writer.endElement();
    }

    private void notifyChanged()
    {
        // With no listeners nothing is scheduled, so a listener added later is not told of earlier
        // changes.
        if( m_changeListeners.isEmpty() )
            return;

        if( m_notifyChangedCallout == null )
            m_notifyChangedCallout = getSession().registerIdleCallout( this::notifyChangedCallout );
    }

    private boolean notifyChangedCallout()
    {
        // Cleared before calling listeners so that a change made by a listener schedules a fresh
        // callout.
        m_notifyChangedCallout = null;
        for( ICurrencyConversionChangeListener listener : m_changeListeners ) {
            try {
                listener.currencyConversionChanged();
            }
            catch( RuntimeException | AssertionError ex ) {
                // A failing listener is logged at debug level and the remaining listeners still
                // run.
                log().debug( ex );
            }
        }
        return false;
    }

}
