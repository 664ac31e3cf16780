/*
 * Mirrors MoveItemsResult for the XML interface, with one constant per source outcome.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.MoveItemsResult;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MoveItemsResult")
public enum WSMoveItemsResult
{
    Done,
    NothingToDo,
    NoConsecutiveItemSequence,
    NoPredecessor,
    NoSuccessor,
    HasSuccessor,
    NoGrandparent,
    CannotChangePlanningItemIndentation,
    NewParentHasInappropriateType,
    ;

    /**
     * Maps each constant to the one of the same name, except CannotReparentPlanningItem, which
     * becomes CannotChangePlanningItemIndentation. A source constant with no case raises an
     * AssertionError, so each new MoveItemsResult value needs a case here. A null source fails in
     * the switch with a NullPointerException.
     */
    static WSMoveItemsResult convert(MoveItemsResult source)
    {
        switch (source)
        {
        case Done:
            return Done;

        case NothingToDo:
            return NothingToDo;

        case NoConsecutiveItemSequence:
            return NoConsecutiveItemSequence;

        case NoPredecessor:
            return NoPredecessor;

        case NoSuccessor:
            return NoSuccessor;

        case HasSuccessor:
            return HasSuccessor;

        case NoGrandparent:
            return NoGrandparent;

        case CannotReparentPlanningItem:
            return CannotChangePlanningItemIndentation;

        case NewParentHasInappropriateType:
            return NewParentHasInappropriateType;

        default:
            throw new AssertionError(source);
        }
    }
}
