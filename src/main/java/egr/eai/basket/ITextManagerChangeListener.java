package egr.eai.basket;

import egr.epr.LanguageTag;

/**
 * An interface which can be implemented by observers on the textmanager.
 */
public interface ITextManagerChangeListener {
    /** Notifies the listener that the visibility state of the given column has changed. */
    public void textVisibilityChanged(Object item, String column);

    /** Notifies the listener that the specified text has changed. */
    public void textChanged(Object item, String column, LanguageTag lang);
}
