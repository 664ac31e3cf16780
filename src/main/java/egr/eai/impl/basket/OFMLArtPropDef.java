package egr.eai.impl.basket;

import egr.eai.ofml.oi.ChoiceListType;
import egr.eai.ofml.oi.ChoiceValueSpec;
import egr.eai.ofml.oi.PropDef;
import egr.eai.ofml.oi.PropSpec;
import egr.eai.ofml.oi.PropState;
import egr.eai.ofml.oi.PropType;
import egr.eai.product.PropId;
import egr.eai.product.ofml.IPropDef;
import egr.eai.product.ofml.IPropEditSpec;
import egr.eai.util.ORI;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.LanguageMap;
import egr.generic.Strings;
import egr.generic.gdr.GDRNumber;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A property definition instance containing the property definition data for an OFML article item
 * for purpose of passing them over to the environment.
 */
final class OFMLArtPropDef implements IPropDef
{
    /**
     * The OFML item this definition belongs to.
     */
    private final OFMLArticleItem m_ofmlArt;

    /**
     * @see #getPropId()
     */
    private final String m_propGroup;

    /**
     * @see #getPropKey().
     */
    private final String m_propKey;

    /**
     * The property specification extracted from the OFML article configuration.
     */
    private final PropSpec m_propSpec;

    /**
     * The choice values of the property.
     */
    private final ImmutableList<ChoiceValueSpec> m_chList;

    /**
     * Class constructor.
     *
     * @param ofmlArt        the OFML item this definition belongs to, must not be {@code null}
     * @param propGroup      the property group, must not be {@code null}
     * @param propKey        the property key, must not be {@code null}
     * @param propSpec       the property specification extracted from the OFML article configuration, must not
     *                       be {@code null}
     * @param extensionPoint the list of choice values of the property, must not be {@code null}
     */
    OFMLArtPropDef(final OFMLArticleItem ofmlArt, final String propGroup,
                   final String propKey, final PropSpec propSpec,
                   final List<ChoiceValueSpec> extensionPoint)
    {
        assert ofmlArt != null;
        assert propGroup != null;
        assert propKey != null;
        assert propSpec != null;
        assert extensionPoint != null;

        m_ofmlArt = ofmlArt;
        m_propGroup = propGroup;
        m_propKey = propKey;
        m_propSpec = propSpec;
        m_chList = Immutable.copy(extensionPoint);
    }

    /**
     * Returns the property's identifier.
     *
     * @return the property's identifier; never {@code null}
     */
    public PropId getPropId()
    {
        return new PropId(m_propGroup,m_propKey);
    }

    /**
     * Returns the property's key.
     *
     * @return the property's key; never {@code null}
     */
    public String getPropKey()
    {
        return m_propKey;
    }

    /**
     * Returns the property's name.
     *
     * @return the property's name; never {@code null}
     */
    public String getPropertyText()
    {
        return lookup(m_propSpec.getPropName());
    }

    /**
     * Returns the property's type.
     *
     * @return the property's type; never {@code null}
     */
    public Type getType()
    {
        final Type type;

        // Angle is reported as numeric, and Custom and Symbolic as strings. Any PropType constant
        // not listed here throws.
        switch(m_propSpec.getPropDef().getType()) {
            case String:
            case Text:
            case Symbolic:
            case Custom:
                type = Type.String;
                break;
            case Number:
            case Angle:
                type = Type.Numeric;
                break;
            case Length:
                type = Type.Length;
                break;
            case Boolean:
                type = Type.Boolean;
                break;
            default:
                throw new AssertionError("unknown property type: " + m_propSpec.getPropDef().getType());
        }

        return type;
    }

    /**
     * Returns the property's width.
     *
     * @return the property's width
     */
    public int getWidth()
    {
        return m_propSpec.getPropDef().getWidth();
    }

    /**
     * Returns the property's number of digits.
     *
     * @return the property's number of digits
     */
    public int getDigits()
    {
        return 0;
    }

    /**
     * Returns the property's number of decimal digits.
     *
     * @return the property's number of decimal digits
     */
    public int getDecDigits()
    {
        return m_propSpec.getPropDef().getDecDigits();
    }

    /**
     * {@inheritDoc}
     *
     * @return {@code true} if the property is a choice-list property; {@code false} otherwise
     */
    public boolean isChoiceList()
    {
        return m_propSpec.getPropDef().getChoiceListType() != ChoiceListType.None;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@code true} if additional values can be entered for the property; {@code false} otherwise
     */
    public boolean additionalValues()
    {
        final boolean additional;

        // Determine whether values can be entered
        if(!m_propSpec.getPropState().test(PropState.Editable)) {
            additional = false;
        } else {
            switch(m_propSpec.getPropDef().getChoiceListType()) {
                case None:
                case OpenSingleV:
                    // There is either no choice list or the choice list is open
                    additional = true;
                    break;
                default:
                    additional = false;
            }
        }

        return additional;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@code true} if the property is multi-line; {@code false} otherwise
     */
    public boolean isMultiLine()
    {
        return m_propSpec.getPropDef().getType() == PropType.Text;
    }

    /**
     * Not supported.
     *
     * @return never returns
     *
     * @throws UnsupportedOperationException always
     */
    public IPropEditSpec getPropEditSpec()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * {@inheritDoc}
     *
     * @return the property's current value; never {@code null}
     */
    public Value getValue()
    {
        // The current value is always marked as having a valid icon and carries no choice
        // specification, so it has no validity flag or surcharge.
        return newValue(m_propSpec.getPropValue(),lookup(m_propSpec.getPropValueText()),true,
            m_propSpec.getPropValueIcon(),null);
    }

    /**
     * {@inheritDoc}
     *
     * @return the list of possible choices; never {@code null}
     */
    public List<Value> getChoiceValues()
    {
        final int size = m_chList.size();

        // With no choices, the shared empty list is returned and no array is allocated.
        if(size == 0) {
            return Immutable.emptyList();
        }

        final Value[] values = new Value[size];
        int pos = 0;
        for(ChoiceValueSpec chSpec : m_chList) {
            String valueText = lookup(chSpec.getDescription());
            values[pos++] = newValue(
                chSpec.getValue(),valueText,chSpec.isIconValid(),chSpec.getIcon(),chSpec);
        }

        return Immutable.wrap(values);
    }

    /**
     * {@inheritDoc}
     *
     * @return the list of valid intervals for the property; never {@code null}
     */
    public List<Interval> getIntervals()
    {
        return Immutable.map(m_propSpec.getPropRanges(),Interval::new);
    }

    /**
     * {@inheritDoc}
     *
     * @return the property's position in its group
     */
    public int getPosition()
    {
        return m_propSpec.getPropPos();
    }

    /**
     * {@inheritDoc}
     *
     * @return the basket item property's state flags; never {@code null}
     */
    public Flags<PropState> getPropState()
    {
        return m_propSpec.getPropState();
    }

    /**
     * Returns a new property value from the components.
     *
     * @param value     the raw value, must not be {@code null}
     * @param valueText the textual representation of the value, must not be {@code null}
     * @param iconValid whether the value icon is valid and can be queried
     * @param icon      the value icon; may be {@code null} if {@code iconValid} is {@code false}, may also be
     *                  set to {@code null} if the icon is absent but marked as valid
     * @param chSpec    the choice value specification, or {@code null} for the current value
     *
     * @return the property value; never {@code null}
     */
    private Value newValue(GDRValue value, String valueText, boolean iconValid, ORI icon, ChoiceValueSpec chSpec)
    {
        // Ensure that the value type matches that of the property
        GDRValue.Type valueType = value.getType();
        // A Null value skips the type check and is passed on unchanged for any property type.
        if(valueType != GDRValue.Type.Null) {
            final PropDef propDef = m_propSpec.getPropDef();
            final PropType propType = propDef.getType();
            final GDRValue.Type expectedType;
            final boolean mismatch;
            switch(propType) {
                case String:
                case Text:
                case Custom:
                    expectedType = GDRValue.Type.String;
                    mismatch = valueType != expectedType;
                    break;
                case Symbolic:
                    // Symbolic properties are expected never to use a FixedMultiV choice list.
                    assert propDef.getChoiceListType() != ChoiceListType.FixedMultiV;
                    expectedType = GDRValue.Type.String;
                    mismatch = valueType != expectedType;

                    // Look for special values
                    if(!mismatch) {
                        final String str = value.asString().getString();
                        // The three keywords are rewritten with a leading "@", for example "VOID"
                        // becomes "@VOID". Other strings, including values that already start with
                        // "@", are left as they are.
                        switch(str) {
                            case "VOID":
                                value = GDRString.of("@VOID");
                                break;
                            case "UNSPECIFIED":
                                value = GDRString.of("@UNSPECIFIED");
                                break;
                            case "NOVALUE":
                                value = GDRString.of("@NOVALUE");
                                break;
                            default:
                                // Ignore other, normal strings
                                break;
                        }
                    }
                    break;
                case Number:
                case Angle:
                case Length:
                    expectedType = GDRValue.Type.Number;
                    mismatch = valueType != expectedType;

                    // Make value a Decimal64
                    if(!mismatch) {
                        final Number valueNum = value.asNumber().numberValue();
                        // After this step every numeric value is a Decimal64. A value that is
                        // already one is kept as it is; any other Number is converted with
                        // Decimal64.valueOf.
                        if(!(valueNum instanceof Decimal64)) {
                            value = GDRNumber.of(Decimal64.valueOf(valueNum));
                        }
                    }
                    break;
                case Boolean:
                    expectedType = GDRValue.Type.Boolean;
                    mismatch = valueType != expectedType;
                    break;
                default:
                    throw new AssertionError(propType);
            }
            if(mismatch) {
                // Locale.ROOT keeps the message text independent of the default locale.
                throw new IllegalArgumentException(String.format(
                    Locale.ROOT,"property %s of type %s is expected to have value of type %s, but has value of type %s",
                    getPropId(),propType,expectedType,valueType));
            }
        }

        final Value propValue;
        if(chSpec == null) {
            propValue = new Value(value,valueText,iconValid,icon);
        } else {
            propValue = new Value(value,valueText,iconValid,icon,chSpec.isValueValid(),chSpec.getSurcharge());
        }

        return propValue;
    }

    /**
     * Looks up a map by the languages specified in the project for the OFML item.
     *
     * @param languageMap the language map to be looked up, must not be {@code null}
     *
     * @return the lookup value or an empty string if a matching one was not found; never {@code null}
     */
    private String lookup(LanguageMap<String> languageMap)
    {
        final String result;

        // With a single entry, its value is used whatever its language, and the project languages
        // are not consulted.
        switch(languageMap.size()) {
            case 0:
                result = "";
                break;
            case 1:
                result = languageMap.firstEntry().getValue();
                break;
            default:
                // Look up through the variant list
                Map.Entry<LanguageTag, String> entry = null;
                LanguageList langs = m_ofmlArt.getBasket().getProject().getEffectiveLanguages();
                // Languages are tried in project order, and the first match with a determined
                // language ends the search. Tags that cannot be parsed are skipped. Without a
                // determined match, entry holds whatever the last valid tag returned, which may be
                // an undetermined match or null.
                for(final String lang : langs) {
                    try {
                        final LanguageTag langTag = LanguageTag.getInstance(lang);
                        entry = languageMap.lookupEntry(langTag);
                        if(entry != null && !entry.getKey().isUndetermined()) {
                            break;
                        }
                    } catch(IllegalArgumentException ignored) {
                        // Skip invalid language tags
                    }
                }

                if(entry != null) {
                    result = entry.getValue();
                } else {
                    // The undetermined entry is used only when the project has no effective
                    // languages at all. If languages were given but none matched, the result is
                    // empty.
                    if(langs.isEmpty()){
                        result = languageMap.get(LanguageTag.UNDETERMINED);
                    } else {
                        result = "";
                    }
                }
                break;
        }

        // The get() above may return null when the map has no undetermined entry; this call
        // ensures the method never returns null.
        return Strings.gEnsureNonNull(result);
    }
}
