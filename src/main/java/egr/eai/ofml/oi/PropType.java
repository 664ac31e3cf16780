package egr.eai.ofml.oi;

import egr.eai.ofml.Symbol;
import egr.epr.ieee754.Decimal64;
import egr.generic.gdr.convert.annotation.GDCType;

/**
 * Property types, see {@link PropSpec}
 * 
 */
@GDCType(module = "egr.eai.rpc.product")
public enum PropType {
    Length,
    Angle,
    Number,
    Boolean,
    String,
    Text,
    Symbolic,
    Custom;

    
    /**
     * Class objects are compared by identity, so subclasses never match. For example, Custom
     * accepts only Object.class itself.
     */
    public boolean isValidValueType(ChoiceListType choiceListType, Class<?> valueType) {

        switch (this) {
        case Length:
        case Angle:
            // Decimal64
            return valueType == Decimal64.class;

        case Number:
            // Integer / Decimal64
            return valueType == Decimal64.class || valueType == Integer.class;

        // Boolean properties carry their value as Integer, not java.lang.Boolean.
        case Boolean:
            // Integer
            return valueType == Integer.class;

        case String:
        case Text:
            // String
            return valueType == String.class;

        case Symbolic:
            // Single choice list or multiple choice list (=FixedMultiV choice list)
            if (choiceListType == ChoiceListType.FixedMultiV) {
                // array of symbols or strings for multiple choice list
                return valueType == Symbol[].class || valueType == String[].class;
            }
            // single symbol or string for single choice list
            return valueType == Symbol.class || valueType == String.class;

        case Custom:
            return valueType == Object.class;

        // Reached only if a constant is added without a case here.
        default:
            throw new AssertionError(this);
        }
    }

}
