package egr.eai.basket;

import java.util.List;

/**
 * Stores which price field and which activation procedure should be used for calculation of basket item prices.
 */
public interface IPriceManagerConfig
{

    public List<PriceConfig> getPriceConfigs();

    /** Sets the given price config. */
    public void setPriceConfig(PriceConfig pc);

    /**
     * Looks up the config stored for this pair of activation procedure and price field.
     */
    public PriceConfig getPriceConfig(String activationProcedure, String priceField);

}
