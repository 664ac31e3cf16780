package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.IConditionRecord;
import egr.eai.util.xml.AbstractXMLWriter;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.generic.Flags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper class to write a document calculation to XML.
 */
final class CalculationWriter extends AbstractXMLWriter
{
    private final DocumentCalculation m_docCalc;
    private final ArrayList<ItemCalculation> m_itemCalcs;
    private final ArrayList<ConditionGroup> m_condGroups;
    private final IdentityHashMap<IConditionRecord,Integer> m_condRecIds;
    private final IdentityHashMap<ConditionGroup,Integer> m_condGroupIds;

    /**
     * Creates an instance.
     *
     * @param writer the XML writer
     * @param docCalc the document calculation to write
     */
    CalculationWriter(IXMLWriter writer, DocumentCalculation docCalc)
    {
        super(writer);
        m_docCalc = docCalc;
        m_itemCalcs = new ArrayList<ItemCalculation>(m_docCalc.getItemCalculations());
        // Item calculations are sorted by identifier and condition groups by group key. This makes
        // the output order, and therefore the assigned record and group identifiers, independent
        // of the source collection order.
        Collections.sort(m_itemCalcs, (o1,o2) -> o1.getIdentifier().compareTo(o2.getIdentifier()));
        m_condGroups = new ArrayList<ConditionGroup>(m_docCalc.getConditionGroups());
        Collections.sort(m_condGroups, (o1,o2) -> o1.getGroupKey().compareTo(o2.getGroupKey()));
        m_condRecIds = new IdentityHashMap<IConditionRecord, Integer>();
        m_condGroupIds = new IdentityHashMap<ConditionGroup, Integer>();
    }

    /**
     * Writes the document calculation.
     */
    void write() throws IOException
    {
        // collectConditionData may drop MutableCalcRule. An empty feature set is written as plain
        // "docCalculation", and any other set as "docCalculation.2" with a usedFeatures attribute.
        Flags<Feature> features = m_docCalc.getPricingProcedure().getUsedFeatures();
        features = collectConditionData(features);

        if (features.isEmpty())
            startElement("docCalculation", ElementFormat.MultiLine);
        else
        {
            startElement("docCalculation.2", ElementFormat.MultiLine);
            attribute("usedFeatures", Feature.formatFeatureSet(features));
        }

        attribute("currency", m_docCalc.getDocumentCurrency().getCurrencyCode());
        writePricingProcedure();
        // Order matters here. Record identifiers already exist from collectConditionData, but
        // group identifiers are assigned only while the groups are written. Calculation lines and
        // item calculations must therefore come after writeConditionGroups for group lookups to
        // succeed.
        writeConditionRecords();
        writeConditionGroups();
        writeDocumentCalculationLines();
        writeItemCalculations();
        endElement();
    }

    /**
     * Gets the identifier of the specified condition record.
     *
     * @param condRec the condition record
     * @return the identifier of <i>condRec</i>
     */
    int getConditionRecordIdentifier(IConditionRecord condRec)
    {
        Integer id = m_condRecIds.get(condRec);
        // Only records referenced by some item condition are registered, so asking for any other
        // record throws.
        if (id == null)
            throw new IllegalArgumentException("condRec: not registered");
        return id;
    }

    /**
     * Gets the identifier of the specified condition group.
     *
     * @param condGroup the condition group
     * @return the identifier of <i>condGroup</i>
     */
    int getConditionGroupIdentifier(ConditionGroup condGroup)
    {
        Integer id = m_condGroupIds.get(condGroup);
        // Throws until writeConditionGroups has registered the group.
        if (id == null)
            throw new IllegalArgumentException("condGroup: not registered");
        return id;
    }

    /**
     * Collects the condition records with their identifiers and tests if all
     * not immutable condition groups and item conditions have the same
     * calculation rule as its underlying condition type.
     *
     * @param usedFeatures the features used by pricing procedure of the document calculation
     * @return possibly modified features of the pricing procedure
     */
    private Flags<Feature> collectConditionData(Flags<Feature> usedFeatures)
    {
        // MutableCalcRule is dropped only if every non-group item condition and every condition
        // group with a mutable rule still uses its type's rule. One deviation keeps the feature.
        // After that, rule checks stop but record collection continues.
        boolean ok = usedFeatures.test(Feature.MutableCalcRule);
        for (ItemCalculation itemCalc : m_itemCalcs)
        {
            for (Iterator<ItemCalculationLine> it = itemCalc.getLineIterator(); it.hasNext();)
            {
                ItemCalculationLine calcLine = it.next();
                if (calcLine instanceof ItemCondition)
                {
                    ItemCondition cond = (ItemCondition)calcLine;

                    IConditionRecord condRec = cond.getConditionRecord();
                    if (condRec != null && !m_condRecIds.containsKey(condRec))
                        m_condRecIds.put(condRec, m_condRecIds.size());

                    if (ok)
                    {
                        ConditionType condType = cond.getConditionType();
                        if (!condType.isCalculationRuleImmutable())
                            if (!condType.isGroupCondition() && cond.getCalculationRule() != condType.getCalculationRule())
                                ok = false;
                    }
                }
            }
        }
        if (ok)
            for (ConditionGroup condGroup : m_condGroups)
            {
                ConditionType condType = condGroup.getConditionType();
                if (!condType.isCalculationRuleImmutable())
                    if (condGroup.getCalculationRule() != condType.getCalculationRule())
                    {
                        ok = false;
                        break;
                    }
            }
        if (ok)
            usedFeatures = usedFeatures.reset(Feature.MutableCalcRule);
        return usedFeatures;
    }

    /**
     * Writes the pricing procedure.
     */
    private void writePricingProcedure() throws IOException
    {
        m_docCalc.getPricingProcedure().write(this);
    }

    /**
     * Writes the condition records.
     */
    private void writeConditionRecords() throws IOException
    {
        startElement("condRecords", ElementFormat.MultiLine);
        ArrayList<Map.Entry<IConditionRecord,Integer>> entries = new ArrayList<Map.Entry<IConditionRecord,Integer>>(m_condRecIds.entrySet());
        // Records are written in identifier order 0, 1, 2 and so on, so the position in the file
        // matches the identifier.
        entries.sort((e1,e2) -> Integer.compare(e1.getValue(), e2.getValue()));
        for (Map.Entry<IConditionRecord,Integer> entry : entries)
            ConditionRecord.write(this, entry.getKey());
        endElement();
    }

    /**
     * Writes the condition groups.
     */
    private void writeConditionGroups() throws IOException
    {
        startElement("condGroups", ElementFormat.MultiLine);
        for (ConditionGroup condGroup : m_condGroups)
        {
            // The identifier equals the group's position in the key-sorted list and is assigned
            // just before the group is written.
            m_condGroupIds.put(condGroup, m_condGroupIds.size());
            condGroup.write(this);
        }
        endElement();
    }

    /**
     * Writes the document calculation lines.
     */
    private void writeDocumentCalculationLines() throws IOException
    {
        startElement("calcLines", ElementFormat.MultiLine);
        for (Iterator<AggregateCalculationLine> it = m_docCalc.getLineIterator(); it.hasNext();)
            it.next().write(this);
        endElement();
    }

    /**
     * Writes the item calculations.
     */
    private void writeItemCalculations() throws IOException
    {
        startElement("itemCalculations", ElementFormat.MultiLine);
        for (ItemCalculation itemCalc : m_itemCalcs)
            itemCalc.write(this);
        endElement();
    }
}
