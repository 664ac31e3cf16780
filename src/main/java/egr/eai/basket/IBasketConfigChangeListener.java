/*
 * One callback per configuration change: view events carry a collection of ViewIds, while column
 * events carry a single ColumnId.
 */
package egr.eai.basket;

import java.util.Collection;

public interface IBasketConfigChangeListener
{
	void viewsAdded(Collection<ViewId> viewIds);
	void viewsRemoved(Collection<ViewId> viewIds);
	void defaultViewChanged(ViewId newDefaultViewId);
	void columnAdded(ColumnId columnId);
	void columnRemoved(ColumnId columnId);
	void columnTypeChanged(ColumnId columnId);
	void columnNameChanged(ColumnId columnId);
	void columnTitleChanged(ColumnId columnId);
	void columnDefaultChanged(ColumnId columnId);
	void columnReadOnlyChanged(ColumnId columnId);
	void fetchPrimLangOnlyChanged(boolean fetchPrimLangOnly);
}
