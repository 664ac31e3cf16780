/*
 * Reports the outcome of one insert task as strings: its id, the fault message if a fault was
 * given, and the inserted item ids with a parallel list of original item ids.
 */
package egr.eai.impl.ws.basket;

import static egr.generic.Util.gIsNullOrEmpty;

import egr.eai.basket.BItemId;
import egr.eai.basket.IdBase;
import egr.generic.Immutable;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InsertTaskResult", propOrder = {"faultMessage", "insertedItemIds", "originalItemIds"})
public final class WSInsertTaskResult
{
    public WSInsertTaskResult()
    {
    }

    WSInsertTaskResult(String taskId, BasketServiceFault fault, List<BItemId> insertedItemIds, List<BItemId> originalItemIds)
    {
        this.taskId = taskId;

        // Only the fault's message is kept, not the fault object itself.
        if (fault != null)
            this.faultMessage = fault.getMessage();

        // Both id lists are filled only when insertedItemIds is non-empty, and originalItemIds is
        // mapped in that case too. Otherwise both stay null and are left out of the XML.
        if (!gIsNullOrEmpty(insertedItemIds))
        {
            this.insertedItemIds = Immutable.map(insertedItemIds, IdBase::toString);
            this.originalItemIds = Immutable.map(originalItemIds, IdBase::toString);
        }
    }

    @XmlAttribute(required = true) public String taskId;

    @XmlElement public String faultMessage;
    @XmlElement public List<String> insertedItemIds;
    @XmlElement public List<String> originalItemIds;
}
