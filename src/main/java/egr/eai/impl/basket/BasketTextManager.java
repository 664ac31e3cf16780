package egr.eai.impl.basket;

import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketTextManager;
import egr.eai.basket.IBasketView;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.TMProductTextMode;
import egr.eai.basket.TMRow;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.fw.ISession;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.epr.LanguageTag;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Basket-specific implementation of the {@link IBasketTextManager} interface.
 */
final class BasketTextManager extends TextManager implements IBasketTextManager
{
	// ======================================== CREATION PHASE ========================================
	
	/**
	 * Create instance.
	 * @param session    EAI session
	 * @param textCfg    text configuration
	 */
	BasketTextManager(ISession session, TextConfig textCfg)
	{
		super(session, textCfg);
	}

	
	// ======================================== IMPLEMENTATION PHASE ========================================
	
	/**
	 * @see egr.eai.basket.IProductTextManager#getTableRows(Object)
	 */
	public List<TMRow> getTableRows(Object key)
	{
		// The key is ignored. Every basket and view gets the same row definitions.
		return getRows();
	}

	/**
	 * @see egr.eai.basket.IProductTextManager#setText(Object, String, LanguageTag, PMLText, boolean)
	 */
	public void setText(Object key, String id, LanguageTag lang, PMLText text, boolean withTaxEmuls)
		throws ArgumentException, ReadOnlyPropertyException, InconsistentStateException
	{
		// Only the language is checked here. Row lookup and the read-only check follow before
		// anything is written.
		if (lang == null)
			throw new NullArgumentException("lang");
		
		TMRow   row = findRow(id);
		
		// Read-only rows are rejected before the basket is resolved, so nothing is written for
		// them.
		if (row.isReadOnly())
			throw new ReadOnlyPropertyException("row is read-only");
		setAppText(getBasket(key), row, lang, text);
		// Called for symmetry with other text managers. In this class it does nothing.
		notifyUpdate(key);
	}
	
	/**
	 * @see egr.eai.basket.IBasketTextManager#setText(Object, String, PMLTextMap)
	 */
	public void setText(Object key, String id, PMLTextMap txtMap) throws ArgumentException, ReadOnlyPropertyException, InconsistentStateException
	{
		TMRow   row = findRow(id);
		
		if (row.isReadOnly())
			throw new ReadOnlyPropertyException("row is read-only");
		setAppText(getBasket(key), row, txtMap);
		notifyUpdate(key);
	}
	
	/**
	 * @see egr.eai.basket.IProductTextManager#getText(Object, String, LanguageList, TMProductTextMode)
	 */
	@Override public PMLText getText(Object key, String rowId, LanguageList langPrio, TMProductTextMode withTaxEmuls) 
		throws ArgumentException, InconsistentStateException
	{
		TMRow   row = findRow(rowId);
		
		// The product text mode is checked against the row before any basket data is read.
		checkProductTextMode(row, withTaxEmuls);
		return getAppText(getBasket(key), row, langPrio);
	}

	/**
	 * @see egr.eai.basket.IProductTextManager#getText(Object, String, TMProductTextMode)
	 */
	public PMLTextMap getText(Object key, String rowId, TMProductTextMode withTaxEmuls) 
		throws ArgumentException, InconsistentStateException
	{
		TMRow   row = findRow(rowId);
		
		checkProductTextMode(row, withTaxEmuls);
		return getAppText(getBasket(key), row);
	}
	
	/**
	 * Get XML tag of variant text sets.
	 * @return tag
	 */
	@Override protected String getTextSetTag()
	{
		return "bskTextSet";
	}
	
	/**
	 * Notify selection that text centrally managed by text manager has changed how it is retrieved from variant data,
	 * either because appropriate variant data have been added or removed, or because data of already existing variant data changed.
	 * @param key	visitor argument
	 */
	@Override protected void notifyUpdate(Object key)
	{
		// nothing to do
	}

	/**
	 * Get basket application data focused at application data key associated with this text manager.
	 * @param key        visitor argument (an instance of {@link IBasket} or {@link IBasketView})
	 * @param create     <code>true</code> if basket application data should be added if missing
	 * @return	basket application data or <code>null</code> if no application data exist
	 */
	@Override protected Element getAppData(Object key, boolean create)
	{
		Element   appData = getBasket(key).getAppData(getAppDataKey(), create);
		
		// With create set, a missing result means the basket failed to add its application data.
		// This is treated as an internal error.
		if (appData == null && create)
			throw new AssertionError();
		return appData;
	}
	
	/**
	 * Get basket from visitor argument.
	 * @param key	visitor argument
	 * @return basket (never <code>null</code>)
	 * @throws IllegalArgumentException visitor argument is not a basket or basket view
	 */
	private IBasket getBasket(Object key)
	{
		// Only a basket or a basket view is accepted. A view resolves to the basket it shows.
		return switch (key)
		{
			case IBasket basket -> basket;
			case IBasketView view -> view.getBasket();
			// A null key is handled explicitly, so it also ends in IllegalArgumentException rather
			// than a NullPointerException.
			case null, default ->
			{
				String str = key != null ? "object of invalid class " + key.getClass().getName() : "null object";
				throw new IllegalArgumentException(str + " used with basket text manager");
			}
		};
	}
}
