/*
 * Builds basket tax configurations through a pluggable factory: the static newInstance asks the
 * shared loader for the concrete factory and hands the session and base configuration to its
 * _newInstance hook.
 */
package egr.eai.basket.tax;

import egr.eai.fw.ISession;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

public abstract class BasketTaxConfigurationFactory extends FactoryBase {

    private static final FactoryLoader<BasketTaxConfigurationFactory> s_loader
            = new FactoryLoader<>(BasketTaxConfigurationFactory.class);


    protected BasketTaxConfigurationFactory() {
        super();
    }


    /**
     * Hook for the concrete factory; callers go through the static newInstance instead.
     */
    protected abstract DispRef<IBasketTaxConfiguration> _newInstance(ISession sess,
            ITaxConfiguration baseCfg);

    public static DispRef<IBasketTaxConfiguration> newInstance(ISession sess, ITaxConfiguration baseCfg)
    {
        return s_loader.getFactory()._newInstance(sess, baseCfg);
    }
}
