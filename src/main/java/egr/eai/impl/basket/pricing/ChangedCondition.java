package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.LineKey;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Class to support reading and writing manual condition data.
 */
final class ChangedCondition extends ConditionChange
{
    /**
     * Creates an instance.
     *
     * @param cond the condition with changed manual condition data
     */
    ChangedCondition(ItemCondition cond)
    {
        super(cond);
    }

    /**
     * Creates an instance.
     *
     * @param reader XML stream reader
     */
    ChangedCondition(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException
    {
        super(reader);
    }

    @Override
    void apply(ILogger logger, IItemCalculation itemCalc)
    {
        // getLineKey has already logged the failure; nothing is applied.
        LineKey lineKey = getLineKey(logger, itemCalc);
        if (lineKey == null)
            return;

        setManualConditionData(logger, itemCalc, lineKey);
    }

    @Override
    protected String getElementTag()
    {
        // This tag is what write() emits for a change of this kind.
        return "changedCondition";
    }
}
