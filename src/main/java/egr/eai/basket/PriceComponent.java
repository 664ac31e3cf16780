package egr.eai.basket;

import egr.eai.types.Money;
import egr.eai.util.TranslationMap;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;

/** An element of a price composition.
 */
public final class PriceComponent {

    /** Creates a component consisting of the value only.
     *  @param value The value pertaining to the component.
     */
    public PriceComponent (Money value) {
        // A component without a name gets an empty map, so getName(langs) returns the empty string
        // for every language.
        this(TranslationMap.EMPTY, value);
    }   // (Money)

    /** Constructor.
     *  @param _value The value pertaining to the component.
     *  @param _name The name of the price component. May be empty.
     *  @exception NullArgumentException Thrown iff <code>_value</code> or <code>_name</code> is
     *  <code>null</code>
     */
    public PriceComponent (TranslationMap _name, Money _value) {
        // The name is checked before the value, so when both are null the exception names "name".
        if (_name == null) {
            throw new NullArgumentException("name");
        }
        if (_value == null) {
            throw new NullArgumentException("value");
        }
        m_name = _name.asImmutableMap();
        m_value = _value;
    }   // (_name, _value)

    /** Returns a human-readable string identifying the component.
     *  @param langs The languages in which locale-specific return values are desired.
     *  @return The name for the specified languages, or the empty string if there is none.
     *  @see TranslationMap#lookup(egr.generic.LanguageList, java.lang.String) TranslationMap.lookup()
     */
    public String getName (LanguageList langs) {
        // The empty string is the fallback when none of the requested languages has a name.
        return m_name.lookup(langs, "");
    }   // getName(langs)

    /** Returns all locale-specific names of the component.
     *  @see #getName(LanguageList)
     */
    public TranslationMap getName () {
        return m_name;
    }   // getName

    public Money getValue () {
        return m_value;
    }   // getValue

    private final TranslationMap m_name;
    private final Money m_value;

}   // PriceComponent
