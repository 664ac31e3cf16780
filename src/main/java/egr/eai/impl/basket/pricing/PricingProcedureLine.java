package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.AdjustmentMode;
import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.ConditionClass;
import egr.eai.basket.pricing.ConditionEditMode;
import egr.eai.basket.pricing.IPricingProcedureLine;
import egr.eai.basket.pricing.InvalidPricingProcedureDataException;
import egr.eai.basket.pricing.LevelRange;
import egr.eai.basket.pricing.LineInsertMode;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.LineType;
import egr.eai.basket.pricing.NonDiscountableMode;
import egr.eai.basket.pricing.PrintControl;
import egr.eai.basket.pricing.ReferenceRange;
import egr.eai.basket.pricing.ScaleBaseType;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.InvalidSignatureException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.TrStrSet;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.generic.Digest;
import egr.generic.Flag;
import egr.generic.Flags;
import egr.generic.IdentityHashSet;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.ImmutableMap;
import egr.generic.ImmutableSet;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.SortedArraySet;
import egr.generic.Strings;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Implementation of a line of a pricing procedure.
 *
 */
final class PricingProcedureLine implements IPricingProcedureLine {

    //
    //  P U B L I C   M E T H O D S
    //

    /**
     * Returns a debug representation of this object,
     * including the pricing procedure level and counter
     * and the condition type (if the line is a condition).
     */
    @Override
    public String toString() {

        // intended for debugging only!
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(' ').append(m_key);

        final ConditionType condType = m_condType;
        if (condType != null)
            sb.append(' ').append(condType.getName());

        return sb.toString();

    }

    /**
     * Returns the level this line belongs to.
     */
    @Override
    public PricingProcedureLevel getLevel() {

        return m_level;

    }

    /**
     * Returns the number of the level this line belongs to.
     */
    public int getLevelNumber() {

        return m_key.getLevel();

    }

    /**
     * Returns the counter of this line.
     *
     * @return  a number between 0 and 999 (both inclusive)
     */
    @Override
    public int getCounter() {

        return m_key.getCounter();

    }

    /**
     * Returns the type of this line.
     */
    @Override
    public LineType getLineType() {

        return m_lineType;

    }

    /**
     * Returns the insert mode of this line (see {@link LineInsertMode}).
     */
    @Override
    public LineInsertMode getInsertMode() {

        return m_insertMode;

    }

    /**
     * Returns the maximum number of occurrences of this line.
     */
    @Override
    public int getMaxOccurs() {

        return m_maxOccurs;

    }

    /**
     * Returns the key of this line, which uniquely identifies it
     * within the pricing procedure.
     */
    @Override
    public LineKey getKey() {

        return m_key;

    }

    /**
     * Returns the condition type of this line.
     *
     * @return  the condition type of this line, or null if this line
     *              does not represent a condition
     */
    @Override
    public ConditionType getConditionType() {

        return m_condType;

    }

    /**
     * Returns the subtotal type of this line, or null if this line
     * is not a subtotal line.
     */
    @Override
    public SubtotalType getSubtotalType() {

        return m_subtType;

    }

    /**
     * Returns the display name of this line for the specified languages,
     * falling back to the display name of the condition type if this line
     * has no display name of its own.
     */
    public String getDisplayName(final LanguageList languages) {

        String name = m_displName.get(languages);
        // An empty result means no name is set for these languages.
        if(name.isEmpty() && m_condType != null)
            name = m_condType.getDisplayName(languages);

        return name;

    }

    /**
     * Sets the display name of this line for the specified language,
     * or resets it if the language code is empty.
     */
    public void setDisplayName(final String text, final String langIso) throws ArgumentException {

        // Templates are rejected before the language code is examined.
        if(getLevel().getPricingProcedure().isTemplate())
            throw new UnsupportedOperationException("can't set display name for line of pricing procedure template");

        try {
            if(langIso.isEmpty())
                m_displName.reset(text);
            else
                m_displName.set(text, langIso);
        }
        catch(final IllegalArgumentException e) {
            // An invalid language code is reported as an ArgumentException for 'lang'.
            throw new ArgumentException("lang", "not a valid ISO Alpha-2 language code");
        }

    }

    /**
     * Returns the level referenced by this line to calculate a reference value.
     *
     * @return  the number of the level referenced by this line, or -1 if this
     *              line references a range of levels or no level at all
     */
    @Override
    public int getReferenceLevel() {

        return m_refLevel;

    }

    /**
     * Returns the range of levels referenced by this line to calculate
     * a reference value.
     *
     * @return  the referenced range, or null if no such range has been defined
     *              for this line (but this may be the case even though the line
     *              has a reference value, {@code hasReferenceValue() true}, as
     *              the line may reference a level rather than a range)
     *
     * @see ReferenceRange
     */
    @Override
    public ReferenceRange getReferenceRange() {

        return m_refRange;

    }

    /**
     * Returns true if this line is a manual condition (i.e. the
     * line's insert mode is {@link LineInsertMode#Manual LineInsertMode.Manual}).
     */
    public boolean isManualCondition() {

        return m_insertMode == LineInsertMode.Manual;

    }

    /**
     * Returns the print control of this line.
     *
     * @see PrintControl
     */
    public PrintControl getPrintControl() {

        return m_printCtrl;

    }

    /**
     * Returns the non-discountable mode of this line.
     *
     * @see NonDiscountableMode
     */
    public NonDiscountableMode getNonDiscountableMode() {

        return m_ndiscMode;

    }

    /**
     * Returns the tags of this line.
     *
     * @return  a list containing the tags of this line
     *
     * @see #hasTag(String)
     */
    public List<String> getTags() {

        return m_tags;

    }

    /**
     * Returns true if this line has the specified tag.
     *
     * @param tag - the tag to look for
     *
     * @see #getTags()
     */
    public boolean hasTag(final String tag) {

        return m_tags.indexOf(tag) != -1;

    }

    /**
     * Returns the custom formula for the value of this line for a given
     * calculation level.
     *
     * @param calcLevel  the calculation level for which a custom value
     *                   formula shall be returned
     *
     * @return  the custom formula for the value of this line for the
     *          specified calculation level, or null if the pricing
     *          procedure does not define such a formula
     *
     * @throws NullArgumentException if {@code calcLevel} is null
     * @throws IllegalArgumentException if {@code calcLevel} is an abstract level
     *
     */
    @Override
    public Formula getValueFormula(final CalculationLevel calcLevel) {

        if(calcLevel == null)
            throw new NullArgumentException("level");

        if(calcLevel.isAbstract()) {

            final String pattern = "level: must not be '%s'";
            final String message = String.format(Locale.ROOT, pattern, calcLevel);

            throw new IllegalArgumentException(message);

        }

        final ImmutableMap<CalculationLevel, Formula> valueFormulas = m_valueFormula;

        if(valueFormulas.isEmpty())
            return null;

        Formula customFormula = valueFormulas.get(calcLevel);

        if(customFormula == null && calcLevel.isAggregating()) {

            // aggregating levels fall back to the formula of the aggregate level
            customFormula = valueFormulas.get(CalculationLevel.Aggregate);

        }

        return customFormula;

    }

    //
    //  P A C K A G E - P R I V A T E   M E T H O D S
    //

    /**
     * Creates a new pricing procedure line.
     *
     * @param level - the level of the new line
     *
     * @param counter - the counter of the new line
     *
     * @param lineType - the line type
     *
     * @param insertMode - the insert mode
     *
     * @param maxOccurs - the maximum number of occurrences of the line
     *
     * @param condType - the condition type (may be null)
     *
     * @param subtType - the subtotal type (may be null, in which case subtotal
     *                       lines get the default subtotal type)
     *
     * @param displName - the display name
     *
     * @param refLevel - the referenced level, or the first level of the referenced
     *                       range, or -1 if there is no reference
     *
     * @param refTo - the last level of the referenced range, or -1 if only a
     *                    single level is referenced
     *
     * @param printCtrl - the print control
     *
     * @param valueFormula - the custom value formulas per calculation level
     *
     * @param ndiscMode - the non-discountable mode
     *
     * @param tags - the tags of the line
     *
     */
    PricingProcedureLine(final PricingProcedureLevel level, final int counter, final LineType lineType,
                         final LineInsertMode insertMode, final int maxOccurs, final ConditionType condType,
                         SubtotalType subtType, final TrStrSet displName, final int refLevel, final int refTo,
                         final PrintControl printCtrl, final Map<CalculationLevel, Formula> valueFormula,
                         final NonDiscountableMode ndiscMode, final List<String> tags) {

        assert level != null;
        assert counter >= 0 && counter <= 999;
        assert lineType != null;
        assert insertMode != null;
        // A line occupies counters counter through counter + maxOccurs - 1. For example, counter
        // 10 with maxOccurs 5 occupies 10 to 14, and read then expects the next line at 15. A
        // multi-result line (maxOccurs 1000) fits only at counter 0 and fills the whole level.
        assert maxOccurs > 0 && counter + maxOccurs - 1 <= 999;
        assert displName != null;
        assert refLevel != -1 || refTo == -1;
        assert printCtrl != null;
        assert valueFormula != null;
        assert ndiscMode != null;

        final boolean isMultiResult = condType != null && condType.isMultiResult();

        // Other line types keep the subtotal type they were given; validate rejects a non-null
        // one.
        if(lineType == LineType.Subtotal && subtType == null)
            subtType = SubtotalType.DEFAULT;

        m_level = level;
        // The key depends on whether the condition is multi-result, so isMultiResult is determined
        // first.
        m_key = level.nextLineKeyInstance(counter, isMultiResult);
        m_lineType = lineType;
        m_insertMode = insertMode;
        m_maxOccurs = maxOccurs;
        m_condType = condType;
        m_subtType = subtType;
        m_displName = displName;
        m_printCtrl = printCtrl;
        m_valueFormula = Immutable.copyMap(valueFormula);
        m_ndiscMode = ndiscMode;

        // A reference takes exactly one of three forms: none (-1 and null), a single level
        // (m_refLevel), or a range (m_refRange with m_refLevel -1). hasReferenceValue and write
        // rely on this.
        if(refLevel == -1) {
            m_refLevel = -1;
            m_refRange = null;
        }
        else if(refTo == -1) {
            m_refLevel = refLevel;
            m_refRange = null;
        }
        else {
            m_refLevel = -1;
            // The lines of the referenced levels are scanned now, so the range's condition flag
            // reflects the lines present at construction.
            m_refRange = makeReferenceRange(level.getPricingProcedure(), refLevel, refTo);
        }

        m_tags = Immutable.copy(tags);

    }

    /**
     * Creates a copy of the specified line for a new level.
     *
     * @param newLevel - the new level of the new line
     *
     * @param line - the specified line to be copied
     *
     * @param newKeys - mapping the line keys of the specified level to the line keys
     *                     of the new level
     *
     */
    PricingProcedureLine(final PricingProcedureLevel newLevel, final PricingProcedureLine line, final Map<LineKey, LineKey> newKeys) {

        m_level = newLevel;
        // newKeys must contain this line's key, as the assertion below requires.
        m_key = newKeys.get(line.m_key);
        m_lineType = line.m_lineType;
        m_insertMode = line.m_insertMode;
        m_maxOccurs = line.m_maxOccurs;
        m_condType = line.m_condType;
        m_subtType = line.m_subtType;
        // The display name is cloned because setDisplayName modifies it. All other state is shared
        // as is, including the sets computed by checkSubtotalLine, so the copy needs no new check.
        m_displName = line.m_displName.clone();
        m_printCtrl = line.m_printCtrl;
        m_valueFormula = line.m_valueFormula;
        m_ndiscMode = line.m_ndiscMode;
        m_refLevel = line.m_refLevel;
        m_refRange = line.m_refRange;
        m_tags = line.m_tags;
        m_condsAffectingAdjSubt = line.m_condsAffectingAdjSubt;
        m_hdrCondsPrevItemSubtAdj = line.m_hdrCondsPrevItemSubtAdj;
        m_condsNotToReset = line.m_condsNotToReset;

        assert m_key != null;

    }

    /**
     * Returns true if item subtotals must be accumulated for this subtotal
     * line at the specified aggregating calculation level, i.e. if a custom
     * value formula applies at that level.
     */
    boolean mustAccumulateItemSubtotals(final CalculationLevel level) {

        assert m_lineType == LineType.Subtotal;
        assert !level.isAbstract() && level.isAggregating();

        final ImmutableMap<CalculationLevel, Formula> m_formula = m_valueFormula;

        if(m_formula.isEmpty())
            return false;

        // Besides the 'Aggregate' fallback used by getValueFormula, an 'Item' formula also
        // requires item subtotals to be accumulated.
        if(m_formula.containsKey(level))
            return true;
        else if(m_formula.containsKey(CalculationLevel.Aggregate))
            return true;
        else if(m_formula.containsKey(CalculationLevel.Item))
            return true;
        else
            return false;

    }

    /**
     * Returns true if this line is a condition line.
     *
     * @see #getLineType()
     */
    boolean isCondition() {

        return m_lineType == LineType.Condition;

    }

    /**
     * Returns true if this line is a margin line.
     */
    boolean isMargin() {

        return m_subtType != null && m_subtType.isMargin();

    }

    /**
     * Returns true if a reference value must be determined for this line.
     */
    boolean hasReferenceValue() {

        return m_refLevel != -1 || m_refRange != null;

    }

    /**
     * Validates this line.
     *
     * @return  an empty string if this line is valid, a non-empty string describing
     *               the error otherwise
     */
    String validate() {

        /*
         * Check basic properties of the line.
         */
        if (m_lineType == LineType.Condition) {

            if (m_condType == null)
                return "condition lines must have a condition type";

            if(m_condType.isMultiResult()) {

                if(m_insertMode != LineInsertMode.Auto)
                    return "lines with multi-result conditions must have have insert mode 'Auto'";

                // read always gives lines with multi-result conditions 1000 occurrences.
                assert m_maxOccurs == 1000;

            }
            else if(m_insertMode != LineInsertMode.Manual && m_maxOccurs > 1)
                return "lines with single-result conditions may occur at most once unless they have insert mode 'Manual'";

            if (m_insertMode == LineInsertMode.Auto && m_condType.getEditMode() != ConditionEditMode.Never)
                return "automatic condition lines must have edit mode 'Never'";

            if(m_ndiscMode != NonDiscountableMode.Ignore && m_condType.isGroupCondition())
                return "non-discountable mode " + m_ndiscMode + " cannot be used with group/header conditions";

            if(m_valueFormula.keySet().stream().anyMatch(CalculationLevel::isAggregating))
                return "value formula not allowed for condition in aggregate/document calculation";

        }
        else {

            if (m_condType != null)
                return "only condition lines may have a condition type";

            if (m_insertMode != LineInsertMode.Always)
                return "only condition lines may have insert mode " + m_insertMode;

            if (m_maxOccurs > 1)
                return "only condition lines may have multiple occurences";

            if (m_lineType == LineType.Subtotal && m_displName.get("").isEmpty())
                return "subtotal lines must have a description";

            if (m_lineType != LineType.Subtotal) {

                if (m_refLevel != -1 || m_refRange != null)
                    return "only condition and subtotal lines may have a reference level or range";

                if (!m_valueFormula.isEmpty())
                    return "only condition and subtotal lines may have a value formula";

            }

        }

        /*
         * Only subtotal lines may have a subtotal type.
         */
        if (m_subtType != null && m_lineType != LineType.Subtotal)
            return "only subtotal lines may have a subtotal type";

        /*
         * Check that the current line does not reference the current or a following level.
         */
        final int currLevel = m_level.getLevelNumber();

        // getTo is the highest referenced level, because read rejects 'to' below 'from'.
        if (m_refLevel != -1 && m_refLevel >= currLevel
                || m_refRange != null && m_refRange.getTo() >= currLevel)
            return "referenced level must be less than current level";

        /*
         * A referenced level must contain at least one line that is guaranteed
         * to exist, i.e. a line inserted always that is not a deletable condition.
         */
        if (m_refLevel != -1) {

            final PricingProcedureLevel refLevel = m_level.getPricingProcedure().getLevel(m_refLevel);

            if (refLevel == null)
                return "referenced level does not exist";

            // A qualifying line breaks out of the labeled block and skips the error return;
            // falling off the loop reaches it. A line qualifies if its insert mode is 'Always' and
            // it has either no condition type or a condition that cannot be deleted.
            main_loop:
            {

                for (final PricingProcedureLine line : refLevel.getLines()) {

                    if(line.getInsertMode() != LineInsertMode.Always)
                        continue;

                    final ConditionType condType = line.getConditionType();

                    if (condType == null || !condType.isConditionDeletable())
                        break main_loop;

                }

                /*
                 * If we get here, then no line which is guaranteed to exist has been found,
                 * and we need to return an error message.
                 */
                return "referenced level must have at least one line that is guaranteed to always "
                        + "exist (i.e. a subtotal or a non-manual condition without a configured "
                        + "number of maximum occurrences which cannot be deleted";

            }
        }
        else if(m_refRange != null) {

            final boolean isSubtotalLine = m_lineType == LineType.Subtotal;
            boolean isFirstCondition = true;

            for(final PricingProcedureLine line : m_level.getPricingProcedure().getLines(m_refRange)) {

                final LineType lineType = line.getLineType();

                if(lineType == LineType.CalculationBreak)
                    return "a referenced range must not contain a calculation break";

                if(isSubtotalLine) {

                    final ConditionType condType = line.getConditionType();

                    if(condType != null) {

                        // Within the range referenced by a subtotal line, only the first
                        // condition may be a price condition.
                        if(condType.getConditionClass() != ConditionClass.Price || isFirstCondition)
                            isFirstCondition = false;

                        else
                            return "only the first condition within the range referenced by a subtotal line may be a price condition";

                    }
                }
            }
        }

        /*
         * Ensure that
         *
         *   1. A manual group condition is a header condition,
         *   2. A manual condition that may be inserted more than once has no access method,
         *   3. An automatic condition has an access method and cannot be deleted.
         */
        switch(m_insertMode) {

            // m_condType is non-null here: non-condition lines with an insert mode other than
            // 'Always' have already returned, as have condition lines without a type.
            case Manual:
                if(m_condType.isGroupCondition()
                        && !m_condType.isHeaderCondition())
                    return "group conditions must not be manual unless they are header conditions";

                if(m_maxOccurs > 1
                        && m_condType.getAccessMethod() != null)
                    return "manual conditions with a maximum number of insertions greater"
                                + " than one cannot have an access method";

                break;

            case Auto:
                if(m_condType.getAccessMethod() == null)
                    return "automatically inserted conditions must have an access method";

                if(m_condType.isConditionDeletable())
                    return "automatically inserted conditions must not be deletable";

                break;

            default:
                break;

        }

        /*
         * Certain tags may only be applied to lines that are guaranteed to exist
         * in each item calculation.
         */
        if (!m_tags.isEmpty()) {

            final boolean alwaysExists;

            switch (m_lineType) {

                case Subtotal:
                    alwaysExists = true;
                    break;

                case Condition:
                    // m_condType is non-null here, because condition lines without a type have
                    // already returned.
                    alwaysExists = m_insertMode == LineInsertMode.Always && !m_condType.isConditionDeletable();
                    break;

                default:
                    // Any tag on other line types is rejected.
                    return "tags can be applied to subtotal and condition lines only";

            }

            if (!alwaysExists) {

                for(final String tag : m_tags) {

                    switch (tag) {

                        // Only these tags require the line to exist in every item calculation;
                        // other tags are allowed on any subtotal or condition line.
                        case "GROSS_PURCHASE_PRICE":
                        case "GROSS_SALES_PRICE":
                        case "ITEM_NET_VALUE":
                        case "NET_VALUE":
                        case "FINAL_VALUE":
                            final String messagePattern;
                            messagePattern = "the tag %s cannot be applied to lines that are not guaranteed to exist"
                                                       + " in each item calculation";

                            return String.format(Locale.ROOT, messagePattern, tag);

                        default:
                            break;

                    }

                }
            }
        }

        return "";

    }

    /**
     * Checks the subtotal type of this line if this line represents a
     * subtotal line.
     *
     * @return  an empty string if the subtotal type is valid, a non-empty
     *              string describing the error otherwise
     */
    String checkSubtotalLine() {

        final SubtotalType type = m_subtType;
        // This may be called only for subtotal lines; the constructor gives them the default
        // subtotal type if none was passed.
        assert type != null;

        final boolean isMargin = type.isMargin();

        if(m_refLevel == -1 && m_refRange == null) {

            if (isMargin)
                return describeLine(isMargin) + " requires reference level or range";

            if (type.getCalculationRule() == CalculationRule.Percent)
                return describeLine(isMargin) + " with calculation rule 'Percent' requires reference level or range";

        }

        // For an adjustable type, this check also stores the three condition sets returned by the
        // getters below.
        return type.isAdjustable() ? checkSubtotalAdjustmentLine(type) : "";

    }

    /**
     * If this line is an adjustable subtotal line, this method returns
     * the line of the adjustment condition of its subtotal type; otherwise,
     * null is returned.
     *
     * It is required that the adjustment line validates successfully.
     */
    PricingProcedureLine getSubtotalAdjustmentLine() {

        final SubtotalType type = m_subtType;

        // This requires a subtotal line, since m_subtType is dereferenced without a null check.
        if(!type.isAdjustable())
            return null;

        final PricingProcedure procedure = m_level.getPricingProcedure();
        final String tag = type.getAdjustmentConditionType();
        // The map is keyed by condition type name. The assertion relies on the adjustment line
        // having passed its checks before.
        final PricingProcedureLine line = procedure.getConditionLines().get(tag);

        assert line != null && line.getConditionType() != null;
        return line;

    }

    /**
     * If this line is an adjustable subtotal line, this method returns
     * the names of the condition types the adjustable subtotal depends on.
     *
     * This method requires that this line has already been successfully
     * validated.
     */
    Set<String> getConditionsAffectingAdjustableSubtotal() {

        return m_condsAffectingAdjSubt;

    }

    /**
     * If this line is an adjustable subtotal line, this method returns
     * the names of the header condition types between the adjustment line
     * and this line that depend on the adjustment line.
     *
     * This method requires that this line has already been successfully
     * validated.
     *
     */
    Set<String> getHeaderConditionsPreventingItemSubtotalAdjustment() {

        return m_hdrCondsPrevItemSubtAdj;

    }

    /**
     * If this line is an adjustable subtotal line, this method returns
     * the names of the condition types that must not be reset by an
     * adjustment of this subtotal.
     *
     * This method requires that this line has already been successfully
     * validated.
     */
    Set<String> getConditionsNotToResetBySubtotalAdjustment() {

        return m_condsNotToReset;

    }

    /**
     * Writes this line in OBX format to the specified writer.
     *
     * @param os - the specified writer
     */
    void write(final IXMLWriter os) throws IOException {

        // An empty name omits the attribute. read then passes null, and a subtotal line turns that
        // into the default subtotal type.
        final String subtType = m_subtType != null ? m_subtType.getName() : "";

        os.startElement("ppLine", ElementFormat.MultiLine);

        os.attribute("counter", m_key.getCounter());
        os.attribute("lineType", m_lineType.toOBXString());
        os.attribute("insertMode", m_insertMode.toOBXString());

        // The 1000 occurrences of automatic multi-result lines are not written; read derives them
        // again from the multi-result condition type.
        if(m_insertMode == LineInsertMode.Manual && m_maxOccurs != 1)
            os.attribute("maxInsert", m_maxOccurs);

        if (m_condType != null)
            os.attribute("condType", m_condType.getName());

        if (!subtType.isEmpty())
            os.attribute("subtType", subtType);

        // 'from' alone denotes a single referenced level, and 'from' with 'to' a range, matching
        // read.
        if(m_refLevel != -1)
            os.attribute("from", m_refLevel);
        else if(m_refRange != null) {
            os.attribute("from", m_refRange.getFrom());
            os.attribute("to", m_refRange.getTo());
        }

        // Default values are omitted; read applies the same defaults.
        if(m_printCtrl != PrintControl.Never)
            os.attribute("printCtrl", m_printCtrl.toOBXString());

        if(m_ndiscMode != NonDiscountableMode.Ignore)
            os.attribute("ndiscMode", m_ndiscMode.toOBXString());

        m_displName.write(os, "name");

        for(final Map.Entry<CalculationLevel, Formula> e : m_valueFormula.entrySet())
            writeValueFormula(os, e.getKey(), e.getValue());

        for (final String tag : m_tags) {

            os.startElement("ppLineTag", ElementFormat.SingleLine);
            os.attribute("value", tag);
            os.endElement();

        }

        os.endElement();

    }

    //
    //  P A C K A G E - P R I V A T E   S T A T I C   M E T H O D S
    //

    /**
     * Reads a pricing procedure line in OBX format from the specified reader
     * and adds it to the specified level. The reader's current element must be
     * a {@code ppLine} start element.
     *
     * @param reader - the calculation reader
     *
     * @param level - the level to which the line shall be added
     *
     * @throws XMLSchemaException if the line data are invalid
     */
    static void read(final CalculationReader reader, final PricingProcedureLevel level)
                                    throws XMLStreamException, XMLSchemaException {

        final XMLStreamReader sr = reader.getStreamReader();
        assert sr.isStartElement() && sr.getLocalName().equals("ppLine");

        // formats before version 3 use 'maxOccurs' instead of 'maxInsert'
        final int formatVersion = reader.getFormatVersion();
        // Format versions 1 and 2 both count as isV1.
        final boolean isV1 = formatVersion < 3;

        final int counter = XML.getIntegerAttribute(sr, "counter");
        final LineType lineType = XML.getAttribute(sr, "lineType", LineType.parser());
        final LineInsertMode insertMode = XML.getAttribute(sr, "insertMode", LineInsertMode.parser());
        final Integer maxOccurs = XML.getIntegerAttribute(sr, isV1 ? "maxOccurs" : "maxInsert", null);

        final String condTypeName = XML.getAttribute(sr, "condType", XML.unicodeIdentifierParser(), "");
        final String subtTypeName = XML.getAttribute(sr, "subtType", XML.unicodeIdentifierParser(), "");
        Integer refLevel = XML.getIntegerAttribute(sr, "from", null);
        Integer refTo = XML.getIntegerAttribute(sr, "to", null);

        final PrintControl printCtrl = XML.getAttribute(sr, "printCtrl", PrintControl.parser(),
                PrintControl.Never);

        final NonDiscountableMode ndiscMode = XML.getAttribute(sr, "ndiscMode", NonDiscountableMode.parser(),
                NonDiscountableMode.Ignore);

        /*
         * Validate 'counter' attribute.
         */
        if(!(counter >= 0 && counter <= 999))
            throw XML.newSchemaException(sr, "value of 'counter' out of range");

        else {

            final PricingProcedureLine last = level.lastLine();
            // Counters are contiguous: each line starts right after the last counter occupied by
            // the previous line. For example, a previous counter of 3 with maxOccurs 5 gives 8,
            // and an empty level starts at 0.
            final int expected = last != null ? last.getCounter() + last.getMaxOccurs() : 0;

            if(counter != expected)
                throw XML.newSchemaException(sr, "invalid counter (%d expected)", expected);

        }

        /*
         * Validate 'insertMode' attribute.
         */
        {

            // In a manual condition level every line must be manual; in any other level no line
            // may be manual.
            final boolean both = level.isManualConditionLevel();

            if (both != (insertMode == LineInsertMode.Manual)) {

                final String pattern = "insert mode must %sbe manual";
                final String text = both ? "" : "not ";

                throw XML.newSchemaException(sr, pattern, text);

            }
        }

        /*
         * Validate 'condType' attribute; each condition type may be used by one line only.
         */
        ConditionType condType = null;

        if(!condTypeName.isEmpty()) {

            condType = reader.getConditionType(condTypeName);

            if(condType == null)
                throw XML.newSchemaException(sr, "condition type '%s' unknown", condTypeName);

            try {

                // A line is added to the procedure only at the end of read, so this check sees the
                // lines read before and rejects a second use of the same condition type.
                if (reader.getPricingProcedure().getLine(condTypeName) != null)
                    throw XML.newSchemaException(sr, "line with condition type '%s' already seen",
                                                        condTypeName);

            }
            catch (final InvalidUnicodeIdentifierException e) {

                // Should not occur, because 'condTypeName'
                // has been parsed as a valid identifier
                throw new AssertionError(e);

            }
        }

        /*
         * Validate 'subtType' attribute.
         */
        SubtotalType subtType = null;

        if(!subtTypeName.isEmpty()) {

            subtType = reader.getSubtotalType(subtTypeName);

            if(subtType == null)
                throw XML.newSchemaException(sr, "subtotal type '%s' unknown", subtTypeName);

        }

        /*
         * Validate the maximum number of insertions and determine the maximum number
         * of occurrences of the line.
         */
        int maxInsert = 1;   // assume default value

        switch(insertMode) {

            case Always:
                // The attribute is rejected for 'Always' lines even when its value is 1.
                if(maxOccurs != null) {
                    final String name = isV1 ? "maxOccurs" : "maxInsert";
                    throw XML.newSchemaException(sr, "attribute '%s' cannot be used"
                                                             + " with insertMode='%s'", name,
                                                 insertMode.toOBXString());
                }
                break;

            case Manual:
                if(maxOccurs != null) {

                    if (maxOccurs <= 0) {
                        final String name = isV1 ? "maxOccurs" : "maxInsert";
                        throw XML.newSchemaException(sr, "value of '%s' must be"
                                                                 + " greater than zero", name);
                    }

                    maxInsert = maxOccurs;

                }
                break;

            case Auto: {

                if (condType != null) {

                    // For automatic lines, only formats before version 3 may carry maxOccurs. A
                    // value above 1 turns the condition type multi-result and registers the
                    // replacement with the reader; a value of 1 is accepted and has no effect.
                    if (maxOccurs != null) {

                        // only older formats may specify the number of occurrences of
                        // automatic lines, which turns the condition into a multi-result one
                        if (!isV1)
                            throw XML.newSchemaException(sr, "attribute 'maxInsert' cannot be used with"
                                    + " insertMode='%s'", insertMode.toOBXString());

                        else if (maxOccurs > 1)
                            condType = replaceConditionType(reader, condType.setMultiResult());

                    }

                    if (condType.isMultiResult())
                        maxInsert = 1000;

                }

                break;

            }

            default:
                throw new AssertionError(insertMode);

        }

        // Example: counter 995 with maxInsert 10 would reach 1004.
        if(counter + maxInsert - 1 > 999)
            throw XML.newSchemaException(sr, "last counter exceeds %d", 999);

        /*
         * Validate 'from' and 'to' (for reference range), where 'to' requires 'from'
         * to be set.
         */
        if(refLevel == null) {

            if(refTo != null)
                throw XML.newSchemaException(sr, "attribute 'to' requires attribute 'from'");

            // -1 is the constructor's marker for "no reference". A 'to' equal to 'from' passes the
            // checks below and yields a one-level range rather than a single-level reference.
            refLevel = refTo = -1;

        }
        else if(refLevel < 1 || refLevel > 999
                || refTo != null && (refTo < 1 || refTo > 999))
            throw XML.newSchemaException(sr,"'from' and 'to' (if specified) must be between %d and %d (both inclusive)",
                                               1, 999);

        else if(refTo == null)
            refTo = -1;

        else if(refTo < refLevel)
            throw XML.newSchemaException(sr, "'to' must not be less than 'from'");

        /*
         * Parse the contents of the 'ppLine' element.
         */
        final TrStrSet displName = new TrStrSet();
        // The shared empty placeholders are only read. A mutable EnumMap or ArrayList replaces
        // each one before its first insertion, so lines without formulas or tags allocate nothing.
        Map<CalculationLevel, Formula> valueFormula = Collections.emptyMap();
        List<String> tagList = Immutable.emptyList();

        for(String name; (name = XML.readNextStartElementTag(sr)) != null; )
            switch(name) {

                case "name":
                    displName.read(sr);
                    break;

                case "valueFormula":
                    final Pair<CalculationLevel, Formula> valueForm = readFormula(sr);
                    if(valueFormula.isEmpty())
                        valueFormula = new EnumMap<>(CalculationLevel.class);
                    // put returns the formula already stored for the level, which identifies a
                    // duplicate.
                    if(valueFormula.put(valueForm.getFirst(), valueForm.getSecond()) != null)
                        throw XML.newSchemaException(sr, "duplicate value formula with level '%s'",
                                                            valueForm.getFirst().toOBXString());
                    break;

                case "ppLineTag":

                    if(tagList.isEmpty())
                        tagList = new ArrayList<>(2);

                    final String val = XML.getAttribute(sr, "value", XML.unicodeIdentifierParser());
                    tagList.add(val);
                    XML.skipElement(sr);
                    break;

                default:
                    // Unknown child elements are skipped.
                    XML.skipElement(sr);

            }

        /*
         * Automatically inserted conditions must not be editable.
         */
        if(insertMode == LineInsertMode.Auto
                && condType != null && condType.getEditMode() != ConditionEditMode.Never)
            condType = replaceConditionType(reader, condType.resetEditability());

        /*
         * Create and validate the line and add it to the specified level.
         */
        final PricingProcedureLine line;
        line = new PricingProcedureLine(level, counter, lineType, insertMode, maxInsert, condType, subtType,
                                            displName, refLevel, refTo, printCtrl, valueFormula, ndiscMode,
                                            tagList);

        // Only rules local to this line are checked here. checkSubtotalLine inspects other lines
        // and is not called during reading.
        final String errorMessage = line.validate();

        if(!errorMessage.isEmpty())
            throw XML.newSchemaException(sr, errorMessage);

        else
            try { level.addLine(line); }
            catch(final InvalidPricingProcedureDataException e) {
                throw XML.newSchemaException(sr, e.getMessage());
            }

    }

    //
    //  P R I V A T E   M E T H O D S
    //

    /**
     * Helper method for 'checkSubtotalLine()'. Checks that the adjustment line
     * of the specified subtotal type has the properties required of an adjustment
     * line and determines the condition sets related to the adjustment.
     *
     * @param type - the subtotal type of this line
     *
     * @return  "" if the adjustment line has all properties required; a
     *              non-empty string describing the problem otherwise
     */
    private String checkSubtotalAdjustmentLine(final SubtotalType type) {

        assert type == m_subtType && type.isAdjustable();

        final boolean isMargin = type.isMargin();
        final String tag = type.getAdjustmentConditionType();

        /*
         * A subtotal line (other than a margin line) with a reference range
         * cannot be adjusted.
         */
        if(!isMargin && m_refRange != null)
            return "subtotal with reference range cannot be adjusted";

        /*
         * Check that the adjustment line exists and has an allowed insert mode.
         */
        final PricingProcedureLine line = m_level.getPricingProcedure().getConditionLines()
                .get(tag);

        if(line == null)
            return "adjustment line with tag '" + tag + "' not found";

        final LineKey lineKey = line.getKey();

        final LineInsertMode insertMode = line.getInsertMode();

        // Automatically inserted lines cannot serve as adjustment lines.
        if(insertMode != LineInsertMode.Always
                && insertMode != LineInsertMode.Manual)
            return "insert mode of adjustment line " + lineKey + " must be 'always' or 'manual'";

        /*
         * The adjustment line must be a price condition or price modifier.
         */
        final ConditionType condType = line.getConditionType();

        final ConditionClass condClass = condType.getConditionClass();

        if(condClass != ConditionClass.PriceModifier
                && condClass != ConditionClass.Price)
            return "adjustment line " + lineKey + " is neither a price nor a price modifier condition";

        /*
         * Further requirements:
         *
         *  - No rounding calculation rule.
         *  - Always editable.
         *  - Calculation rule editable unless it is immutable.
         *  - Amount and value editable.
         *  - No group condition.
         *
         */
        if(condType.getCalculationRule() == CalculationRule.Rounding)
            return "adjustment condition at line " + lineKey + " must not use calculation rule 'rounding'";

        final ConditionEditMode editMode = condType.getEditMode();

        if(editMode != ConditionEditMode.Manual
                && editMode != ConditionEditMode.ManualWithDefault)
            return "adjustment condition at line " + lineKey + " must always be editable";

        else {

            if(!condType.isCalculationRuleImmutable()
                    && !condType.isCalculationRuleEditable())
                return "calculation rule of adjustment condition at line " + lineKey + " must be editable"
                            + " if the condition is allowed to have different calculation rules";

        }

        if(!condType.isAmountEditable())
            return "amount of adjustment condition at line " + lineKey + " must be editable";

        if(!condType.isValueEditable())
            return "value of adjustment condition at line " + lineKey + " must be editable";

        if(condType.isGroupCondition())
            return "adjustment condition at line " + lineKey + " must not be a group condition";

        /*
         * The reference value of a margin line must not depend on the adjustment line,
         * as this would cause a cyclic dependency.
         */
        if(isMargin) {

            // Margin lines check their reference against the adjustment line. All other subtotals
            // need the adjustment line in a level with a parent level.
            if(referenceValueDependsOn(line))
                return "reference value of margin line must not depend on adjustment line";

        }
        else if(line.getLevel().getParentLevel() == null)
            return "level of adjustment line " + lineKey + " must have parent level";

        /*
         * Traverse the lines preceding this line (or the last line of its reference
         * level) back to the adjustment line, collecting the condition lines in between.
         */
        final List<PricingProcedureLine> preventingResets = new ArrayList<>();
        boolean foundAdjustLine = false;

        // Walks backwards via getParentLine, which stops at a calculation break or at the first
        // line of a level without a parent. Condition lines strictly between the start line and
        // the adjustment line are collected.
        for(PricingProcedureLine cb = getFirstInverseCalculationLine();
                cb != null;
                cb = cb.getParentLine())

            if(cb == line) {

                foundAdjustLine = true;
                break;

            }
            else if(cb.isCondition())
                preventingResets.add(cb);

        // The error text depends on where the walk started: at the reference level for a
        // non-margin line with a reference level, otherwise at this line's parent.
        if(!foundAdjustLine) {

            if(!isMargin && m_refLevel != -1)
                return "reference value of " + describeLine(isMargin) + " does not depend on adjustment line " + lineKey;

            else
                return "adjustment line " + lineKey + " is not an ancestor of " + describeLine(isMargin);

        }

        // In a manual condition level, the lines preceding the adjustment line
        // within its level are collected as well.
        final PricingProcedureLevel otherLevel = line.getLevel();

        if(otherLevel.isManualConditionLevel()) {

            PricingProcedureLine next = line.getParentLine();

            while(next != null && next.getLevel() == otherLevel) {

                // read requires every line of a manual condition level to be manual, and validate
                // allows only condition lines to be manual. So every line before the adjustment
                // line in that level is a condition.
                assert next.isCondition();
                preventingResets.add(next);
                next = next.getParentLine();

            }
        }

        final SortedArraySet<String> hdrCondsDepOnAdjust = new SortedArraySet<>();
        // This is computed before the loop because the resettability of each collected condition
        // depends on it.
        final Set<String> condsNotToReset = getConditionsNotToResetBySubtotalAdjustment(line);

        for(final PricingProcedureLine cb : preventingResets) {

            final ConditionType cbType = cb.getConditionType();
            final String name = cbType.getName();
            final boolean isHeader = cbType.isHeaderCondition();

            if(!isHeader && cbType.isGroupCondition())
                return "group conditions (" + cbType.getName() + ") are not allowed between"
                            + " adjustment line and " + describeLine(isMargin);

            // rounding conditions are not subject to the following restrictions
            if(cbType.getCalculationRule() == CalculationRule.Rounding)
                continue;

            final boolean resettable = cbType.isResetBySubtotalAdjustment()
                                                && !condsNotToReset.contains(name);

            boolean dependsOnAdjustLine = false;

            if(cbType.getConditionClass() == ConditionClass.Price) {

                if(!resettable)
                    return "non-resettable price conditions (" + name + ") are not allowed between"
                                + " adjustment line and " + describeLine(isMargin);

                else
                    dependsOnAdjustLine = true;

            }

            if(cbType.getScaleBaseType() != ScaleBaseType.None) {

                if(!resettable)
                    return "non-resettable conditions (" + name + ") using a price scale are not allowed"
                                + " between adjustment line and " + describeLine(isMargin);

                else
                    dependsOnAdjustLine = true;

            }

            if(!isHeader) {

                /*
                 * A condition whose calculation rule is or may be 'percent' and whose
                 * reference value depends on the adjustment line must be resettable.
                 */
                if(cbType.getAllowedCalculationRules().test(CalculationRule.Percent)
                        && cb.hasReferenceValue()
                        && cb.referenceValueDependsOn(line)) {

                    if(!resettable)
                        return "condition (" + name + ") with reference value depending on adjustment"
                                    + " line must be resettable if calculation rule is or may be 'percent'";

                    else
                        dependsOnAdjustLine = true;

                }
            }
            else if(!cb.hasReferenceValue()) {

                if(cbType.getAllowedCalculationRules().test(CalculationRule.FixedAmount)) {

                    if(!resettable)
                        return "header condition (" + name + ") without reference value must be"
                                    + " resettable if calculation rule is or may be 'fixed amount'";

                    else
                        dependsOnAdjustLine = true;

                }
            }
            else if(cb.referenceValueDependsOn(line)) {

                if(!resettable)
                    return "header condition (" + name + ") with reference value depending on"
                                + " adjustment line must be resettable unless calculation rule"
                                + " is 'rounding'";

                else
                    dependsOnAdjustLine = true;

            }

            // Only header conditions are stored. Item conditions that depend on the adjustment
            // line only take part in the checks above.
            if(isHeader && dependsOnAdjustLine)
                hdrCondsDepOnAdjust.add(name);

        }

        /*
         * Store the condition types the adjustable subtotal depends on, the header
         * conditions depending on the adjustment line and the conditions that must
         * not be reset by the adjustment.
         */
        m_condsAffectingAdjSubt = Immutable.copySet(getDependeeConditionTypes());
        m_hdrCondsPrevItemSubtAdj = Immutable.copySet(hdrCondsDepOnAdjust);
        m_condsNotToReset = Immutable.copySet(condsNotToReset);

        // No error found
        return "";

    }

    /**
     * Returns true if the reference value of this line depends on the
     * specified line.
     */
    private boolean referenceValueDependsOn(final PricingProcedureLine other) {

        // This is true only if the dependency walk reaches other.
        return getDependees(DepKind.REFERENCE, other).contains(other);

    }

    /**
     * Determines the names of the condition types that must not be reset by an
     * adjustment of this subtotal via the specified adjustment line: conditions
     * preceding the adjustment line (or sharing its level or occurrences) that
     * the adjustment depends on and whose adjustment mode is not 'do nothing'.
     */
    private Set<String> getConditionsNotToResetBySubtotalAdjustment(final PricingProcedureLine adjustLine) {

        final boolean isMargin = m_subtType.isMargin();

        Set<PricingProcedureLine> dependees;
        // A margin line starts from its own reference dependees; other subtotals start empty.
        dependees = isMargin ? getDependees(DepKind.REFERENCE, null) : Immutable.emptySet();

        final ConditionType adjustCondType = adjustLine.getConditionType();
        final PricingProcedureLevel adjustLevel = adjustLine.getLevel();

        boolean addReferenceDependees = false;
        boolean addLevelLines = false;
        final boolean addParentDependees = !isMargin;

        // The base of the adjustment condition matters only if it may use the 'percent' rule. With
        // a reference value, its reference dependees count; otherwise the lines of its own level
        // count.
        if(adjustCondType.getAllowedCalculationRules().test(CalculationRule.Percent)) {

            if(adjustLine.hasReferenceValue())
                addReferenceDependees = true;
            else
                addLevelLines = true;

        }

        // dependees is either the immutable empty set or a key view returned by getDependees. Both
        // reject additions, so it is copied into a mutable identity set before anything is added.
        if(addReferenceDependees || addLevelLines || addParentDependees)
            dependees = new IdentityHashSet<>(dependees);

        if(addReferenceDependees)
            dependees.addAll(adjustLine.getDependees(DepKind.REFERENCE, null));

        if(addLevelLines) {

            final Iterator<PricingProcedureLine> it = adjustLevel.getLines().iterator();
            // The level contains adjustLine, so it is non-empty and the first next() succeeds.
            PricingProcedureLine currLine = it.next();
            dependees.addAll(currLine.getDependees(DepKind.PARENT, null));

            // Lines before the adjustment line are added, and the adjustment line itself only if
            // it may occur more than once. In a manual condition level the loop goes past it and
            // adds the remaining lines too.
            do {

                if(currLine != adjustLine)
                    dependees.add(currLine);

                else {

                    if(adjustLine.getMaxOccurs() > 1)
                        dependees.add(adjustLine);

                    if(!adjustLevel.isManualConditionLevel())
                        break;

                }

            }
            while((currLine = it.hasNext() ? it.next() : null) != null);

        }

        // Non-margin subtotals depend on the chain before the adjustment level. This is skipped
        // when addLevelLines already added the same dependees of the first line.
        if(addParentDependees && !addLevelLines)
            dependees.addAll(adjustLevel.firstLine().getDependees(DepKind.PARENT, null));

        /*
         * Collect the lines preceding the adjustment line, plus the lines of its level
         * if that is a manual condition level, or the adjustment line itself if it may
         * occur more than once.
         */
        final Set<PricingProcedureLine> precedingLines = new IdentityHashSet<>();
        PricingProcedureLine prevLine = adjustLine;

        while((prevLine = prevLine.getParentLine()) != null)
            precedingLines.add(prevLine);

        if(adjustLevel.isManualConditionLevel())
            precedingLines.addAll(adjustLevel.getLines());

        else if(adjustLine.getMaxOccurs() > 1)
            precedingLines.add(adjustLine);

        final Set<String> notToReset = new HashSet<>();

        // Only dependees that precede the adjustment line, share its manual condition level or are
        // the multi-occurring adjustment line itself are kept, and only if their adjustment mode
        // is not 'DoNothing'.
        for(final PricingProcedureLine cb : dependees) {

            if(precedingLines.contains(cb)) {

                final ConditionType cbType = cb.getConditionType();

                if(cbType != null && cbType.getAdjustmentMode() != AdjustmentMode.DoNothing)
                    notToReset.add(cbType.getName());

            }
        }

        return notToReset;

    }

    private Set<String> getDependeeConditionTypes() {

        final Flags<DepKind> kind;

        // Non-margin lines with a reference range get PARENT here, but checkSubtotalAdjustmentLine
        // rejects adjustable ones before calling this.
        if(m_subtType.isMargin())
            kind = DepKind.PARENT_AND_REFERENCE;

        else
            kind = m_refLevel != -1 ? DepKind.REFERENCE : DepKind.PARENT;

        final Set<PricingProcedureLine> dependees;
        dependees = getDependees(kind, null);

        final Set<String> condTypes = new HashSet<>(dependees.size());

        for(final PricingProcedureLine line : dependees) {

            final ConditionType condType = line.getConditionType();

            // only condition lines contribute a condition type
            if(condType != null)
                condTypes.add(condType.getName());

        }

        return condTypes;

    }

    /**
     * Returns the set of lines this line depends on via the specified kinds of
     * dependency (transitively). If {@code endLine} is encountered, a set containing
     * just that line is returned.
     */
    private Set<PricingProcedureLine> getDependees(final Flags<DepKind> kind, final PricingProcedureLine endLine) {

        final ArrayDeque<Dependee> dependeeQueue = new ArrayDeque<>();
        final Map<PricingProcedureLine, Flags<DepKind>> visitedMap;
        visitedMap = new IdentityHashMap<>();

        /*
         * Add the immediate dependencies of the current line which are of the
         * specified kind.
         */
        addDependeesTo(dependeeQueue, kind);

        /*
         * Process the remaining queue; each line is followed only along the kinds
         * of dependency not yet visited for it.
         */
        Dependee d;

        // Breadth-first walk over dependencies. A line may be reached several times along
        // different edges. Each time, only the dependency kinds not yet followed for it are
        // expanded, so every line is expanded at most once per kind and the walk ends even if the
        // dependency graph has cycles.
        while((d = dependeeQueue.poll()) != null) {

            final PricingProcedureLine currLine = d.line;

            // The walk returns the singleton as soon as endLine is dequeued, which is what
            // referenceValueDependsOn tests for. Without an endLine the whole visited set is
            // returned.
            if(currLine == endLine)
                return Immutable.singletonSet(currLine);

            // The edge decides how the walk continues from the reached line. Parent edges and
            // single-level reference edges are queued as outgoing, while members of a reference
            // range are not.
            final Flags<DepKind> currKind = getDependencyKind(currLine, d.outgoing);
            final Flags<DepKind> prevKind = visitedMap.getOrDefault(currLine, Flags.empty());
            // Example: a line first reached with PARENT expands only its parent edge. Reached
            // again with PARENT_AND_REFERENCE, only its reference edges are added. A third visit
            // adds nothing, but the line stays in the result.
            final Flags<DepKind> usedKind = currKind.andNot(prevKind);

            currLine.addDependeesTo(dependeeQueue, usedKind);
            visitedMap.put(currLine, prevKind.or(usedKind));

        }

        // The result is the key view of the identity map. It holds every line reached, and holds
        // the starting line only if a cycle leads back to it. The view accepts no additions, so
        // callers that extend it copy it first.
        return visitedMap.keySet();
    }

    private void addDependeesTo(final ArrayDeque<Dependee> dependeeQueue, final Flags<DepKind> kind) {

        if(kind.test(DepKind.Parent)) {

            final PricingProcedureLine parent = getParentLine();

            if(parent != null)
                dependeeQueue.add(new Dependee(parent, true));

        }

        final boolean anyReferenceValueDependees = kind.test(DepKind.Reference);

        if(anyReferenceValueDependees && hasReferenceValue()) {

            final PricingProcedure procedure = m_level.getPricingProcedure();

            if(m_refLevel != -1) {

                // A single referenced level is represented by its last line. validate requires
                // that level to exist and to hold a line guaranteed to exist, so lastLine is
                // non-null for a validated line.
                final PricingProcedureLine currLine = procedure.getLevel(m_refLevel).lastLine();
                assert currLine != null;

                dependeeQueue.add(new Dependee(currLine, true));

            }
            else {

                final ReferenceRange refRange = m_refRange;
                final LineType referencedLineType;
                // makeReferenceRange records whether the range holds any condition. If it does,
                // only the condition lines of the range are dependees; otherwise only its subtotal
                // lines.
                referencedLineType = refRange.hasCondition() ? LineType.Condition : LineType.Subtotal;

                for (final PricingProcedureLine currLine : procedure.getLines(refRange))
                    if (currLine.getLineType() == referencedLineType)
                        dependeeQueue.add(new Dependee(currLine, false));

            }
        }
    }

    /**
     * Returns the line from which the search for the adjustment line starts: the
     * last line of the reference level for a non-margin line with a reference level,
     * the parent line otherwise.
     */
    private PricingProcedureLine getFirstInverseCalculationLine() {
        // Non-margin lines with a single reference level start from that level's last line; all
        // others start from their parent line.
        return m_subtType.isMargin() || m_refLevel == -1 ? getParentLine() : m_level.getPricingProcedure().getLevel(m_refLevel).lastLine();
    }

    /**
     * Returns the line preceding this line (continuing with the last line of the
     * parent level for the first line of a level), or null if there is none or
     * it is a calculation break.
     */
    private PricingProcedureLine getParentLine() {

        final PricingProcedureLevel level = m_level;

        List<PricingProcedureLine> currLevelLines = level.getLines();
        // This line must be in its level's line list.
        int idx = currLevelLines.indexOf(this);

        if(idx == 0) {

            final PricingProcedureLevel parentLevel = level.getParentLevel();

            if(parentLevel == null)
                return null;

            currLevelLines = parentLevel.getLines();
            // Setting idx to the size makes the lookup below return the last line of the parent
            // level.
            idx = currLevelLines.size();

        }

        final PricingProcedureLine parent = currLevelLines.get(idx - 1);
        // A calculation break ends the chain of parent lines.
        return parent.getLineType() == LineType.CalculationBreak ? null : parent;

    }

    private String describeLine(final boolean isMargin) {

        return (isMargin ? "margin line" : "subtotal line") + m_key;

    }

    //
    //  P R I V A T E   S T A T I C   M E T H O D S
    //

    private static ReferenceRange makeReferenceRange(final PricingProcedure procedure,
                                                     final int refLevel, final int refTo) {

        boolean hasCondition = false;

        for(final PricingProcedureLine line : procedure.getLines(new LevelRange(refLevel, refTo)))
            if(line.isCondition()) {

                hasCondition = true;
                break;

            }

        return new ReferenceRange(refLevel, refTo, hasCondition);

    }

    private static ConditionType replaceConditionType(final CalculationReader reader,
                                                      final ConditionType newCondType)
                                                                    throws XMLSchemaException {

        // The new condition type is validated before it is handed to the reader, so an invalid
        // replacement is never registered.
        final String otherReason = newCondType.validate(null, true);

        if(!otherReason.isEmpty())
            throw XML.newSchemaException(reader.getStreamReader(), otherReason);

        // Later lookups through the reader see the replacement.
        reader.replaceConditionType(newCondType);
        return newCondType;

    }

    private static Flags<DepKind> getDependencyKind(final PricingProcedureLine line,
                                               final boolean outgoing) {

        final ConditionType condType;
        condType = line.getConditionType();

        if(condType == null) {

            // For a line without a condition type reached along an outgoing edge, only its parent
            // chain is followed. Reached as a range member, a margin line depends on both parent
            // and reference, and other subtotals on their reference if they have one, otherwise on
            // their parent.
            if(outgoing)
                return DepKind.PARENT;

            else if(line.isMargin())
                return DepKind.PARENT_AND_REFERENCE;

            else
                return line.hasReferenceValue() ? DepKind.REFERENCE : DepKind.PARENT;

        }

        // A condition reached along an outgoing edge passes on both kinds of dependency.
        if(outgoing)
            return DepKind.PARENT_AND_REFERENCE;

        // conditions depend on their base only via a monetary base or a value scale
        else if(condType.getAllowedCalculationRules().test(CalculationRule.WITH_MONETARY_BASE)
                    || condType.getScaleBaseType() == ScaleBaseType.Value)
            return line.hasReferenceValue() ? DepKind.REFERENCE : DepKind.PARENT;

        else
            return Flags.empty();

    }

    private static void writeValueFormula(final IXMLWriter os, final CalculationLevel calcLevel,
                                          final Formula formula) throws IOException {

        // A null formula writes no element.
        if(formula != null) {

            os.startElement("valueFormula", ElementFormat.SingleLine);
            os.attribute("level", calcLevel.toOBXString());

            final Digest signature = formula.getSignature();

            if(signature != null)
                os.attribute("signature", signature.toBase64());

            os.characters(formula.getCode());
            os.endElement();

        }
    }

    private static Pair<CalculationLevel, Formula> readFormula(final XMLStreamReader sr)
                                                    throws XMLStreamException, XMLSchemaException {

        final CalculationLevel calcLevel = XML.getAttribute(sr, "level", CalculationLevel.parser());

        // 'ConditionGroup' is reported as an invalid value for the formula level.
        if(calcLevel == CalculationLevel.ConditionGroup)
            XML.invalidAttributeValue(sr, "level", calcLevel.toOBXString());

        final Digest signature = XML.getAttribute(sr, "signature", XML.base64Parser(), null);
        // The element text is split into formula lines at each '\n'.
        final ImmutableList<String> lines = Immutable.wrap(Strings.gSplit(XML.readElementText(sr), '\n'));

        try {

            return new Pair<>(calcLevel, new Formula(lines, signature));

        }
        catch(final CharacterCodingException e) {
            // The coding error is rethrown with the reader's location.
            throw new XMLStreamException("formula contains invalid character coding",
                                         sr.getLocation(), e);
        }
        catch(final InvalidSignatureException e) {
            throw XML.newSchemaException(sr, e, "signature for formula is invalid");
        }
    }

    //
    //  N E S T E D   C L A S S E S   A N D   I N T E R F A C E S
    //

    /** Kinds of dependency of a pricing procedure line on its parent line or its reference(s). */
    private enum DepKind implements Flag<DepKind> {
        Parent, Reference;

        final static Flags<DepKind> PARENT = Parent.flags();
        final static Flags<DepKind> REFERENCE = Reference.flags();
        final static Flags<DepKind> PARENT_AND_REFERENCE = new Flags<>(Parent, Reference);

        /**
         * This gives Parent the value 1 and Reference the value 2, so PARENT_AND_REFERENCE
         * combines to 3.
         */
        private final int m_value = 1 << this.ordinal();
        private final Flags<DepKind> m_flags = new Flags<>(this);

        /** Returns the value of this dependency kind. */
        public int value() { return m_value; }
        /** Returns a singleton set containing just this flag. */
        public Flags<DepKind> flags() { return m_flags; }

    }

    /** A line queued during dependency tracing. */
    private record Dependee(PricingProcedureLine line, boolean outgoing) {}

    //
    //  P R I V A T E   F I E L D   M E M B E R S
    //

    /** This line's pricing procedure level. */
    private final PricingProcedureLevel  m_level;
    /** This line's key. */
    private final LineKey                m_key;
    /** This line's line type. */
    private final LineType               m_lineType;
    /** This line's insert mode. */
    private final LineInsertMode         m_insertMode;
    /** The maximum number of occurrences of this line
     * (1000 if this line has a multi-result condition). */
    private final int                    m_maxOccurs;
    /** This line's condition type. May be null. */
    private final ConditionType          m_condType;
    /** This line's subtotal type. Null unless this line is a subtotal line,
     * for which it defaults to the default subtotal type. */
    private final SubtotalType           m_subtType;
    /** This line's display name. */
    private final TrStrSet               m_displName;
    /** The level referenced by this line, or -1 if this line does not
     * reference a single level. */
    private final int                    m_refLevel;
    /** This line's reference range. Null if this line has no reference range. */
    private final ReferenceRange         m_refRange;
    /** This line's print control of this line. */
    private final PrintControl           m_printCtrl;
    /** A (possibly empty) map containing the custom value formulas of this line
     * per calculation level. */
    private final ImmutableMap<CalculationLevel, Formula> m_valueFormula;
    /** The non-discountable mode of this line. */
    private final NonDiscountableMode    m_ndiscMode;
    /** This line's tags. */
    private final ImmutableList<String>  m_tags;

    //  E X T E R N A L   S E T T I N G S
    //
    // Settings that are determined when checking the subtotal line.
    // See 'checkSubtotalLine()'.
    //
    /** The names of the condition types the adjustable subtotal depends on. */
    private ImmutableSet<String>  m_condsAffectingAdjSubt = Immutable.emptySet();
    /** The names of the header condition types between the adjustment line
     * and this line that depend on the adjustment line. */
    private ImmutableSet<String>  m_hdrCondsPrevItemSubtAdj = Immutable.emptySet();
    /** The names of the condition types that must not be reset by
     * subtotal adjustment. */
    private ImmutableSet<String>  m_condsNotToReset = Immutable.emptySet();

}
