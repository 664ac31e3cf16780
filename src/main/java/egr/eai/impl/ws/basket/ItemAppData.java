/*
 * Pairs an item id with a list of data strings as an XML type; the constructor asserts both final
 * fields are non-null.
 */
package egr.eai.impl.ws.basket;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ItemAppData")
public final class ItemAppData {
	@XmlAttribute(required = true) public final String id;
	@XmlElement(nillable = true) public final List<String> data;

	public ItemAppData(String id, List<String> data) {
		assert id != null;
		assert data != null;
		this.id = id;
		this.data = data;
	}
}
