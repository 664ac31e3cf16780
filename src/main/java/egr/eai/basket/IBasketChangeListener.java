/*
 * Callback interface with one method per item event: added, removed, moved, updated with
 * UpdateFlag flags, and converted from an old id to a new id.
 */
package egr.eai.basket;

import egr.generic.Flags;

public interface IBasketChangeListener
{
	void addItem(BItemId itemId);
	void removeItem(BItemId itemId);
	void moveItem(BItemId itemId);
	void updateItem(BItemId itemId, Flags<UpdateFlag> flags);
	void convertItem(BItemId oldId, BItemId newId);
}
