package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.types.Money;
import egr.eai.util.TranslationMap;
import egr.epr.LanguageTag;

/** Interface for user input customer articles, which are either plain article items
 * or aggregate items (to which further child articles may be attached). */
public interface IUserArticleItem extends IArticleItem {
    /** Sets the given id as manufacturer id for this item; use null to reset the id back to its
     * original value. Note that the given id must be valid for the underlying package manager, or
     * else an exception is thrown! */
    public void setManufacturerId(String id, boolean update) throws ArgumentException;

    /** Assigns a manufacturer name for the given language. Note that this method works only
     * if there is a manufacturer id set for this item! */
    public void setManufacturerName(LanguageTag lang, String name, boolean update);

    /** Assigns manufacturer names for multiple languages in a single call. Note that
     * the supplied set of languages becomes the full set of languages for which a name
     * is available for this item's manufacturer, so other languages that were already
     * available are dropped! Also note that this method works only if there is a
     * manufacturer id set for this item. */
    public void setManufacturerName(TranslationMap namesMap, boolean update) throws ArgumentException;

    /** Sets the given id as series id for this item; use null to reset the id back to its
     * original value. Note that the given id must be valid for the underlying package manager,
     * or else an exception is thrown. Finally, when an id with an associated manufacturer id is
     * supplied, then the given manufacturer id must match the associated one, or else an
     * exception is thrown as well! */
    public void setSeriesId(String id, String manId, boolean update) throws ArgumentException;

    /** Assigns a series name for the given language. Note that this method
     * works only if there is a series id set for this item! */
    public void setSeriesName(LanguageTag lang, String name, boolean update);

    /** Assigns series names for multiple languages in a single call. Note that
     * the supplied set of languages becomes the full set of languages for which a
     * name is available for this item's series, so other languages that were
     * already available are dropped! Also note that this method works only if
     *  there is a series id set for this item. */
    public void setSeriesName(TranslationMap namesMap, boolean update) throws ArgumentException;

    /** Assigns an article spec for a special spec type. If the given spec is null, then
     * the spec value is restored to its original value. */
    public void setArticleSpec(ArtSpecType type, String spec, boolean update);

    /** Sets an overridden purchase price that will be written into the configuration when
     * assembling the POS text. If null is passed as new price, the original purchase price
     * of the product is set instead. */
    public void setPDPurchasePrice(Money price, boolean update) throws OperationNotSupportedException;

    /** Sets an overridden sales price that will be written into the configuration when
     * assembling the POS text. If null is passed as new price, the original sales price
     * of the product is set instead. */
    public void setPDSalesPrice(Money price, boolean update) throws OperationNotSupportedException;
}
