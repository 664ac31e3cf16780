package egr.eai.basket;

import egr.eai.basket.pricing.PricingProcedureDataException;
import egr.eai.basket.tax.TaxConfigurationException;
import egr.eai.fw.ISession;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

/**
*Abstract factory of the standard basket configuration
*/
public abstract class
StandardBasketConfigFactory extends FactoryBase
{
    //
    //static
    //
    private static final FactoryLoader<StandardBasketConfigFactory> s_loader = new FactoryLoader<StandardBasketConfigFactory>(StandardBasketConfigFactory.class);

    //
    //construction/destruction
    //
    protected
    StandardBasketConfigFactory()
    {
    }//new

    //
    //abstract methods
    //
    protected abstract DispRef<IStandardBasketConfig>
    _newInstance(ISession session) throws TaxConfigurationException, PricingProcedureDataException;

    //
    //public methods
    //
    /**
    *Delivers a new standard basket configuration instance.
    */
    public static DispRef<IStandardBasketConfig>
    newInstance(ISession session) throws TaxConfigurationException, PricingProcedureDataException
    {
        // Each call asks s_loader for the concrete factory and returns a new configuration; tax
        // and pricing procedure exceptions from the subclass pass through unchanged.
        return s_loader.getFactory()._newInstance(session);
    }//newInstance

}//class StandardBasketConfigFactory
