/*
 * Carries the state shared across one basket save while also serving as the XML writer that the
 * save code writes through. It makes sure each manufacturer's and series' names are written only
 * once, and it hands out numeric ids to feature names, values and texts so that later occurrences
 * can be found again by id. It also reports progress, but only in interactive sessions. The
 * constructors set the save flags from copy or save options, setCounts must run before
 * startItemSave or startViewSave so their costs are normalized, and close stops the progress
 * display.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.BasketCopyOptions;
import egr.eai.basket.BasketSaveOptions;
import egr.eai.basket.UneligiblePricingProcedureException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.ISession;
import egr.eai.impl.basket.OFMLArticleData.FeatureTexts;
import egr.eai.types.Vector3;
import egr.eai.types.Version;
import egr.eai.util.Funcs;
import egr.eai.util.IDCheck;
import egr.eai.util.MsgStr;
import egr.eai.util.Progress;
import egr.eai.util.TrStrSet;
import egr.eai.util.TranslationMap;
import egr.eai.util.Translator;
import egr.eai.util.xml.AbstractXMLWriter;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/*package*/ final class BasketSaveContext extends AbstractXMLWriter implements AutoCloseable
{
	@Override
	public void close()
	{
		// The progress object exists only for interactive sessions, so close does nothing
		// otherwise.
		if (m_progress != null) {
			m_progress.stop();
		}
	}

	/*package*/ BasketSaveContext(Basket basket, IXMLWriter writer, BasketCopyOptions opts)
	{
		super(writer);

		if (basket == null) {
			throw new NullArgumentException("basket");
		}
		m_basket = basket;

		ISession session = basket.getSession();
		if (!session.isInteractiveSession()) {
			m_progress = null;
		}
		else {
			m_progress = new Progress(session.getApplication());
			m_progress.start(i18n("Saving basket and views"));
		}

		// Price data is written only when the options do not omit it and the feature switch is on;
		// the save-options constructor may still force it on afterwards.
		m_writePriceDataEnabled = !opts.getOmitPriceData() && Funcs.isFeatureEnabled(session, "egr.eai.basket.obx.WritePriceData");
		m_compGeoOffs           = opts.getComposableGeometryOffset();
	}

	/*package*/ BasketSaveContext(Basket basket, IXMLWriter writer, BasketSaveOptions opts) throws ArgumentException, UneligiblePricingProcedureException
	{
		// Delegating first means the price-data flag is already set from the copy options, so a
		// complete-state save below can only turn it on, never off.
		this(basket, writer, (BasketCopyOptions)opts);

		if (opts.getSaveCompleteState())
		{
			m_saveSessionId            = true;
			m_saveUpdateState          = true;
			m_writePriceDataEnabled    = true;
			m_saveCompleteGenImgMapping = true;
			m_savePreConfigData        = true;
		}

		// The legacy calculation export is chosen only when price data will be written; otherwise
		// it stays null.
		if (m_writePriceDataEnabled) {
			m_legacyCalcExp = basket.selectLegacyCalculationExport(opts);
		}
	}

	/*package*/ Basket getBasket()
	{
		return this.m_basket;
	}

	/*package*/ void setSaveSessionId(boolean save)
	{
		this.m_saveSessionId = save;
	}

	/*package*/ boolean getSaveSessionId()
	{
		return this.m_saveSessionId;
	}

	/*package*/ void setSaveUpdateState(boolean save)
	{
		this.m_saveUpdateState = save;
	}

	/*package*/ boolean getSaveUpdateState()
	{
		return this.m_saveUpdateState;
	}

	/*package*/ void setSavedItemIds(Map<BItemId,List<BItemId>> itemIds)
	{
		// Only the list values are collected, not the map keys, and repeated calls add to the set
		// rather than replacing it.
		for (List<BItemId> list : itemIds.values()) {
			m_savedItemIds.addAll(list);
		}
	}

	/*package*/ boolean isItemSaved(BItemId id)
	{
		// An empty set means no filter, so every item counts as saved; once any ids are set, only
		// those ids return true.
		if (m_savedItemIds.isEmpty()) {
			return true;
		}
		else {
			return m_savedItemIds.contains(id);
		}
	}

	/*package*/ boolean isWritingOfPriceDataEnabled()
	{
		return m_writePriceDataEnabled;
	}

	/*package*/ boolean getSaveCompleteGeneratedImageMapping()
	{
		return m_saveCompleteGenImgMapping;
	}

	/*package*/ boolean getSavePreConfigData()
	{
		return m_savePreConfigData;
	}

	/*package*/ Vector3 getComposableGeometryOffset()
	{
		return m_compGeoOffs;
	}

	/*package*/ void saveManufacturer(String id, TranslationMap names) throws IOException
	{
		// A non-empty id wins; the names form is used only when the id is empty, and when both are
		// empty nothing is written.
		if (!id.isEmpty())
		{
			this.saveManufacturer(id);
		}
		else if (!names.isEmpty())
		{
			this.saveManufacturer(names);
		}
	}

	private void saveManufacturer(String id) throws IOException
	{
		assert IDCheck.isValidManufacturerId(id);
		startElement("manufacturer", ElementFormat.MultiLine);
		attribute("id", id);
		// the names of a manufacturer are written only once
		if (m_savedManuNames.add(id)) {
			m_basket.saveManufacturerNames(this, id);
		}
		endElement();
	}

	private void saveManufacturer(TranslationMap names) throws IOException
	{
		startElement("manufacturer.2", ElementFormat.MultiLine);
		names.write(this, "name");
		endElement();
	}

	/*package*/ void saveSeries(String id, String seriesId, TranslationMap names) throws IOException
	{
		// The id form needs both manufacturer and series ids; if either is empty it falls back to
		// the names, or writes nothing.
		if ((!id.isEmpty() && !seriesId.isEmpty()))
		{
			this.saveSeries(id, seriesId);
		}
		else if (!names.isEmpty())
		{
			this.saveSeries(names);
		}
	}

	private void saveSeries(String manuId, String seriesId) throws IOException
	{
		assert IDCheck.isValidManufacturerId(manuId);
		assert IDCheck.isValidSeriesId(seriesId);
		startElement("series", ElementFormat.MultiLine);
		attribute("id", seriesId);
		// the names of a series are written only once
		if (m_savedSeriesNames.add(new Pair<String,String>(manuId, seriesId))) {
			m_basket.saveSeriesNames(this, manuId, seriesId);
		}
		endElement();
	}

	private void saveSeries(TranslationMap names) throws IOException
	{
		startElement("series.2", ElementFormat.MultiLine);
		names.write(this, "name");
		endElement();
	}

	/*package*/ int featureNameSaved(String name, TrStrSet names)
	{
		// Returns the stored id only when this name was stored with an equal set of translations;
		// a differing set yields -1, and a later storeFeatureName then replaces the map entry.
		if (!name.isEmpty() && names != null)
		{
			Pair<Integer,TrStrSet> id = m_savedNames.get(name);
			if (id == null) {
				return -1;
			}
			if (!id.getSecond().equals(names)) {
				return -1;
			}
			else {
				return id.getFirst();
			}
		}
		else {
			return -1;
		}
	}

	/*package*/ int featureValueSaved(String value, TrStrSet values)
	{
		// Same rule as featureNameSaved, but looked up in the separate values map.
		if (!value.isEmpty() && values != null)
		{
			Pair<Integer,TrStrSet> id = m_savedValues.get(value);
			if (id == null) {
				return -1;
			}
			if (!id.getSecond().equals(values)) {
				return -1;
			}
			else {
				return id.getFirst();
			}
		}
		else {
			return -1;
		}
	}

	/*package*/ int featureTextSaved(FeatureTexts texts)
	{
		if ((texts == null) || texts.isEmpty()) {
			return -1;
		}

		// Keys are (hash, id) pairs, so starting at (hash, 0) finds the first entry for this hash,
		// given that ids counted from 0 are never negative. The loop then walks same-hash entries
		// and compares them with equals to get past collisions; for example, with (42,3) and
		// (42,7) holding different texts, a match on the second is found after stepping past
		// (42,3).
		int hash = texts.hashCode();
		Entry<Pair<Integer,Integer>,FeatureTexts> entry = m_featureTexts.ceilingEntry(new Pair<>(hash, 0));
		while (entry != null)
		{
			if (entry.getKey().getFirst().intValue() != hash) {
				break;
			}
			if (entry.getValue().equals(texts)) {
				return entry.getKey().getSecond().intValue();
			}
			entry = m_featureTexts.higherEntry(entry.getKey());
		}
		return -1;
	}

	/*package*/ int storeFeatureName(int id, String name, TrStrSet names)
	{
		if (!name.isEmpty() && names != null)
		{
			// Passing -1 allocates a new id from the counter shared by names, values and texts;
			// passing an id obtained earlier reuses it.
			if (id == -1) {
				id = m_nextFeatureId++;
			}
			m_savedNames.put(name, new Pair<Integer,TrStrSet>(id, names));
			return id;
		}
		else {
			return id;
		}
	}

	/*package*/ int storeFeatureValue(int id, String value, TrStrSet values)
	{
		if (!value.isEmpty() && values != null)
		{
			if (id == -1) {
				id = m_nextFeatureId++;
			}
			m_savedValues.put(value, new Pair<Integer,TrStrSet>(id, values));
			return id;
		}
		else {
			return id;
		}
	}

	/*package*/ int storeFeatureText(int id, FeatureTexts texts)
	{
		// Null or empty texts are not stored, and the id comes back unchanged, possibly still -1.
		if ((texts == null) || texts.isEmpty())
		{
			return id;
		}
		else
		{
			if (id == -1) {
				id = m_nextFeatureId++;
			}
			int hash = texts.hashCode();
			// Equal texts stored under two ids both remain in the map; lookup returns whichever id
			// sorts first.
			m_featureTexts.put(new Pair<Integer,Integer>(hash, id), texts);
			return id;
		}
	}

	/*package*/ void setCounts(int itemCnt, int viewCnt)
	{
		// progress costs of one item and one view, normalized so that all of them sum up to 1
		assert (itemCnt >= 0) && (viewCnt >= 0);
		// Example: 10 items and 2 views give an item cost of 1.0 and a view cost of 1.0, a sum of
		// 12, and so 1/12 each after normalizing; with no items and no views the sum is 0 and the
		// division is skipped.
		m_itemSaveCost = 1.0;
		m_viewSaveCost = 0.1*itemCnt;  // a view costs more the more items there are
		double sum = m_itemSaveCost*itemCnt + m_viewSaveCost*viewCnt;
		if (sum != 0) {
			m_itemSaveCost /= sum;
			m_viewSaveCost /= sum;
		}
		m_currentProgress = 0.0;
	}

	/*package*/ void startItemSave()
	{
		if (m_progress!=null)
		{
			// Passes the current position and this item's share, then advances, so the next step
			// starts where this one ends.
			m_progress.progress(m_currentProgress, this.m_itemSaveCost); 
			m_currentProgress += m_itemSaveCost;
		}
	}

	/*package*/ void startViewSave()
	{
		if (m_progress!=null)
		{
			m_progress.progress(m_currentProgress, this.m_viewSaveCost);
			m_currentProgress += m_viewSaveCost;
		}
	}

	/*package*/ LegacyCalculationExport getLegacyCalculationExport()
	{
		return m_legacyCalcExp;
	}

	public static final Version BSK_XML_VERSION = new Version(1,8,11);

	private final Basket  m_basket;
	
	private boolean m_saveSessionId;
	private boolean m_saveUpdateState;
	private boolean m_writePriceDataEnabled;
	private boolean m_saveCompleteGenImgMapping;
	private boolean m_savePreConfigData;

	/**
	 * Filled by setSavedItemIds; empty means every item is saved.
	 */
	private final HashSet<BItemId>              m_savedItemIds     = new HashSet<>();
	private final HashSet<String>               m_savedManuNames    = new HashSet<>();
	private final HashSet<Pair<String,String>>  m_savedSeriesNames = new HashSet<>();
	/**
	 * A single counter for names, values and texts, so ids are unique across all three maps.
	 */
	private int           m_nextFeatureId = 0;
	private final HashMap<String,Pair<Integer,TrStrSet>>               m_savedNames    = new HashMap<>();
	private final HashMap<String,Pair<Integer,TrStrSet>>               m_savedValues   = new HashMap<>();
	/**
	 * Lookup by hash relies on this comparator ordering keys by hash before id.
	 */
	private final TreeMap<Pair<Integer,Integer>,FeatureTexts> m_featureTexts = new TreeMap<>(Pair.comparator());

	private final Progress m_progress;
	private       double   m_itemSaveCost;
	private       double   m_viewSaveCost;
	private       double   m_currentProgress;

	private final Vector3 m_compGeoOffs;
	
	/**
	 * Remains null unless the save-options constructor enabled price data.
	 */
	private LegacyCalculationExport m_legacyCalcExp;

	private static MsgStr i18n(String text) { return Translator.i18n(BasketSaveContext.class, text); }
}
