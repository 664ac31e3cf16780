/*
 * Immutable IConditionRecord in two forms: an amount record with a description, an optional
 * calculation rule, a Money or Percentage amount and a quantity relation, or an error record
 * holding only a translated message. Validity always spans MIN_DATE to MAX_DATE, and bounds, scale
 * types and scale are always empty or None, so records carry no scaling. Texts are returned either
 * for a language list, with "" as fallback, or as a map keyed by two-letter language codes.
 */
package egr.eai.impl.basket;

import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.IConditionRecord;
import egr.eai.basket.pricing.ScaleBaseType;
import egr.eai.basket.pricing.ScaleType;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Quantity;
import egr.eai.types.Value;
import egr.eai.util.TranslationMap;
import egr.epr.LanguageTag;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.Pair;
import egr.generic.SortedArrayMap;
import egr.generic.Strings;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

final class ConditionRecord implements IConditionRecord {
    private final String m_accessKey;
    private final TranslationMap m_description;
    private final TranslationMap m_errorMessage;
    private final CalculationRule m_calcRule;
    private final Value m_amount;
    private final Quantity m_qtyRel;

    /** Creates a condition record with an amount. */
    ConditionRecord(String accessKey, TranslationMap description, Value amount, Quantity relation) {
        // The calculation rule is left null.
        this(accessKey, description, null, amount, relation);
    }

    /** Creates a condition record with an amount. */
    ConditionRecord(String accessKey, TranslationMap description, CalculationRule calcRule, Value amount, Quantity relation) {
        assert !Strings.gIsNullOrEmpty(accessKey);
        assert description != null;
        // Null is allowed here, as passed by the four-argument form, but Invalid is not.
        assert calcRule != CalculationRule.Invalid;
        assert amount == null || (amount instanceof Money) || (amount instanceof Percentage);
        // A valid quantity relation is only allowed together with a Money amount; a percentage or
        // missing amount needs an invalid relation.
        assert !relation.isInvalid() ? amount instanceof Money : true;

        m_accessKey = accessKey;
        m_description = description.asImmutableMap();
        // Amount records carry no error, so hasErrorMessage is false for them.
        m_errorMessage = TranslationMap.EMPTY;
        m_calcRule = calcRule;
        m_amount = amount;
        m_qtyRel = relation;
    }

    /** Creates an error/warning condition record. */
    ConditionRecord(String accessKey, TranslationMap error) {
        assert !Strings.gIsNullOrEmpty(accessKey);
        assert error != null;
        m_accessKey = accessKey;
        m_description = TranslationMap.EMPTY;
        m_errorMessage = error.asImmutableMap();
        // Error records have no calculation rule, no amount and an invalid quantity relation.
        m_calcRule = null;
        m_amount = null;
        m_qtyRel = Quantity.INVALID;
    }

    ConditionRecord(String accessKey, String error) {
        this(accessKey, TranslationMap.singletonMap(error));
    }

    @Override
    public String getAccessKey() {
        return m_accessKey;
    }

    @Override
    public LocalDate getValidFrom() {
        return MIN_DATE;
    }

    @Override
    public LocalDate getValidTo() {
        return MAX_DATE;
    }

    @Override
    public String getDescription(LanguageList languages) {
        // Returns "" if no translation matches the given languages.
        return m_description.lookup(languages, "");
    }

    @Override
    public Map<String, String> getDescription() {
        return makeLanguageMap(m_description);
    }

    public String getErrorMessage(LanguageList languages) {
        return m_errorMessage.lookup(languages, "");
    }

    @Override
    public Map<String, String> getErrorMessage() {
        return makeLanguageMap(m_errorMessage);
    }

    @Override
    public boolean hasErrorMessage() {
        return !m_errorMessage.isEmpty();
    }

    @Override
    public CalculationRule getCalculationRule() {
        return m_calcRule;
    }

    @Override
    public Value getAmount() {
        return m_amount;
    }

    @Override
    public Quantity getQuantityRelation() {
        return m_qtyRel;
    }

    @Override
    public Money getLowerBound() {
        return null;
    }

    @Override
    public Money getUpperBound() {
        return null;
    }

    @Override
    public ScaleBaseType getScaleBaseType() {
        return ScaleBaseType.None;
    }

    @Override
    public ScaleType getScaleType() {
        return ScaleType.None;
    }

    @Override
    public List<Pair<? extends Value, Value>> getScale() {
        return Immutable.emptyList();
    }

    // Maps ISO 639 alpha-2 compatible languages to their texts; the undetermined language maps to "".
    private static Map<String,String> makeLanguageMap(TranslationMap translationMap) {
        if (translationMap == null || translationMap.isEmpty()) {
            return Immutable.emptyMap();
        }
        final SortedArrayMap<String,String> map = new SortedArrayMap<>(translationMap.size());
        for (Map.Entry<LanguageTag,String> entry : translationMap.entrySet()) {
            final LanguageTag key = entry.getKey();
            // Tags that are not ISO 639 alpha-2 compatible are left out of the map.
            if (!key.isISO639Alpha2Compatible()) {
                continue;
            }
            // Example: a tag with language subtag "de" gives the key "de", while the undetermined
            // tag gives "".
            map.put(key.isUndetermined() ? "" : key.getLanguageSubtag(), entry.getValue());
        }
        return map;
    }
}
