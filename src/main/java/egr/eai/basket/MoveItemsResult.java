package egr.eai.basket;

import javax.xml.bind.annotation.XmlType;

/** The possible outcomes of moving basket items. */
@XmlType(name="MoveItemsResult")
public enum MoveItemsResult {

    /** The operation was carried out successfully. */
    Done,

    /** Nothing had to be changed. */
    NothingToDo,

    /** The source items do not form a consecutive sequence. */
    NoConsecutiveItemSequence,

    /** There is no predecessor. */
    NoPredecessor,

    /** There is no successor. */
    NoSuccessor,

    /** There is a successor. */
    HasSuccessor,

    /** There is no grandparent. */
    NoGrandparent,

    /** A planning item would have to be re-parented, which is not possible. */
    CannotReparentPlanningItem,

    /** The new parent has an inappropriate type. */
    NewParentHasInappropriateType,

    /** The move would introduce a structural change which is not allowed. */
    IllegalStructuralChange,

}
