/*
 * Holds an item id string and its rows for XML output.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.IdBase;
import egr.generic.Util;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TMItem")
public class WSTxtMngItem {
	
	@XmlAttribute(required = true) public String itemId;
	@XmlElement public List<WSTxtMngRow> rows;
	
	WSTxtMngItem(IdBase itemId, List<WSTxtMngRow> rows) {
		// A null id becomes the nil UUID text, so the required attribute is always filled.
		this.itemId = itemId != null ? itemId.toString() : Util.NIL_UUID.toString();
		this.rows = rows;
	}
}
