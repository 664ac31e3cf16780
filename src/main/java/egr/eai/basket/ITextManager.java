package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.epr.LanguageTag;
import egr.generic.LanguageList;

import java.util.List;

/**
 * Interface to cart textmanager functions.
 */
public interface ITextManager {
    /** Returns descriptions of the columns displayed in text tables. */
    public List<TMColumn> getTableColumns();

    /** Returns descriptions of the rows displayed in text tables. */
    public List<TMRow> getTableRows(Object item)
        throws InconsistentStateException;

    /** Changes the visibility state of a certain text in the item's text table. */
    public void setTextVisible(Object item, String column, boolean visible, boolean reset)
        throws ArgumentException, ReadOnlyPropertyException, InconsistentStateException;

    /** Returns whether the text in the given column is set to be visible. */
    public boolean isTextVisible(Object item, String column)
        throws ArgumentException, InconsistentStateException;

    /** Sets a text for an article. The column should be one of the values returned by
     * getTableColumns(). If the column is fixed, a ReadOnlyPropertyException is thrown. */
    public void setText(Object item, String column, LanguageTag lang, PMLText text, boolean checkRO)
        throws ArgumentException, ReadOnlyPropertyException, InconsistentStateException;

    /** Sets a set of custom texts in a certain item. Note that the set of languages for which a
     * text is provided here becomes the complete set of the texts's languages! If the column is
     * fixed, a ReadOnlyPropertyException is thrown. */
    public void setText(Object item, String column, PMLTextMap texts)
        throws ArgumentException, ReadOnlyPropertyException, InconsistentStateException;

    /** Returns the specified text for the given language. The column should be one of the values
     * returned by getTableColumns(). */
    public PMLText getText(Object item, String column, LanguageTag lang, TMProductTextMode mode)
        throws ArgumentException, InconsistentStateException;

    /** Returns the specified text for the given languages. */
    public PMLText getText(Object item, String column, LanguageList lcs, TMProductTextMode mode)
        throws ArgumentException, InconsistentStateException;

    /** Returns the specified text, specified in the given mode, as a pml map. The column should be
     * one of the values returned by getTableColumns(). */
    public PMLTextMap getText(Object item, String column, TMProductTextMode mode)
        throws ArgumentException, InconsistentStateException;

    /** Registers a listenener for all text manager change events. */
    public void addChangeListener(ITextManagerChangeListener l);

    /** Removes a previously registered text manager change listener. */
    public void removeChangeListener(ITextManagerChangeListener l);
}
