package egr.eai.basket;

import org.w3c.dom.Element;

/**
 * Provides methods to access all the data used by the textmanager.
 */
public interface ITextManagerData {

    /**
     * Returns the text set for the given column name, loaded from the given element.
     * 
     * @param columnName element of the first row of each set
     * @param store store where the text sets are loaded from
     * @return text set
     */
    public ITextSet getTextSet(String columnName, Element store);
}
