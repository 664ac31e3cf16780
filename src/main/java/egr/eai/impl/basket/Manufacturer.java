/*
 * Holds one manufacturer of a basket: its ID, its names per language and a cache of its series.
 * Names are loaded from the basket's package manager at construction. Later addName calls only
 * fill in languages that are still missing.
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
import java.util.HashMap;

final class Manufacturer {
	
	private final Basket m_basket;
	private final String m_id;
	private final TranslationMap m_names = new TranslationMap();
	private final HashMap<String,Series> m_seriesMap = new HashMap<>();

	Manufacturer(Basket basket, String id) {
		assert basket != null && IDCheck.isValidManufacturerId(id);
		m_basket = basket;
		m_id = id;
		fetchNames();
	}
	
	String getId() {
		return m_id;
	}

	String getName(LanguageList languages) {
		return m_names.lookup(languages.withDefault(), "");
	}
	
	TranslationMap getName() {
		return m_names.asImmutableMap();
	}

	void addName(LanguageTag lang, String name) {
		// First name for each language wins
		m_names.putIfAbsent(lang, name);
	}
	
	Series getSeries(String seriesId) {
		assert IDCheck.isValidSeriesId(seriesId);
		// Creates a series on first request and returns the same instance on every later call.
		return m_seriesMap.computeIfAbsent(seriesId, id -> new Series(m_basket, this, id));
	}

	void saveNames(BasketSaveContext context) throws IOException {
		// Tags compatible with two-letter ISO 639 codes are written as "name", all others as
		// "name.2".
		m_names.write(context, lang -> lang.isISO639Alpha2Compatible() ? "name" : "name.2");
	}

	// -------------------------------------------------------------------------

	private ISession getSession() {
		return m_basket.getSession();
	}
	
	private ILogger log() {
		return Logger.get(getSession(), LOG_FACILITY.get());
	}
	
	private IPackageManager getPkgMng() {
		return m_basket.getPackageManager();
	}

	private void fetchNames() {
		getPkgMng()
				.getManufacturerName(m_id)
				.forEach((lang, name) -> {
					// Empty names are skipped; a name the map rejects is logged at debug level and
					// left out, so one bad entry does not abort loading.
					if (!name.isEmpty()) {
						try {
							m_names.put(lang, name);
						} catch (RuntimeException exc) {
							log().debug(exc, "manuId=%s, lang=%s, name=%s", m_id, lang, name);
						}
					}
				});
	}

}
