/*
 * Holds one property's description as an immutable value: its definition, per-language name, hint
 * and value text, display position, state flags, value ranges, class, current value and optional
 * icon. The two public constructors lead to a private one that validates every argument before
 * storing it. Plain strings are turned into language maps first. The private constructor's check
 * flag lets withPropName build a copy from fields that already passed validation without repeating
 * the checks. The getters return the stored objects, and the ones returning language maps assert
 * that those maps are immutable.
 */
package egr.eai.ofml.oi;

import egr.eai.util.ORI;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;
import egr.generic.gdr.GDRArray;
import egr.generic.gdr.GDRValue;

import java.util.List;

/**
 * Property specification. See PropertySupport.
 *
 */
public final class PropSpec {


    private final PropDef m_propDef;

    private final LanguageMap<String> m_propName;       // per language,  non null
    private final int m_propPos;
    private final Flags<PropState> m_propState;         // non null
    private final LanguageMap<String> m_propHint;       // per language, non null
    private final ImmutableList<PropValueRange> m_propRanges;
    private final String m_propClass;                   // may be empty, not null

    /**
     * Current value; once validated, its GDR type is Null, Boolean, Number, String, or Array with
     * string elements only.
     */
    private final GDRValue m_value;
    private final LanguageMap<String> m_valueText;      // per language, non null
    /**
     * May be null; when set it must not be relative.
     */
    private final ORI m_valueIcon;


    public PropSpec(PropDef propDef, String propName, int propPos, Flags<PropState> propState, String propHint,
            List<PropValueRange> propRanges, String propClass, GDRValue value, String valueText, ORI valueIcon) {

        // Each plain string becomes a language map via LanguageMap.wrap, so callers without
        // translations go through the same checks.
        this(propDef, LanguageMap.wrap(propName), propPos, propState, LanguageMap.wrap(propHint), propRanges, propClass,
                value, LanguageMap.wrap(valueText), valueIcon);
    }


    public PropSpec(PropDef propDef, LanguageMap<String> propName, int propPos, Flags<PropState> propState, LanguageMap<String> propHint,
            List<PropValueRange> propRanges, String propClass, GDRValue value, LanguageMap<String> valueText, ORI valueIcon) {

        this(true, propDef, propName, propPos, propState, propHint, propRanges, propClass, value, valueText, valueIcon);
    }


    private PropSpec(boolean check, PropDef propDef, LanguageMap<String> propName, int propPos, Flags<PropState> propState, LanguageMap<String> propHint,
            List<PropValueRange> propRanges, String propClass, GDRValue value, LanguageMap<String> valueText, ORI valueIcon) {

        // Only withPropName skips this block, and its inputs come from an instance that was
        // already validated.
        if (check) {
            if (propDef == null) {
                throw new NullArgumentException("propDef");
            }

            // A map is rejected when it is null or when any language entry maps to null, which
            // keeps the per-language non-null rule on the fields.
            if (propName == null || propName.values().contains(null)) {
                throw new NullArgumentException("propName");
            }
            if (propState == null) {
                throw new NullArgumentException("propState");
            }
            if (propHint == null || propHint.values().contains(null)) {
                throw new NullArgumentException("propHint");
            }
            if (propRanges == null) {
                throw new NullArgumentException("propRanges");
            }
            if (propClass == null) {
                throw new NullArgumentException("propClass");
            }
            if (valueText == null || valueText.values().contains(null)) {
                throw new NullArgumentException("valueText");
            }

            // value is not null-checked, so it must be non-null here; its GDR type decides which
            // kinds are accepted.
            switch (value.getType()) {
            case Null:
            case Boolean:
            case Number:
            case String:
                break;

            case Array:
                // An array passes only when every element is a string, so two strings pass while a
                // single number among them fails. An empty array passes because allMatch is true
                // on an empty stream.
                if (!((GDRArray) value).stream().allMatch(GDRValue::isString)) {
                    throw new IllegalArgumentException("value: array elements must be strings");
                }
                break;

            default:
                throw new IllegalArgumentException("value: wront type: " + value.getType());
            }

            if (valueIcon != null && valueIcon.isRelative()) {
                throw new IllegalArgumentException("valueIcon: must neither be relative nor a scope");
            }
        }

        m_propDef = propDef;
        // Storing immutable forms is what lets the getters below assert immutability and hand out
        // the maps directly.
        m_propName = propName.asImmutableMap();
        m_propPos = propPos;
        m_propState = propState;
        m_propHint = propHint.asImmutableMap();
        m_propRanges = Immutable.copy(propRanges);
        m_propClass = propClass;

        m_value = value;
        m_valueText = valueText.asImmutableMap();
        m_valueIcon = valueIcon;
    }


    public PropDef getPropDef() {
        return m_propDef;
    }

    public LanguageMap<String> getPropName() {
        assert m_propName.isImmutable();
        return m_propName;
    }

    public int getPropPos() {
        return m_propPos;
    }

    public Flags<PropState> getPropState() {
        return m_propState;
    }

    public LanguageMap<String> getPropHintText() {
        assert m_propHint.isImmutable();
        return m_propHint;
    }

    public List<PropValueRange> getPropRanges() {
        return Immutable.wrap(m_propRanges);
    }

    public String getPropClass() {
        return m_propClass;
    }


    public GDRValue getPropValue() {
        return m_value;
    }

    public LanguageMap<String> getPropValueText() {
        assert m_valueText.isImmutable();
        return m_valueText;
    }

    public ORI getPropValueIcon() {
        return m_valueIcon;
    }


    /**
     * Returns a new spec that differs only in its name, which becomes a single-string language
     * map. All other fields are reused as they are, and only the new name is null-checked.
     */
    public PropSpec withPropName(String propName) {
        if (propName == null) {
            throw new NullArgumentException("propName");
        }

        return new PropSpec(false, m_propDef, LanguageMap.wrap(propName), m_propPos, m_propState, m_propHint, m_propRanges, m_propClass, m_value, m_valueText,
                m_valueIcon);
    }

}
