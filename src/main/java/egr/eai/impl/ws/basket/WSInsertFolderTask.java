/*
 * Insert task that creates a folder described by its required properties element.
 */
package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InsertFolderTask")
public final class WSInsertFolderTask extends WSInsertTask
{
    @XmlElement(required = true) public FolderProperties properties;
}
