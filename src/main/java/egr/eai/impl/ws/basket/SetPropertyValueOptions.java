/*
 * Carries the XML attribute options for setting a property value. validate replaces a null options
 * object or null attributes with defaults: the three compute flags become true and the boolean
 * property type becomes false. Call it before toFlags and isBooleanPropTypeEnabled, which read the
 * filled-in values.
 */
package egr.eai.impl.ws.basket;

import egr.eai.product.SetPropValueFlag;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SetPropertyValueOptions")
public final class SetPropertyValueOptions {
    @XmlAttribute
    public Boolean computeVisibilityChangeFlags;

    @XmlAttribute
    public Boolean computeValueChangeFlags;

    @XmlAttribute
    public Boolean computeChoiceListChangeFlags;
    /**
     * When set to {@code true}, boolean property values are reported as {@code true}/{@code false}
     * instead of {@code 1}/{@code 0}.
     */
    @XmlAttribute
    public Boolean enableBooleanPropType;

    /**
     * Maps each compute attribute onto its SetPropValueFlag, starting from an empty flag set.
     */
    Flags<SetPropValueFlag> toFlags() {
        return Flags.<SetPropValueFlag>empty()
            .set(SetPropValueFlag.ComputeVisibilityChangeFlags, computeVisibilityChangeFlags)
            .set(SetPropValueFlag.ComputeValueChangeFlags, computeValueChangeFlags)
            .set(SetPropValueFlag.ComputeChoiceListChangeFlags, computeChoiceListChangeFlags);
    }

    /**
     * Unboxes the Boolean, so a null value left by skipping validate throws a
     * NullPointerException.
     */
    boolean isBooleanPropTypeEnabled() {
        return enableBooleanPropType;
    }

    /**
     * Changes the given object in place and returns it, or returns a new object with defaults when
     * given null.
     */
    static SetPropertyValueOptions validate(SetPropertyValueOptions opts) {
        if (opts == null)
            opts = new SetPropertyValueOptions();
        if (opts.computeVisibilityChangeFlags == null)
            opts.computeVisibilityChangeFlags = true;
        if (opts.computeValueChangeFlags == null)
            opts.computeValueChangeFlags = true;
        if (opts.computeChoiceListChangeFlags == null)
            opts.computeChoiceListChangeFlags = true;
        if (opts.enableBooleanPropType == null)
            opts.enableBooleanPropType = false;
        return opts;
    }
}
