/*
 * Item selection options plus an optional subArticles attribute, used when deleting items.
 */
package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DeleteItemsOptions")
public final class DeleteItemsOptions extends ItemSelectionOptions
{
	@XmlAttribute
	Boolean subArticles;
}
