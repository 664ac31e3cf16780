package egr.eai.impl.basket.currency;

import egr.eai.basket.currency.CurrencyProviderException;
import egr.eai.basket.currency.CurrencyProviderManagerFactory;
import egr.eai.basket.currency.ICurrencyProvider;
import egr.eai.basket.currency.ICurrencyProviderFactory;
import egr.eai.basket.currency.ICurrencyProviderManager;
import egr.eai.basket.currency.NoCurrencyProviderFactoryException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.fw.IApplication;
import egr.generic.NullArgumentException;

import java.net.URI;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

public final class CurrencyProviderManager implements ICurrencyProviderManager {

    //region Member variables

    private final IApplication                   m_app;
    /**
     * Entries are equal by factory identity only, so one factory instance is registered once
     * whatever its pattern. The copy-on-write set lets lookups iterate over a snapshot while
     * factories are registered or removed.
     */
    private final CopyOnWriteArraySet<Entry>     m_factories;

    //endregion


    //region Construction


    private CurrencyProviderManager (IApplication app) {

        m_app = app;
        m_factories = new CopyOnWriteArraySet<>();

        // register the built-in factories
        this.registerFactory(new CurrencyFileProviderFactory(app));
        // The patterns of built-in factories must not overlap, or every matching lookup throws.
        this.registerFactory(new FixerIOProviderFactory(app));
    }

    //endregion


    //region Methods

    /**
     * registers the given currency provider factory as a handler to get currencies from the given source URIs
     *
     * @return {@code true} if this factory was newly registered
     *
     * @throws NullArgumentException
     *         if {@code factory} is {@code null}
     * @throws NullPointerException
     *         if the source URI pattern is {@code null}
     */
    public boolean registerFactory (ICurrencyProviderFactory factory) {

        if (factory == null) {
            throw new NullArgumentException("factory");
        }

        Pattern pattern;

        pattern = factory.getSourceURIPattern();

        if (pattern == null) {
            throw new NullPointerException("currency provider factory pattern must not be null");
        }

        return
                        (
                                        m_factories .add(
                                                        new Entry(pattern, factory)));
    }


    /**
     * unregisters the given currency provider factory
     */
    public void unregisterFactory (ICurrencyProviderFactory factory) {

        // A null pattern is fine here because Entry equality ignores the pattern.
        m_factories.remove(new Entry(null, factory));
    }


    /**
     * retrieves a currency provider for the given source URI
     */
    @Override
    public ICurrencyProvider getCurrencies (URI sourceUri)
                throws ArgumentException, CurrencyProviderException, DatabaseException {

        // Relative URIs are rejected. A null sourceUri throws NullPointerException here.
        if (!sourceUri.isAbsolute()) {
            throw new ArgumentException("uri", "must be absolute");
        }

        // at most one factory must match a given source URI

        String s;
        Entry entry = null;

        s = sourceUri.toString();

        // Every factory is tested rather than stopping at the first match, so overlapping patterns
        // raise an error instead of depending on iteration order.
        for (Entry f : m_factories) {

            // pattern matches?
            if (f .pattern
                  .matcher(s)
                  .matches()) {

                if (entry == null) {
                    entry = f;

                } else {
                    throw (new NoCurrencyProviderFactoryException("multiple currency provider factories found for %s; conflicting source URI patterns are '%s' and '%s'",
                                                                  sourceUri, entry.pattern, f.pattern));
                }
            }

        }

        if (entry == null) {
            throw (new NoCurrencyProviderFactoryException("no currency provider factory found for %s", sourceUri));
        }

        // The chosen factory is called outside any lock. Its exceptions reach the caller
        // unchanged.
        return (entry.factory.getCurrencies(sourceUri));
    }

    //endregion


    //region Nested types

    private static final class Entry {

        final Pattern pattern;
        final ICurrencyProviderFactory factory;


        Entry (Pattern pattern, ICurrencyProviderFactory factory) {

            this.pattern = pattern;
            this.factory = factory;
        }


        @Override
        public boolean equals (Object obj) {

            // hashCode uses the identity hash of the factory, which keeps it consistent with this
            // identity-based equality.
            return ((obj instanceof Entry) && (this.factory == ((Entry)obj).factory));
        }


        @Override
        public int hashCode () {

            return (System.identityHashCode(factory));
        }
    }


    public static final class Factory extends CurrencyProviderManagerFactory {

        @Override
        protected ICurrencyProviderManager _newInstance (IApplication app) {

            // The constructor does not check app itself, and CurrencyFileProviderFactory only
            // asserts that it is non-null.
            if (app == null) {
                throw new NullArgumentException("app");
            }

            return (new CurrencyProviderManager(app));
        }
    }

    //endregion
}
