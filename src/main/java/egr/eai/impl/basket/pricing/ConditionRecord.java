package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.IConditionRecord;
import egr.eai.basket.pricing.ScaleBaseType;
import egr.eai.basket.pricing.ScaleType;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Quantity;
import egr.eai.types.UnitOfMeasure;
import egr.eai.types.Value;
import egr.eai.util.TrStrSet;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.Pair;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An immutable pricing condition record, built by newInstance, newErrorRecord or read. The full
 * constructor asserts what read checks in the XML: the amount is null, Money or Percentage; bounds
 * and scale values have the amount's exact class; and a scale has items only with an amount and a
 * scale base type.
 */
final class ConditionRecord implements IConditionRecord
{
    /**
     * Creates and returns a condition record with given access key, amount, and quantity relation.
     * 
     * @param accessKey      access key (must not be {@code null})
     * @param amount         amount (must not be {@code null})
     * @param qtyRel         quantity relation (must not be {@code null})
     * @return               condition record (not {@code null})
     */
    static ConditionRecord newInstance(String accessKey, Value amount, Quantity qtyRel)
    {
        // Nothing beyond non-null is checked here. The record gets unbounded validity, no bounds
        // and no scale.
        assert accessKey != null;
        assert amount != null;
        assert qtyRel != null;
        
        return new ConditionRecord(accessKey, amount, qtyRel);
    }
    
    /**
     * Creates and returns an invalid condition record with given error message.
     * 
     * @param errMsg         error message (must not be {@code null})
     * @return               condition record (not {@code null})
     */
    static ConditionRecord newErrorRecord(String errMsg)
    {
        // The error text becomes the description in the default language, and the error message
        // set stays empty.
        return new ConditionRecord(errMsg);
    }
    
    /**
     * Writes condition record {@code record} to writer {@code writer}.
     * 
     * @param writer         writer (must not be {@code null})
     * @param record         condition record (must not be {@code null})
     * @throws IOException   if an I/O exception occurs
     */
    static void write(CalculationWriter writer, IConditionRecord record) throws IOException
    {
        // Write and read form a round trip. Every attribute left out here is restored by read's
        // default. Elements come in the order read requires, with <amount> ahead of the bounds and
        // the scale.
        writer.startElement("condRecord", ElementFormat.MultiLine);
        writer.attribute("id", writer.getConditionRecordIdentifier(record));
        
        // Clamping keeps written dates inside [MIN_DATE, MAX_DATE], because read rejects dates
        // outside that range. A date equal to a limit is left out, since read defaults a missing
        // validFrom to MIN_DATE and a missing validTo to MAX_DATE.
        LocalDate validFrom = clamp(record.getValidFrom());
        
        if (validFrom.compareTo(MIN_DATE) > 0)
        {
            writer.attribute("validFrom", validFrom.toString());
        }
        
        LocalDate validTo = clamp(record.getValidTo());
        
        if (validTo.compareTo(MAX_DATE) < 0)
        {
            writer.attribute("validTo", validTo.toString());
        }
        
        CalculationRule calcRule = record.getCalculationRule();
        
        if (calcRule != null)
        {
            writer.attribute("calcRule", calcRule.toOBXString());
        }
        
        ScaleBaseType scaleBaseType = record.getScaleBaseType();
        
        // Read requires scaleBaseType and scaleType to be either both None or both other than
        // None, so scaleType is written exactly when scaleBaseType is.
        if (scaleBaseType != ScaleBaseType.None)
        {
            writer.attribute("scaleBaseType", scaleBaseType.toOBXString());
            writer.attribute("scaleType", record.getScaleType().toOBXString());
        }
        
        String accessKey = record.getAccessKey();
        
        // An empty access key is left out, because read starts from an empty key.
        if (!accessKey.isEmpty())
        {
            writer.startElement("accessKey", ElementFormat.SingleLine);
            writer.characters(accessKey);
            writer.endElement();
        }
        
        writeMessageMap(writer, "description", record.getDescription());
        writeMessageMap(writer, "errorMessage", record.getErrorMessage());
        
        Value amount = record.getAmount();
        
        // This is called for a null amount too. Read turns an <amount> holding null into amount
        // type Value, and then rejects any bounds or scale that follow. For that reason those are
        // written only in the non-null branch below.
        Value.write(writer, "amount", amount);
        
        if (amount instanceof Money)
        {
            // Quantity relation is written for monetary amounts only.

            record.getQuantityRelation().writeIfValid(writer, "qtyRel");
        }
        
        // Bounds and scale must come after <amount>, because read checks the amount type when it
        // meets them.
        if (amount != null)
        {
            Value lowerBound = record.getLowerBound();
            
            // Classes are compared exactly, matching checkValueType on read.
            if (lowerBound != null && lowerBound.getClass() == amount.getClass())
            {
                // Lower bound is written only if it has the same type as the amount.
                
                Value.writeIfValid(writer, "lowerBound", lowerBound);
            }
            
            Value upperBound = record.getUpperBound();
            
            if (upperBound != null && upperBound.getClass() == amount.getClass())
            {
                // Upper bound is written only if it has the same type as the amount.
                
                Value.writeIfValid(writer, "upperBound", upperBound);
            }
            
            // A <scale> element is written for every scale base type except None, even when it has
            // no items. Read rejects <scale> when the base type is None.
            if (scaleBaseType != ScaleBaseType.None)
            {
                writer.startElement("scale", ElementFormat.MultiLine);
                
                for (Pair<? extends Value, Value> antd : record.getScale())
                {
                    writer.startElement("scaleItem", ElementFormat.MultiLine);

                    // Read parses the base as Money for scale base type Value and as Quantity for
                    // all other types, so its runtime type must fit scaleBaseType.
                    Value.write(writer, "scaleBase", antd.getFirst());
                    
                    Value value = antd.getSecond();
                    
                    // Scale values with a type other than the amount's type are not written.

                    if (value == null || value.getClass() == amount.getClass())
                    {
                        Value.write(writer, "scaleValue", value);
                    }

                    writer.endElement();
                }
                
                writer.endElement();
            }
        }
        
        writer.endElement();
    }
    
    /**
     * Reads a condition record from reader {@code reader} and registers it with the reader.
     * 
     * @param reader         reader (must not be {@code null})
     * @throws XMLStreamException if an XML stream reader exception occurs
     * @throws XMLSchemaException if the XML schema of an element is incorrect
     */
    static void read(CalculationReader reader) throws XMLStreamException, XMLSchemaException
    {
        // Attributes are read and checked first, then child elements in any order. Unknown
        // elements are skipped. For a repeated accessKey, qtyRel, bound or scale the last one
        // wins, but a second <amount> is rejected. The record is registered only once the whole
        // element has been parsed, so a schema exception registers nothing.
        XMLStreamReader xsr = reader.getStreamReader();
        
        assert xsr.isStartElement() && xsr.getLocalName().equals("condRecord");
        
        Integer id = XML.getIntegerAttribute(xsr, "id");
        LocalDate validFrom = XML.getAttribute(xsr, "validFrom", XML.localDateParser(), MIN_DATE);
        LocalDate validTo = XML.getAttribute(xsr, "validTo", XML.localDateParser(), MAX_DATE);
        CalculationRule calcRule = XML.getAttribute(xsr, "calcRule", CalculationRule.parser(), null);
        ScaleBaseType scaleBaseType = XML.getAttribute(xsr, "scaleBaseType", ScaleBaseType.parser(), ScaleBaseType.None);
        ScaleType scaleType = XML.getAttribute(xsr, "scaleType", ScaleType.parser(), ScaleType.None);
        
        // Ids must be non-negative and unique among the records registered with this reader.
        if (id.intValue() < 0)
        {
            throw XML.newSchemaException(xsr, "negative 'id'");
        }
        
        if (reader.getConditionRecord(id) != null)
        {
            throw XML.newSchemaException(xsr, "duplicate 'id'");
        }
        
        // Unlike write, read does not clamp: dates outside [MIN_DATE, MAX_DATE] are an error.
        if (validFrom.compareTo(MIN_DATE) < 0 || validFrom.compareTo(MAX_DATE) > 0)
        {
            throw XML.newSchemaException(xsr, "'validFrom' out of range");
        }
        
        if (validTo.compareTo(MIN_DATE) < 0 || validTo.compareTo(MAX_DATE) > 0)
        {
            throw XML.newSchemaException(xsr, "'validTo' out of range");
        }
        
        // Equal dates are allowed, which gives validity for a single day.
        if (validTo.compareTo(validFrom) < 0)
        {
            throw XML.newSchemaException(xsr, "'validTo' must not be less than 'validFrom'");
        }
        
        boolean noScaleType = scaleType == ScaleType.None;
        boolean noScaleBaseType = scaleBaseType == ScaleBaseType.None;
        
        // The message adapts to the case. With scaleType None it demands that scaleBaseType be
        // None; otherwise it demands that scaleBaseType not be None.
        if (noScaleBaseType != noScaleType)
        {
            throw XML.newSchemaException(xsr, "'scaleBaseType' must %sbe '%s' if 'scaleType' is '%s'",
                noScaleType ? "" : "not ", ScaleBaseType.None.toOBXString(), ScaleType.None.toOBXString());
        }
        
        String accessKey = "";

        TrStrSet descriptionSet = new TrStrSet();
        TrStrSet errorMessageSet = new TrStrSet();
        // This tracks the amount state. It is null while no <amount> has been seen, Value.class
        // after a null or invalid amount, and Money or Percentage after a valid one.
        // checkAmountSeen accepts only the last state.
        Class<? extends Value> amountType = null;
        Value amount = null;
        Quantity qtyRel = Quantity.INVALID;
        Value lowerBound = null;
        Value upperBound = null;
        ImmutableList<Pair<? extends Value, Value>> scale = Immutable.emptyList();
        
        // Format versions below 2 use the old value encoding for the amount and the bounds. Scale
        // values are read without this flag.
        boolean oldFormat = reader.getFormatVersion() < 2;
        String localName;
        
        while ((localName = XML.readNextStartElementTag(xsr)) != null)
        {
            switch (localName)
            {
            case "accessKey":
                accessKey = XML.readElementText(xsr);
                break;
                
            case "description":
                descriptionSet.read(xsr);
                break;
                
            case "errorMessage":
                errorMessageSet.read(xsr);
                break;
                
            case "amount":
                // The test uses amountType, not amount, because amount is also null after an
                // <amount> that holds null.
                if (amountType != null)
                {
                    throw XML.newSchemaException(xsr, "element <amount> already seen");
                }
                
                amount = Value.read(xsr, oldFormat);
                
                if (amount == null)
                {
                    // Element <amount> exists but specifies a null value; only the amount type 'Value' can be used
                    // to check other value types.
                    
                    amountType = Value.class;
                }
                else
                {
                    // Non-null amount; amount type must be Money or Percentage.
                    
                    amountType = amount.getClass();
                    
                    if (amountType != Money.class && amountType != Percentage.class)
                    {
                        throw XML.newSchemaException(xsr, "element <amount> has wrong type");
                    }
                    
                    if (amount.isInvalid())
                    {
                        // Invalid amount value is treated as null value; amount type is reset so that subsequent
                        // elements depending on the amount are rejected.
                        
                        amount = null;
                        amountType = Value.class;
                    }
                }
                
                break;
                
            case "qtyRel":
                qtyRel = Quantity.read(xsr);
                break;
                
            case "lowerBound":
                {
                    // Requires a preceding valid amount.
                    
                    checkAmountSeen(xsr, amountType);
                    
                    lowerBound = Value.read(xsr, oldFormat);
                    
                    // The type check runs before the invalid test, so an invalid bound of the
                    // wrong class is still rejected. An invalid bound of the right class is
                    // dropped to null instead.
                    checkValueType(xsr, amountType, lowerBound);
                    
                    if (lowerBound != null && lowerBound.isInvalid())
                    {
                        lowerBound = null;
                    }
                }
                
                break;
                
            case "upperBound":
                {
                    // Requires a preceding valid amount.
                    
                    checkAmountSeen(xsr, amountType);
                    
                    upperBound = Value.read(xsr, oldFormat);
                    
                    checkValueType(xsr, amountType, upperBound);
                    
                    if (upperBound != null && upperBound.isInvalid())
                    {
                        upperBound = null;
                    }
                }
                
                break;
                
            case "scale":
                {
                    // Requires a preceding valid amount.
                    
                    checkAmountSeen(xsr, amountType);
                    
                    // The scale base type selects the base reader. Value reads Money bases; the
                    // other types read quantities checked against the given unit, where ZZ accepts
                    // any unit. NetWeight and GrossWeight share KGM.
                    switch (scaleBaseType)
                    {
                    case None:
                        
                        throw XML.newSchemaException(xsr, "<scale> not allowed with scale base type '%s'",
                            ScaleBaseType.None.toOBXString());
                        
                    case Value:
                        
                        scale = readValueScale(xsr, amountType);
                        break;
                        
                    case Quantity:
                        
                        scale = readQuantityScale(xsr, amountType, UnitOfMeasure.ZZ);
                        break;
                        
                    case NetWeight:
                        
                        scale = readQuantityScale(xsr, amountType, UnitOfMeasure.KGM);
                        break;
                        
                    case GrossWeight:
                        
                        scale = readQuantityScale(xsr, amountType, UnitOfMeasure.KGM);
                        break;
                        
                    case Volume:
                        
                        scale = readQuantityScale(xsr, amountType, UnitOfMeasure.MTQ);
                        break;
                        
                    // This is unreachable while every ScaleBaseType constant has a case here, so a
                    // new constant needs its own case.
                    default:
                        throw new AssertionError();
                    }
                }
                
                break;
                
            default:
                XML.skipElement(xsr);
                break;
            }
        }

        // Register with reader.

        reader.addConditionRecord(id, new ConditionRecord(accessKey, validFrom, validTo, descriptionSet, errorMessageSet, calcRule, amount,
            qtyRel, lowerBound, upperBound, scaleBaseType, scaleType, scale));
    }
    
    @Override
    public String getAccessKey()
    {
        return m_accessKey;
    }
    
    @Override
    public LocalDate getValidFrom()
    {
        return m_validFrom;
    }
    
    @Override
    public LocalDate getValidTo()
    {
        return m_validTo;
    }

    @Override
    public String getDescription(LanguageList languages)
    {
        return m_descr.get(languages);
    }

    @Override
    public Map<String, String> getDescription()
    {
        return m_descr.toMap();
    }

    public String getErrorMessage(LanguageList languages)
    {
        return m_errMsg.get(languages);
    }

    @Override
    public Map<String, String> getErrorMessage()
    {
        return m_errMsg.toMap();
    }

    @Override
    public boolean hasErrorMessage()
    {
        return !m_errMsg.isEmpty();
    }

    @Override
    public CalculationRule getCalculationRule()
    {
        return m_calcRule;
    }
    
    @Override
    public Value getAmount()
    {
        return m_amount;
    }

    @Override
    public Quantity getQuantityRelation()
    {
        return m_qtyRel;
    }

    @Override
    public Value getLowerBound()
    {
        return m_lowerBound;
    }

    @Override
    public Value getUpperBound()
    {
        return m_upperBound;
    }

    @Override
    public ScaleBaseType getScaleBaseType()
    {
        return m_scaleBaseType;
    }

    @Override
    public ScaleType getScaleType()
    {
        return m_scaleType;
    }

    @Override
    public List<Pair<? extends Value, Value>> getScale()
    {
        return m_scale;
    }

    /**
     * Used by newInstance. It bypasses the invariant asserts of the full constructor.
     */
    private ConditionRecord(String accessKey, Value amount, Quantity qtyRel)
    {
        m_accessKey = accessKey;
        m_validFrom = MIN_DATE;
        m_validTo = MAX_DATE;
        m_descr = new TrStrSet();
        m_errMsg = new TrStrSet();
        m_calcRule = null;
        m_amount = amount;
        m_qtyRel = qtyRel;
        m_lowerBound = null;
        m_upperBound = null;
        m_scaleBaseType = ScaleBaseType.None;
        m_scaleType = ScaleType.None;
        m_scale = Immutable.emptyList();
    }
    
    private ConditionRecord(String errMsg)
    {
        // A random UUID keeps the access keys of error records distinct from each other.
        m_accessKey = UUID.randomUUID().toString();
        m_validFrom = MIN_DATE;
        m_validTo = MAX_DATE;
        m_descr = new TrStrSet();
        m_descr.set("", errMsg);    // default language (invariant)
        m_errMsg = new TrStrSet();
        m_calcRule = null;
        m_amount = null;
        m_qtyRel = Quantity.INVALID;
        m_lowerBound = null;
        m_upperBound = null;
        m_scaleBaseType = ScaleBaseType.None;
        m_scaleType = ScaleType.None;
        m_scale = Immutable.emptyList();
    }
    
    private ConditionRecord(String accessKey, LocalDate validFrom, LocalDate validTo, TrStrSet descr, TrStrSet errMsg,
        CalculationRule calcRule, Value amount, Quantity qtyRel, Value lowerBound, Value upperBound,
        ScaleBaseType scaleBaseType, ScaleType scaleType, ImmutableList<Pair<? extends Value, Value>> scale)
    {
        // The amount, bound and scale asserts mirror checks in read. Read limits the amount to
        // Money or Percentage, rejects bounds and scale values of another class, and allows them
        // only after a valid amount.
        assert amount == null || amount instanceof Money || amount instanceof Percentage;
        assert !(amount instanceof Percentage) || qtyRel.isInvalid();
        assert lowerBound == null ||
            amount != null && lowerBound.getClass() == amount.getClass();
        assert upperBound == null ||
            amount != null && upperBound.getClass() == amount.getClass();
        assert checkScale(amount, scaleBaseType, scale);

        m_accessKey = accessKey;
        m_validFrom = validFrom;
        m_validTo = validTo;
        m_descr = descr;
        m_errMsg = errMsg;
        m_calcRule = calcRule;
        m_amount = amount;
        m_qtyRel = qtyRel;
        m_lowerBound = lowerBound;
        m_upperBound = upperBound;
        m_scaleBaseType = scaleBaseType;
        m_scaleType = scaleType;
        m_scale = scale;
    }
    
    private final String m_accessKey;
    private final LocalDate m_validFrom;
    private final LocalDate m_validTo;
    private final TrStrSet m_descr;
    private final TrStrSet m_errMsg;
    private final CalculationRule m_calcRule;
    private final Value m_amount;
    private final Quantity m_qtyRel;
    private final Value m_lowerBound;
    private final Value m_upperBound;
    private final ScaleBaseType m_scaleBaseType;
    private final ScaleType m_scaleType;
    private final ImmutableList<Pair<? extends Value, Value>> m_scale;
    
    /**
     * Writes the message map {@code map} to object writer {@code objWriter} using element name {@code name}.
     * 
     * @param objWriter      object writer
     * @param name           element name
     * @param map            data map
     */
    private static void writeMessageMap(CalculationWriter objWriter, String name, Map<String, String> map) throws IOException
    {
        // Each map entry becomes one element. The entry with an empty language key is written
        // without a lang attribute. An empty map writes nothing.
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            String language = entry.getKey();
            
            objWriter.startElement(name, ElementFormat.SingleLine);
            
            if (!language.isEmpty())
            {
                objWriter.attribute("lang", language);
            }
            
            objWriter.characters(entry.getValue());
            objWriter.endElement();
        }
    }
    
    /**
     * Returns a value scale read from reader {@code xsr} with expected value type {@code valueType}.
     * 
     * @param xsr            stream reader (must not be {@code null})
     * @param valueType      value type (must not be {@code null})
     * @return               scale (never {@code null})
     * @throws XMLStreamException if an XML stream reader exception occurs
     * @throws XMLSchemaException if the XML schema of an element is incorrect
     */
    private static ImmutableList<Pair<? extends Value, Value>> readValueScale(XMLStreamReader xsr, Class<? extends Value> valueType)
        throws XMLStreamException, XMLSchemaException
    {
        assert xsr.isStartElement() && xsr.getLocalName().equals("scale");

        // Items keep document order. They are not sorted, and duplicate bases are not checked.
        ArrayList<Pair<? extends Value, Value>> list = new ArrayList<>();
        String localName;
        
        while ((localName = XML.readNextStartElementTag(xsr)) != null)
        {
            switch (localName)
            {
            case "scaleItem":
                
                list.add(readValueScaleItem(xsr, valueType));
                break;
                
            default:
                XML.skipElement(xsr);
                break;
            }
        }
        
        return Immutable.copy(list);
    }
    
    /**
     * Returns a value scale item read from reader {@code xsr} with expected scale value type {@code valueType}.
     * 
     * @param xsr            stream reader (must not be {@code null})
     * @param valueType      value type (must not be {@code null})
     * @return               scale item (never {@code null})
     * @throws XMLStreamException if an XML stream reader exception occurs
     * @throws XMLSchemaException if the XML schema of an element is incorrect
     */
    private static Pair<Money, Value> readValueScaleItem(XMLStreamReader xsr, Class<? extends Value> valueType)
        throws XMLStreamException, XMLSchemaException
    {
        assert xsr.isStartElement() && xsr.getLocalName().equals("scaleItem");
        
        // Money.INVALID marks that no <scaleBase> has been seen yet. An invalid base that was read
        // is rejected at once, so an invalid base after the loop means the element was missing.
        Money base = Money.INVALID;
        Value value = null;
        String localName;
        
        while ((localName = XML.readNextStartElementTag(xsr)) != null)
        {
            switch (localName)
            {
            case "scaleBase":
                
                base = Money.read(xsr);
                
                if (base.isInvalid())
                {
                    throw XML.newSchemaException(xsr, "invalid scale base");
                }
                
                if (base.isNull())
                {
                    throw XML.newSchemaException(xsr, "scale base must not be null");
                }
                
                break;
                
            case "scaleValue":

                value = Value.read(xsr);
                
                checkValueType(xsr, valueType, value);
                
                if (value == null || value.isInvalid())
                {
                    throw XML.newSchemaException(xsr, "invalid scale value");
                }

                break;
                
            default:
                XML.skipElement(xsr);
                break;
            }
        }
        
        // These checks run after the loop because scaleBase and scaleValue may appear in either
        // order. If either one repeats, the last one counts.
        if (base.isInvalid())
        {
            throw XML.newSchemaException(xsr, "no scale base");
        }
        
        // With this check, no scale entry ever holds a null value, which checkScale relies on.
        if (value == null)
        {
            throw XML.newSchemaException(xsr, "no scale value");
        }
        
        return new Pair<>(base, value);
    }
    
    /**
     * Returns a quantity scale from reader {@code xsr} with expected value type {@code valueType} and base unit
     * {@code baseUnit}.
     * 
     * @param xsr            stream reader (must not be {@code null})
     * @param valueType      value type (must not be {@code null})
     * @param baseUnit       base unit (must not be {@code null})
     * @return               scale (never {@code null})
     * @throws XMLStreamException if an XML stream reader exception occurs
     * @throws XMLSchemaException if the XML schema of an element is incorrect
     */
    private static ImmutableList<Pair<? extends Value, Value>> readQuantityScale(XMLStreamReader xsr, Class<? extends Value> valueType,
        UnitOfMeasure baseUnit) throws XMLStreamException, XMLSchemaException
    {
        assert xsr.isStartElement() && xsr.getLocalName().equals("scale");

        ArrayList<Pair<? extends Value, Value>> list = new ArrayList<>();
        String localName;
        
        while ((localName = XML.readNextStartElementTag(xsr)) != null)
        {
            switch (localName)
            {
            case "scaleItem":
                
                list.add(readQuantityScaleItem(xsr, valueType, baseUnit));
                break;
                
            default:
                XML.skipElement(xsr);
                break;
            }
        }
        
        return Immutable.copy(list);
    }
    
    /**
     * Returns a quantity scale item read from reader {@code xsr} with expected value type {@code valueType} and base
     * unit {@code baseUnit}.
     * 
     * @param xsr            stream reader (must not be {@code null})
     * @param valueType      value type (must not be {@code null})
     * @param baseUnit       base unit (must not be {@code null})
     * @return               scale item (never {@code null})
     * @throws XMLStreamException if an XML stream reader exception occurs
     * @throws XMLSchemaException if the XML schema of an element is incorrect
     */
    private static Pair<Quantity, Value> readQuantityScaleItem(XMLStreamReader xsr, Class<? extends Value> valueType,
        UnitOfMeasure baseUnit) throws XMLStreamException, XMLSchemaException
    {
        assert xsr.isStartElement() && xsr.getLocalName().equals("scaleItem");

        // Quantity.INVALID marks a missing <scaleBase>, just as Money.INVALID does in
        // readValueScaleItem.
        Quantity base = Quantity.INVALID;
        Value value = null;
        String localName;
        
        while ((localName = XML.readNextStartElementTag(xsr)) != null)
        {
            switch (localName)
            {
            case "scaleBase":
                
                base = Quantity.read(xsr);
                
                if (base.isInvalid())
                {
                    throw XML.newSchemaException(xsr, "invalid scale base");
                }
                
                if (base.isNull())
                {
                    throw XML.newSchemaException(xsr, "scale base must not be null");
                }
                
                break;
                
            case "scaleValue":
                
                value = Value.read(xsr);
                
                checkValueType(xsr, valueType, value);

                if (value == null || value.isInvalid())
                {
                    throw XML.newSchemaException(xsr, "invalid scale value");
                }

                break;
                
            default:
                XML.skipElement(xsr);
                break;
            }
        }
        
        if (base.isInvalid())
        {
            throw XML.newSchemaException(xsr, "no scale base");
        }
        
        if (value == null)
        {
            throw XML.newSchemaException(xsr, "no scale value");
        }
        
        // Unless any unit is allowed (ZZ), the scale base unit must be convertible to the base unit.

        if (baseUnit != UnitOfMeasure.ZZ && !Quantity.isConvertible(base.getUnit(), baseUnit))
        {
            throw XML.newSchemaException(xsr, "non-conforming scale base unit");
        }
        
        return new Pair<>(base, value);
    }
    
    /**
     * Checks that amount type {@code amountType} is neither {@code null} nor {@code Value.class} and throws an XML
     * schema exception otherwise. The exception message refers to {@code xsr}'s current element.
     * 
     * @param xsr            XML reader at start of an element (must not be {@code null})
     * @param amountType     amount type to check
     * @throws XMLSchemaException if no amount or no valid amount was seen
     */
    private static void checkAmountSeen(XMLStreamReader xsr, Class<? extends Value> amountType) throws XMLSchemaException
    {
        // Null and Value.class give different messages, so a missing amount can be told apart from
        // an unusable one.
        if (amountType == null)
        {
            throw XML.newSchemaException(xsr, "element <%s> requires preceding <amount>", xsr.getLocalName());
        }
        
        if (amountType == Value.class)
        {
            throw XML.newSchemaException(xsr, "element <%s> requires valid <amount>", xsr.getLocalName());
        }
    }
    
    /**
     * Checks that value {@code value} is either {@code null} or its runtime type matches value type
     * {@code valueType}.
     * 
     * @param xsr            XML reader at start of an element (must not be {@code null})
     * @param valueType      value type to check
     * @param value          value (or {@code null})
     * @throws XMLSchemaException if the runtime type of a non-null value does not match {@code valueType}
     */
    private static void checkValueType(XMLStreamReader xsr, Class<? extends Value> valueType, Value value) throws XMLSchemaException
    {
        // The comparison is by exact class, so a subclass of valueType also counts as a mismatch.
        if (value != null && value.getClass() != valueType)
        {
            throw XML.newSchemaException(xsr, "value type mismatch (expected %s, got %s)", valueType.getName(),
                value.getClass().getName());
        }
    }
    
    /**
     * Clamps date {@code date} into the date range allowed by this class and returns the clamped date.
     * 
     * @param date           date to clamp (must not be {@code null})
     * @return               clamped date; may be identical with {@code date} if {@code date} is in range
     */
    private static LocalDate clamp(LocalDate date)
    {
        // A date outside the range comes back as the nearest limit. For example, a date before
        // MIN_DATE becomes MIN_DATE, which write then leaves out.
        if (date.compareTo(MIN_DATE) <= 0)
        {
            return MIN_DATE;
        }
    
        if (date.compareTo(MAX_DATE) >= 0)
        {
            return MAX_DATE;
        }
        
        return date;
    }
    
    /**
     * Checks the scale entries {@code scale} against amount {@code amount} and scale base type {@code baseType}.
     * Without an amount or a scale base type the scale must be empty; otherwise each scale entry value must have the
     * same type as the amount.
     * 
     * @param amount         amount or {@code null}
     * @param baseType       scale base type (must not be {@code null})
     * @param scale          scale entries (must not be {@code null})
     * @return               {@code true} if the scale is consistent, {@code false} otherwise
     */
    private static boolean checkScale(Value amount, ScaleBaseType baseType, List<Pair<? extends Value, Value>> scale)
    {
        // Read allows a scale only after a valid amount, so a null amount implies an empty scale.
        if (amount == null)
        {
            return scale.isEmpty();
        }
        
        if (baseType == ScaleBaseType.None)
        {
            return scale.isEmpty();
        }
        
        // Scale values are assumed non-null, because both item readers reject a null value.
        Class<? extends Value> valueType = amount.getClass();
        
        for (Pair<? extends Value, Value> antd : scale)
        {
            Value value = antd.getSecond();
            
            if (value.getClass() != valueType)
            {
                return false;
            }
        }
        
        return true;
    }
}
