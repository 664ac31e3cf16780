/*
 * Translates sort groups between the domain and web-service forms: a position, a list of item
 * selectors and a list of column sort orders. The constructor maps out from a SortGroup. convert()
 * maps back, passes missing lists through Util.gEnsureNonNull, and lets exceptions from converting
 * an element propagate.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.SortGroup;
import egr.generic.Immutable;
import egr.generic.Util;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SortGroup", propOrder = {"selector", "sortOrder"})
public final class WSSortGroup {
	
	public WSSortGroup() { }

	@XmlAttribute(required = true)
	public int position;
	
	@XmlElement
	public List<WSSortGroupSelector> selector; // selected items
	
	@XmlElement
	public List<WSColumnSortOrder> sortOrder;

	WSSortGroup(SortGroup sortGroup) {
		this.position = sortGroup.getGroupPosition();
		// Each domain selector and item order is wrapped one-to-one into its web-service
		// counterpart.
		this.selector = Immutable.map(sortGroup.getSelector(), selector -> new WSSortGroupSelector(selector)); 
		this.sortOrder = Immutable.map(sortGroup.getItemOrder(), itemOrder -> new WSColumnSortOrder(itemOrder));
	}
	
	/**
	 * Convert this object to a SortGroup
	 * 
	 * @throws IllegalArgumentException
	 *         if a selector or a sort order cannot be converted.
	 */
	SortGroup convert() {
		// Selectors are converted before sort orders, so a bad selector throws first; the
		// SortGroup constructor takes the selectors, the position, then the orders.
		return new SortGroup(
			Immutable.map(
				Util.gEnsureNonNull(this.selector),
				wsSgs -> wsSgs.convert()),
			this.position,
			Immutable.map(
				Util.gEnsureNonNull(this.sortOrder),
				WSColumnSortOrder::convert));
	}
	
	static WSSortGroup convert(SortGroup sortGroup) {
		return sortGroup != null ? new WSSortGroup(sortGroup) : null;
	}

}
