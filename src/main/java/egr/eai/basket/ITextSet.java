package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.epr.LanguageTag;
import egr.generic.LanguageList;

/**
 * A set of texts that can be used together with the textmanager.
 */
public interface ITextSet {
    /**
     * Returns the text named by the given column and the given languages as PML text.
     */
    public PMLText getText(String name, LanguageList languages);
    /** Returns the complete set of texts named by the given column, in the PML map format. */
    public PMLTextMap getText(String name);
    /** Sets the text named by the given column and the given language to the given value. */
    public void setText(String name, LanguageTag langCode, PMLText text);
    /** Sets a map of texts for a given column name. */
    public void setText(String name, PMLTextMap texts) throws ArgumentException;
}
