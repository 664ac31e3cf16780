/*
 * Holds the basket-wide settings: views, columns, currency, default price date, default and
 * Swedish rounding, tax configuration and price calculation names. Changes can be observed through
 * IBasketConfigChangeListener.
 */
package egr.eai.basket;

import egr.eai.basket.currency.ICurrencyProvider;
import egr.eai.basket.tax.ITaxConfiguration;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.types.RoundingInterval;

import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Currency;
import java.util.Set;

public interface IBasketConfig
{
	void addChangeListener(IBasketConfigChangeListener listener);
	void removeChangeListener(IBasketConfigChangeListener listener);

	Collection<ViewId> getViewIds();

	IBasketViewConfig getViewConfig(ViewId viewId) throws ArgumentException;

	/**
	 * A new view is created from a ViewId, a name and an existing IBasketViewConfig as its source.
	 * Failures are reported through ArgumentException or OperationNotSupportedException.
	 */
	IBasketViewConfig addView(ViewId viewId, String name, IBasketViewConfig sourceView)
		throws ArgumentException, OperationNotSupportedException;

	void removeView(ViewId viewId) throws ArgumentException, ReadOnlyException;

	/**
	 * Lets callers check in advance whether removeView would apply, since removeView can throw
	 * ReadOnlyException.
	 */
	boolean isViewRemovable(ViewId viewId) throws ArgumentException;

	void setDefaultView(ViewId viewId) throws ArgumentException;

	ViewId getDefaultView();

	Set<ColumnId> getColumnIds();

	IBasketColumn getColumn(ColumnId columnId) throws ArgumentException;

	/**
	 * Columns are added from an id, a ColumnType, a name and an attribute id. Adding can be
	 * refused with ReadOnlyException.
	 */
	IBasketColumn addColumn(ColumnId columnId, ColumnType columnType, String name, String attrId)
		throws ArgumentException, ReadOnlyException;

	void removeColumn(ColumnId columnId) throws ArgumentException, ReadOnlyException;

	boolean areColumnsEditable();

	/**
	 * Setting the currency can raise ReadOnlyException; isCurrencyEditable reports editability
	 * separately.
	 */
	void setCurrency(Currency currency) throws ArgumentException, ReadOnlyException;

	Currency getCurrency();

	void setDefaultPriceDate(LocalDate date) throws IllegalArgumentException;

	LocalDate getDefaultPriceDate();

	void setFetchPrimLangOnly(boolean fetchPrimLangOnly);
	boolean getFetchPrimLangOnly();

	/**
	 * Mode and interval are set together but read back through two separate getters.
	 */
	void setDefaultRounding(RoundingMode roundingMode, RoundingInterval roundingInterval);

	RoundingMode getDefaultRoundingMode();

	RoundingInterval getDefaultRoundingInterval();

	/**
	 * The begin point, mode and interval are set in one call that can raise ReadOnlyException, and
	 * each is read back separately.
	 */
	void setSwedishRounding(SwedishRoundingBegin beginOfSwedishRounding, RoundingMode swedishRoundingMode,
		RoundingInterval swedishRoundingInterval) throws ReadOnlyException;

	SwedishRoundingBegin getBeginOfSwedishRounding();

	RoundingMode getSwedishRoundingMode();

	RoundingInterval getSwedishRoundingInterval();

	void setApplyRoundingToExistingProjects(boolean applyRoundingToExistingProjects);

	boolean getApplyRoundingToExistingProjects();

	ICurrencyProvider getCurrencyProvider();

	ITaxConfiguration getTaxConfiguration();

	boolean isCurrencyEditable();

	/**
	 * Returns a Set, so each name appears once.
	 */
	Set<String> getPriceCalculationNames();

	void setDefaultPriceCalculation(String defaultPriceCalculation)
		throws InvalidUnicodeIdentifierException, NameNotFoundException;
	String getDefaultPriceCalculation();
}
