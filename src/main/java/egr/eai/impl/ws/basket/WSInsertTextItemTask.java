/*
 * Insert task that creates a text item from its required properties element.
 */
package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InsertTextItemTask")
public final class WSInsertTextItemTask extends WSInsertTask
{
    @XmlElement(required = true) public TextItemProperties properties;
}
