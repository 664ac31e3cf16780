package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.epr.LanguageTag;
import egr.generic.LanguageList;

/**
 * Interface for items that contain text parts: description, long text (OCI).
 */
public interface IAddTextItem extends IBasketItem {
    // ========== Public non-static methods ==========

    /**
     * Set a (short) text to the given locale.
     * @param language Language code.
     * @param text Text to be set.
     * @param verifyCompatibility <code>true</code> to verify that each overwritten property
     * is of the same type (character or binary), <code>false</code> otherwise.
     */
    public void setText(LanguageTag language, PMLText text, boolean verifyCompatibility);

    /**
     * Set a (short) text to the languages of the given text map.
     * @param text Text to be set.
     * @param verifyCompatiblity <code>true</code> to verify that each overwritten property
     * is of the same type (character or binary), <code>false</code> otherwise.
     * @throws ArgumentException The text map is <code>null</code>.
     */
    public void setText(PMLTextMap text, boolean verifyCompatiblity) throws ArgumentException;

    /**
     * Get a text for language with a specified language list.
     * @param langs Language list.
     * @return First PML text found in the list of languages.
     * Return <code>null</code> if none found.
     */
    public PMLText getText(LanguageList langs);

    /**
     * Get the text as a text map.
     * @return Text map, <code>null</code> if the article has no such information.
     */
    public PMLTextMap getText();

    /**
     * Set an (extended) text to the given locale.
     * @param language Language code.
     * @param text Text to be set.
     * @param verifyCompatibility <code>true</code> to verify that each overwritten property
     * is of the same type (character or binary), <code>false</code> otherwise.
     */
    public void setLongText(LanguageTag language, PMLText text, boolean verifyCompatibility);

    /**
     * Set extended texts to the languages of the given long text map.
     * @param text Text to be set.
     * @param verifyCompatiblity <code>true</code> to verify that each overwritten property
     * is of the same type (character or binary), <code>false</code> otherwise.
     * @throws ArgumentException The text map is <code>null</code>.
     */
    public void setLongText(PMLTextMap text, boolean verifyCompatiblity) throws ArgumentException;

    /**
     * Get an (extended) text for language with a specified language list.
     * @param langs Language list.
     * @return First PML text found in the list of languages, <code>null</code> if none found.
     */
    public PMLText getLongText(LanguageList langs);

    /**
     * Get the (extended) text as a text map.
     * @return Text map, <code>null</code> if the article has no such information.
     */
    public PMLTextMap getLongText();

}
