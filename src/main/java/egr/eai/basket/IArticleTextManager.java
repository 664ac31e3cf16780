package egr.eai.basket;

import egr.eai.types.PMLText;
import egr.generic.Flags;
import egr.generic.LanguageList;

/**
 * Object that manages a system of interconnected text maps corresponding to a set of objects.
 * It works with hierarchies of items.
 */
public interface IArticleTextManager extends ITextManager {
    // ========== Non-static methods ==========

    /**
     * Return the description of the given type.
     * @param startItem Start item of the hierarchy.
     * @param type Type of the description.
     * @param langs Language list sorted by priority (best first).
     * @return Text of the given type and with the best possible language, or
     * <code>null</code> if no text is found in any language.
     * @throws InconsistentStateException Item is in an inconsistent state.
     */
    public PMLText getDescription(Object startItem, Flags<DescrType> type, LanguageList langs) 
        throws InconsistentStateException;
}
