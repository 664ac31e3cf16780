package egr.eai.basket;

import egr.eai.basket.pricing.IPricingProcedureLoader;

/**
 * This interface specifies the standard configuration information required by most basket instances.
 */
public interface IStandardBasketConfig extends IBasketConfig {
    /** Returns the pricing procedure loader of the application hosting the configuration. */
    public IPricingProcedureLoader getPricingProcedureLoader();
}
