package egr.eai.impl.basket.currency;

import egr.eai.basket.currency.ICurrencyConverter;
import egr.eai.exceptions.UnknownCurrencyException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogHandler;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.types.Money;
import egr.eai.util.Logger;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.NullArgumentException;

import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Currency;

/**
 * Base implementation of a currency converter. Provides protected abstract
 * getter for conversion rates.
 * <p>
 * The conversion accessors in this class are synchronized because they use the
 * conversion rate getter getConversionRate() which has to be thread-safe.
 *
 */
abstract class CurrencyConverter implements ICurrencyConverter
{
    private final IApplication  m_app;
    private final ISession      m_session;
    private final ILogHandler   m_logHandler; // cached
    /**
     * Applies to every conversion in this class; LocalDate.MAX means the latest rates.
     */
    private LocalDate           m_defConvDate;


    protected CurrencyConverter( ISession session )
    {
        this( session.getApplication() /* app */, session /* session */ );
    }

    protected CurrencyConverter( IApplication app, ISession session )
    {
        m_defConvDate = LocalDate.MAX;

        if( app == null )
            throw new NullArgumentException( "app" );

        m_app = app;
        m_session = session;
        // The session may be null; the application's log handler is then used.
        m_logHandler = session != null ? session.getLogHandler()
                                       : app.getLogHandler();
    }


    @Override
    public Money convert( Money in, Currency to, int precision ) throws UnknownCurrencyException
    {
        return convert( in, to, precision, Money.getDefaultRoundingMode() );
    }

    @Override
    public synchronized Money convert( Money in, Currency to, int prec, RoundingMode rndMode )
        throws UnknownCurrencyException
    {
        if( in == null )
            throw new NullArgumentException( "in" );

        if( to == null )
            throw new NullArgumentException( "to" );

        if( rndMode == null )
            throw new NullArgumentException( "rndMode" );

        if( in.isInvalid() )
            throw new IllegalArgumentException( "in: monetary quantity to be converted must be absolute or null" );

        if( !Util.isValidCurrency( to ) /* 'to' cannot be the UNKNOWN currency here */ )
            throw new UnknownCurrencyException( to );

        // A zero amount converts to zero in any currency, so it is retagged without looking up any
        // rate.
        if( in.isZero() && in.getCurrency() != to ) // e.g. "＄0"
            in = new Money( in.getValue(), to ); // canonicalize

        // A negative precision means the value is returned without rounding.
        if( in.getCurrency() == to )
            return prec >= 0 ? in.round( prec, rndMode ) : in;

        assert in.getCurrency() != Money.UNKNOWN_CURRENCY;

        // All rates are relative to the reference currency; convert() multiplies by rate(to) and
        // divides by rate(in's currency).
        Decimal64 convRate = getConversionRate( to, m_defConvDate );
        if( !Util.isValidConversionRate( convRate ) )
            throw new UnknownCurrencyException( to );

        Decimal128 outVal128 = convert( in, convRate );
        //
        // outVal is actually rounded to Decimal64. This looks stupid because we
        // just converted it from Decimal64 to Decimal128. But the idea is that
        // due to the larger dynamic range of Decimal128 any rounding of the
        // intermediate result will produce higher precision than Decimal64.
        // The following rounds to Decimal64 with the necessary precision.
        //
        int precMax = Decimal64.PRECISION - (outVal128.logB() + 1); // maximum amount of decimal digits for given value
        int effPrec = prec >= 0 ? Math.min( prec, precMax ) : precMax; // effective precision
        // Rounds to effPrec decimal places by scaling by 10^effPrec, rounding to an integer and
        // scaling back. With precision 2: 1234.5678 → 123456.78 → 123457 (half up) → 1234.57.
        Decimal128 scaled = outVal128.scaleB( effPrec );
        Decimal128 rounded = scaled.round( rndMode );
        outVal128 = rounded.scaleB( -effPrec );

        return new Money( outVal128.decimal64Value(), to );
    }

    @Override
    public synchronized Decimal64 getConversionRate( Currency fromCy, Currency toCy )
        throws UnknownCurrencyException
    {
        if( fromCy == null )
            throw new NullArgumentException( "from" );

        if( toCy == null )
            throw new NullArgumentException( "to" );

        // fromCy is validated before the same-currency shortcut, so an unknown currency converted
        // to itself still throws.
        Decimal64 fromConvRate = getConversionRate( fromCy, m_defConvDate );
        if( !Util.isValidConversionRate( fromConvRate ) )
            throw new UnknownCurrencyException( fromCy );

        if( fromCy == toCy )
            return Decimal64.ONE;

        Decimal64 toConvRate = getConversionRate( toCy, m_defConvDate );
        if( !Util.isValidConversionRate( toConvRate ) )
            throw new UnknownCurrencyException( toCy );

        // Converting from the reference currency returns the stored rate unrounded.
        if( fromConvRate.isEqual( Decimal64.ONE ) )
            return toConvRate;

        Decimal128 tmp = toConvRate.decimal128Value();

        // The result is rate(to) / rate(from). With USD 1.10 and CHF 0.95, USD to CHF is 0.95 /
        // 1.10 ≈ 0.8636.
        return Util.roundToConvRatePrec( tmp.divide( fromConvRate ) );
    }

    public synchronized int compare( Money m1, Money m2 ) throws UnknownCurrencyException
    {
        if( m1.isFiniteNonNull() && m2.isFiniteNonNull() && m1.getCurrency() != m2.getCurrency() )
        {
            // Amounts in different currencies are compared after converting both to
            // reference-currency units (multiplied by 1, divided by their own rate).
            return convert( m1, Decimal64.ONE ).compareTo( convert( m2, Decimal64.ONE ) );
        }
        // Same currency, or a non-finite or null amount, compares the raw values without any rate.
        return m1.getValue().compareTo( m2.getValue() ); // Decimal64 comparison
    }

    public LocalDate getDefaultConversionDate()
    {
        return m_defConvDate;
    }

    public void setDefaultConversionDate( LocalDate dt )
    {
        if( dt == null )
            throw new NullArgumentException( "convTime" );

        m_defConvDate = dt;
    }


    //--- Protected ----------------------------------------------------------

    protected final IApplication getApp()
    {
        return m_app;
    }

    protected final ISession getSession()
    {
        return m_session;
    }

    protected final ILogHandler getLogHandler()
    {
        return m_logHandler;
    }

    protected final ILogger log()
    {
        // The logger is looked up on each call, not cached.
        return Logger.get( getApp(), getLogHandler(), LOG_FACILITY.get() );
    }

    /**
     * Gets the conversion rate for the given currency at the given conversion
     * time.
     *
     * @param currency
     *        The currency
     * @param convTime
     *        The conversion time
     * @return The conversion rate value, which may be invalid if the currency
     *        is unknown.
     */
    protected abstract Decimal64 getConversionRate( Currency currency, LocalDate convTime );


    // ---- Private ---------------------------------------------------------

    /*
     * Multiplies the value of a monetary quantity by the given conversion rate
     * and divides it by the current conversion rate of its own currency.
     *
     * @param in
     *        The input quantity
     * @param convRate
     *        The conversion rate
     * @return The converted value
     * @throws UnknownCurrencyException
     */
    private Decimal128 convert( Money in, Decimal64 convRate ) throws UnknownCurrencyException
    {
        // Multiplying and dividing in Decimal128 keeps intermediate digits that Decimal64 would
        // lose.
        Decimal128 convValuePart = in.getValue().decimal128Value().multiply( convRate );
        Decimal64 cr = getConversionRate( in.getCurrency(), m_defConvDate );
        if( !Util.isValidConversionRate( cr ) )
            throw new UnknownCurrencyException( in.getCurrency() );
        return convValuePart.divide( cr );
    }
}
