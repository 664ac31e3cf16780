/*
 * Holds one property value as it is marshalled to XML: the value string, its display text, two
 * icon names, an optional image, an optional selectable flag and an optional surcharge. The public
 * no-argument constructor serves JAXB, while the package constructors build the value string from
 * a GDRValue. Setters for the four required strings pass through Strings.gEnsureNonNull, so those
 * elements are not left null the way the optional image, selectable flag and surcharge can be.
 */
package egr.eai.impl.ws.basket;

import egr.eai.types.Money;
import egr.generic.NullArgumentException;
import egr.generic.Strings;
import egr.generic.gdr.GDRValue;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PropertyValue", propOrder = {
    "largeIcon", "smallIcon", "surcharge", "text", "value", "image", "selectable"})
public final class PropertyValue {
    /**
     * Initializes a default-initialized instance of {@code PropertyValue}.
     */
    public PropertyValue() {
        // Required elements start as empty strings; the optional fields stay null, and JAXB omits
        // null elements by default.
        m_value = "";
        m_text = "";
        m_smallIcon = "";
        m_largeIcon = "";
    }

    PropertyValue(PropValueOptions opts, GDRValue value, String text) {
        this(opts, value, text, null, Money.INVALID);
    }

    PropertyValue(
        PropValueOptions opts, GDRValue value, String text, Boolean selectable, Money surcharge
    ) {
        if (value == null)
            throw new NullArgumentException("value");
        if (text == null)
            throw new NullArgumentException("text");
        if (surcharge == null)
            throw new NullArgumentException("surcharge");

        // Turns the typed GDR value into the wire string; a Null value becomes the marker
        // "@UNDEFINED" rather than an empty string.
        switch (value.getType()) {
            case Null:
                m_value = "@UNDEFINED";
                break;
            case Number:
                m_value = value.asNumber().numberValue().toString();
                break;
            case String:
                m_value = value.asString().getString();
                break;
            case Boolean:
                 final boolean b = value.asBoolean().getValue();
                 // The option picks the boolean spelling: a true value is sent as "true" when the
                 // boolean property type is enabled and as "1" otherwise.
                 if (opts.isBooleanPropTypeEnabled())
                     m_value = b ? "true" : "false";
                 else
                     m_value = b ? "1" : "0";
                break;
            default:
                // Stops on an unexpected GDR type when assertions are enabled; without them the
                // value's toString is used.
                assert false;
                m_value = value.toString();
                break;
        }
        m_text = text;
        m_smallIcon = "";
        m_largeIcon = "";
        m_selectable = selectable;
        // The surcharge element is left out unless the amount is finite and non-null.
        m_surcharge = surcharge.isFiniteNonNull() ? WSMoney.convert(surcharge) : null;
    }

    @XmlElement(required = true)
    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = Strings.gEnsureNonNull(value);
    }

    @XmlElement(required = true)
    public String getText() {
        return m_text;
    }

    public void setText(String value) {
        m_text = Strings.gEnsureNonNull(value);
    }

    @XmlElement(required = true)
    public String getSmallIcon() {
        return m_smallIcon;
    }

    public void setSmallIcon(String value) {
        m_smallIcon = Strings.gEnsureNonNull(value);
    }

    @XmlElement(required = true)
    public String getLargeIcon() {
        return m_largeIcon;
    }

    public void setLargeIcon(String value) {
        m_largeIcon = Strings.gEnsureNonNull(value);
    }

    @XmlElement
    public String getImage() {
        return m_image;
    }

    public void setImage(String value) {
        m_image = value;
    }

    @XmlElement
    public Boolean isSelectable() {
        return m_selectable;
    }

    public void setSelectable(Boolean value) {
        m_selectable = value;
    }

    @XmlElement(required = false)
    public WSMoney getSurcharge() {
        return m_surcharge;
    }

    public void setSurcharge(WSMoney value) {
        m_surcharge = value;
    }

    private String m_value;
    private String m_text;
    private String m_smallIcon;
    private String m_largeIcon;
    private String m_image;
    private Boolean m_selectable;
    private WSMoney m_surcharge;
}
