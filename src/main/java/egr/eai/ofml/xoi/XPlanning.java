package egr.eai.ofml.xoi;

import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oap.OAPManager;
import egr.eai.ofml.oi.Article;
import egr.eai.ofml.oi.Planning;
import egr.generic.LanguageList;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

/**
 * Extended OFML-equivalent to {@link Planning}.
 */
public interface XPlanning extends Planning
{

    /**
     * Gets order data for the given element.
     *
     * @param matrixElement Object path of the element.
     *
     * @param language Language to use for in-lining text data.
     *
     * @return Order data.
     *
     * @throws OFMLException in case of general XOI exceptions.
     */
    OrderData getSingleOrderData(
            ObjectPath matrixElement, String language) throws OFMLException;

    /**
     * Gets order data for the article with the given ID.
     *
     * @param articleId Article ID.
     *
     * @param language Language to use for in-lining text data.
     *
     * @return Order data.
     *
     * @throws OFMLException in case of general XOI exceptions.
     */
    OrderData getSingleOrderData(
            String articleId, String language) throws OFMLException;

    /**
     * Gets the article configuration of an article.
     *
     * @param article An article.
     *
     * @param multilanguage Whether language chunks are kept instead of being
     * in-lined.
     *
     * @return Article configuration.
     *
     * @throws OFMLException in case of general XOI exceptions.
     */
    ArticleConfiguration getArticleConfiguration(
            Article article, boolean multilanguage) throws OFMLException;

    /**
     * Gets extra data of {@code article}.
     *
     * @param article An article.
     *
     * @return Extra article data.
     *
     * @throws OFMLException in case of general XOI exceptions.
     */
    ExtraArticleData getExtraArticleData(
            Article article) throws OFMLException;

    /**
     * Gets display data of {@code article}.
     *
     * @param article An article.
     *
     * @param language Language to use.
     *
     * @return Article display data.
     *
     * @throws OFMLException in case of general XOI exceptions.
     */
    ArticleDisplayData getArticleDisplayData(
            Article article,String language) throws OFMLException;

    /**
     * Gets price information of {@code article}.
     *
     * @param article An article.
     *
     * @param localeIds Languages to use.
     *
     * @return Article price information.
     *
     * @throws OFMLException in case of general XOI exceptions.
     */
    ArticlePriceInfo getArticlePriceInfo(
            Article article,
            LanguageList localeIds) throws OFMLException;

    /**
     * Gets date used in price acquisition.
     *
     * @return Date used in price acquisition.
     *
     * @throws OFMLException if an error occurs.
     */
    LocalDate getPriceDate() throws OFMLException;

    /**
     * Sets date to be used in price acquisition.
     *
     * @param date Date to be used in price acquisition.
     *
     * @throws OFMLException if an error occurs.
     */
    void setPriceDate(LocalDate date) throws OFMLException;

    /**
     * Hides elements specified by each item in {@code elements} at location
     * denoted by {@code location}.
     *
     * @param location Base object at which elements must be hidden.
     * @param elements Named sub-elements to hide at {@code location}.
     *
     * @throws OFMLException if an error occurs.
     */
    void hideElements(
            ObjectPath location,
            List<String> elements) throws OFMLException;

    /**
     * Shows elements specified by each item in {@code elements} at location
     * denoted by {@code location}.
     *
     * @param location Base object at which elements must be shown.
     * @param elements Named sub-elements to show at {@code location}.
     *
     * @throws OFMLException if an error occurs.
     */
    void showElements(
            ObjectPath location,
            List<String> elements) throws OFMLException;

    /**
     * Prepares the basket.
     *
     * @param docType DocType name.
     *
     * @param cat Category.
     *
     * @return {@code true} on success; {@code false} otherwise.
     *
     * @throws OFMLException in case of general XOI exceptions.
     */
    boolean prepareBasket(
            String docType, int cat) throws OFMLException;

    /**
     * Prepares the basket.
     *
     * @param docType DocType name.
     *
     * @param cat Category.
     *
     * @param layer Additional switch.
     *
     * @return {@code true} on success; {@code false} otherwise.
     *
     * @throws OFMLException in case of general XOI exceptions.
     */
    boolean prepareBasket(
            String docType, int cat, boolean layer) throws OFMLException;

    /**
     * Finishes creation of the basket.
     *
     * @throws OFMLException if an error occurred.
     */
    void finishBasket() throws OFMLException;

    /**
     * Gets an instance of the {@link OAPManager} interface.
     *
     * @return OAP manager.
     *
     * @throws OFMLException in case of general XOI exceptions.
     */
    OAPManager getOAPManager() throws OFMLException;

    // ------------------------------------------------------------------------

    /**
     * Sets debug information.
     *
     * @param symbols Symbols to consider.
     *
     * @param mode Debug mode.
     *
     * @param level Debug level.
     *
     * @param context Additional string argument.
     *
     * @throws OFMLException if an error occurs.
     */
    void setDebugInfo(Set<Symbol> symbols, int mode, int level, String context) throws OFMLException;

    /**
     * Clears debug information.
     *
     * @throws OFMLException if an error occurs.
     */
    void clearDebugInfo() throws OFMLException;

    /**
     * Sets the classes to debug.
     *
     * @param classNames Class names.
     *
     * @param enable Whether debugging is enabled for these classes.
     *
     * @throws OFMLException if an error occurs.
     */
    void setDebugClasses(Set<String> classNames, boolean enable) throws OFMLException;

}
