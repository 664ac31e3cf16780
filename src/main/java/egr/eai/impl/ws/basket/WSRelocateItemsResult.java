/*
 * Mirrors MoveItemsResult for the web-service layer, with an explicit switch that binds each XML
 * constant to its domain counterpart by name rather than by ordinal.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.MoveItemsResult;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RelocateItemsResult")
public enum WSRelocateItemsResult {
	Done,
	NothingToDo,
	CannotReparentPlanningItem,
	NewParentHasInappropriateType,
	IllegalStructuralChange;
	
	static WSRelocateItemsResult convert(MoveItemsResult result) {
		switch (result) {
			case Done: return WSRelocateItemsResult.Done;
			case NothingToDo: return WSRelocateItemsResult.NothingToDo;
			case CannotReparentPlanningItem: return WSRelocateItemsResult.CannotReparentPlanningItem;
			case NewParentHasInappropriateType: return WSRelocateItemsResult.NewParentHasInappropriateType;
			case IllegalStructuralChange: return WSRelocateItemsResult.IllegalStructuralChange;
			// Reached only by a MoveItemsResult constant not handled above; a null result throws
			// NullPointerException at the switch instead.
			default: throw new AssertionError(result);
		}
	}
}
