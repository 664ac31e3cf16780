package egr.eai.impl.basket.pricing;

import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.VersionInfo;
import egr.eai.basket.pricing.IConditionRecord;
import egr.eai.basket.pricing.IDocumentCallbacks;
import egr.eai.basket.pricing.IItemCallbacks;
import egr.eai.basket.pricing.ILoadDocumentCalculationCallbacks;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ISession;
import egr.eai.types.Version;
import egr.eai.util.xml.XML;
import egr.generic.DispRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Class to support reading a pricing calculation from XML.
 */
final class CalculationReader
{
    private final ISession m_session;
    private final ILoadDocumentCalculationCallbacks m_loadCBs;
    private final XMLStreamReader m_reader;
    private final int m_formatVersion;

    private PricingProcedure m_prProc;
    private final HashMap<String,AccessMethod> m_accMethods = new HashMap<>();
    private final HashMap<String,ConditionType> m_condTypes = new HashMap<>();
    private final HashMap<String,SubtotalType> m_subtTypes = new HashMap<>();
    private DocumentCalculation m_docCalc;
    private final ArrayList<ItemCalculation> m_itemCalcs = new ArrayList<>();
    private final HashMap<Integer,IConditionRecord> m_condRecords = new HashMap<>();
    private final HashMap<Integer,ConditionGroup> m_condGroups = new HashMap<>();

    /**
     * Creates an instance.
     *
     * @param session the session
     * @param loadCBs the document/item calculation callbacks
     * @param reader  the XML stream reader
     */
    CalculationReader(ISession session, ILoadDocumentCalculationCallbacks loadCBs, XMLStreamReader reader)
    {
        assert session != null;
        assert loadCBs != null;
        assert reader != null;

        m_session = session;
        m_loadCBs = loadCBs;
        m_reader = reader;
        // Computed once at construction; getFormatVersion() returns this cached value for the
        // whole read.
        m_formatVersion = getFormatVersion(loadCBs);
    }

    /**
     * Gets the session.
     *
     * @return the session
     */
    ISession getSession()
    {
        return m_session;
    }

    /**
     * Gets the document callbacks from the document calculation callbacks.
     *
     * @return the document callbacks
     */
    IDocumentCallbacks getDocumentCallbacks()
    {
        return m_loadCBs.getDocumentCallbacks();
    }

    /**
     * Checks if the specified name is an unused pricing procedure name.
     *
     * @param prProcName a pricing procedure name
     * @return whether pricing procedure name <i>prProcName</i> is unused
     */
    boolean isUnusedPricingProcedureName(String prProcName)
    {
        return m_loadCBs.isUnusedPricingProcedureName(prProcName);
    }

    /**
     * Gets the item callbacks for the item with the specified identifier.
     *
     * @param itemId the item identifier
     * @return the item callbacks or <b>null</b>
     */
    IItemCallbacks getItemCallbacks(UUID itemId)
    {
        // May return null, as the method's own documentation states.
        return m_loadCBs.getItemCalbacks(itemId);
    }

    /**
     * Gets the XML stream reader.
     *
     * @return the XML stream reader
     */
    XMLStreamReader getStreamReader()
    {
        return m_reader;
    }

    /**
     * Gets the pricing calculation version detected from the OBX version information.
     *
     * @return the pricing calculation version
     */
    int getFormatVersion()
    {
        return m_formatVersion;
    }

    /**
     * Reads the document calculation from XML.
     *
     * @return the document calculation or <b>null</b>
     */
    DocumentCalculation read() throws XMLStreamException, XMLSchemaException, InconsistentStateException
    {
        // A prefix match, so both the plain "docCalculation" and the "docCalculation.2" element
        // that CalculationWriter emits are accepted.
        if (!m_reader.isStartElement() || !m_reader.getLocalName().startsWith("docCalculation"))
            throw new IllegalStateException("XML reader not at start of <docCalculation> element");

        DocumentCalculation docCalc = DocumentCalculation.read(this);
        // The count check only runs when a calculation was read. A callback item count that
        // differs from the number of item calculations read is reported as a schema error, not
        // returned.
        if (docCalc != null && m_loadCBs.getItemCount() != docCalc.getItemCalculations().size())
            throw XML.newSchemaException(m_reader, "(article) item and item calculation count mismatch");

        return docCalc;
    }

    /**
     * Sets the pricing procedure of the document calculation.
     *
     * @param prProc the pricing procedure
     */
    void setPricingProcedure(PricingProcedure prProc)
    {
        // May be set only once per reader. A second call trips the assertion when assertions are
        // enabled, and otherwise replaces the earlier procedure.
        assert m_prProc == null;
        m_prProc = prProc;
    }

    /**
     * Gets the pricing procedure of the document calculation.
     *
     * @return the pricing procedure or <b>null</b>
     */
    PricingProcedure getPricingProcedure()
    {
        return m_prProc;
    }

    /**
     * Adds an access method providing condition data.
     *
     * @param accMethod the access method
     * @throws AssertionError if an access method for <i>accMethod</i>
     *                        has already been added
     */
    void addAccessMethod(AccessMethod accMethod)
    {
        String identifier = accMethod.getName();
        assert !m_accMethods.containsKey(identifier);
        m_accMethods.put(identifier, accMethod);
    }

    /**
     * Gets the access method with the specified name. For format versions
     * below 4 a known builtin access method is created on demand.
     *
     * @param name the name of the access method
     * @return the access method or <b>null</b>
     */
    AccessMethod getAccessMethod(String name)
    {
        AccessMethod accMethod = m_accMethods.get(name);
        // Only format versions below 4 get builtins created on demand. Foreign producers map to
        // Integer.MAX_VALUE, and unrecognised old files map to -1, which does fall below 4. The
        // created instance is cached, so later lookups of the same name return the same object.
        if (accMethod == null && getFormatVersion() < 4 && BuiltinAccessMethod.isKnownBuiltinAccessMethod(name))
        {
            accMethod = BuiltinAccessMethod.newInstance(name);
            m_accMethods.put(name, accMethod);
        }
        return accMethod;
    }

    /**
     * Adds a condition type.
     *
     * @param condType the condition type
     * @throws AssertionError if a condition type with the same name
     *                        has already been added
     */
    void addConditionType(ConditionType condType)
    {
        String identifier = condType.getName();
        assert !m_condTypes.containsKey(identifier);
        m_condTypes.put(identifier, condType);
    }

    /**
     * Replaces the condition type added under the same name.
     *
     * @param condType the condition type
     * @throws AssertionError if no condition type with the same name
     *                        has been added
     */
    void replaceConditionType(ConditionType condType)
    {
        String identifier = condType.getName();
        // Only for names already added through addConditionType; it swaps the stored instance
        // under the same name.
        assert m_condTypes.containsKey(identifier);
        m_condTypes.put(identifier, condType);
    }

    /**
     * Gets the condition type with the specified name.
     *
     * @param name the name of the condition type
     * @return the condition type or <b>null</b> if no condition type with the specified
     *         name has been added to the calculation
     */
    ConditionType getConditionType(String name)
    {
        return m_condTypes.get(name);
    }

    /**
     * Adds a subtotal type.
     *
     * @param subtType the subtotal type
     * @throws AssertionError if a subtotal type with same name has already been added
     */
    void addSubtotalType(SubtotalType subtType)
    {
        String identifier = subtType.getName();
        assert !m_subtTypes.containsKey(identifier);
        m_subtTypes.put(identifier, subtType);
    }

    /**
     * Gets the subtotal type with the specified name.
     *
     * @param name the name of the subtotal type
     * @return the subtotal or <b>null</b>
     */
    SubtotalType getSubtotalType(String name)
    {
        return m_subtTypes.get(name);
    }

    /**
     * Sets the document calculation.
     *
     * @param docCalc the document calculation
     */
    void setDocumentCalculation(DocumentCalculation docCalc)
    {
        assert m_docCalc == null;
        m_docCalc = docCalc;
    }

    /**
     * Gets the document calculation.
     *
     * @return the document calculation or <b>null</b>
     */
    DocumentCalculation getDocumentCalculation()
    {
        return m_docCalc;
    }

    /**
     * Creates a new item calculation.
     *
     * @param outItemCalc receives the new item calculation
     */
    void newItemCalculation(DispRef<ItemCalculation> outItemCalc)
    {
        m_loadCBs.newItemCalculation(outItemCalc);
    }

    /**
     * Adds a condition record with the specified identifier/number.
     *
     * @param id      the record ID
     * @param condRec the condition record
     */
    void addConditionRecord(Integer id, IConditionRecord condRec)
    {
        // Record identifiers must be unique. Without assertions a duplicate identifier silently
        // overwrites the earlier record.
        assert (id != null && condRec != null);
        assert !m_condRecords.containsKey(id);

        m_condRecords.put(id, condRec);
    }

    /**
     * Adds a condition group with the specified identifier/number.
     *
     * @param id        the group ID
     * @param condGroup the condition group
     */
    void addConditionGroup(Integer id, ConditionGroup condGroup)
    {
        // Same uniqueness rule as for condition records, using a separate identifier space.
        assert (id != null && condGroup != null);
        assert !m_condGroups.containsKey(id);

        m_condGroups.put(id, condGroup);
    }

    /**
     * Gets the condition record with the specified identifier or <b>null</b> if
     * a condition record with that identifier has not been declared.
     *
     * @param id the ID
     * @return the condition record or <b>null</b>
     */
    IConditionRecord getConditionRecord(Integer id)
    {
        return m_condRecords.get(id);
    }

    /**
     * Gets the condition group with the specified identifier or <b>null</b>.
     *
     * @param id the ID
     * @return the condition group or <b>null</b>
     */
    ConditionGroup getConditionGroup(Integer id)
    {
        return m_condGroups.get(id);
    }

    /**
     * Analyzes the OBX version information to determine the (BasketXML version
     * based) calculation version for backwards compatibility.
     *
     * @param loadCBs the load calculation callbacks
     * @return format version
     * @see #m_formatVersion
     */
    static private int getFormatVersion(ILoadDocumentCalculationCallbacks loadCBs)
    {
        // Only version info carrying exactly the vendor and application keys tested here is mapped
        // to a legacy format version. Missing version info or any other producer yields
        // Integer.MAX_VALUE, so every "format version below N" check treats the data as current.
        VersionInfo version = loadCBs.getOBXVersionInfo();
        if (version != null &&
                version.getVendorKey().equals("EasternGraphics") &&
                version.getApplicationKey().equals("EAI-Server"))
        {
            // Thresholds are tested newest first and the first match wins. For example, BasketXML
            // 1.8.9 is at least 1.8.8 but below 1.8.11, which gives 8.
            if (version.getBasketXmlVersion().compare(1, 8, 11) >= 0)
                return 9;
            if (version.getBasketXmlVersion().compare(1, 8, 8) >= 0)
                return 8;
            if (version.getBasketXmlVersion().compare(1, 8, 7) >= 0)
                return 7;
            if (version.getBasketXmlVersion().compare(1, 8, 6) >= 0)
                return 6;
            if (version.getBasketXmlVersion().compare(1, 8, 5) >= 0)
                return 5;
            if (version.getBasketXmlVersion().compare(1, 8, 3) >= 0)
                return 4;
            if (version.getBasketXmlVersion().compare(1, 8, 1) >= 0)
                return 3;
            // BasketXML 1.8.0 alone is split by application version. Before 3.2 Alpha 7 it gives
            // 1, before 3.2 Beta 1 it gives 2, and anything later gives 3.
            if (version.getBasketXmlVersion().equals(new Version(1, 8, 0)))
            {
                Version serverVersion = version.getApplicationVersion();
                if (serverVersion.compare(3, 2, Version.Level.Alpha, 7) < 0)
                    return 1;
                if (serverVersion.compare(3, 2, Version.Level.Beta, 1) < 0)
                    return 2;
                return 3;
            }
            // Any BasketXML version below 1.8.1 other than exactly 1.8.0 yields -1, which is below
            // every threshold.
            return -1;
        }
        else
            return Integer.MAX_VALUE;
    }
}
