package egr.eai.basket;

import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.epr.LanguageTag;
import egr.generic.LanguageList;

/**
 * Interface for view items that contain text parts: description, long text (OCI).
 */
public interface IAddTextViewItem extends IBasketViewItem {
    // ========== Public non-static methods ==========

    /**
     * Set a (short) text to the given language.
     * @param language Language code.
     * @param text Text to be set.
     * @param verifyCompatibility <code>true</code> to verify that each overwritten property
     * is of the same type (character or binary), <code>false</code> otherwise.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public void setText(LanguageTag language, PMLText text, boolean verifyCompatibility) 
        throws InconsistentStateException;

    /**
     * Get a text for the given languages.
     * @param languages Language list.
     * @return First PML text found in the list of languages. Return <code>null</code> if none found.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public PMLText getText(LanguageList languages) throws InconsistentStateException;

    /**
     * Get the text as a text map.
     * @return Text map, <code>null</code> if the unit has no such information.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public PMLTextMap getText() throws InconsistentStateException;

    /**
     * Set an (extended) text to the given locale.
     * @param language Language code.
     * @param longText Text to be set.
     * @param verifyCompatibility <code>true</code> to verify that each overwritten property
     * is of the same type (character or binary), <code>false</code> otherwise.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public void setLongText(LanguageTag language, PMLText longText, boolean verifyCompatibility) 
        throws InconsistentStateException;

    /**
     * Get an (extended) text for given languages.
     * @param languages Language list.
     * @return First PML text found in the list of languages. Return <code>null</code> if none found.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public PMLText getLongText(LanguageList languages) throws InconsistentStateException;

    /**
     * Get the (extended) text as a text map.
     * @return Text map, <code>null</code> if the unit has no such information.
     * @throws InconsistentStateException The backend is in an inconsistent state.
     */
    public PMLTextMap getLongText() throws InconsistentStateException;

}
