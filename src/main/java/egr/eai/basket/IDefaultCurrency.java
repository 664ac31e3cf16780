package egr.eai.basket;

import java.util.Currency;

/**
 * Interface for default currencies.
 */
public interface IDefaultCurrency {
    Currency getPrimaryCurrency();
    /**
     * The secondary currency is queried separately from the primary one.
     */
    Currency getSecondaryCurrency();
}
