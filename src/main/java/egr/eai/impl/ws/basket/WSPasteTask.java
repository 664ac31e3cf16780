/*
 * A paste task adds a required source URL and optional per-item properties to the fields inherited
 * from WSInsertTask.
 */
package egr.eai.impl.ws.basket;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PasteTask")
public final class WSPasteTask extends WSInsertTask {
	@XmlAttribute(required = true)
	public String obxUrl;
	
	/**
	 * The list is optional and stays null unless provided.
	 */
	@XmlElement
	public List<ItemProperties> itemProperties;
}
