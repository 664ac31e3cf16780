package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.epr.LanguageTag;
import egr.generic.LanguageList;

/** Basket item type for representing a folder. */
public interface IFolderItem extends IBasketItem {
    /** Assigns a folder name for the given language. */
    public void setName(LanguageTag lang, PMLText name, boolean update);

    /** Assigns folder names for multiple languages in a single call. Note that the supplied set
     * of languages becomes the full set of languages for which a name is available for this item,
     * so other languages that were already available before will be dropped! */
    public void setName(PMLTextMap names, boolean update) throws ArgumentException;

    /** Returns the current name of this folder item. All languages from lcs are present in the
     * result, and if no item name is available for a language in lcs, a frame name is used as
     * a fallback. */
    public PMLText getName(LanguageList lcs);

    /** Returns a map of all the languages for which this folder item has a name.
     * Frame item name are not included in this result! */
    public PMLTextMap getName();

    /** Assigns a long text for this folder item in the given language. */
    public void setLongText(LanguageTag lang, PMLText longText, boolean update);

    /** Assigns long texts for this folder item in multiple languages in a single call. Note that
     * the supplied set of languages becomes the full set of languages for which a long text is
     * available for this item, so other languages that were already available before will be
     * dropped! */
    public void setLongText(PMLTextMap longTexts, boolean update) throws ArgumentException;

    /** Returns the current long text of this folder item. All languages from lcs are present in the
     * result, and if no long text is available for a language in lcs, a frame long text is used as
     * a fallback. */
    public PMLText getLongText(LanguageList lcs);

    /** Returns a map of all the languages for which this folder item has a long text.
     * Frame item long texts are not included in this result! */
    public PMLTextMap getLongText();

    /** Enables or disables the display of a subtotal to the folder item's content. This is
     * possible for all folder items, regardless of whether the folder item actually contains
     * relevant positions! */
    public void setShowSubTotal(boolean show, boolean update);

    /** Returns whether the display of a subtotal for this folder item has been enabled or not. */
    public boolean getShowSubTotal();

    /** Returns the subtotal for all relevant positions that are recursively contained in the
     * folder item's content. Zero is returned when there are no such positions. */
    public Money getSubTotal()
        throws DatabaseException, DataProcessingException, egr.eai.basket.InconsistentStateException;

}
