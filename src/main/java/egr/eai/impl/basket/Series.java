/*
 * Holds the id and the names per language of one product series of a manufacturer within a basket.
 * The constructor loads the names from the basket's package manager straight away. Names can then
 * be read for a list of languages, added, or written to a save context.
 */
package egr.eai.impl.basket;

import egr.eai.dsr.IPackageManager;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.TranslationMap;
import egr.epr.LanguageTag;
import egr.generic.LanguageList;

import java.io.IOException;

final class Series {

    private final Basket m_basket;

    private final Manufacturer m_manu;

    private final String m_id;

    private final TranslationMap m_names = new TranslationMap();

    /**
     * The id must pass IDCheck.isValidSeriesId; this is asserted only when assertions are enabled,
     * and fetchNames runs before the constructor returns.
     */
    Series(Basket basket, Manufacturer manu, String id) {
        assert basket != null;
        assert manu != null;
        assert IDCheck.isValidSeriesId(id);

        m_basket = basket;
        m_manu = manu;
        m_id = id;
        fetchNames();
    }

    String getId() {
        return m_id;
    }

    /**
     * Passes the language list extended by withDefault, with an empty string as the second
     * argument, to the name map's lookup.
     */
    String getName(LanguageList langList) {
        return m_names.lookup(langList.withDefault(), "");
    }

    TranslationMap getName() {
        return m_names.asImmutableMap();
    }

    /**
     * Unlike fetchNames, which calls put, this calls putIfAbsent on the name map.
     */
    void addName(LanguageTag lang, String name) {
        m_names.putIfAbsent(lang, name);
    }

    /**
     * Chooses the element name per language: "name" for languages that are ISO 639 alpha-2
     * compatible, "name.2" for all others.
     */
    void saveNames(BasketSaveContext saveCtx) throws IOException {
        m_names.write(saveCtx, lang -> lang.isISO639Alpha2Compatible() ? "name" : "name.2"); // #$NON-NLS-$
    }

    private ISession getSession() {
        return m_basket.getSession();
    }

    private IPackageManager getPkgMng() {
        return m_basket.getPackageManager();
    }

    /**
     * Empty names are skipped. A RuntimeException from storing a name is logged at debug level
     * with the ids, language and name, and is not rethrown, so one bad entry does not stop the
     * others from loading.
     */
    private void fetchNames() {
        final String manuId = m_manu.getId();
        getPkgMng().getSeriesName(manuId, m_id).forEach((lang, name) -> {
            if (!name.isEmpty()) {
                try {
                    m_names.put(lang, name);
                } catch (RuntimeException ex) {
                    ILogger log = Logger.get(getSession(), LOG_FACILITY.get());
                    log.debug(ex, "manuId=%s, seriesId=%s, lang=%s, name=%s", manuId, m_id, lang, name); // #$NON-NLS-$
                }
            }
        });
    }
}
