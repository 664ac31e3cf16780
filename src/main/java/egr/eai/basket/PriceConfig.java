/*
 * Holds a mutable price configuration: a manufacturer ID and series ID, plus a percentage and a
 * price base for each of the purchase price and the sales price. Every setter rejects null, and
 * every field starts non-null, so no getter ever returns null. clone makes a shallow copy, so the
 * copy's fields start out referring to the same values as the original's.
 */
package egr.eai.basket;

import egr.epr.ieee754.Decimal64;
import egr.generic.NullArgumentException;

/** Price configuration.
 */
public final class PriceConfig implements Cloneable {

    @SuppressWarnings("CloneDeclaresCloneNotSupported")
    @Override public PriceConfig clone () {
        try {
            // Object.clone cannot throw CloneNotSupportedException here because the class
            // implements Cloneable, so reaching the catch would mean a broken invariant.
            return (PriceConfig)super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }   // clone
    
    public void setManufacturerId (String manuId) {
        // An empty ID, which is also the default, is accepted; only null is refused.
        if (manuId == null) {
            throw new NullArgumentException("manuId");
        }
        m_manuId = manuId;
    }
    
    public String getManufacturerId () {
        return m_manuId;
    }
    
    public void setSeriesId (String seriesId) {
        if (seriesId == null) {
            throw new NullArgumentException("seriesId");
        }
        m_seriesId = seriesId;
    }
    
    public String getSeriesId () {
        return m_seriesId;
    }
    
    public void setPurchasePricePercent (Decimal64 ppPercent) {
        if (ppPercent == null) {
            throw new NullArgumentException("ppPercent");
        }
        m_ppPercent = ppPercent;
    }
    
    public Decimal64 getPurchasePricePercent () {
        return m_ppPercent;
    }
    
    public void setPurchasePriceBase (PriceBase ppBase) {
        if (ppBase == null) {
            throw new NullArgumentException("ppBase");
        }
        m_ppBase = ppBase;
    }
    
    public PriceBase getPurchasePriceBase () {
        return m_ppBase;
    }
    
    public void setSalesPricePercent (Decimal64 spPercent) {
        if (spPercent == null) {
            throw new NullArgumentException("spPercent");
        }
        m_spPercent = spPercent;
    }
    
    public Decimal64 getSalesPricePercent () {
        return m_spPercent;
    }
    
    public void setSalesPriceBase (PriceBase spBase) {
        if (spBase == null) {
            throw new NullArgumentException("spBase");
        }
        m_spBase = spBase;
    }
    
    public PriceBase getSalesPriceBase () {
        return m_spBase;
    }
    
    private String m_manuId = "";
    private String m_seriesId = "";
    /**
     * Defaults are 100 percent of the purchase price for the purchase price and 100 percent of the
     * sales price for the sales price.
     */
    private Decimal64 m_ppPercent = Decimal64.ONE_HUNDRED;
    private PriceBase m_ppBase = PriceBase.PurchasePrice;
    private Decimal64 m_spPercent = Decimal64.ONE_HUNDRED;
    private PriceBase m_spBase = PriceBase.SalesPrice;

}   // PriceConfig
