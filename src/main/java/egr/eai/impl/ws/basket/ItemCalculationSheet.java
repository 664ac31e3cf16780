/*
 * Pairs an item id with a calculation sheet as an XML type; both final fields are required in the
 * schema and asserted non-null on construction.
 */
package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ItemCalculationSheet")
public class ItemCalculationSheet
{
	@XmlAttribute(required = true)
	public final String id;

	@XmlElement(required = true)
	public final WSCalculationSheet sheet;

	public ItemCalculationSheet(String id, WSCalculationSheet sheet)
	{
		assert id != null;
		assert sheet != null;

		this.id = id;
		this.sheet = sheet;
	}
}
