/*
 * Lists the calculation rules of a pricing condition as bit flags, with two preset sets that split
 * the rules by the base they need. Each constant holds a bit of 1 << ordinal and a one-element
 * Flags set, built in its constructor. The rules convert to and from OBX strings and single
 * letters. Invalid has neither form: converting it throws, while unknown letters map to Invalid
 * and unknown strings throw IllegalArgumentException.
 */
package egr.eai.basket.pricing;

import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Value;
import egr.eai.util.xml.AttributeParser;
import egr.generic.Flag;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CalculationRule")
public enum CalculationRule implements Flag<CalculationRule> {
    Invalid,
    Percent,
    FixedAmount,
    Quantity,
    GrossWeight,
    NetWeight,
    Volume,
    Rounding;


    /**
     * Depends on declaration order: Invalid is 1, Percent 2, FixedAmount 4, up to Rounding 128, so
     * reordering or inserting constants changes every stored bit value after that point.
     */
    private final int m_value;
    private final Flags<CalculationRule> m_flags;

    /** Gets the bit value of this calculation rule (`1 << ordinal()`).
      */
    @Override
    public int value() {
        return m_value;
    }

    @Override
    public Flags<CalculationRule> flags() {
        return m_flags;
    }


    /**
     * Invalid belongs to neither preset, so both needs methods return false for it.
     */
    public static final Flags<CalculationRule> WITH_MONETARY_BASE =
        new Flags<>(Percent, FixedAmount, Rounding);

    public static final Flags<CalculationRule> WITH_QUANTITY_BASE =
        new Flags<>(Quantity, GrossWeight, NetWeight, Volume);


    /** Determines whether this calculation rule needs a monetary condition base
      * (`Percent`, `FixedAmount` or `Rounding`).
      */
    public boolean needsMonetaryConditionBase() {
        return WITH_MONETARY_BASE.test(this);
    }


    /** Determines whether this calculation rule needs a quantity relation
      * (quantity, gross weight, net weight or volume).
      */
    public boolean needsQuantityRelation() {
        return WITH_QUANTITY_BASE.test(this);
    }


    /** Gets the invalid amount matching this calculation rule: an invalid percentage for
      * `Percent`, invalid money otherwise.  Throws for `Invalid`.
      */
    public Value getInvalidAmount() {
        // Percent is the only rule whose amount is a percentage; every other valid rule, including
        // the quantity-based ones, gets Money.INVALID.
        switch (this) {
        case Invalid:
            throw new IllegalStateException("no invalid amount for invalid calc rule");
        case Percent:
            return Percentage.INVALID;
        default:
            return Money.INVALID;
        }
    }


    /**
     * Invalid reaches the default branch and throws AssertionError, so only valid rules may be
     * written out.
     */
    public String toOBXString() {
        String str;
        switch (this) {
        case Percent:
            str = "Percent";
            break;
        case FixedAmount:
            str = "FixedAmount";
            break;
        case Quantity:
            str = "Quantity";
            break;
        case GrossWeight:
            str = "GrossWeight";
            break;
        case NetWeight:
            str = "NetWeight";
            break;
        case Volume:
            str = "Volume";
            break;
        case Rounding:
            str = "Rounding";
            break;
        default:
            throw new AssertionError();
        }
        return str;
    }


    /**
     * Matching is case-sensitive and covers the seven valid rules only, so this never returns
     * Invalid; any other text, including "Invalid", throws.
     */
    public static CalculationRule fromOBXString(String str)
    throws IllegalArgumentException {
        CalculationRule calcRule;
        switch (str) {
            case "Percent":
                calcRule = Percent;
                break;
            case "FixedAmount":
                calcRule = FixedAmount;
                break;
            case "Quantity":
                calcRule = Quantity;
                break;
            case "GrossWeight":
                calcRule = GrossWeight;
                break;
            case "NetWeight":
                calcRule = NetWeight;
                break;
            case "Volume":
                calcRule = Volume;
                break;
            case "Rounding":
                calcRule = Rounding;
                break;
            default:
                throw new IllegalArgumentException("str: invalid calculation rule: " + str);
        }
        return calcRule;
    }


    /**
     * Invalid throws AssertionError, so only the seven valid rules have a letter;
     * fromSingleLetter(char) maps each letter back to the same rule.
     */
    public char toSingleLetter() {
       switch (this) {
            case Invalid:
                throw new AssertionError();
            case Percent:
                return 'P';
            case FixedAmount:
                return 'F';
            case Quantity:
                return 'Q';
            case GrossWeight:
                return 'G';
            case NetWeight:
                return 'N';
            case Volume:
                return 'V';
            case Rounding:
                return 'R';
        }
        throw new MatchException(null, null);
    }


    /**
     * A string of any length other than one yields Invalid instead of throwing; for example "PF"
     * or "" gives Invalid, while "P" gives Percent.
     */
    public static CalculationRule fromSingleLetter(String str) {
        return str.length() == 1 ? fromSingleLetter(str.charAt(0)) : Invalid;
    }


    /**
     * Letters are upper case only; 'p' or any other character falls to the default and gives
     * Invalid.
     */
    public static CalculationRule fromSingleLetter(char letter) {
        CalculationRule calcRule;
        switch (letter) {
            case 'F':
                calcRule = FixedAmount;
                break;
            case 'G':
                calcRule = GrossWeight;
                break;
            case 'N':
                calcRule = NetWeight;
                break;
            case 'P':
                calcRule = Percent;
                break;
            case 'Q':
                calcRule = Quantity;
                break;
            case 'R':
                calcRule = Rounding;
                break;
            case 'V':
                calcRule = Volume;
                break;
            default:
                calcRule = Invalid;
                break;
        }
        return calcRule;
    }


    /** Initializes the bit value and the single-flag set of this calculation rule.
      */
    CalculationRule() {
        // Enum constructors run before the static fields are set, which is why each constant
        // builds its own set here instead of using shared statics.
        m_value = 1 << ordinal();
        m_flags = new Flags<>(this);
    }



    private static volatile AttributeParser<CalculationRule> s_parser;

    /** Gets the shared parser instance, created on first use.  This parser expects the string
      * returned by `toOBXString()` on the enum constants as values.
      */
    public static AttributeParser<CalculationRule> parser() {
        // The volatile field is read once into a local so the check and the return agree; a race
        // may build two stateless parsers, which is harmless.
        AttributeParser<CalculationRule> parser = s_parser;
        if (parser == null) {
            parser = new AttributeParser<CalculationRule>() {
                @Override
                public CalculationRule parse(String str)
                throws IllegalArgumentException {
                    return fromOBXString(str);
                }
            };
            s_parser = parser;
        }
        return parser;
    }
}
