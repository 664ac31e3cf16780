/*
 * Collects the price items of one configuration together with its currency, its variant conditions
 * and a date fixed to today at construction. Callers add items with addPriceItem and then call
 * setupBasePrice once. That call folds the items into a base price: it clones the first item and
 * adds the gross sales, net sales and purchase prices of each later item to the clone. Items added
 * after that call are not included, and a second call throws IllegalStateException.
 */
package egr.eai.impl.product.ocd;

import egr.eai.fw.ILogger;
import egr.eai.util.Logger;
import egr.generic.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

final class PriceData {
    private final Configuration m_conf;
    private Currency m_currency;
    private final ArrayList<VarCond> m_varConds;
    private DateTime m_date;
    private PriceItem m_basePrice;
    private PriceItem m_totalPrice;
    private final ArrayList<PriceItem> m_priceItems;


    /**
     * Copies varConds into a private list, so later changes to the caller's list are not seen;
     * currency has no assertion and may be null.
     */
    PriceData(Configuration conf, Currency currency, List<VarCond> varConds) {
        assert conf != null;
        assert varConds != null;

        m_conf = conf;
        m_currency = currency;
        m_varConds = new ArrayList<>(varConds);

        // The date is captured once here, so an instance keeps the day on which it was created.
        m_date = DateTime.today();
        // Stays null until setupBasePrice runs.
        m_basePrice = null;
        m_totalPrice = new PriceItem(conf.getProductDb());

        m_priceItems = new ArrayList<>();
    }


    Currency getCurrency() {
        return m_currency;
    }


    /**
     * Read-only view of the internal copy, not of the list passed to the constructor.
     */
    List<VarCond> getVariantConditions() {
        return Collections.unmodifiableList(m_varConds);
    }


    DateTime getCurrentDate() {
        return m_date;
    }


    PriceItem getBasePrice() {
        return m_basePrice;
    }


    PriceItem getTotalPrice() {
        return m_totalPrice;
    }


    void setCurrency(Currency currency) {
        m_currency = currency;
    }


    void addPriceItem(PriceItem priceItem) {
        assert priceItem != null;
        m_priceItems.add(priceItem);
    }


    void setupBasePrice() {
        if(m_basePrice != null) {
            throw new IllegalStateException("base price already set");
        }

        // setup basePrice

        if(m_priceItems.isEmpty()) {
            // no data
            if(Constants.OCD_REL_DEBUG >= 1) {
                ((ILogger) Logger.get(m_conf.getSession(), LOG_FACILITY.get())).info(
                    "no base price for article '%s'", new Object[]{m_conf.getArticleId()});
            }
            // With no items, the base price becomes a fresh PriceItem rather than staying null, so
            // getBasePrice() is non-null after setup.
            m_basePrice = new PriceItem(m_conf.getProductDb());
        }
        else {
            // use 1st item as base price and accumulate other items
            m_basePrice = m_priceItems.get(0).clone();
            // The first item is cloned so that the sums change only the copy. For example, items
            // with gross 100 and 20 give a base gross of 120 and leave the first item at 100.
            List<PriceItem> subList = m_priceItems.subList(1, m_priceItems.size());
            if(!subList.isEmpty()) {
                if(Constants.OCD_REL_DEBUG >= 1) {
                    ((ILogger) Logger.get(m_conf.getSession(), LOG_FACILITY.get())).info(
                        "multiple base prices for article '%s'", new Object[]{m_conf.getArticleId()});
                }
                // accumulate  base price
                for(PriceItem priceItem : subList) {
                    m_basePrice.addToGrossSales(priceItem.getGrossSalesPrice());
                    m_basePrice.addToNetSales(priceItem.getNetSalesPrice());
                    m_basePrice.addToPurchase(priceItem.getPurchasePrice());
                }
            }
        }
    }


    boolean hasPriceItems() {
        return !m_priceItems.isEmpty();
    }


    List<PriceItem> getPriceItems() {
        return Collections.unmodifiableList(m_priceItems);
    }

} // PriceData
