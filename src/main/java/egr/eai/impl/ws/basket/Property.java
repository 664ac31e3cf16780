/*
 * Builds the XML view of one product dialog property from its definition. The constructor copies
 * the names, the format sizes and the state flags, and maps the definition type to a PropertyType.
 * It also renders the current value's display text and converts the value intervals through
 * BasketWebService.xsDecimal and xsNilableDecimal. The options decide whether Boolean properties
 * are reported as Boolean or Numeric, and they are also handed on to PropertyValue. All fields are
 * final, so each instance is a snapshot of the definition taken at construction.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oi.PropState;
import egr.eai.product.PropId;
import egr.eai.product.ofml.IPropDef;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;
import egr.generic.Immutable;

import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
* <code>Property</code> represents a dialog property.
*/
@XmlType(name = "Property", propOrder = {
        "addValues",
        "choiceList",
        "decDigits",
        "digits",
        "editable",
        "intervals",
        "propClass",
        "propName",
        "propText",
        "type",
        "value",
        "visible",
        "width",
        "multiLine"
})
public final class Property
{
    @XmlElement(required = true)
    public final String propClass;
    
    @XmlElement(required = true)
    public final String propName;

    @XmlElement(required = true)
    public final String propText;
    
    @XmlElement(required = true)
    public final PropertyType type;

    @XmlElement
    public final int width;

    @XmlElement
    public final int digits;
    
    @XmlElement
    public final int decDigits;

    @XmlElement
    public final boolean visible;

    @XmlElement
    public final boolean editable;

    @XmlElement
    public final boolean addValues; // "additional values"
    
    @XmlElement
    public final boolean choiceList;
    
    @XmlElement
    public final Boolean multiLine;

    @XmlElement(required = true)
    public final PropertyValue value;

    @XmlElement(nillable = false)
    public final List<Interval> intervals;
    
    Property(PropValueOptions options, IPropDef name, Locale locale)
    {
        PropId id = name.getPropId();
        Flags<PropState> state = name.getPropState();

        this.propClass = id.propClass();
        this.propName = id.propName();
        this.propText = name.getPropertyText();
        this.type = getType(options, name);
        this.width = name.getWidth();
        this.digits = name.getDigits();
        this.decDigits = name.getDecDigits();
        this.visible = state.test(PropState.Visible);
        // Example: a state holding only Visible gives visible=true and editable=false, while a
        // state without Visible gives editable=true.
        this.editable = !this.visible || state.test(PropState.Editable); // Invisible props count as editable
        this.addValues = name.additionalValues();
        this.choiceList = name.isChoiceList();

        IPropDef.Value value = name.getValue();
        this.value = new PropertyValue(
                options,
                value.value,
                getValueText(name, locale, value));

        this.intervals = getIntervals(name);
        
        // A non-multiline property gets null rather than FALSE, so the element is left out of the
        // XML.
        this.multiLine = name.isMultiLine() ? Boolean.TRUE : null;
    }

    // Boolean stays Boolean only when the options enable it and becomes Numeric otherwise. Numeric
    // and Length map directly, and every other definition type is reported as Character.
    private static PropertyType getType(PropValueOptions options, IPropDef name)
    {
        PropertyType type;
        switch (name.getType())
        {
        case Boolean:
            type = options.isBooleanPropTypeEnabled() ?
                            PropertyType.Boolean :
                            PropertyType.Numeric;
            break;
            
        case Numeric:
            type = PropertyType.Numeric;
            break;
            
        case Length:
            type = PropertyType.Length;
            break;

        default:
            type = PropertyType.Character;
            break;
        }

        return type;
    }

    // The text supplied with the value wins. Only when that text is empty is a text derived from
    // the raw value according to its type.
    private static String getValueText(IPropDef name, Locale locale, IPropDef.Value value)
    {
        String text;
        
        if (!value.text.isEmpty())
        {
            text = value.text;
        }
        else
        {
            switch (value.value.getType())
            {
            case Null:
                // A null value is rendered as the fixed marker @UNDEFINED.
                text = "@UNDEFINED";
                break;

            case Boolean:
                text = value.value.asBoolean().getValue() ? "true" : "false";
                break;

            case Number:
                {
                    Decimal64 dec = value.value.asNumber().decimal64Value();
                    int n = name.getDecDigits();
                    // With zero decimal digits the value is printed with Locale.ROOT and no
                    // fraction or grouping, so 12.6 becomes 13.
                    if (n == 0)
                    {
                        // Integer values are formatted without grouping:
                        text = String.format(Locale.ROOT, "%.0f", dec.fmtValue());
                    }
                    else
                    {
                        // Otherwise a pattern with grouping and n decimals is built first (n=2
                        // gives %,.2f) and then applied in the caller's locale. For example,
                        // 1234.5 becomes 1,234.50 in an English locale and 1.234,50 in a German
                        // one.
                        text = String.format(
                                locale,
                                String.format(Locale.ROOT, "%%,.%df", n),
                                dec.fmtValue());
                    }
                }
                break;

            case String:
                text = value.value.asString().getString();
                break;

            default:
                // Any other value type is unexpected. The assert flags it when assertions are on,
                // and toString serves as the fallback text.
                assert false;
                text = value.value.toString();
                break;
            }
        }
        
        return text;
    }
    
    // Returns the shared empty list when the definition has no intervals.
    private static List<Interval> getIntervals(IPropDef name)
    {
        List<IPropDef.Interval> names = name.getIntervals();
        int size = names.size();
        if (size == 0)
            return Immutable.emptyList();
        
        // For properties with 0 decimal digits, the bounds and the step are rounded half-even to
        // integers. A step that rounds to zero becomes NaN, the same value used for a missing
        // step. Example: lo 0.5, hi 9.5 and step 0.4 become 0, 10 and NaN.
        boolean intOnly = name.getDecDigits() == 0;
        Interval[] result = new Interval[size];
        for (int i = 0; i < size; i++)
        {
            IPropDef.Interval range = names.get(i);
            Decimal64 lo = range.lowerBound;
            Decimal64 hi = range.upperBound;
            Decimal64 delta = range.stepSize;
            if (intOnly)
            {
                lo = Decimal64.valueOf(lo.intValueHalfEven());
                hi = Decimal64.valueOf(hi.intValueHalfEven());
                if (!delta.isNaN())
                {
                    delta = Decimal64.valueOf(delta.intValueHalfEven());
                    if (delta.isZero())
                        delta = Decimal64.NaN;
                }
            }
            result[i] = new Interval(
                    BasketWebService.xsDecimal(lo),
                    BasketWebService.xsDecimal(hi),
                    BasketWebService.xsNilableDecimal(delta));
        }
        return Immutable.wrap(result);
    }
}
