package egr.eai.impl.basket;

import egr.eai.basket.UpdateFlag;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ArgumentOutOfRangeException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.LogFacility;
import egr.eai.product.IArticlePackagingInfo;
import egr.eai.product.IEditableArticlePackagingInfo;
import egr.eai.types.Quantity;
import egr.eai.types.UnitOfMeasure;
import egr.eai.util.Logger;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.ieee754.Decimal;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Packaging information.
 */
final class PackagingInfo
	implements IArticlePackagingInfo, IEditableArticlePackagingInfo {

	//\\ ========================================================================================
	//\\ State
	//\\ ========================================================================================

	private final ISession m_session;
	/**
	 * Exactly one owner is set: m_articleItem by the item constructor, m_articleData by the data
	 * constructor. notifyUpdate reports changes to whichever one is non-null.
	 */
	private final ArticleItem m_articleItem;
	private final OFMLArticleData m_articleData;
	private final boolean m_editable;

	/**
	 * Used when a property of this object is unset. It is reached through the defaults' public
	 * getters, so an unset value there falls through to the defaults' own defaults. reset() keeps
	 * it, and setDefaults(null) cannot clear it.
	 */
	private PackagingInfo m_defaults;

	/**
	 * Quantity.INVALID means unset. Values keep the unit they were given; they are converted to
	 * the canonical unit only when saved.
	 */
	private Quantity m_width;
	private Quantity m_height;
	private Quantity m_depth;
	private Quantity m_volume;
	private Quantity m_tareWeight;
	private Quantity m_netWeight;

	/**
	 * -1 means unset; any set value is zero or greater.
	 */
	private int m_itemsPerPackUnit;
	private int m_packUnitsPerArticle;

	/**
	 * Creates a new instance of {@link PackagingInfo}.
	 *
	 * @param session
	 *   A {@link ISession} object.
	 *
	 * @param ofmlData
	 *   The associated {@link OFMLArticleData} object.
	 *
	 * @param editable
	 *   <c>true</c> if the packaging information can be changed.
	 */
	PackagingInfo(ISession session, OFMLArticleData ofmlData, boolean editable) {
		// This check is an assert only and is not enforced when assertions are disabled.
		assert(session != null);
		m_session = session;
		m_articleItem = null;
		m_articleData = ofmlData;
		m_editable = editable;
		// Starts with every property unset and no defaults.
		reset();
	}

	/**
	 * Creates a new instance of {@link PackagingInfo}.
	 *
	 * @param articleItem
	 *   The associated {@link ArticleItem} object.
	 */
	PackagingInfo(ArticleItem articleItem) {
		// articleItem must not be null. Objects created this way are always editable.
		m_session = articleItem.getSession();
		m_articleItem = articleItem;
		m_articleData = null;
		m_editable = true;
		reset();
	}

	//\\ ========================================================================================
	//\\ IArticlePackagingInfo Properties
	//\\ ========================================================================================

	/**
	 * Gets the width of the packaging unit.
	 * <p>
	 * If the width is not set, and if default values are set, the value of the default object
	 * used.
	 * </p>
	 *
	 * @return
	 *   The packaging unit width as a {@link Quantity} object or {@link Quantity#INVALID}.
	 */
	@Override
	public Quantity getWidth() {
		return getWidth(false);
	}

	/**
	 * Gets the height of the packaging unit.
	 * <p>
	 * If the height is not set, and if default values are set, the value of the default object
	 * used.
	 * </p>
	 *
	 * @return
	 *   The packaging unit height as a {@link Quantity} object or {@link Quantity#INVALID}.
	 */
	@Override
	public Quantity getHeight() {
		return getHeight(false);
	}

	/**
	 * Gets the depth of the packaging unit.
	 * <p>
	 * If the depth is not set, and if default values are set, the value of the default object
	 * used.
	 * </p>
	 *
	 * @return
	 *   The packaging unit depth as a {@link Quantity} object or {@link Quantity#INVALID}.
	 */
	@Override
	public Quantity getDepth() {
		return getDepth(false);
	}

	/**
	 * Gets the volume of the packaging unit.
	 * <p>
	 * If the volume is not set, and if default values are set, the value of the default object
	 * used.
	 * </p>
	 *
	 * @return
	 *   The packaging unit volume as a {@link Quantity} object or {@link Quantity#INVALID}.
	 */
	@Override
	public Quantity getVolume() {
		return getVolume(false);
	}

	/**
	 * Gets the tara weight of the packaging unit.
	 * <p>
	 * If the weight is not set, and if default values are set, the value of the default object
	 * used.
	 * </p>
	 *
	 * @return
	 *   The packaging unit tara weight as a {@link Quantity} object or {@link Quantity#INVALID}.
	 */
	@Override
	public Quantity getTareWeight() {
		return getTareWeight(false);
	}

	/**
	 * Gets the net weight of the packaging unit.
	 * <p>
	 * If the weight is not set, and if default values are set, the value of the default object
	 * used.
	 * </p>
	 *
	 * @return
	 *   The packaging unit net weight as a {@link Quantity} object or {@link Quantity#INVALID}.
	 */
	@Override
	public Quantity getNetWeight() {
		return getNetWeight(false);
	}

	/**
	 * Gets the quantity of items per packaging unit.
	 * <p>
	 * If the value is not set, and if default values are set, the value of the default object
	 * used.
	 * </p>
	 *
	 * @return
	 *   The item quantities or <c>-1</c>.
	 */
	@Override
	public int getItemsPerPackUnit() {
		return getItemsPerPackUnit(false);
	}

	/**
	 * Gets the quantity of packaging units per article.
	 * <p>
	 * If the value is not set, and if default values are set, the value of the default object
	 * used.
	 * </p>
	 *
	 * @return
	 *   The packaging unit quantities or <c>-1</c>.
	 */
	@Override
	public int getPackUnitsPerArticle() {
		return getPackUnitsPerArticle(false);
	}

	/**
	 * Determines if the packaging information can be changed.
	 *
	 * @return
	 *   <c>true</c> if the packaging information can be changed.
	 */
	@Override
	public boolean isEditable() {
		return m_editable;
	}

	//\\ ========================================================================================
	//\\ IEditableArticlePackagingInfo Methods
	//\\ ========================================================================================

	/**
	 * Sets the width of the packaging unit.
	 *
	 * @param value
	 *   The packaging unit width as a {@link Quantity} value, including {@link Quantity#INVALID}.
	 *
	 * @throws ReadOnlyException
	 *   The packaging information cannot be changed.
	 *
	 * @throws ArgumentException
	 *   * <i>value</i> is set to a valid value and the unit cannot be converted to {@link UnitOfMeasure#MTR}.<br>
	 *   * <i>value</i> is set to a negative value.
	 */
	@Override
	public void setWidth(Quantity value)
		throws ReadOnlyException, ArgumentException {
		if(!m_editable) {
			throw new ReadOnlyException("packaging info is not editable");
		}
		// Notifies only when the stored value really changed. On a validation failure the field
		// keeps its old value.
		if(_setWidth(value)) {
			notifyUpdate(UpdateFlag.UpdatePrice.flags());
		}
	}

	/**
	 * Sets the height of the packaging unit.
	 *
	 * @param value
	 *   The packaging unit height as a {@link Quantity} value, including {@link Quantity#INVALID}.
	 *
	 * @throws ReadOnlyException
	 *   The packaging information cannot be changed.
	 *
	 * @throws ArgumentException
	 *   * <i>value</i> is set to a valid value and the unit cannot be converted to {@link UnitOfMeasure#MTR}.<br>
	 *   * <i>value</i> is set to a negative value.
	 */
	@Override
	public void setHeight(Quantity value)
		throws ReadOnlyException, ArgumentException {
		if(!m_editable) {
			throw new ReadOnlyException("packaging info is not editable");
		}
		if(_setHeight(value)) {
			notifyUpdate(UpdateFlag.UpdatePrice.flags());
		}
	}

	/**
	 * Sets the depth of the packaging unit.
	 *
	 * @param value
	 *   The packaging unit depth as a {@link Quantity} value, including {@link Quantity#INVALID}.
	 *
	 * @throws ReadOnlyException
	 *   The packaging information cannot be changed.
	 *
	 * @throws ArgumentException
	 *   * <i>value</i> is set to a valid value and the unit cannot be converted to {@link UnitOfMeasure#MTR}.<br>
	 *   * <i>value</i> is set to a negative value.
	 */
	@Override
	public void setDepth(Quantity value)
		throws ReadOnlyException, ArgumentException {
		if(!m_editable) {
			throw new ReadOnlyException("packaging info is not editable");
		}
		if(_setDepth(value)) {
			notifyUpdate(UpdateFlag.UpdatePrice.flags());
		}
	}

	/**
	 * Sets the volume of the packaging unit.
	 *
	 * @param value
	 *   The packaging unit volume as a {@link Quantity} value, including {@link
	 *   Quantity#INVALID}.
	 *
	 * @throws ReadOnlyException
	 *   The packaging information cannot be changed.
	 *
	 * @throws ArgumentException
	 *   * <i>value</i> is set to a valid value and the unit cannot be converted to {@link UnitOfMeasure#MTQ}.<br>
	 *   * <i>value</i> is set to a negative value.
	 */
	@Override
	public void setVolume(Quantity value)
		throws ReadOnlyException, ArgumentException {
		if(!m_editable) {
			throw new ReadOnlyException("packaging info is not editable");
		}
		if(_setVolume(value)) {
			notifyUpdate(UpdateFlag.UpdatePrice.flags());
		}
	}

	/**
	 * Sets the tara weight of the packaging unit.
	 *
	 * @param value
	 *   The packaging unit tara weight as a {@link Quantity} value, including {@link
	 *   Quantity#INVALID}.
	 *
	 * @throws ReadOnlyException
	 *   The packaging information cannot be changed.
	 *
	 * @throws ArgumentException
	 *   * <i>value</i> is set to a valid value and the unit cannot be converted to {@link UnitOfMeasure#GRM}.<br>
	 *   * <i>value</i> is set to a negative value.
	 */
	@Override
	public void setTareWeight(Quantity value)
		throws ReadOnlyException, ArgumentException {
		if(!m_editable) {
			throw new ReadOnlyException("packaging info is not editable");
		}
		if(_setTareWeight(value)) {
			notifyUpdate(UpdateFlag.UpdatePrice.flags());
		}
	}

	/**
	 * Sets the net weight of the packaging unit.
	 *
	 * @param value
	 *   The packaging unit net weight as a {@link Quantity} value, including {@link
	 *   Quantity#INVALID}.
	 *
	 * @throws ReadOnlyException
	 *   The packaging information cannot be changed.
	 *
	 * @throws ArgumentException
	 *   * <i>value</i> is set to a valid value and the unit cannot be converted to {@link UnitOfMeasure#GRM}.<br>
	 *   * <i>value</i> is set to a negative value.
	 */
	@Override
	public void setNetWeight(Quantity value)
		throws ReadOnlyException, ArgumentException {
		if(!m_editable) {
			throw new ReadOnlyException("packaging info is not editable");
		}
		if(_setNetWeight(value)) {
			notifyUpdate(UpdateFlag.UpdatePrice.flags());
		}
	}

	/**
	 * Sets the quantity of items per packaging units.
	 *
	 * @param value
	 *   The item quantity.
	 *
	 * @throws ReadOnlyException
	 *   The packaging information cannot be changed.
	 *
	 * @throws IllegalArgumentException
	 *   * <i>value</i> is less than zero.
	 */
	@Override
	public void setItemsPerPackUnit(int value)
		throws ReadOnlyException, IllegalArgumentException {
		if(!m_editable) {
			throw new ReadOnlyException("packaging info is not editable");
		}
		if(_setItemsPerPackUnit(value)) {
			notifyUpdate(UpdateFlag.UpdatePrice.flags());
		}
	}

	/**
	 * Invalidates the quantity of items per packaging unit.
	 * <p>
	 * If the packaging information cannot be changed, nothing is changed.
	 * </p>
	 */
	@Override
	public void resetItemsPerPackUnit() {
		// Unlike the setters, a non-editable object only logs here and does not throw.
		if(!m_editable) {
			log().debug("packaging info not editable");
		}
		else if(m_itemsPerPackUnit >= 0) {
			m_itemsPerPackUnit = -1;
			notifyUpdate(UpdateFlag.UpdatePrice.flags());
		}
	}

	/**
	 * Sets the quantity of packaging units per article.
	 *
	 * @param value
	 *   The packaging unit quantity.
	 *
	 * @throws ReadOnlyException
	 *   The packaging information cannot be changed.
	 *
	 * @throws IllegalArgumentException
	 *   * <i>value</i> is less than zero.
	 */
	@Override
	public void setPackUnitsPerArticle(int value)
		throws ReadOnlyException, IllegalArgumentException {
		if(!m_editable) {
			throw new ReadOnlyException("packaging info is not editable");
		}
		if(_setPackUnitsPerArticle(value)) {
			// A change of packaging units per article is reported with no flags, unlike the other
			// setters, which flag a price update.
			notifyUpdate(Flags.empty());
		}
	}

	/**
	 * Invalidates the quantity of packaging units per article.
	 * <p>
	 * If the packaging information cannot be changed, nothing is changed.
	 * </p>
	 */
	@Override
	public void resetPackUnitsPerArticle() {
		if(!m_editable) {
			log().debug("packaging info not editable");
		}
		else if(m_packUnitsPerArticle >= 0) {
			m_packUnitsPerArticle = -1;
			notifyUpdate(Flags.empty());
		}
	}

	//\\ ========================================================================================
	//\\ Methods
	//\\ ========================================================================================

	/**
	 * Gets the width of the packaging unit.
	 *
	 * @param ignoreDefaults
	 *   <c>true</c> if the default values should be ignored.
	 *
	 * @return
	 *   The packaging unit width as a {@link Quantity} object or {@link Quantity#INVALID}.
	 */
	Quantity getWidth(boolean ignoreDefaults) {
		// Falls back only when the own value is invalid. Passing ignoreDefaults = true returns
		// only what is set on this object.
		if(m_width.isInvalid() && m_defaults != null && !ignoreDefaults) {
			return m_defaults.getWidth();
		}
		return m_width;
	}

	/**
	 * Gets the height of the packaging unit.
	 *
	 * @param ignoreDefaults
	 *   <c>true</c> if the default values should be ignored.
	 *
	 * @return
	 *   The packaging unit height as a {@link Quantity} object or {@link Quantity#INVALID}.
	 */
	Quantity getHeight(boolean ignoreDefaults) {
		if(m_height.isInvalid() && m_defaults != null && !ignoreDefaults) {
			return m_defaults.getHeight();
		}
		return m_height;
	}

	/**
	 * Gets the depth of the packaging unit.
	 *
	 * @param ignoreDefaults
	 *   <c>true</c> if the default values should be ignored.
	 *
	 * @return
	 *   The packaging unit depth as a {@link Quantity} object or {@link Quantity#INVALID}.
	 */
	Quantity getDepth(boolean ignoreDefaults) {
		if(m_depth.isInvalid() && m_defaults != null && !ignoreDefaults) {
			return m_defaults.getDepth();
		}
		return m_depth;
	}

	/**
	 * Gets the volume of the packaging unit.
	 *
	 * @param ignoreDefaults
	 *   <c>true</c> if the default values should be ignored.
	 *
	 * @return
	 *   The packaging unit volume as a {@link Quantity} object or {@link Quantity#INVALID}.
	 */
	Quantity getVolume(boolean ignoreDefaults) {
		if(m_volume.isInvalid() && m_defaults != null && !ignoreDefaults) {
			return m_defaults.getVolume();
		}
		return m_volume;
	}

	/**
	 * Gets the tara weight of the packaging unit.
	 *
	 * @param ignoreDefaults
	 *   <c>true</c> if the default values should be ignored.
	 *
	 * @return
	 *   The packaging unit tara weight as a {@link Quantity} object or {@link Quantity#INVALID}.
	 */
	Quantity getTareWeight(boolean ignoreDefaults) {
		if(m_tareWeight.isInvalid() && m_defaults != null && !ignoreDefaults) {
			return m_defaults.getTareWeight();
		}
		return m_tareWeight;
	}

	/**
	 * Gets the net weight of the packaging unit.
	 *
	 * @param ignoreDefaults
	 *   <c>true</c> if the default values should be ignored.
	 *
	 * @return
	 *   The packaging unit net weight as a {@link Quantity} object or {@link Quantity#INVALID}.
	 */
	Quantity getNetWeight(boolean ignoreDefaults) {
		if(m_netWeight.isInvalid() && m_defaults != null && !ignoreDefaults) {
			return m_defaults.getNetWeight();
		}
		return m_netWeight;
	}

	/**
	 * Gets the quantity of items per packaging unit.
	 *
	 * @param ignoreDefaults
	 *   <c>true</c> if the default values should be ignored.
	 *
	 * @return
	 *   The item quantities or <c>-1</c>.
	 */
	int getItemsPerPackUnit(boolean ignoreDefaults) {
		// Any negative count is treated as unset here, not only -1.
		if(m_itemsPerPackUnit < 0 && m_defaults != null && !ignoreDefaults) {
			return m_defaults.getItemsPerPackUnit();
		}
		return m_itemsPerPackUnit;
	}

	/**
	 * Gets the quantity of packaging units per article.
	 *
	 * @param ignoreDefaults
	 *   <c>true</c> if the default values should be ignored.
	 *
	 * @return
	 *   The packaging unit quantities or <c>-1</c>.
	 */
	int getPackUnitsPerArticle(boolean ignoreDefaults) {
		if(m_packUnitsPerArticle < 0 && m_defaults != null && !ignoreDefaults) {
			return m_defaults.getPackUnitsPerArticle();
		}
		return m_packUnitsPerArticle;
	}

	//-----------------------------------------------------------------------------------------

	/**
	 * Sets the width of the packaging unit.
	 *
	 * @param value
	 *   The packaging unit width as a {@link Quantity} value, including {@link Quantity#INVALID}.
	 *
	 * @return
	 *   <c>true</c> if the value has been changed.
	 *
	 * @throws ArgumentException
	 *   * <i>value</i> is set to a valid value and the unit cannot be converted to {@link UnitOfMeasure#MTR}.<br>
	 *   * <i>value</i> is set to a negative value.
	 */
	boolean _setWidth(Quantity value) throws ArgumentException {
		// The old value is captured first. validateQuantity throws before the assignment, so a
		// rejected value leaves the field unchanged.
		Quantity oldValue = m_width;
		m_width = validateQuantity("width", value, UnitOfMeasure.MTR);
		return !m_width.equals(oldValue);
	}

	/**
	 * Sets the height of the packaging unit.
	 *
	 * @param value
	 *   The packaging unit height as a {@link Quantity} value, including {@link Quantity#INVALID}.
	 *
	 * @return
	 *   <c>true</c> if the value has been changed.
	 *
	 * @throws ArgumentException
	 *   * <i>value</i> is set to a valid value and the unit cannot be converted to {@link UnitOfMeasure#MTR}.<br>
	 *   * <i>value</i> is set to a negative value.
	 */
	boolean _setHeight(Quantity value) throws ArgumentException {
		Quantity oldValue = m_height;
		m_height = validateQuantity("height", value, UnitOfMeasure.MTR);
		return !m_height.equals(oldValue);
	}

	/**
	 * Sets the depth of the packaging unit.
	 *
	 * @param value
	 *   The packaging unit depth as a {@link Quantity} value, including {@link Quantity#INVALID}.
	 *
	 * @return
	 *   <c>true</c> if the value has been changed.
	 *
	 * @throws ArgumentException
	 *   * <i>value</i> is set to a valid value and the unit cannot be converted to {@link UnitOfMeasure#MTR}.<br>
	 *   * <i>value</i> is set to a negative value.
	 */
	boolean _setDepth(Quantity value) throws ArgumentException {
		Quantity oldValue = m_depth;
		m_depth = validateQuantity("depth", value, UnitOfMeasure.MTR);
		return !m_depth.equals(oldValue);
	}

	/**
	 * Sets the volume of the packaging unit.
	 *
	 * @param value
	 *   The packaging unit volume as a {@link Quantity} value, including {@link Quantity#INVALID}.
	 *
	 * @return
	 *   <c>true</c> if the value has been changed.
	 *
	 * @throws ArgumentException
	 *   * <i>value</i> is set to a valid value and the unit cannot be converted to {@link UnitOfMeasure#MTQ}.<br>
	 *   * <i>value</i> is set to a negative value.
	 */
	boolean _setVolume(Quantity value) throws ArgumentException {
		Quantity oldValue = m_volume;
		m_volume = validateQuantity("volume", value, UnitOfMeasure.MTQ);
		return !m_volume.equals(oldValue);
	}

	/**
	 * Sets the tara weight of the packaging unit.
	 *
	 * @param value
	 *   The packaging unit tara weight as a {@link Quantity} value, including {@link
	 *   Quantity#INVALID}.
	 *
	 * @return
	 *   <c>true</c> if the value has been changed.
	 *
	 * @throws ArgumentException
	 *   * <i>value</i> is set to a valid value and the unit cannot be converted to {@link UnitOfMeasure#GRM}.<br>
	 *   * <i>value</i> is set to a negative value.
	 */
	boolean _setTareWeight(Quantity value) throws ArgumentException {
		Quantity oldValue = m_tareWeight;
		m_tareWeight = validateQuantity("tareWeight", value, UnitOfMeasure.GRM);
		return !m_tareWeight.equals(oldValue);
	}

	/**
	 * Sets the net weight of the packaging unit.
	 *
	 * @param value
	 *   The packaging unit net weight as a {@link Quantity} value, including {@link Quantity#INVALID}.
	 *
	 * @return
	 *   <c>true</c> if the value has been changed.
	 *
	 * @throws ArgumentException
	 *   * <i>value</i> is set to a valid value and the unit cannot be converted to {@link UnitOfMeasure#GRM}.<br>
	 *   * <i>value</i> is set to a negative value.
	 */
	boolean _setNetWeight(Quantity value) throws ArgumentException {
		Quantity oldValue = m_netWeight;
		m_netWeight = validateQuantity("netWeight", value, UnitOfMeasure.GRM);
		return !m_netWeight.equals(oldValue);
	}

	/**
	 * Sets the quantity of items per packaging units.
	 *
	 * @param value
	 *   The item quantity.
	 *
	 * @return
	 *   <c>true</c> if the value has been changed.
	 *
	 * @throws IllegalArgumentException
	 *   * <i>value</i> is less than zero.
	 */
	boolean _setItemsPerPackUnit(int value) throws IllegalArgumentException {
		int oldValue = m_itemsPerPackUnit;
		// The minimum is 0, so -1 (unset) cannot be set through here; the reset methods do that.
		m_itemsPerPackUnit = validateCount(value, 0);
		return m_itemsPerPackUnit != oldValue;
	}

	/**
	 * Sets the quantity of packaging units per article.
	 *
	 * @param value
	 *   The packaging unit quantity.
	 *
	 * @return
	 *   <c>true</c> if the value has been changed.
	 *
	 * @throws IllegalArgumentException
	 *   * <i>value</i> is less than zero.
	 */
	boolean _setPackUnitsPerArticle(int value) throws IllegalArgumentException {
		int oldValue = m_packUnitsPerArticle;
		m_packUnitsPerArticle = validateCount(value, 0);
		return m_packUnitsPerArticle != oldValue;
	}

	/**
	 * Invalidates all properties. The defaults are kept.
	 */
	void reset() {
		// Does not notify the owner. Callers that need an update must report it themselves.
		m_width = Quantity.INVALID;
		m_height = Quantity.INVALID;
		m_depth = Quantity.INVALID;
		m_volume = Quantity.INVALID;
		m_tareWeight = Quantity.INVALID;
		m_netWeight = Quantity.INVALID;
		m_itemsPerPackUnit = -1;
		m_packUnitsPerArticle = -1;
	}

	/**
	 * Sets the default packaging values.
	 *
	 * @param defaults
	 *   A {@link PackagingInfo} object with default values.
	 *
	 * @throws IllegalStateException
	 *   * The current object cannot be changed (<i>defaults</i> not <c>null</c>).
	 */
	void setDefaults(PackagingInfo defaults) {
		// A null argument is ignored rather than clearing the defaults. Only a non-null argument
		// on a non-editable object throws.
		if(defaults != null) {
			if(!m_editable) {
				throw new IllegalStateException("packaging info not editable");
			}
			m_defaults = defaults;
		}
	}

	/**
	 * Copies the packaging values from another object.
	 *
	 * @param packaging
	 *   A {@link PackagingInfo} object.
	 *
	 * @param changes
	 *   A {@link Flags}<{@link UpdateFlag}> object to add the changes to or <c>null</c> to
	 *   notify updates immediately.
	 *
	 * @return
	 *   A {@link Flags}<{@link UpdateFlag}> object with the changes, <i>changes</i> or
	 *   <c>null</c>.
	 */
	Flags<UpdateFlag> copyFrom(PackagingInfo packaging, Flags<UpdateFlag> changes) {
		// Only volume and weights are reported as price changes
		boolean changedPrice = false;
		// All comparisons must run before the fields are overwritten below. Only volume and
		// weights produce the UpdatePrice flag. Width, height, depth and the counts are still
		// reported as a change, but with empty flags.
		changedPrice |= !m_volume.equals(packaging.m_volume);
		changedPrice |= !m_tareWeight.equals(packaging.m_tareWeight);
		changedPrice |= !m_netWeight.equals(packaging.m_netWeight);

		boolean changed = changedPrice;
		changed |= !m_width.equals(packaging.m_width);
		changed |= !m_height.equals(packaging.m_height);
		changed |= !m_depth.equals(packaging.m_depth);
		changed |= (m_itemsPerPackUnit != packaging.m_itemsPerPackUnit);
		changed |= (m_packUnitsPerArticle != packaging.m_packUnitsPerArticle);

		// Copies the values as they are, with no validation and no editability check. The defaults
		// reference is not copied.
		m_width = packaging.m_width;
		m_height = packaging.m_height;
		m_depth = packaging.m_depth;
		m_volume = packaging.m_volume;
		m_tareWeight = packaging.m_tareWeight;
		m_netWeight = packaging.m_netWeight;
		m_itemsPerPackUnit = packaging.m_itemsPerPackUnit;
		m_packUnitsPerArticle = packaging.m_packUnitsPerArticle;

		if(changed) {
			Flags<UpdateFlag> objFlags = (changedPrice ? UpdateFlag.UpdatePrice.flags() : Flags.empty());
			// When changes is given, the flags are merged into it and the caller notifies later.
			// When changes is null, notification happens now and null is returned.
			if(changes != null) {
				changes = changes.or(objFlags);
			}
			else {
				notifyUpdate(objFlags);
			}
		}

		return changes;
	}

	//-----------------------------------------------------------------------------------------

	/**
	 * Serializes the packaging information to an XML writer.
	 *
	 * @param writer
	 *   A {@link IXMLWriter} object.
	 *
	 * @throws IOException
	 *   An I/O error occurred.
	 */
	void save(IXMLWriter writer) throws IOException {
		// Packaging infos
		writer.startElement("packInfos", ElementFormat.MultiLine);
		// The XML keys must match those in loadPackInfo. Tare weight is written as "taraWeight",
		// not "tareWeight". Unset properties are omitted entirely.
		save(writer, "width", m_width, UnitOfMeasure.MTR);
		save(writer, "height", m_height, UnitOfMeasure.MTR);
		save(writer, "depth", m_depth, UnitOfMeasure.MTR);
		save(writer, "volume", m_volume, UnitOfMeasure.MTQ);
		save(writer, "taraWeight", m_tareWeight, UnitOfMeasure.GRM);
		save(writer, "netWeight", m_netWeight, UnitOfMeasure.GRM);
		save(writer, "itemsPerPackUnit", m_itemsPerPackUnit);
		save(writer, "packUnitsPerArticle", m_packUnitsPerArticle);
		writer.endElement();
	}

	/**
	 * Restores the packaging information from an XML reader.
	 *
	 * @param reader
	 *   A {@link XMLStreamReader} object.
	 *
	 * @throws XMLSchemaException
	 *   The XML contains invalid elements, attributes or values or the XML schema is unknown.
	 *
	 * @throws XMLStreamException
	 *   An XML parser error occurred.
	 */
	void load(XMLStreamReader reader)
		throws XMLStreamException, XMLSchemaException {
		String tag;
		// Fields are not reset first. A property missing from the XML keeps its current value.
		// Child elements other than packInfo are skipped.
		while((tag = XML.readNextStartElementTag(reader)) != null) {
			if(tag.equals("packInfo")) {
				loadPackInfo(reader);
			}
			else {
				XML.skipElement(reader);
			}
		}
	}

	//\\ ========================================================================================
	//\\ Internal Methods
	//\\ ========================================================================================

	private ILogger log()
		{ return Logger.get(m_session, LOG_FACILITY.get()); }

	private ILogger obxLog()
		{ return Logger.get(m_session, LogFacility.OBX); }

	//-----------------------------------------------------------------------------------------

	private void notifyUpdate(Flags<UpdateFlag> flags) {
		// With no owner, the change is not reported anywhere.
		if(m_articleItem != null) {
			m_articleItem.notifyUpdateItem(flags);
		}
		else if(m_articleData != null) {
			m_articleData.notifyUpdateItem(flags);
		}
	}

	/**
	 * Does nothing for an invalid quantity.
	 */
	private void save(IXMLWriter writer, String id, Quantity value, UnitOfMeasure unit)
		throws IOException {
		if(value.isValid()) {
			writer.startElement("packInfo", ElementFormat.SingleLine);
			writer.attribute("key", id);

			// "value" is always in the canonical unit. If the stored unit differs, the entered
			// number and unit are written too, so load restores the exact quantity. For example, a
			// width of 50 centimetres is written as value 0.5 plus originalValue 50 and its unit.
			writer.attribute("value", (Decimal)value.convertTo(unit).getValue());
			if(value.getUnit() != unit) {
				writer.attribute("originalValue", (Decimal)value.getValue());
				writer.attribute("originalUnit", value.getUnit().toString());
			}

			writer.endElement();
		}
	}

	private void save(IXMLWriter writer, String id, int value)
		throws IOException {
		// Negative counts mean unset and are not written.
		if(value >= 0) {
			writer.startElement("packInfo", ElementFormat.SingleLine);
			writer.attribute("key", id);
			writer.attribute("value", value);
			writer.endElement();
		}
	}

	//-----------------------------------------------------------------------------------------

	private void loadPackInfo(XMLStreamReader reader)
		throws XMLSchemaException, XMLStreamException {
		// Unknown keys are only logged, not rejected.
		String id = XML.getAttribute(reader, "key");
		switch(id) {
		case "width":
		case "height":
		case "depth":
			loadPackInfoQty(reader, id, UnitOfMeasure.MTR);
			break;

		case "volume":
			loadPackInfoQty(reader, id, UnitOfMeasure.MTQ);
			break;

		case "taraWeight":
		case "netWeight":
			loadPackInfoQty(reader, id, UnitOfMeasure.GRM);
			break;

		case "itemsPerPackUnit":
		case "packUnitsPerArticle":
			loadPackInfoCnt(reader, id);
			break;

		default:
			obxLog().warn(
				"<packInfo> element has invalid or unknown 'key' attribute value '%s'", id);
			break;
		}

		// Runs for every key, including unknown ones and early returns in the helpers. This moves
		// the reader past the packInfo element.
		XML.skipElement(reader);
	}

	private void loadPackInfoQty(XMLStreamReader reader, String id, UnitOfMeasure unit)
		throws XMLStreamException, XMLSchemaException {
		// With originalUnit present, the number is read from originalValue in that unit. Otherwise
		// "value" is taken in the canonical unit.
		UnitOfMeasure orgUnit = XML.getAttribute(reader, "originalUnit", UnitOfMeasure.parser(), null);
		String valueName;
		if(orgUnit == null) {
			orgUnit = unit;
			valueName = "value";
		}
		else {
			valueName = "originalValue";
		}

		Decimal64 value = XML.getDecimal64Attribute(reader, valueName);
		// The zero test must come before the sign test, so a negative zero is normalised rather
		// than rejected as negative.
		if(value.isZero()) {
			value = Decimal64.ZERO;
		}
		else if(value.isSignMinus()) {
			// A negative value is logged and the field is left unchanged; this is not a schema
			// error.
			obxLog().warn(
				"value '%s' of <packInfo> element with key '%s' is out of range", value, id);
			return;
		}

		Quantity qty;
		// ZZ with a zero value becomes Quantity.NULL without the convertibility check. Any other
		// unit that cannot be converted aborts loading.
		if(orgUnit == UnitOfMeasure.ZZ && value.isZero()) {
			qty = Quantity.NULL;
		}
		else if(!Quantity.isConvertible(orgUnit, unit)) {
			throw new XMLSchemaException(reader.getLocation(), "incompatible unit");
		}
		else {
			qty = new Quantity(value, orgUnit);
		}

		switch(id) {
		case "width": m_width = qty; break;
		case "height": m_height = qty; break;
		case "depth": m_depth = qty; break;
		case "volume": m_volume = qty; break;
		case "taraWeight": m_tareWeight = qty; break;
		case "netWeight": m_netWeight= qty; break;
		// Unreachable while this switch lists the same keys that loadPackInfo sends here. The two
		// switches must be kept in sync.
		default: throw new AssertionError();
		}
	}

	private void loadPackInfoCnt(XMLStreamReader reader, String id)
		throws XMLStreamException, XMLSchemaException {
		// Same rule as the quantities: negative counts are logged and ignored.
		int cnt = XML.getIntegerAttribute(reader, "value");
		if(cnt < 0) {
			obxLog().warn(
				"value '%s' of <packInfo> element with key '%s' is out of range", cnt, id);
			return;
		}

		switch(id) {
		case "itemsPerPackUnit": m_itemsPerPackUnit = cnt; break;
		case "packUnitsPerArticle": m_packUnitsPerArticle = cnt; break;
		default: throw new AssertionError();
		}
	}

	//-----------------------------------------------------------------------------------------

	private Quantity validateQuantity(String parameterName, Quantity value, UnitOfMeasure unit)
		throws ArgumentException {
		// INVALID and NULL pass unchecked. The checks run in this order: finiteness, unit
		// compatibility, then sign. Zero is accepted.
		if(value.isValid() && !value.isNull()) {
			if(!value.getValue().isFinite()) {
				throw new ArgumentException(parameterName, "infinite value");
			}
			else if(!Quantity.isConvertible(value.getUnit(), unit)) {
				throw new ArgumentException(
					parameterName,
					"cannot convert %s to %s",
					value.getUnit(),
					unit
				);
			}
			else if(value.isNegative()) {
				throw new ArgumentOutOfRangeException(
					parameterName, value, "less than minimum allowed value"
				);
			}
		}

		return value;
	}

	/**
	 * Every caller passes 0 as the minimum.
	 */
	private int validateCount(int value, int minValue) throws IllegalArgumentException {
		if(value < minValue) {
			throw new IllegalArgumentException("count: less than minimum allowed value");
		}
		return value;
	}

}
