/*
 * Holds the per-configuration state of one product property. This covers the static definition
 * taken from an OCDProperty, the full domain of listed values and intervals, the current (possibly
 * narrowed) domain with its selected value, a hidden flag and a saved snapshot of all of these.
 * The setters fill the domain, and resetValues copies the full domain into the current one and
 * picks a value through getDefaultValue. saveValues takes a snapshot before a change so that
 * computeChangeFlags can compare against it, and restoreValues can roll the change back. Values
 * are also validated against the current or full domain, formatted for display, and priced through
 * a lazily built extra-charge map.
 */
package egr.eai.impl.product.ocd;

import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.product.PropChangeFlag;
import egr.eai.product.PropId;
import egr.eai.product.SetPropValueFlag;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ocd.DataNotFoundException;
import egr.eai.types.Money;
import egr.eai.types.Value;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Translator;
import egr.epr.ieee754.Decimal64;
import egr.generic.Algorithm;
import egr.generic.CType;
import egr.generic.DateTime;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Clones go through the copy constructor: the lists are copied into new lists, while PropValue
 * elements and the cached extra-charge map are shared by reference.
 */
final class Property implements Cloneable {

    /**
     * Orders properties by ascending position: positions 3 and 1 give 2, so the property at
     * position 1 sorts first.
     */
    static final Comparator<Property> COMP_POS = (t, u) -> (t.getPosition() - u.getPosition());

    /**
     * All four arguments must be non-null. The key starts empty, so mayBeHiddenByPreCond stays
     * false until setPropKey supplies a non-empty key. Restrictable, optional and scope are seeded
     * from ocd_prop and may be overridden later through the setters.
     */
    Property(Configuration conf, OCDProductDb prod_db, OCDArticle article,
             OCDProperty ocd_prop)
    {
        assert conf != null;
        assert prod_db != null;
        assert article != null;
        assert ocd_prop != null;
        //
        m_conf = conf;
        m_prodDb = prod_db;
        m_article = article;
        m_ocdProp = ocd_prop;
        m_propKey = "";
        m_defValue = PropValue.UNDEFINED;
        m_currValue = PropValue.UNDEFINED;
        m_restrictable = ocd_prop.isRestrictable();
        m_optional = ocd_prop.isOptional();
        // Computed once here from the article and never recomputed.
        m_dupPropName = article.isDuplicatePropertyName(ocd_prop.getPropName());
        m_scope = ocd_prop.getScope();
        m_savedValue = PropValue.UNDEFINED;
    }

    private Property(Property src) {
        m_conf = src.m_conf;
        m_prodDb = src.m_prodDb;
        m_article = src.m_article;
        m_ocdProp = src.m_ocdProp;
        m_propKey = src.m_propKey;
        // Cloned rather than shared because setCurrentIntervals changes the edit spec's type and
        // bounds in place, which would otherwise leak into the source property.
        if (src.m_propEditSpec != null)
            m_propEditSpec = src.m_propEditSpec.clone();
        m_defValue = src.m_defValue;
        m_allValues.addAll(src.m_allValues);
        m_allIntervals.addAll(src.m_allIntervals);
        m_currValue = src.m_currValue;
        m_currValues.addAll(src.m_currValues);
        m_currIntervals.addAll(src.m_currIntervals);
        // Sharing is enough here because getExtraChargesForAllValues fills a new map before
        // storing it and never adds to a stored one.
        m_valueExtraCharges = src.m_valueExtraCharges;
        m_position = src.m_position;
        m_restrictable = src.m_restrictable;
        m_optional = src.m_optional;
        m_hasBaseValues = src.m_hasBaseValues;
        m_hidden = src.m_hidden;
        m_dupPropName = src.m_dupPropName;
        m_scope = src.m_scope;
        m_savedHidden = src.m_savedHidden;
        m_savedValue = src.m_savedValue;
        m_savedValues.addAll(src.m_savedValues);
        m_savedIntervals.addAll(src.m_savedIntervals);
    }

    @Override
    public String toString() {
        return super.toString() + " (" + m_ocdProp.getPropId().toString() + ')';
    }

    @Override
    public Property clone() {
        return new Property(this);
    }

    OCDProductDb getProductDb() {
        return m_prodDb;
    }

    OCDArticle getArticle() {
        return m_article;
    }

    OCDProperty getOCDProperty() {
        return m_ocdProp;
    }

    PropId getPropId() {
        return m_ocdProp.getPropId();
    }

    String getPropClass() {
        return m_ocdProp.getPropClass();
    }

    String getPropName() {
        return m_ocdProp.getPropName();
    }

    String getPropKey() {
        return m_propKey;
    }

    PropType getType() {
        return m_ocdProp.getType();
    }

    int getWidth() {
        return m_ocdProp.getWidth();
    }

    int getDigits() {
        return m_ocdProp.getDigits();
    }

    int getDecDigits() {
        return m_ocdProp.getDecDigits();
    }

    PropEditSpec getPropEditSpec() {
        return m_propEditSpec;
    }

    /**
     * Returns the raw field, without the domain checks that getDefaultValue() applies.
     */
    PropValue _getDefaultValue() {
        return m_defValue;
    }

    List<PropValue> getAllValues() {
        return Collections.unmodifiableList(m_allValues);
    }

    List<OCDPropInterval> getAllIntervals() {
        return Collections.unmodifiableList(m_allIntervals);
    }

    /**
     * Returns the raw field; getCurrentValue() adds a fallback for restrictable properties.
     */
    PropValue _getCurrentValue() {
        return m_currValue;
    }

    /**
     * A restrictable property with no explicit value takes its value from the choice list only
     * when exactly one entry remains. For example, current values [A] give A, while [A, B] or []
     * give UNDEFINED.
     */
    PropValue getCurrentValue() {
        if (!isRestrictable())
            return m_currValue;
        if (!m_currValue.isUndefined())
            return m_currValue;
        if (m_currValues.size() != 1)
            return PropValue.UNDEFINED;
        return m_currValues.get(0);
    }

    List<PropValue> getCurrentValues() {
        return Collections.unmodifiableList(m_currValues);
    }

    List<OCDPropInterval> getCurrentIntervals() {
        return Collections.unmodifiableList(m_currIntervals);
    }

    /**
     * Never returns null; Money.NULL means no matching charge. With a currency, the first Money
     * charge in that currency wins. Without a currency, a charge is returned only when the value
     * has exactly one charge, so a value priced in two currencies yields Money.NULL.
     */
    Money getValueExtraCharge(PropValue pval, Currency currency)
        throws DataAccessException
    {
        Money retval = null;
        Map<PropValue, List<Value>> charges = getExtraChargesForAllValues();
        List<Value> value_charges = charges.get(pval);
        if (value_charges != null) {
            if (currency != null) {
                for (Value v : value_charges) {
                    Money charge = v.as(Money.class);
                    // Reference comparison works because java.util.Currency keeps one instance per
                    // currency code.
                    if (charge != null && charge.getCurrency() == currency) {
                        retval = charge;
                        break;
                    }
                }
            }
            else {
                // Without a currency, only a single available charge is returned.
                if (value_charges.size() == 1) {
                    Value v = value_charges.get(0);
                    Money charge = v.as(Money.class);
                    if (charge != null)
                        retval = charge;
                }
            }
        }
        if (retval == null)
            retval = Money.NULL;
        return retval;
    }

    int getPosition() {
        return m_position;
    }

    boolean isRestrictable() {
        return m_restrictable;
    }

    boolean isOptional() {
        return m_optional;
    }

    /**
     * Tells whether values outside the listed ones may be entered. Outside Config scope this holds
     * only when no values are listed. In Config scope it is never true for restrictable properties
     * or ones with base values. Otherwise it holds if the OCD property allows it, or if neither
     * values nor intervals are listed. For example, a non-restrictable Config property with two
     * listed values and no OCD permission gives false.
     */
    boolean additionalValues() {
        if (getScope() != PropScope.Config) {
            return m_allValues.isEmpty();
        }
        if (m_restrictable || m_hasBaseValues)
            return false;
        if (m_ocdProp.additionalValues())
            return true;
        return (m_allValues.isEmpty() && m_allIntervals.isEmpty());
    }

    /**
     * Tells whether the property may stay undefined. This requires an optional property without
     * base values, and a restrictable one additionally needs a full value list whose size is not
     * exactly 1.
     */
    boolean mayBeVoid() {
        if (!m_optional)
            return false;
        if (m_hasBaseValues)
            return false;
        if (!m_restrictable)
            return true;
        return m_allValues.size() != 1;
    }

    PropScope getScope() {
        return m_scope;
    }

    TextControl getTextControl() {
        return m_ocdProp.getTextControl();
    }

    /**
     * Hiding needs an edit spec, a non-empty key and Config or RelKnowlVis scope. setHidden
     * ignores its call when this is false.
     */
    boolean mayBeHiddenByPreCond() {
        if (getPropEditSpec() == null || getPropKey().isEmpty())
            return false;
        PropScope scope = getScope();
        return (scope == PropScope.Config || scope == PropScope.RelKnowlVis);
    }

    boolean hasBeenHidden() {
        return m_hidden;
    }

    /**
     * A property that cannot be hidden by precondition also counts as not visible, so one without
     * an edit spec or key is never visible.
     */
    boolean isVisible() {
        return mayBeHiddenByPreCond() ? !m_hidden : false;
    }

    boolean hasBaseValues() {
        return m_hasBaseValues;
    }

    boolean excludeFromContext() {
        return hasBeenHidden();
    }

    boolean getIgnoreCase() {
        return m_ocdProp.getIgnoreCase();
    }

    boolean isSubjectToPreselection() {
        return isSubjectToPreselection(isVisible());
    }

    /**
     * Lets the caller test preselection against a visibility other than the current one; only
     * restrictable Config properties qualify.
     */
    boolean isSubjectToPreselection(boolean visible) {
        return (isRestrictable() && getScope() == PropScope.Config && visible);
    }

    boolean hasDuplicatePropName() {
        return m_dupPropName;
    }

    void setPropKey(String propKey) {
        assert propKey != null;
        m_propKey = propKey;
    }

    void setPropEditSpec(PropEditSpec prop_edit_spec) {
        m_propEditSpec = prop_edit_spec;
    }

    void setDefaultValue(PropValue value) {
        assert value != null;
        m_defValue = value;
    }

    void setAllValues(List<PropValue> prop_values) {
        // Fills the full domain that resetValues later copies into the current lists.
        Algorithm.gCopy(m_allValues, prop_values);
    }

    void setAllIntervals(List<OCDPropInterval> prop_intervals) {
        Algorithm.gCopy(m_allIntervals, prop_intervals);
    }

    void setCurrentValue(PropValue value) {
        assert value != null;
        // Logs only at debug level 2 or higher, and only when the value actually changes; the
        // comparison must run before the assignment.
        if (Constants.OCD_REL_DEBUG >= 2 && !m_currValue.equals(value))
            log().info("  *PD: %s ::= %s", getPropId(), value.toString());
        m_currValue = value;
    }

    void setCurrentValues(List<PropValue> prop_values) {
        if (Constants.OCD_REL_DEBUG >= 2 && !m_currValues.equals(prop_values))
            log().info("  *PD: %s ::= %s", getPropId(), formatPropValueList(prop_values, m_currIntervals));
        Algorithm.gCopy(m_currValues, prop_values);
    }

    /**
     * Besides storing the intervals, this adjusts a Numeric or Length edit spec: it toggles the
     * ".edit" suffix and recomputes the min and max bounds from the intervals.
     */
    void setCurrentIntervals(final List<OCDPropInterval> prop_intervals) {
        Algorithm.gCopy(m_currIntervals, prop_intervals);
        PropType prop_type = getType();
        if (m_propEditSpec != null && (prop_type == PropType.Numeric || prop_type == PropType.Length)) {
            // Set edit spec type.
            String edit_type_spec = m_propEditSpec.getType();
            // Applies only to "u ch" specs without additional values. For example, "u ch.edit"
            // with no intervals becomes "u ch", and "u ch" with at least one interval becomes "u
            // ch.edit". The substring cut drops everything from ".edit" onward.
            if (edit_type_spec.startsWith("u ch") && !additionalValues()) {
                int pos = edit_type_spec.indexOf(".edit");
                if (prop_intervals.isEmpty()) {
                    if (pos != -1)
                        m_propEditSpec.setType(edit_type_spec.substring(0, pos));
                }
                else if (pos == -1) {
                    m_propEditSpec.setType(edit_type_spec + ".edit");
                }
            }
            // Set known interval boundaries.
            Decimal64 min_value = null;
            Decimal64 max_value = null;
            if (!prop_intervals.isEmpty()) {
                for (OCDPropInterval prop_interval : prop_intervals) {
                    Pair<RelOp, PropValue> lower_bound = prop_interval.getLowerBoundary();
                    PropValue min_value_ = lower_bound.getSecond();
                    if (min_value_.isNumber()) {
                        Decimal64 n = min_value_.getNumber();
                        // An exclusive lower bound moves up by one step at the property's decimal
                        // precision. With 2 decimal digits, GT 10 gives a minimum of 10.01.
                        if (lower_bound.getFirst() == RelOp.GT)
                            n = n.add(Decimal64.valueOf(1, -getDecDigits()));
                        if (min_value == null || min_value.compareTo(n) > 0) {
                            min_value = n;
                        }
                    }
                    Pair<RelOp, PropValue> upper_bound = prop_interval.getUpperBoundary();
                    PropValue max_value_ = upper_bound.getSecond();
                    if (max_value_.isNumber()) {
                        Decimal64 n = max_value_.getNumber();
                        // An exclusive upper bound moves down likewise: with 2 decimal digits, LT
                        // 20 gives a maximum of 19.99.
                        if (upper_bound.getFirst() == RelOp.LT)
                            n = n.subtract(Decimal64.valueOf(1, -getDecDigits()));
                        if (max_value == null || max_value.compareTo(n) < 0) {
                            max_value = n;
                        }
                    }
                }
            }
            m_propEditSpec.setMinValue(min_value);
            m_propEditSpec.setMaxValue(max_value);
        }
    }

    void setPosition(int position) {
        m_position = position;
    }

    void setRestrictable(boolean restrictable) {
        m_restrictable = restrictable;
    }

    void setOptional(boolean optional) {
        m_optional = optional;
    }

    void setScope(PropScope scope) {
        assert scope != null;
        m_scope = scope;
    }

    void setHidden(boolean hidden) {
        // Calls on properties that cannot be hidden are ignored, so m_hidden stays false for them.
        if (mayBeHiddenByPreCond()) {
            if (Constants.OCD_REL_DEBUG >= 2 && (m_hidden != hidden))
                log().info("  *PD: %s %s", getPropId(), hidden ? "hidden" : "shown");
            m_hidden = hidden;
        }
    }

    void setHasBaseValues(boolean has_base_values) {
        m_hasBaseValues = has_base_values;
    }

    PropValue getDefaultValue() throws DataAccessException {
        return getDefaultValue(m_currValues, m_currIntervals, false);
    }

    PropValue getDefaultValue(boolean preselect) throws DataAccessException {
        return getDefaultValue(m_currValues, m_currIntervals, preselect);
    }

    PropValue getDefaultValue(List<PropValue> curr_values,
                              List<OCDPropInterval> curr_intervals)
        throws DataAccessException
    {
        return getDefaultValue(curr_values, curr_intervals, false);
    }

    /**
     * Tries the stored default first and then falls back to the current domain. Example:
     * restrictable, preselect on, mode SelectDefaultOrFirst, default D, current values [A, B], not
     * optional; D is not in the list, so A is returned. Example: not restrictable, D not in [A,
     * B], no additional values, not optional; the first block does not return, so the value with
     * the smallest OCD position is returned.
     */
    PropValue getDefaultValue(List<PropValue> curr_values,
                              List<OCDPropInterval> curr_intervals,
                              boolean preselect)
        throws DataAccessException
    {
        PreselectMode presel_mode;
        // Without preselect the mode is Undefined, so restrictable properties take the same branch
        // as non-restrictable ones.
        if (!preselect)
            presel_mode = PreselectMode.Undefined;
        else
            presel_mode = m_prodDb.getPreselectMode();
        if (!m_defValue.isUndefined()) {
            if (!isRestrictable() || presel_mode == PreselectMode.Undefined) {
                // With no domain at all, the default is accepted without checking.
                if (m_allValues.isEmpty() && curr_values.isEmpty() && curr_intervals.isEmpty())
                    return m_defValue;
                // Otherwise the default must fit the domain: additional values are allowed, or it
                // is in the list, or it lies inside an interval.
                if (additionalValues()
                    || Algorithm.gFindIf(curr_values, PropValue.equalPredicate(m_defValue)) != -1
                    || OCDPropInterval.containedInList(curr_intervals, m_defValue))
                    return m_defValue;
            }
            else {
                // Preselect mode will define it.
                boolean default_val_in_list = (Algorithm.gFindIf(curr_values, PropValue.equalPredicate(m_defValue)) != -1);
                if (presel_mode == PreselectMode.SelectDefault) {
                    if (default_val_in_list)
                        return m_defValue;
                }
                else if (presel_mode == PreselectMode.SelectDefaultOrFirst) {
                    if (default_val_in_list)
                        return m_defValue;
                    if (!isOptional() && !curr_values.isEmpty())
                        return curr_values.get(0);
                }
            }
        }
        // The fallbacks apply only to mandatory properties or ones with base values; an optional
        // one stays UNDEFINED.
        if (!isOptional() || hasBaseValues()) {
            if (!isRestrictable()) {
                if (!curr_values.isEmpty())
                    return m_ocdProp.getValueWithSmallestPosition(curr_values);
                if (!curr_intervals.isEmpty()) {
                    // Uses the first interval's own default value.
                    return curr_intervals.get(0).getDefaultValue();
                }
            }
            else {
                if (curr_values.size() == 1)
                    return curr_values.get(0);
                if (presel_mode == PreselectMode.SelectDefaultOrFirst && !curr_values.isEmpty())
                    return curr_values.get(0);
            }
        }
        return PropValue.UNDEFINED;
    }

    String format(PropValue value)
        throws DataAccessException, DataNotFoundException
    {
        return format(value, -1);
    }

    /**
     * A negative trim keeps the code scheme's setting, 0 forces trimming off and a positive value
     * forces it on. The scheme is cloned only when the setting differs, so the article's own
     * scheme is not changed.
     */
    String format(PropValue value, int trim)
        throws DataAccessException, DataNotFoundException
    {
        CodeScheme code_scheme = m_article.getCodeScheme();
        // Check trimming override.
        if (trim >= 0) {
            boolean trim_value = (trim != 0);
            if (trim_value != code_scheme.getTrim()) {
                code_scheme = code_scheme.clone();
                code_scheme._setTrim(trim_value);
            }
        }
        return value.format(m_ocdProp, code_scheme);
    }

    /**
     * Resolution order: with a non-empty language, the value's text in that language; then
     * locale-formatted numbers for Numeric and Length; otherwise the literal format with trimming
     * forced on.
     */
    String getValueText(PropValue value, String lang_id)
        throws DataAccessException, DataNotFoundException
    {
        // First look up the value-in-context description.
        if (!lang_id.isEmpty()) {
            OCDPropertyValue pv = m_ocdProp.findValue(value);
            if (pv != null) {
                String s = pv.getText_1(m_conf, lang_id);
                if (!s.isEmpty())
                    return s;
            }
        }
        switch (getType()) {
        case Numeric:
            if (value.isNumber()) {
                int digits = getDecDigits();
                Decimal64 n = value.getNumber();
                // The pattern is built with Locale.ROOT, so 2 digits always give "%.2f". It is
                // then applied with the session locale, so the decimal separator follows that
                // locale.
                var fmt1 = String.format(Locale.ROOT, "%%.%df", digits);
                return String.format(getJavaLocale(), fmt1, n.fmtValue());
            }
            break;
        case Length:
            if (value.isNumber()) {
                int digits = getDecDigits();
                Decimal64 n = value.getNumber();
                var suffix = "";
                if (m_propEditSpec != null) {
                    // Editable Length properties add a translated "special measure" note after the
                    // metre value.
                    if (m_propEditSpec.isEditable())
                        suffix = " (" + i18n("special measure").toString() + ")";
                }
                var fmt2 = String.format(Locale.ROOT, "%%.%df m", digits);
                return String.format(getJavaLocale(), fmt2, n.fmtValue()) + suffix;
            }
            break;
        default:
            break;
        }
        // For all other cases we use the value as literal.
        return format(value, 1);
    }

    /**
     * A changed id with an empty class matches on name alone, so a property with the same name in
     * any class matches. Otherwise the full id must be equal.
     */
    boolean isChangedProp(ChangedProp changedProp) {
        if (changedProp == null) {
            return false;
        }
        var changed_prop_id = changedProp.getPropId();
        if (changed_prop_id.propClass().isEmpty())
            return getPropName().equals(changed_prop_id.propName());
        return getPropId().equals(changed_prop_id);
    }

    /**
     * Order matters: m_hidden is cleared before isSubjectToPreselection reads visibility, and the
     * lists are reset before getDefaultValue reads them. Properties subject to preselection are
     * left UNDEFINED; all others get their default.
     */
    void resetValues() throws DataAccessException {
        m_hidden = false;
        Algorithm.gCopy(m_currValues, m_allValues);
        Algorithm.gCopy(m_currIntervals, m_allIntervals);
        if (isSubjectToPreselection())
            setCurrentValue(PropValue.UNDEFINED);
        else
            setCurrentValue(getDefaultValue());
    }

    /**
     * Takes the snapshot that computeChangeFlags compares against and that restoreValues rolls
     * back to.
     */
    void saveValues() {
        m_savedHidden = m_hidden;
        m_savedValue = m_currValue;
        Algorithm.gCopy(m_savedValues, m_currValues);
        Algorithm.gCopy(m_savedIntervals, m_currIntervals);
    }

    /**
     * Assigns the fields directly, so no debug logging occurs and the edit spec bounds set by
     * setCurrentIntervals are left as they are.
     */
    void restoreValues() {
        m_hidden = m_savedHidden;
        m_currValue = m_savedValue;
        Algorithm.gCopy(m_currValues, m_savedValues);
        Algorithm.gCopy(m_currIntervals, m_savedIntervals);
    }

    /**
     * Compares the current state with the last saveValues snapshot. Properties that cannot be
     * hidden and are not RelKnowlGraph always report nothing. Value flags are computed only while
     * the property is not hidden.
     */
    Flags<PropChangeFlag> computeChangeFlags(PropId set_prop_id,
                                             Flags<SetPropValueFlag> flags,
                                             PropValue set_pv)
    {
        if (!mayBeHiddenByPreCond() && getScope() != PropScope.RelKnowlGraph)
            return Flags.empty();
        Flags<PropChangeFlag> retval = Flags.empty();
        // Check value.
        if (!m_hidden && flags.test(SetPropValueFlag.ComputeValueChangeFlags)) {
            // For the property being set: unchanged against the snapshot gives PropValueUnchanged,
            // while a result differing from the requested set_pv gives NewPropValueAdjusted. A
            // changed value that matches set_pv sets neither flag.
            if (getPropId().equals(set_prop_id)) {
                if (m_currValue.equals(m_savedValue))
                    retval = retval.set(PropChangeFlag.PropValueUnchanged);
                else if (!m_currValue.equals(set_pv))
                    retval = retval.set(PropChangeFlag.NewPropValueAdjusted);
            }
            else if (!m_currValue.equals(m_savedValue)) {
                if (isVisible())
                    retval = retval.set(PropChangeFlag.OtherPropValueChanged);
                else
                    retval = retval.set(PropChangeFlag.InvisPropValueChanged);
            }
        }
        // Check scope and visibility.
        if (getScope() != PropScope.RelKnowlGraph) {
            if (m_hidden != m_savedHidden
                && flags.test(SetPropValueFlag.ComputeVisibilityChangeFlags))
            {
                if (m_hidden)
                    retval = retval.set(PropChangeFlag.PropHidden);
                else
                    retval = retval.set(PropChangeFlag.PropShown);
            }
            // Check choice list and intervals.
            if (!m_hidden && flags.test(SetPropValueFlag.ComputeChoiceListChangeFlags)) {
                // Choice-list and interval changes are reported only in Config scope.
                if (getScope() == PropScope.Config) {
                    if (!m_currValues.equals(m_savedValues))
                        retval = retval.set(PropChangeFlag.ChoiceListChanged);
                    if (!m_currIntervals.equals(m_savedIntervals))
                        retval = retval.set(PropChangeFlag.IntervalsChanged);
                }
            }
        }
        return retval;
    }

    PropValue validateValue(PropValue prop_value) {
        return validateValue(prop_value, false);
    }

    /**
     * null means rejected. An undefined value passes only for optional properties. curr selects
     * the current domain instead of the full one.
     */
    PropValue validateValue(PropValue prop_value, boolean curr) {
        if (prop_value.isUndefined())
            return isOptional() ? prop_value : null;
        return validateValue(prop_value, curr ? m_currValues : m_allValues,
                curr ? m_currIntervals : m_allIntervals);
    }

    /**
     * Returns the canonical accepted value or null. A Char value found in the list returns the
     * list's own instance; otherwise, if additional values are allowed, the input is returned with
     * the property's ignore-case setting.
     */
    PropValue validateValue(PropValue prop_value, List<PropValue> prop_values,
                            List<OCDPropInterval> prop_intervals)
    {
        switch (getType()) {
        case Char:
            {
                if (!prop_value.isString())
                    return null;
                int idx = Algorithm.gFindIf(prop_values,
                                            PropValue.equalPredicate(prop_value));
                if (idx >= 0)
                    return prop_values.get(idx);
                if (additionalValues())
                    return prop_value.setIgnoreCase(getIgnoreCase());
                return null;
            }
        case Numeric:
        case Length:
            {
                if (!prop_value.isNumber())
                    return null;
                // Round value to max precision
                var pv2 = PropValue.valueOf(prop_value.getNumber(), getDecDigits());
                if (additionalValues()) {
                    prop_value = pv2;
                } else if (prop_intervals.isEmpty()) {
                    int idx = Algorithm.gFindIf(prop_values, PropValue.equalPredicate(pv2));
                    if (idx == -1) {
                        return null;
                    }
                    prop_value = pv2;
                }
                else {
                    if (OCDPropInterval.containedInList(prop_intervals, pv2)) {
                        prop_value = pv2;
                    }
                    else {
                        // OCD major version 4 and later falls back to the value list when a number
                        // lies outside every interval; earlier versions reject it.
                        if (m_prodDb.getOCDVersion().major() >= 4) {
                            // NOTE: For OCD 4.0 a numeric prop can have both values and intervals.
                            int idx = Algorithm.gFindIf(prop_values, PropValue.equalPredicate(pv2));
                            if (idx != -1) {
                                return pv2;
                            }
                        }
                        return null;
                    }
                }
                return prop_value;
            }
        default:
            break;
        }
        // Types other than Char, Numeric and Length are always rejected.
        return null;
    }

    /**
     * Builds an alphanumeric key from a name. A leading digit gets an 'S' prefix, for example
     * "1a_b" gives "S1a__b". Literal underscores are doubled so they cannot be mistaken for the
     * "_XX" escapes. Characters above 0xFF produce more than two hex digits, because %02X sets
     * only a minimum width. An empty name gives "".
     */
    static String propNameToPropKey(String prop_name) {
        if (prop_name.isEmpty())
            return "";
        int sz = prop_name.length();
        var buf = new StringBuilder(sz + 10);
        char c0 = prop_name.charAt(0);
        if (CType.isAsciiDigit(c0))
            buf.append('S');
        for (int i = 0; i < sz; i++) {
            char c = prop_name.charAt(i);
            if (CType.isAsciiAlNum(c))
                buf.append(c);
            else if (c == '_')
                buf.append("__"); // 2 x '_'
            else
                // property name "+ B9"  -->  "_2B_20B9"
                buf.append(String.format("_%02X", (int)c));
        }
        return buf.toString();
    }

    /**
     * One counter n runs across values and intervals. Below debug level 3 the output stops with
     * "..." at the 8th entry, so at most 7 entries are shown. For example, 10 values show 7
     * values, and the intervals are skipped because n has reached 8. With 3 values and 10
     * intervals, 4 intervals are shown.
     */
    static String formatPropValueList(List<PropValue> prop_values,
                                      List<OCDPropInterval> prop_intervals)
    {
        if (prop_values.isEmpty() && prop_intervals.isEmpty())
            return "[no values]";
        var sb = new StringBuilder(128);
        int n = 0;
        sb.append('[').append(prop_values.size()).append(" values(s)");
        if (!prop_intervals.isEmpty())
            sb.append(", ").append(prop_intervals.size()).append(" interval(s)");
        sb.append(": ");
        for (PropValue pv : prop_values) {
            if (n++ != 0)
                sb.append(", ");
            if (Constants.OCD_REL_DEBUG < 3) {
                if (n == 8) {
                    sb.append("...");
                    break;
                }
            }
            sb.append(pv.toString());
        }
        if (Constants.OCD_REL_DEBUG >= 3 || n < 8) {
            for (OCDPropInterval intv : prop_intervals) {
                if (n++ != 0)
                    sb.append(", ");
                if (Constants.OCD_REL_DEBUG < 3) {
                    if (n == 8) {
                        sb.append("...");
                        break;
                    }
                }
                sb.append(intv.getLowerBoundary().getSecond().toString())
                    .append(" - ").append(intv.getUpperBoundary().getSecond().toString());
            }
        }
        sb.append(']');
        return sb.toString();
    }

    private ISession getSession() {
        return m_conf.getSession();
    }

    private ILogger log() {
        return Logger.get(getSession(), LOG_FACILITY.get());
    }

    private Locale getJavaLocale() {
        return getSession().getLocale().getJavaLocale();
    }

    /**
     * Built on first use and then kept in m_valueExtraCharges for this object and its clones. The
     * map is empty when no extra-charge scheme exists, when the scope is not Config or
     * RelKnowlVis, or when the type is not Char. Values without charges are omitted, and charges
     * are looked up for the date of the first call.
     */
    private Map<PropValue, List<Value>> getExtraChargesForAllValues()
        throws DataAccessException
    {
        Map<PropValue, List<Value>> retval = m_valueExtraCharges;
        if (retval != null)
            return retval;
        var tbl = m_prodDb.getPropValueExtraChargeVarCondScheme();
        if (tbl.isEmpty() || (m_scope != PropScope.Config && m_scope != PropScope.RelKnowlVis)
            || m_ocdProp.getType() != PropType.Char)
        {
            // Ignore extra charges.
            retval = Collections.emptyMap();
        }
        else {
            retval = new HashMap<>();
            String article_id = m_article.getArticleId();
            DateTime start_date = DateTime.today();
            for (PropValue pval : getAllValues()) {
                var chrg_list = m_prodDb.lookupPropertyValueExtraCharges(
                                        article_id, this, pval, start_date);
                if (!chrg_list.isEmpty())
                    retval.put(pval, Immutable.copy(chrg_list));
            }
            // An empty result is replaced by the shared empty map.
            if (retval.isEmpty())
                retval = Collections.emptyMap();
        }
        m_valueExtraCharges = retval;
        return retval;
    }

    // Data members.
    private final Configuration m_conf;
    private final OCDProductDb m_prodDb;
    private final OCDArticle m_article;
    private final OCDProperty m_ocdProp; // Source
    /**
     * An empty key prevents hiding by precondition; see mayBeHiddenByPreCond.
     */
    private String m_propKey;
    private PropEditSpec m_propEditSpec;
    private PropValue m_defValue;
    /**
     * Full domain, copied into the current lists by resetValues.
     */
    private final ArrayList<PropValue> m_allValues = new ArrayList<>();
    private final ArrayList<OCDPropInterval> m_allIntervals = new ArrayList<>();
    /**
     * Explicit current value; it may be UNDEFINED while m_currValues still narrows the choice.
     */
    private PropValue m_currValue;
    private final ArrayList<PropValue> m_currValues = new ArrayList<>();
    private final ArrayList<OCDPropInterval> m_currIntervals = new ArrayList<>();
    /**
     * Lazy cache; null until getExtraChargesForAllValues runs.
     */
    private Map<PropValue, List<Value>> m_valueExtraCharges; // for all values
    private int m_position;
    private boolean m_restrictable;
    private boolean m_optional;
    private boolean m_hasBaseValues;
    private boolean m_hidden;
    private boolean m_dupPropName;
    private PropScope m_scope;
    /**
     * Snapshot fields written by saveValues and read by restoreValues and computeChangeFlags.
     */
    private boolean m_savedHidden;
    private PropValue m_savedValue;
    private final ArrayList<PropValue> m_savedValues = new ArrayList<>();
    private final ArrayList<OCDPropInterval> m_savedIntervals = new ArrayList<>();

    // i18n
    private static MsgStr i18n(String s) { return Translator.i18n(Property.class, s); }
}
