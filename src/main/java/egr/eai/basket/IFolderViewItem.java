package egr.eai.basket;

import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.epr.LanguageTag;
import egr.generic.LanguageList;

/**
 * Viewport for a basket folder item. Allows to modify the folder's text and other settings.
 */
public interface IFolderViewItem extends IBasketViewItem
{
    /** Assigns a folder name for the given language. */
    void setName(LanguageTag lang, PMLText name, boolean update) throws InconsistentStateException;

    /** Returns the current name of this folder item. All languages from lcs are present in the
     * result, and if no item name is available for a language in lcs, a frame name is used as
     * a fallback. */
    PMLText getName(LanguageList lcs) throws InconsistentStateException;
    /**
     * Returns the folder names keyed by language. Unlike getName(LanguageList), it takes no
     * language list, so there is nothing for the frame-name fallback to fill in. Like every
     * accessor of this viewport, it can throw InconsistentStateException.
     */
    PMLTextMap getName() throws InconsistentStateException;

    /** Assigns a long text for this folder item in the given language. */
    void setLongText(LanguageTag lang, PMLText longText, boolean update) throws InconsistentStateException;

    /** Returns the current long text of this folder item. All languages from lcs are present in the
     * result, and if no long text is available for a language in lcs, a frame long text is used as
     * a fallback. */
    PMLText getLongText(LanguageList lcs) throws InconsistentStateException;
    /**
     * Returns the long texts keyed by language. It takes no language list, so the frame long text
     * fallback described for getLongText(LanguageList) has nothing to fill in.
     */
    PMLTextMap getLongText() throws InconsistentStateException;

    /** Enables or disables the display of a subtotal to the folder item's content. This is
     * possible for all folder items, regardless of whether the folder item actually contains
     * relevant positions! */
    void setShowSubTotal(boolean show, boolean update) throws InconsistentStateException;

    /** Returns whether the display of a subtotal for this folder item has been enabled or not. */
    boolean getShowSubTotal() throws InconsistentStateException;

    /** Returns the subtotal for all relevant positions that are recursively contained in the
     * folder item's content. Zero is returned when there are no such positions. */
    Money getSubTotal()
        throws DatabaseException, DataProcessingException, InconsistentStateException;

}
