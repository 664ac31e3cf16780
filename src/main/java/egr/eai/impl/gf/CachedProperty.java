package egr.eai.impl.gf;

import egr.eai.ofml.oi.ChoiceValueSpec;
import egr.eai.ofml.oi.PropDef;
import egr.eai.ofml.oi.PropType;
import egr.eai.ofml.oi.PropValueRange;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;

import java.util.List;

/**
 * Cached information for an object property.
 */
final class CachedProperty {
    /**
     * Set once; the flags below only describe what is cached for this definition.
     */
    private final PropDef m_propDef;
    /**
     * An empty string means the name is unknown or none is defined, so callers never get null.
     */
    private String m_propName = "";
    private ImmutableList<PropValueRange> m_ranges = Immutable.emptyList();
    private ImmutableList<ChoiceValueSpec> m_choiceList = Immutable.emptyList();
    /**
     * Stays null until setChoiceListFunction is called, so getChoiceListFunction can return null.
     */
    private Pair<String,Object[]> m_choiceListFunc;
    /**
     * Changed only by setVisiblePropValues and setChoiceListComplete; setChoiceList leaves it as
     * it is.
     */
    private boolean m_choiceListComplete;
    private boolean m_choiceValuesCached;
    private boolean m_valueDescrCached;


    /**
     * Construct a cached property info.
     *
     * @param propDef  property definition
     */
    CachedProperty(PropDef propDef) {
        m_propDef = propDef;
    }

    /**
     * Get the property definition of this property.
     *
     * @return  property definition
     */
    PropDef getPropDef() {
        return m_propDef;
    }

    /**
     * Get the type of values this property represents.
     *
     * @return  Java class to use for property values
     */
    Class<?> getValueType() {
        return m_propDef.getValueType();
    }

    /**
     * Get the property name defined for the argument object.
     * Depending whether the property name is known and cached,
     * an empty string may be returned.
     *
     * @return  property name for argument object,
     *             empty string if unknown (or none defined)
     */
    String getPropName() {
        return m_propName;
    }

    /**
     * Set the property name for the argument object.
     *
     * @param propName  property name, a code describing the (first) property
     *                  object assigned; never {@code null}
     */
    void setPropName(String propName) {
        assert propName != null;
        m_propName = propName;
    }

    /**
     * Get the currently known value ranges for this property.
     * <p>
     * The result list may be incomplete or empty.
     *
     * @return  property value ranges, possibly empty
     */
    ImmutableList<PropValueRange> getValueRanges() {
        // m_ranges already holds an immutable copy, so callers cannot change the cache through the
        // result.
        return Immutable.wrap(m_ranges);
    }

    /**
     * Set the property value ranges for this property.
     *
     * @param ranges  property value ranges, never {@code null}
     */
    void setValueRanges(List<PropValueRange> ranges) {
        // Copied, so later changes to the caller's list do not reach the cache.
        m_ranges = Immutable.copy(ranges);
    }

    /**
     * Get the choice list for this property if it is available.
     * <p>
     * The result list may be incomplete or empty.
     *
     * @return  property choice list, possibly empty
     */
    ImmutableList<ChoiceValueSpec> getChoiceList() {
        return Immutable.wrap(m_choiceList);
    }

    /**
     * Set the choice list.
     * <p>
     * The passed list is copied.
     *
     * @param choiceList  choice list, never {@code null}
     */
    void setChoiceList(List<ChoiceValueSpec> choiceList) {
        // The values count as cached even if the list is incomplete or empty. The descriptions
        // count as cached unless the check below finds a gap.
        m_choiceList = Immutable.copy(choiceList);
        m_choiceValuesCached = true;
        m_valueDescrCached = true;

        // Only symbolic properties need a text for each value. For other types, an empty
        // description leaves the descriptions counted as cached.
        if (m_propDef.getType() == PropType.Symbolic) {
            for (ChoiceValueSpec choice: choiceList) {
                // This reads the argument list, which has the same entries as the copy just
                // stored.
                if (choice.getDescription().isEmpty()) {
                    m_valueDescrCached = false;
                    // One empty description is enough to clear the flag, so the rest of the list
                    // is not checked.
                    return;
                }
            }
        }
    }

    /**
     * Set the visible property values as a complete choice list.
     *
     * @param visList  visible property values
     */
    void setVisiblePropValues(List<ChoiceValueSpec> visList) {
        // Unlike setChoiceList, this marks the list complete and the descriptions cached without
        // checking any description.
        m_choiceList = Immutable.copy(visList);
        m_choiceListComplete = true;
        m_choiceValuesCached = true;
        m_valueDescrCached = true;
    }

    /**
     * Null if no function has been set.
     */
    Pair<String,Object[]> getChoiceListFunction() {
        return m_choiceListFunc;
    }

    void setChoiceListFunction(Pair<String,Object[]> fc) {
        // Null is rejected, so a set function can't be reset to null here.
        assert fc != null;
        m_choiceListFunc = fc;
    }

    /**
     * Check if the choice list is considered to be complete.
     *
     * @return  {@code true} iff the choice values list is complete
     */
    boolean isChoiceListComplete() {
        return m_choiceListComplete;
    }

    /**
     * Set this choice list to be (or not) complete.
     *
     * @param complete  {@code true} if the choice list is complete
     */
    void setChoiceListComplete(boolean complete) {
        m_choiceListComplete = complete;
    }

    /**
     * Check if the cache contains the choice value list.
     * <p>
     * The method returns {@code true} if the cache contains the
     * choice value list for the property, iff it contains all
     * possible choice values as defined by the argument property
     * definition.
     *
     * @return  {@code true} iff the value list is cached
     */
    boolean choiceValuesCached() {
        return m_choiceValuesCached;
    }

    /**
     * Check if all value descriptions are cached as well.
     * <p>
     * This method returns {@code true} if {@link #choiceValuesCached()}
     * returns {@code true} and the property values have the same
     * description as defined by the property values list.
     *
     * @return  {@code true} iff the value descriptions are cached as well
     */
    boolean valueDescriptionsCached() {
        return m_valueDescrCached;
    }
}
