/*
 * Lists the behavior flags of a pricing condition type as bits that can be combined in Flags sets.
 * Each constant holds a bit of 1 << ordinal and a one-element set, built in its constructor.
 * EditableMask groups the four editing flags. Flags convert to and from OBX strings equal to their
 * names, and getOBXElementTag picks which element a flag is written under.
 */
package egr.eai.basket.pricing;

import egr.eai.util.xml.AttributeParser;
import egr.generic.Flag;
import egr.generic.Flags;

/** Describes the behavior of a pricing condition type.
  */
public enum ConditionTypeFlag implements Flag<ConditionTypeFlag> {

    GroupCondition,

    HeaderCondition,

    AmountEditable,

    QtyRelEditable,

    ValueEditable,

    CalcRuleEditable,

    CondDeletable,

    DeferredCyConv,

    MultiResult,

    HeaderCondBase,

    HeaderGroupValue;


    /**
     * Depends on declaration order: GroupCondition is 1 and HeaderGroupValue, the eleventh
     * constant, is 1024; a thirty-second constant would get 1 << 31, which is negative in an int.
     */
    private final int m_value;
    private final Flags<ConditionTypeFlag> m_flags;

    /** Gets the bit value of this condition type flag (`1 << ordinal()`).
      */
    @Override
    public int value() {
        return m_value;
    }

    @Override
    public Flags<ConditionTypeFlag> flags() {
        return m_flags;
    }


    /** Set of the flags that mark parts of a condition as editable.
      */
    public static final Flags<ConditionTypeFlag> EditableMask;


    static {
        // Set up in a static block, which runs only after every constant has been constructed, so
        // all four flags exist when the set is built.
        EditableMask = new Flags<>(AmountEditable, QtyRelEditable, ValueEditable, CalcRuleEditable);
    }


    ConditionTypeFlag() {
        // Inserting or reordering constants shifts the bits of every later constant and changes
        // any stored bit value.
        m_value = 1 << ordinal();
        m_flags = new Flags<>(this);
    }


    /** Gets the OBX element tag for this flag: `condTypeFlag.2` for `HeaderCondBase` and
      * `HeaderGroupValue`, `condTypeFlag` for all others.
      */
    public String getOBXElementTag() {
        // The two flags declared last go under a separate tag, so a new flag written under the
        // second tag needs its own case here.
        switch (this) {
            case HeaderCondBase:
            case HeaderGroupValue:
                return "condTypeFlag.2";
            default:
                return "condTypeFlag";
        }
    }




    /**
     * Unreachable default while each constant has a case; a constant added without one throws
     * AssertionError.
     */
    public String toOBXString() {
        switch (this) {
            case GroupCondition:
                return "GroupCondition";
            case HeaderCondition:
                return "HeaderCondition";
            case AmountEditable:
                return "AmountEditable";
            case QtyRelEditable:
                return "QtyRelEditable";
            case ValueEditable:
                return "ValueEditable";
            case CalcRuleEditable:
                return "CalcRuleEditable";
            case CondDeletable:
                return "CondDeletable";
            case DeferredCyConv:
                return "DeferredCyConv";
            case MultiResult:
                return "MultiResult";
            case HeaderCondBase:
                return "HeaderCondBase";
            case HeaderGroupValue:
                return "HeaderGroupValue";
            default:
                throw new AssertionError();
        }
    }


    /**
     * IllegalArgumentException is unchecked, so it can be thrown here without a throws clause;
     * matching is case-sensitive, and null throws NullPointerException from the string switch.
     */
    public static ConditionTypeFlag fromOBXString(String str) {
        switch (str) {
            case "GroupCondition":
                return GroupCondition;
            case "HeaderCondition":
                return HeaderCondition;
            case "AmountEditable":
                return AmountEditable;
            case "QtyRelEditable":
                return QtyRelEditable;
            case "ValueEditable":
                return ValueEditable;
            case "CalcRuleEditable":
                return CalcRuleEditable;
            case "CondDeletable":
                return CondDeletable;
            case "DeferredCyConv":
                return DeferredCyConv;
            case "MultiResult":
                return MultiResult;
            case "HeaderCondBase":
                return HeaderCondBase;
            case "HeaderGroupValue":
                return HeaderGroupValue;
            default:
                throw new IllegalArgumentException("str: invalid condition type flag: " + str);
        }
    }



    private static volatile AttributeParser<ConditionTypeFlag> s_parser;

    /** Gets the shared parser instance, created on first use.  This parser expects the string
      * returned by `toOBXString()` on the enum constants as values.
      */
    public static AttributeParser<ConditionTypeFlag> parser() {
        // The volatile field is read once so the check and the return agree; a race may only
        // create a second stateless parser.
        AttributeParser<ConditionTypeFlag> parser = s_parser;
        if (parser == null) {
            parser = new AttributeParser<ConditionTypeFlag>() {
                @Override
                public ConditionTypeFlag parse(String str)
                throws IllegalArgumentException {
                    return fromOBXString(str);
                }
            };
            s_parser = parser;
        }
        return parser;
    }
}
