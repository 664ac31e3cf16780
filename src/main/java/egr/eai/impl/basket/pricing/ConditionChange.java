/*
 * Holds manual data for one condition line of an item calculation, namely the calculation rule,
 * amount, quantity relation and display name, keyed by condition type name, level and counter. An
 * instance is built from an item condition, from a pricing procedure line that carries no manual
 * data, or read from XML. It is written back through write(), with the element tag chosen by the
 * subclass. A subclass's apply() first resolves the line with getLineKey() and then calls
 * setManualConditionData(), as ChangedCondition does.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.IConditionType;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.IItemCondition;
import egr.eai.basket.pricing.IPricingProcedure;
import egr.eai.basket.pricing.IPricingProcedureLine;
import egr.eai.basket.pricing.LineKey;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.types.Quantity;
import egr.eai.types.Value;
import egr.eai.util.TrStrSet;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Class to support reading and writing manual condition data.
 */
/*package*/ abstract class ConditionChange
{
    /**
     * The condition type name, level and counter identify the target line. Each of the four manual
     * fields may be null, which means there is nothing to write or apply for it.
     */
    private final String m_condType;
    private final int m_level;
    private final int m_counter;
    private final CalculationRule m_manualCalcRule;
    private final Value m_manualAmount;
    private final Quantity m_manualQtyRel;
    private final TrStrSet m_displName;

    //- STRUCTORS

    /**
     * Creates an instance.
     *
     * @param item the item condition with changed manual condition data
     */
    protected ConditionChange(ItemCondition item)
    {
        // Copies the line's level and counter together with its current manual data, so that
        // writing the instance records what was set on the condition.
        LineKey key = item.getLineKey();
        m_condType = item.getConditionType().getName();
        m_level = key.getLevel();
        m_counter = key.getCounter();

        ItemCondition.ManualData data = item.getManualConditionData();
        m_manualCalcRule = data.calcRule();
        m_manualAmount = data.amount();
        m_manualQtyRel = data.qtyRel();
        m_displName = item.getItemDisplayName();
    }


    /**
     * Creates an instance.
     *
     * @param line the line of the pricing procedure with condition type
     */
    protected ConditionChange(PricingProcedureLine line)
    {
        LineKey key = line.getKey();
        m_condType = line.getConditionType().getName();
        m_level = key.getLevel();
        m_counter = key.getCounter();
        // No manual data: write() emits only the identity attributes, and setManualConditionData()
        // returns without changing anything.
        m_manualCalcRule = null;
        m_manualAmount = null;
        m_manualQtyRel = null;
        m_displName = null;
    }

    /**
     * Creates an instance.
     *
     * @param reader XML stream reader
     */
    protected ConditionChange(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException
    {
        m_condType = XML.getAttribute(reader, "condType", XML.unicodeIdentifierParser());
        m_level = XML.getIntegerAttribute(reader, "level");
        m_counter = XML.getIntegerAttribute(reader, "counter");
        // manualCalcRule is optional and defaults to null. condType, level and counter are
        // required.
        m_manualCalcRule = XML.getAttribute(reader, "manualCalcRule", CalculationRule.parser(), null);
        // Allowed ranges are level 1..999 and counter 0..999. For example, level="0" or
        // counter="1000" raises a schema exception before any child element is read.
        if (!(m_level >= 1 && m_level <= 999))
            throw XML.newSchemaException(reader, "value of attribute 'level' is out of range");
        if (!(m_counter >= 0 && m_counter <= 999))
            throw XML.newSchemaException(reader, "value of attribute 'counter' is out of range");

        Value manualAmount = null;
        Quantity manualQtyRel = null;
        TrStrSet displName = null;
        String localName;
        // Child elements are read until the end of this element. Unknown children are skipped. A
        // repeated manualAmount or manualQtyRel overwrites the earlier one, while each "name"
        // element is read into the same TrStrSet.
        while ((localName = XML.readNextStartElementTag(reader)) != null)
        {
            switch (localName)
            {
            case "manualAmount":
                manualAmount = Value.read(reader);
                break;
            case "manualQtyRel":
                manualQtyRel = Quantity.read(reader);
                break;
            case "name":
                if (displName == null)
                    displName = new TrStrSet();
                displName.read(reader);
                break;
            default:
                XML.skipElement(reader);
                break;
            }
        }

        // The fields are final, so the values gathered in the loop are assigned once here.
        m_manualAmount = manualAmount;
        m_manualQtyRel = manualQtyRel;
        m_displName = displName;
    }

    final String getConditionTypeName()
    {
        return m_condType;
    }

    //- PACKAGE-PRIVATE METHODS

    final LineKey getLineKey(ILogger logger, IItemCalculation itemCalc)
    {
        LineKey lineKey = null;
        try
        {
            // The line is found by condition type name only. Its key is used only when its level
            // equals the stored level, and then it takes the stored counter. For example, a
            // procedure line at level 100 with a stored <100, 2> gives key <100, 2>. A stored
            // <110, 2> gives null and an error is logged.
            IPricingProcedure pricPrc = itemCalc.getPricingProcedure();
            IPricingProcedureLine prcLine = pricPrc.getLine(m_condType);
            if (prcLine != null)
            {
                LineKey key = prcLine.getKey();
                if (key.getLevel() == m_level)
                {
                    try
                    {
                        lineKey = key.withCounter(m_counter);
                    }
                    catch (IllegalArgumentException ioex)
                    {
                        lineKey = null;
                    }
                }
            }

            if (lineKey == null)
            {
                logger.err("no condition %s (line <%d, %d>) in pricing procedure %s",
                        m_condType, m_level, m_counter,
                        pricPrc.getName());
                return null;
            }
        }
        catch (InvalidUnicodeIdentifierException uiex)
        {
            // The checked exception is turned into an AssertionError instead of being declared, so
            // callers see no checked exception from this lookup.
            throw new AssertionError(uiex);
        }

        return lineKey;
    }

    final void write(IXMLWriter writer) throws IOException
    {
        // The level and counter are always written. The optional parts appear only when they are
        // set, which lets the reading constructor restore the same nulls.
        writer.startElement(getElementTag(), ElementFormat.MultiLine);
        writer.attribute("condType", m_condType);
        writer.attribute("level", m_level);
        writer.attribute("counter", m_counter);
        if (m_manualCalcRule != null)
            writer.attribute("manualCalcRule", m_manualCalcRule.toOBXString());
        Value.writeIfValid(writer, "manualAmount", m_manualAmount);
        if (m_manualQtyRel != null)
            m_manualQtyRel.write(writer, "manualQtyRel");
        if (m_displName != null)
            m_displName.write(writer, "name");

        writer.endElement();
    }

    abstract protected String getElementTag();

    abstract void apply(ILogger logger, IItemCalculation itemCalc);

    //- PROTECTED METHODS

    protected final void setManualConditionData(ILogger logger, IItemCalculation itemCalc, LineKey lineKey)
    {
        // Precondition: lineKey must match this change's level and counter, as getLineKey()
        // returns it.
        assert lineKey.getLevel() == m_level && lineKey.getCounter() == m_counter;

        Object line = itemCalc.getLine(lineKey);
        if (line instanceof IItemCondition)
        {
            IItemCondition cond = (IItemCondition)line;
            IConditionType condType = cond.getConditionType();
            assert condType.getName().equals(m_condType);

            // An empty change is checked before the group test, so it returns quietly without an
            // info log.
            if (m_manualCalcRule == null && m_manualAmount == null && m_manualQtyRel == null && m_displName == null)
                return;

            // Group conditions never take manual data here. They are only logged.
            if (condType.isGroupCondition())
            {
                logger.infop("cannot set manual condition data for group condition %s (line %s)",
                        m_condType, lineKey);
                return;
            }

            try
            {
                // Each part is applied on its own. A part that is not editable is logged and
                // skipped while the others still apply. An exception thrown by a setter ends the
                // try block, so the parts after it are not applied and the error is logged.
                if (m_manualCalcRule != null)
                {
                    if (cond.isCalculationRuleEditable())
                        cond.setManualCalculationRule(m_manualCalcRule);
                    else
                        logger.infop("calculation rule of condition %s (line %s) is not editable",
                                m_condType, lineKey);
                }
                if (m_manualAmount != null)
                {
                    if (cond.isAmountEditable())
                        cond.setManualConditionAmount(m_manualAmount);
                    else
                        logger.infop("amount of condition %s (line %s) is not editable",
                                m_condType, lineKey);
                }
                if (m_manualQtyRel != null)
                {
                    if (cond.isQuantityRelationEditable())
                        cond.setManualQuantityRelation(m_manualQtyRel);
                    else
                        logger.infop("quantity relation of condition %s (line %s) is not editable",
                                m_condType, lineKey);
                }
                if (m_displName != null)
                {
                    // The display name is handed over as the map form of the TrStrSet.
                    if (cond.isDisplayNameEditable())
                        cond.setDisplayName(m_displName.toMap());
                    else
                        logger.infop("display name of condition %s (line %s) is not editable",
                                m_condType, lineKey);
                }
            }
            catch (ReadOnlyPropertyException | ArgumentException | OperationNotSupportedException ex)
            {
                logger.errp(ex, "failed to set manual condition data for condition %s (line %s)",
                        m_condType, lineKey);
            }
        }
        else
            logger.debug("not a condition line (%s, %s)", m_condType, lineKey);
    }
}
