package egr.eai.impl.ws.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.ItemType;
import egr.eai.basket.SortGroupSelector;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * WebService based SortGroupSelector
 * <p>
 * One of the attributes 'itemType' and 'itemId' must be set; 'itemType' takes precedence.
 */
@XmlType(name = "SortGroupSelector")
public final class WSSortGroupSelector {
	
	public WSSortGroupSelector() { }

	/**
	 * All items of the given type
	 */
	@XmlAttribute public BasketItemType itemType;
	
	/**
	 * The item denoted by the given id
	 */
	@XmlAttribute public String itemId;
	
	WSSortGroupSelector(SortGroupSelector selector) {
		ItemType type = selector.getItemType();
		BItemId id = selector.getItemId();
		// Either field may be null; JAXB leaves a null attribute out of the XML.
		this.itemType = type != null ? BasketItemType.convert(type) : null;
		this.itemId = id != null ? id.toString() : null;
	}
	
	/**
	 * Convert this object to a SortGroupSelector
	 * 
	 * @throws IllegalArgumentException
	 *         if neither 'itemType' nor 'itemId' is set
	 */
	SortGroupSelector convert() throws IllegalArgumentException {
		final String emptyMessage = "empty sort group selector";
		
		// itemType is checked first, so when both attributes are set, itemId is ignored.
		if (this.itemType != null) {
			return new SortGroupSelector(this.itemType.convert());
		}
		if (this.itemId != null) {
			return new SortGroupSelector(BItemId.fromString(itemId));
		}		
		// Neither attribute set.
		throw new IllegalArgumentException(emptyMessage);
	}
	
	static WSSortGroupSelector convert(SortGroupSelector selector) {
		return selector != null ? new WSSortGroupSelector(selector) : null;
	}

}
