/*
 * Common base of the insert tasks, limited to four subclasses both by the sealed permits clause
 * and by XmlSeeAlso, which lets JAXB bind them polymorphically. Each task carries a required id
 * and optional parent task and parent item references.
 */
package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InsertTask")
@XmlSeeAlso({
    WSInsertFolderTask.class,
    WSInsertUserArticleTask.class,
    WSInsertTextItemTask.class,
    WSPasteTask.class
})
public sealed abstract class WSInsertTask
permits
    WSInsertFolderTask,
    WSInsertUserArticleTask,
    WSInsertTextItemTask,
    WSPasteTask
{
    @XmlAttribute(required=true) public String taskId;
    @XmlAttribute public String parentTaskId;
    @XmlAttribute public String parentItemId;
}
