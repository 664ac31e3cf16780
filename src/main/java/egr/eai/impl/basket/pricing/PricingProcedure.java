package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.IPricingProcedure;
import egr.eai.basket.pricing.InvalidPricingProcedureDataException;
import egr.eai.basket.pricing.LevelRange;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.LineType;
import egr.eai.basket.pricing.ReferenceRange;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.IDCheck;
import egr.eai.util.TrStrSet;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.SortedArraySet;
import egr.generic.Strings;

import java.io.IOException;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Concrete implementation of the {@link IPricingProcedure} interface.
 */
final class PricingProcedure implements IPricingProcedure
{
    /**
     * Constructs a new pricing procedure with no calculation lines.
     * 
     * @param isTemplate  whether the created pricing procedure is a pricing procedure template, i.e. a pricing procedure
     *                    from which other pricing procedures are copied
     * @param name        procedure name (a valid Unicode identifier)
     * @param displName   display name (not empty)
     * @param rndMode     unrounded adjustment amounts are to be rounded to two decimal places last and half-way values have
     *                    to be rounded using this rounding mode ({@link RoundingMode#HALF_EVEN} or {@link RoundingMode#HALF_UP})
     */
    PricingProcedure(boolean isTemplate, String name, TrStrSet displName, RoundingMode rndMode)
    {
        // Assertions:
        assert Strings.gIsUnicodeIdentifier(name);
        assert !displName.isEmpty();
        assert (rndMode == RoundingMode.HALF_EVEN) || (rndMode == RoundingMode.HALF_UP);
        
        // Initialize fields:
        m_isTemplate       = isTemplate;
        m_name             = name;
        m_displName        = displName;
        m_halfWayRndMode   = rndMode;
        // A template never caches multi-result keys, because the empty map is immutable and
        // computeIfAbsent on it throws UnsupportedOperationException. Copies made by the clone
        // constructor get their own mutable map.
        m_multiResLineKeys = isTemplate ? Collections.emptyMap() : new HashMap<>();
        m_lineByTag        = new HashMap<>();
        m_linesByTag       = new HashMap<>();
        m_initLock         = new Object();
    }
    
    /**
     * Clone constructor.
     * @param other  pricing procedure template to be copied
     */
    PricingProcedure(PricingProcedure other)
    {
        // Assertions:
        if (!other.m_isTemplate)
            throw new IllegalArgumentException("other: not a pricing procedure template");
        
        // Copy general data:
        m_isTemplate     = false;
        // m_initLock is never set here, so a copy counts as initialized at once and
        // isInitialized() returns true.
        m_name           = other.m_name;
        m_displName      = other.m_displName.clone();
        m_halfWayRndMode = other.m_halfWayRndMode;
        
        // Copy levels and lines:
        final Map<LineKey, LineKey>                keyMap  = new IdentityHashMap<>();
        final Map<PricingProcedureLine, PricingProcedureLine> lineMap = new IdentityHashMap<>();
        // The order of these steps matters. copyKeys fills keyMap, and the levels are copied next
        // with keyMap and lineMap. copyLines, copyConditionLines and the tag-map copies then look
        // up every line in lineMap, and their assertions expect each one to be found. Identity
        // maps are used because the originals are matched by instance.
        m_lineKeys = copyKeys(other.m_lineKeys, keyMap);
        copyLevels          (other.m_levelMap,  keyMap, lineMap);
        copyLines           (other.m_lineList,  keyMap, lineMap);
        copyConditionLines  (other.m_condLines, lineMap);
        // The cache starts empty because the template's keys belong to the template. This copy
        // creates its own multi-result keys on demand.
        m_multiResLineKeys  = new HashMap<>();
        m_lineByTag         = copyLineByTag (other.m_lineByTag,  lineMap);
        m_linesByTag        = copyLinesByTag(other.m_linesByTag, lineMap);
        
        // Copy used feature flags:
        m_usedFeatures      = other.m_usedFeatures;
    }

    // Implementation of IPricingProcedure:
    @Override
    public String getName()
    {
        return m_name;
    }
    
    public String getDisplayName(LanguageList langList)
    {
        String str = m_displName.get(langList);
        // An empty display name for the requested languages falls back to the procedure name.
        return str.isEmpty() ? m_name : str;
    }
    
    @Override
    public RoundingMode getHalfWayRoundingMode()
    {
        return m_halfWayRndMode;
    }

    @Override
    public PricingProcedureLevel getLevel(int levelNumber)
    {
        return m_levelMap.get(levelNumber);
    }

    public Collection<PricingProcedureLevel> getLevels()
    {
        return Collections.unmodifiableCollection(m_levelMap.values());
    }

    @Override
    public PricingProcedureLine getLine(LineKey lineKey)
    {
        // Keys are inner instances of the procedure that created them. A key from any other
        // procedure, including the template a copy was made from, is rejected.
        if (lineKey.getPricingProcedure() != this)
            throw new IllegalArgumentException("key: does not pertain to pricing procedure");
        // Each key of a multi-result group returns that group's line.
        return m_lineList.get(lineKey.getLineIndex());
    }

    @Override
    public PricingProcedureLine getLine(String conditionType) throws InvalidUnicodeIdentifierException
    {
        conditionType = IDCheck.validateUnicodeIdentifier("condType", conditionType);
        return m_condLines.get(conditionType);
    }
    
    public Collection<PricingProcedureLine> getLines()
    {
        // There is one entry per entry in m_lineMap, so a multi-result group appears once, unlike
        // in getNumberOfPricingProcedureLines.
        return Collections.unmodifiableCollection(m_lineMap.values());
    }
    
    @Override
    public PricingProcedureLine getLineByTag(String tag)
    {
        if (tag == null)
            throw new NullArgumentException("tag");
        // This returns null both for an unknown tag and for a tag shared by several lines;
        // getLinesByTag tells the two apart.
        return m_lineByTag.get(tag);
    }

    public List<PricingProcedureLine> getLinesByTag(String tag)
    {
        if (tag == null)
            throw new NullArgumentException("tag");
        return egr.generic.Util.gEnsureNonNull(m_linesByTag.get(tag));
    }
    
    // Package private methods:
    /**
     * Returns whether this pricing procedure has been completely initialized.
     * @return whether this pricing procedure has been completely initialized
     */
    boolean isInitialized()
    {
        // m_initLock is volatile, so a thread that reads null also sees the writes made before
        // setInitialized cleared it.
        return m_initLock == null;
    }
    
    /**
     * Returns the initialization lock object, which is available while the pricing procedure is being initialized.
     * @return initialization lock or {@code null} once the pricing procedure has been initialized
     */
    Object getInitializeLock()
    {
        return m_initLock;
    }
    
    /**
     * Sets the pricing procedure to a completely initialized state. Once this state has been reached, it cannot be changed.
     */
    void setInitialized()
    {
        final int n = m_lineList.size();
        // m_lineKeys keeps one spare slot after the last key, and that slot stays null, so next()
        // on the last key yields null. Example: 5 lines in a 128-slot array are trimmed to 6
        // slots, and slot 5 is null.
        if (m_lineKeys == null)
            m_lineKeys = new LineKey[n + 1];
        else if (m_lineKeys.length - 1 != n)
            m_lineKeys = Arrays.copyOf(m_lineKeys, n + 1);
        // The lock is cleared last, after trimming, so a thread that sees the procedure as
        // initialized also sees the trimmed array.
        m_initLock = null;
    }
    
    /**
     * Returns whether this pricing procedure is a pricing procedure template.
     * @return whether this pricing procedure is a pricing procedure template
     */
    boolean isTemplate()
    {
        return m_isTemplate;
    }
    
    /**
     * Adds the given feature as a used feature for this pricing procedure. If the feature is already marked as used, this method
     * has no effect.
     * @param feature  feature to be added as a used feature
     */
    void addUsedFeature(Feature feature)
    {
        // The field is reassigned with the result of set, and marking a feature twice has no
        // further effect.
        m_usedFeatures = m_usedFeatures.set(feature);
    }
    
    /**
     * Returns this pricing procedure's set of used features.
     * @return set of used features
     */
    Flags<Feature> getUsedFeatures()
    {
        return m_usedFeatures;
    }

    /**
     * Returns the number of pricing procedure lines in this pricing procedure. Each line of a group of multi-result lines
     * is counted individually.
     * @return number of pricing procedure lines in this pricing procedure
     */
    int getNumberOfPricingProcedureLines()
    {
        return m_lineList.size();
    }

    /**
     * Returns the pricing procedure levels that fall within the given range.
     * @param range  level range of interest
     * @return collection of pricing procedure levels that fall within the given range
     */
    Collection<PricingProcedureLevel> getLevels(LevelRange range)
    {
        // The result is a view of m_levelMap, inclusive at both range ends.
        return m_levelMap.subMap(range.getFrom(), true, range.getTo(), true).values();
    }

    /**
     * Returns the pricing procedure lines on the levels that fall within the given range.
     * @param range  level range of interest
     * @return collection of pricing procedure lines on pricing procedure levels that fall within the given range
     */
    Collection<PricingProcedureLine> getLines(LevelRange range)
    {
        final PricingProcedureLevel from = ceilingLevel(range.getFrom());
        final PricingProcedureLevel to   = floorLevel  (range.getTo());
        // from is the lowest level at or above the range start, and to is the highest at or below
        // its end. When the range falls between two levels, from lies above to. Example: levels 10
        // and 30 with range 15 to 25 give from 30 and to 10, so the result is empty.
        if ((from == null) || (to == null) || (from.getLevelNumber() > to.getLevelNumber()))
            return Collections.emptyList();
        // Both bounds are inclusive, so the result runs from the first line of the lowest level to
        // the last line of the highest.
        return m_lineMap.subMap(from.firstLine().getKey (), true, to.lastLine().getKey(), true).values();
    }
    
    /**
     * Returns the highest pricing procedure level or {@code null} if this pricing procedure has no levels.
     * @return highest pricing procedure level or {@code null}
     */
    PricingProcedureLevel lastLevel()
    {
        return !m_levelMap.isEmpty() ? m_levelMap.lastEntry().getValue() : null;
    }
    
    /**
     * Returns the highest pricing procedure level whose level number is less than or equal to the given level number, or
     * {@code null} if there is no such level.
     * @param levelNumber  level number
     * @return highest pricing procedure level less than or equal to the given level number or {@code null}
     */
    PricingProcedureLevel floorLevel(int levelNumber)
    {
        final Map.Entry<Integer, PricingProcedureLevel> entry = m_levelMap.floorEntry(levelNumber);
        return entry != null ? entry.getValue() : null;
    }
    
    /**
     * Returns the lowest pricing procedure level whose level number is greater than or equal to the given level number, or
     * {@code null} if there is no such level.
     * @param levelNumber  level number
     * @return lowest pricing procedure level greater than or equal to the given level number or {@code null}
     */
    PricingProcedureLevel ceilingLevel(int levelNumber)
    {
        final Map.Entry<Integer, PricingProcedureLevel> entry = m_levelMap.ceilingEntry(levelNumber);
        return entry != null ? entry.getValue() : null;
    }
    
    Collection<PricingProcedureLevel> getReverseLevels()
    {
        return m_levelMap.descendingMap().values();
    }
    
    /**
     * Returns a new line key instance for the next {@link PricingProcedureLine} on the {@link PricingProcedureLevel}
     * specified by levelNumber with the given counter value. On the same level, the counter value must be one greater than
     * the counter value of the previous line; on a new level, it must be zero.
     * @param levelNumber  pricing procedure level number to which the new line belongs
     * @param counter      line counter on pricing procedure level
     * @param multiResult  whether the pricing procedure line specified by the created line key is a "multi-result" line
     *                     (see {@link #m_multiResLineKeys})
     * @return a new line key instance for the given level and counter value
     * @throws IllegalArgumentException  if the level number is less than the last level number or the counter value
     *                                   does not follow the previous line's counter value
     */
    LineKey nextLineKeyInstance(int levelNumber, int counter, boolean multiResult)
    {
        // Check preconditions:
        int nKeys = m_lineList.size();
        final int levelNumber_, counter_;
        if (nKeys == 0)
        {
            // An empty line list requires m_lineKeys to be null, as after construction or
            // removeLines. Using -1 as the previous level and counter means the first key must
            // have counter 0.
            assert (m_lineKeys == null);
            m_lineKeys  = new LineKey[128];
            levelNumber_ = -1;
            counter_     = -1;
        }
        else
        {
            final LineKey lk = m_lineKeys[nKeys - 1];
            levelNumber_ = lk.getLevel();
            counter_     = lk.getCounter();
        }
        // Example: after level 10 with counters 0 and 1, the next key may be level 10 with counter
        // 2, or any higher level with counter 0.
        if (levelNumber < levelNumber_)
            throw new IllegalArgumentException("levelNumber: must not be less than last level number");
        if (levelNumber == levelNumber_)
        {
            if (counter != counter_ + 1)
                throw new IllegalArgumentException("counter: must be one greater than last counter on same level");
        }
        else
        {
            if (counter != 0)
                throw new IllegalArgumentException("counter: first counter on level must be zero");
        }

        // Record key and increase array size if necessary:
        final LineKeyImpl key = new LineKeyImpl(levelNumber, counter, nKeys, multiResult);
        m_lineKeys[nKeys] = key;
        // Doubling as soon as the array is full keeps its length above the key count, so the slot
        // after the last key always exists.
        if (++nKeys == m_lineKeys.length)
            m_lineKeys = Arrays.copyOf(m_lineKeys, m_lineKeys.length << 1);
        
        // Return previously unused pricing procedure line key:
        return key;
    }
    
    /**
     * Adds a level with the given level number to this pricing procedure.
     * @param levelNumber          level number
     * @param referencedByParent   whether this level is referenced by its parent level
     * @param parentLevel          level number of parent level or -1
     * @return newly added level
     */
    PricingProcedureLevel addLevel(int levelNumber, boolean referencedByParent, int parentLevel)
    {
        // Assertions:
        final Integer levelObj = levelNumber;
        // Each level number can be added only once.
        if (m_levelMap.containsKey(levelObj))
            throw new IllegalStateException("level " + levelNumber + " already exists");

        // Add level:
        final int number = m_lineList.size();
        // The level receives the number of lines added so far.
        final PricingProcedureLevel level  =
            new PricingProcedureLevel(this, levelNumber, number, referencedByParent, parentLevel);
        // Feature.LevelTree is recorded for every level that has a parent, i.e. parentLevel other
        // than -1.
        m_levelMap.put(levelObj, level);

        // Mark used pricing procedure features:
        if (parentLevel != -1)
            addUsedFeature(Feature.LevelTree);
        
        // Return newly added level:
        return level;
    }
    
    /**
     * Adds the given pricing procedure line to this pricing procedure. This method must not be called for groups of
     * multi-result lines except once for the first of these lines.
     * @param line  pricing procedure line to be added to this pricing procedure
     * @throws InvalidPricingProcedureDataException
     *     if a line with the same key has already been added or a line with the same condition type already exists
     */
    void addLine(PricingProcedureLine line) throws InvalidPricingProcedureDataException
    {
        // Assertions:
        final LineKey key = line.getKey();
        // Both the key and the condition type are checked before any map is changed, so a rejected
        // line leaves the procedure as it was.
        if (m_lineMap.containsKey(key))
            throw new InvalidPricingProcedureDataException("line %s already exists", key);
        
        // Check whether a line with the same condition type has already been added:
        ConditionType condType = line.getConditionType();
        if ((condType != null) && m_condLines.containsKey(condType.getName()))
            throw new InvalidPricingProcedureDataException("a line with condition type %s already exists", condType);
        
        // Update tag maps:
        for (String tag: line.getTags())
        {
            // Add to line-by-tag map:
            if (m_lineByTag.containsKey(tag))
                m_lineByTag.put(tag, null);                     // Same tag occurs on multiple lines
            else
                m_lineByTag.put(tag, line);
            
            // Add to lines-by-tag map:
            ImmutableList<PricingProcedureLine> lines = m_linesByTag.get(tag);
            // The tag's list is replaced rather than modified: a new list one element longer takes
            // the old one's place in the map.
            if (lines == null)
                lines = Immutable.singletonList(line);
            else
            {
                final int n = lines.size();
                final PricingProcedureLine[] array =
                    lines.toArray(new PricingProcedureLine[n + 1]);
                array[n] = line;
                lines = Immutable.wrap(array);
            }
            m_linesByTag.put(tag, lines);
        }
        
        // Add pricing procedure line:
        m_lineMap.put(key, line);
        // The line must enter m_lineList before any further key is requested. nextLineKeyInstance
        // reads the previous key at index m_lineList.size() - 1 and gives the new key the index
        // m_lineList.size(). Keeping the list and m_lineKeys in step is what makes
        // m_lineList.get(key.getLineIndex()) return the line of each key.
        m_lineList.add(line);
        
        // Collect the keys of all lines created for this line:
        final List<LineKey> refLines;
        // A non-condition line must have maxOccurs 1, so it gets a single key.
        if (condType == null)
        {
            // Assertions:
            assert (line.getMaxOccurs() == 1);
            
            // Add non-condition line to referencing lines:
            refLines = Immutable.singletonList(key);
        }
        else
        {
            // Record condition line in condition line map:
            m_condLines.put(condType.getName(), line);
            
            // Add condition line numbers to referencing condition lines:
            if (!line.isManualCondition())
                refLines = Immutable.singletonList(key);
            else
            {
                // Create referencing lines list:
                final int maxOccurs = line.getMaxOccurs();
                refLines = new ArrayList<>(maxOccurs);
                refLines.add(key);
                
                // Add additional LineKey instances for multi-result line and add to list of referencing
                // lines, too:
                final int levelNumber = key.getLevel();
                final int counter     = key.getCounter();
                // A manual condition line takes maxOccurs consecutive keys on its level. All of
                // them map to the same line in m_lineList, but only the first is entered in
                // m_lineMap. Example: maxOccurs 3 with key level 10, counter 2 at index 5 adds
                // counter 3 at index 6 and counter 4 at index 7, and list slots 5 to 7 all hold
                // this line.
                for (int counter_ = 1; counter_ < maxOccurs; ++counter_)
                {
                    refLines.add(nextLineKeyInstance(levelNumber, counter + counter_, false));
                    m_lineList.add(line);
                }
            }
        }
        
        // Add referencing lines to referenced pricing procedure levels:
        final int refLevel;
        final ReferenceRange refRange;
        // -1 means there is no reference level, and a reference level must already have been
        // added. With a reference range, every existing level inside it receives the lines. All
        // keys of a multi-result group are passed on, so each key counts as a referencing line.
        if ((refLevel = line.getReferenceLevel()) != -1)
            getLevel(refLevel).addReferencingLines(refLines);
        else if ((refRange = line.getReferenceRange()) != null)
        {
            for (PricingProcedureLevel level: getLevels(refRange))
                level.addReferencingLines(refLines);
        }
    }
    
    void removeLines()
    {
        m_levelMap.clear();
        m_lineMap.clear();
        m_lineList.clear();
        m_condLines.clear();
        m_lineByTag.clear();
        m_linesByTag.clear();
        // Resetting m_lineKeys to null lets the next nextLineKeyInstance allocate a fresh 128-slot
        // array, as its assertion expects.
        m_lineKeys = null;
    }
    
    /**
     * Returns an unmodifiable view of the condition lines map. The map maps condition types to the pricing procedure line they
     * belong to.
     * 
     * @return an unmodifiable view of the condition lines map
     */
    Map<String, PricingProcedureLine> getConditionLines()
    {
        return Collections.unmodifiableMap(m_condLines);
    }
    
    /**
     * Returns the precision increment to which adjustment amounts are to be rounded after the unrounded adjustment
     * value has been calculated.
     * @return precision increment to which adjustment amounts are to be rounded after the unrounded adjustment value
     *         has been calculated
     */
    int getUnroundedAdjustmentPrecisionIncrement()
    {
        // Adjustment amounts are rounded to two decimal places; m_halfWayRndMode decides values
        // exactly half-way.
        return 2;           // Two decimal places
    }
    
    /**
     * Checks the subtotal lines of this pricing procedure definition for errors.
     * 
     * @return description of the first error found or an empty string if no error was found
     */
    String validate()
    {
        // Only subtotal lines are checked, in m_lineList order, and the first error found is
        // returned.
        for (PricingProcedureLine baseLine: m_lineList)
            if (baseLine.getLineType() == LineType.Subtotal)
            {
                final String str;
                if (!(str = baseLine.checkSubtotalLine ()).isEmpty())
                    return str;
            }
        return "";
    }
    // Writing methods:
    /**
     * Appends an XML representation of this pricing procedure to the given {@link IXMLWriter}.
     * @param xmlWriter  XML writer to which an XML representation of this pricing procedure is appended
     * @throws IOException  if an error occurs while writing XML to the given writer
     */
    void write(IXMLWriter xmlWriter) throws IOException
    {
        xmlWriter.startElement("priceProc", ElementFormat.MultiLine);
        xmlWriter.attribute("name", m_name);
        xmlWriter.attribute("halfWayRndMode", XML.toOBXString(m_halfWayRndMode));
        m_displName.write(xmlWriter, "name");
        writeAccessMethods(xmlWriter);
        // Condition types are written after the access methods they refer to, matching the order
        // read() requires.
        for (PricingProcedureLine line: m_condLines.values())
            line.getConditionType().write(xmlWriter);
        // Each subtotal type is written once, identified by name, when the first line using it is
        // reached in key order.
        final SortedArraySet<String> subtTypeNames = new SortedArraySet<>();
        subtTypeNames.add("");
        for (PricingProcedureLine line: m_lineMap.values())
        {
            SubtotalType subtType;
            if ((subtType = line.getSubtotalType()) != null)
                if (subtTypeNames.add(subtType.getName()))
                    subtType.write(xmlWriter);
        }
        for (PricingProcedureLevel level: m_levelMap.values())
            level.write(xmlWriter);
        xmlWriter.endElement();
    }
    
    /**
     * Reads and returns a pricing procedure definition from an XML representation.
     * @param reader  {@code CalculationReader} with current XML state
     *                (assertion: {@code reader.getStreamReader().isStartElement()} is true and the current element
     *                is a {@code <priceProc>} element)
     * @return pricing procedure definition read from the XML representation
     * @throws XMLStreamException  if an error occurs while reading from the XML representation's stream
     * @throws XMLSchemaException  if the XML representation is illegal with respect to the XML schema
     */
    static PricingProcedure read(CalculationReader reader) throws XMLStreamException, XMLSchemaException
    {
        final XMLStreamReader xmlReader = reader.getStreamReader();
        assert (xmlReader.isStartElement() && xmlReader.getLocalName().equals("priceProc"));
        
        // Get pricing procedure name and check that it is not used yet:
        String name = XML.getAttribute(xmlReader, "name", XML.unicodeIdentifierParser());
        // Procedure names must be unique among the procedures read through this reader.
        if (!reader.isUnusedPricingProcedureName(name))
            throw XML.newSchemaException(xmlReader, "duplicate pricing procedure name '%s'", name);
        
        // Get pricing procedure halfWayRndMode attribute:
        RoundingMode mode = XML.getAttribute(xmlReader, "halfWayRndMode", XML.roundingModeParser());
        // Only the two half-way modes the constructor accepts are allowed.
        if ((mode != RoundingMode.HALF_EVEN) && (mode != RoundingMode.HALF_UP))
        {
            throw XML.newSchemaException(xmlReader,
                "invalid half-way rounding mode (neither '%s' nor '%s')",
                XML.toOBXString(RoundingMode.HALF_EVEN),
                XML.toOBXString(RoundingMode.HALF_UP));
        }
        
        // Initialize temporary variables:
        final TrStrSet displName = new TrStrSet();
        PricingProcedure p       = null;
        int nextPos              = 0;
        
        // Parse XML content:
        String tag;
        while ((tag = XML.readNextStartElementTag(xmlReader)) != null)
        {
            switch (tag)
            {
                case "name":
                    // nextPos records the last child kind seen: 1 name, 2 accessMethod, 3
                    // condType, 4 subtType, 5 ppLevel. Children must come in that order. A kind
                    // may repeat, since only a kind earlier than one already seen is rejected.
                    // Unknown elements are skipped, and write() emits children in this same order.
                    if (nextPos > 1)
                        throw XML.newSchemaException(xmlReader, "<name> element not allowed here");
                    nextPos = 1;
                    displName.read(xmlReader);
                    break;
                    
                case "accessMethod":
                    if (nextPos > 2)
                        throw XML.newSchemaException(xmlReader, "<accMethod> element not allowed here");
                    nextPos = 2;
                    AccessMethod.read(reader);
                    break;
                    
                case "condType":
                    if (nextPos > 3)
                        throw XML.newSchemaException(xmlReader, "<condType> element not allowed here");
                    nextPos = 3;
                    ConditionType.read(reader);
                    break;
                    
                case "subtType":
                    if (nextPos > 4)
                        throw XML.newSchemaException(xmlReader, "<subtType> element not allowed here");
                    nextPos = 4;
                    SubtotalType.read(reader);
                    break;
                    
                case "ppLevel":
                    if (nextPos > 5)
                        throw XML.newSchemaException(xmlReader, "<ppLevel> element not allowed here");
                    // The procedure is created at the first <ppLevel>, once all <name> elements
                    // have been read, and is registered with the reader before any level is read.
                    // displName is handed over as is; no <name> may follow at this point.
                    if (nextPos < 5)
                    {
                        p       = new PricingProcedure(false, name, displName, mode);
                        reader.setPricingProcedure(p);
                        nextPos = 5;
                    }
                    PricingProcedureLevel.read(reader);
                    break;
                    
                default:
                    XML.skipElement(xmlReader);
            }
        }
        
        // Sanity checks:
        if (p == null)
        {
            // Without any <ppLevel>, the procedure is created here and has no levels.
            p = new PricingProcedure(false, name, displName, mode);
            reader.setPricingProcedure(p);
        }
        final String str;
        // validate runs before setInitialized, so an invalid definition is reported as a schema
        // error and is never marked initialized.
        if (!(str = p.validate()).isEmpty())
            throw XML.newSchemaException(xmlReader, "invalid pricing procedure: %s", str);
        
        // Mark pricing procedure as initialized:
        p.setInitialized();
        
        // Return result:
        return p;
    }
    
    // Non-public methods:
    /**
     * Returns the line key for the given counter within the range of multi-result lines of the given line key. The same
     * instance is returned each time this method is called for the same level and counter.
     * 
     * @param aggrKey  key of the multi-result line
     * @param counter  counter of the requested line key
     * @return line key for the given level and counter value
     */
    private LineKey getMultiResultLineKey(LineKey aggrKey, int counter)
    {
        final int level = aggrKey.getLevel();
        final MultiResultLineMapKey mapKey = new MultiResultLineMapKey(level, counter);
        // Every key of a multi-result group carries the aggregate key's line index.
        // getAggregateCalculationKey on any of them therefore returns the group's first key, and
        // getLine returns the same line. Because the cache is keyed by level and counter, repeated
        // calls return the identical instance.
        return m_multiResLineKeys.computeIfAbsent(mapKey, k -> new LineKeyImpl(level, counter, aggrKey.getLineIndex(), true));
    }
    
    /**
     * Returns a copy of the given array that contains copies of the line keys contained in it. Each original line key is
     * mapped to its copy in `keyMap`.
     * @param oldKeys  array of line keys to be copied
     * @param keyMap   map into which this method enters the mapping from original to copied line keys
     * @return copy of `oldKeys` array that contains {@code LineKeyImpl} objects
     */
    private LineKey[] copyKeys(LineKey[] oldKeys, Map<LineKey, LineKey> keyMap)
    {
        final LineKey[] newKeys = new LineKey[oldKeys.length];
        for (int i = 0; i < oldKeys.length; ++i)
        {
            LineKey lineKey;
            if ((lineKey = oldKeys[i]) != null)
            {
                // Each copy is created as an inner instance of this procedure. Null slots,
                // including the spare slot after the last key, stay null, so the copy keeps the
                // original length.
                final LineKeyImpl newLineKey = new LineKeyImpl(lineKey);
                newKeys[i] = newLineKey;
                keyMap.put(lineKey, newLineKey);
            }
        }
        return newKeys;
    }
    
    /**
     * Creates a deep copy of the given level map.
     * @param oldLevelMap  level map to be deeply copied
     * @param keyMap       map from original to copied pricing procedure line keys
     * @param lineMap      map from (old) pricing procedure lines to the (new) {@code PricingProcedureLine} instances
     *                     belonging to the newly created pricing procedure
     */
    private void copyLevels(TreeMap<Integer, PricingProcedureLevel> oldLevelMap,
                            Map<LineKey, LineKey>                   keyMap,
                            Map<PricingProcedureLine, PricingProcedureLine>  lineMap)
    {
        for (Map.Entry<Integer, PricingProcedureLevel> entry: oldLevelMap.entrySet())
        {
            final Integer levelObj = entry.getKey();
            final PricingProcedureLevel oldLevel = entry.getValue();
            m_levelMap.put(
                levelObj,
                new PricingProcedureLevel(this, oldLevel, keyMap, lineMap));
        }
    }
    
    /**
     * Adds the copies of the given {@code PricingProcedureLine} instances to {@code m_lineList} and {@code m_lineMap}.
     * @param oldLineList  list whose {@code PricingProcedureLine} instances are mapped to their copies
     * @param keyMap       map from original to copied pricing procedure line keys
     * @param lineMap      map from (old) pricing procedure lines to the (new) {@code PricingProcedureLine} instances
     *                     belonging to the newly created pricing procedure
     */
    private void copyLines(List<PricingProcedureLine> oldLineList,
                           Map<LineKey, LineKey> keyMap,
                           Map<PricingProcedureLine, PricingProcedureLine> lineMap)
    {
        for (PricingProcedureLine oldLine: oldLineList)
        {
            // keyMap yields the copied key, so m_lineMap is keyed by keys that belong to this
            // procedure.
            final LineKey               oldKey  = keyMap.get(oldLine.getKey());
            final PricingProcedureLine newLine = lineMap.get(oldLine);
            assert (oldKey != null);
            assert (newLine != null);
            m_lineMap.put(oldKey, newLine);
            m_lineList.add(newLine);
        }
    }
    
    /**
     * Copies the given condition line map into {@code m_condLines}, replacing the lines by their copies.
     * @param oldCondLines  map that maps condition types to the pricing procedure line they belong to
     * @param lineMap       map from (old) pricing procedure lines to the (new) {@code PricingProcedureLine} instances
     *                      belonging to the newly created pricing procedure
     */
    private void copyConditionLines(Map<String, PricingProcedureLine> oldCondLines,
                                    Map<PricingProcedureLine, PricingProcedureLine>  lineMap)
    {
        for (Map.Entry<String, PricingProcedureLine> entry: oldCondLines.entrySet())
        {
            final String condType = entry.getKey();
            final PricingProcedureLine newLine = lineMap.get(entry.getValue());
            assert (newLine != null);
            m_condLines.put(condType, newLine);
        }
    }
    
    /**
     * Makes a deep copy of {@code m_lineByTag} for the newly created pricing procedure instance.
     * @param oldLineByTag  map that maps tags to either the single pricing procedure line with that tag or {@code null} if
     *                      the tag appears on multiple procedure lines
     * @param lineMap       map from (old) pricing procedure lines to the (new) {@code PricingProcedureLine} instances
     *                      belonging to the newly created pricing procedure
     * @return copy of `oldLineByTag` for the newly created pricing procedure
     */
    private HashMap<String, PricingProcedureLine> copyLineByTag(
        HashMap<String, PricingProcedureLine> oldLineByTag,
        Map<PricingProcedureLine, PricingProcedureLine> lineMap)
    {
        final HashMap<String, PricingProcedureLine> lineByTag = new HashMap<>(oldLineByTag);
        // Values are replaced through setValue during iteration, which leaves the map's structure
        // unchanged.
        for (Map.Entry<String, PricingProcedureLine> entry: lineByTag.entrySet())
        {
            PricingProcedureLine line;
            // A null value marks a tag shared by several lines and is kept as it is.
            if ((line = entry.getValue()) != null)
            {
                line = lineMap.get(line);
                assert (line != null);
                entry.setValue(line);
            }
        }
        return lineByTag;
    }
    
    /**
     * Makes a deep copy of {@code m_linesByTag} for the newly created pricing procedure instance.
     * @param oldLinesByTag  map that maps tags to the pricing procedure lines with that tag
     * @param lineMap        map from (old) pricing procedure lines to the (new) {@code PricingProcedureLine} instances
     *                       belonging to the newly created pricing procedure
     * @return copy of `oldLinesByTag` for the newly created pricing procedure
     */
    private HashMap<String, ImmutableList<PricingProcedureLine>> copyLinesByTag(
        HashMap<String, ImmutableList<PricingProcedureLine>> oldLinesByTag,
        Map<PricingProcedureLine, PricingProcedureLine> lineMap)
    {
        final HashMap<String, ImmutableList<PricingProcedureLine>> linesByTag = new HashMap<>(oldLinesByTag);
        for (Map.Entry<String, ImmutableList<PricingProcedureLine>> entry: linesByTag.entrySet())
        {
            // Each list is replaced by the list of copied lines, in the same order.
            final ImmutableList<PricingProcedureLine> newLines = Immutable.map(entry.getValue(), line -> lineMap.get(line));
            assert (!newLines.contains(null));
            entry.setValue(newLines);
        }
        return linesByTag;
    }
    
    /**
     * Appends an XML representation of all {@link AccessMethod}s referenced by this pricing procedure's {@link ConditionType}s
     * to the given XML writer. Each access method is written once.
     * @param xmlWriter  an {@link IXMLWriter} to which XML is appended
     * @throws IOException  if an error occurs while appending XML to `xmlWriter`
     */
    private void writeAccessMethods(IXMLWriter xmlWriter) throws IOException
    {
        // Each access method is written once, identified by name, even when several condition
        // types refer to it.
        HashSet<String> methodNames = new HashSet<>();
        for (PricingProcedureLine line: m_condLines.values())
        {
            AccessMethod accMethod;
            if (((accMethod = line.getConditionType().getAccessMethod()) != null) && methodNames.add(accMethod.getName()))
                accMethod.write(xmlWriter);
        }
    }
    
    // Inner classes:
    /**
     * Specialization of {@link LineKey} for the calculation-specific {@link LineKey} implementation returned by
     * {@link PricingProcedure#nextLineKeyInstance(int, int, boolean)}.
     */
    private final class LineKeyImpl extends LineKey
    {
        LineKeyImpl(int levelNumber, int counter, int lineIndex, boolean multiResult)
        {
            super(levelNumber, counter, lineIndex, multiResult);
        }

        LineKeyImpl(LineKey other)
        {
            super(other);
        }

        // Implementation of abstract base class methods:
        @Override
        public LineKey getAggregateCalculationKey()
        {
            // For a multi-result key this is the group's first key, since all keys of the group
            // share its index. For any other key it is the key itself as stored at its index.
            return m_lineKeys[getLineIndex()];
        }

        @Override
        public LineKey next()
        {
            // Return LineKey object for next calculation line:
            if (!isMultiResult() || (getCounter() == 999))
                return m_lineKeys[getLineIndex() + 1];
            // Inside a multi-result group, next() moves to the key with the next counter, up to
            // counter 999. Beyond that, or for an ordinary key, it steps to the key at the
            // following line index.
            return getMultiResultLineKey(this, getCounter() + 1);
        }

        @Override
        public LineKey withCounter(int counter_) throws IllegalArgumentException
        {
            // Check range:
            if ((counter_ < 0) || (counter_ > 999))
                throw new IllegalArgumentException("counter: out of range");
            
            // Check whether this line belongs to a range of multi-result lines:
            if (!isMultiResult())
            {
                // The appropriate LineKey instance has been created at the time of the "nextLineKeyInstance" invocation
                // and we need to retrieve it from `m_lineKeys`:
                final int lineIndex = getLineIndex() + (counter_ - getCounter());
                // Ordinary keys on one level have consecutive indices and counters, so the target
                // is found by offset. Example: a key with level 10, counter 2 at index 5 asked for
                // counter 4 gives index 7. The key there is returned only if it lies on level 10;
                // otherwise the counter is out of range. The index cannot go negative, because the
                // level's first key has counter 0.
                if (lineIndex < m_lineList.size())
                {
                    LineKey lk = m_lineKeys[lineIndex];
                    if (lk.getLevel() == getLevel())
                        return lk;
                }
                throw new IllegalArgumentException("counter: out of range");
            }

            // This line is part of a range of multi-result pricing procedure lines:
            if (counter_ == 0)
                return m_lineKeys[getLineIndex()];
            // Counter 0 is the aggregate key itself, held in m_lineKeys; other counters come from
            // the cache.
            return getMultiResultLineKey(this, counter_);
        }

        @Override
        public PricingProcedure getPricingProcedure()
        {
            // This ties each key to its procedure; getLine(LineKey) checks it.
            return PricingProcedure.this;
        }
    }
    
    /**
     * Map key used for multi-result line keys ({@link PricingProcedure#m_multiResLineKeys}).
     */
    private static final class MultiResultLineMapKey
    {
        // Constructor:
        MultiResultLineMapKey(int levelNumber, int counter)
        {
            // Assertions:
            assert (levelNumber >= 1) && (levelNumber <= 999);
            assert (counter >= 0) && (counter <= 999);
            
            // Set fields
            m_level   = (short) levelNumber;
            // Levels 1 to 999 and counters 0 to 999 both fit into a short.
            m_counter = (short) counter;
        }
        
        // Public methods:
        // from class Object:
        @Override
        public String toString()
        {
            return LineKey.toString(m_level, m_counter);
        }
        
        @Override
        public boolean equals(Object other)
        {
            return (other instanceof MultiResultLineMapKey mapKey)
                && (m_level == mapKey.m_level) && (m_counter == mapKey.m_counter);
        }
        
        @Override
        public int hashCode()
        {
            // Example: level 10, counter 3 gives (623 + 10) * 89 + 3 = 56340.
            return (623 + m_level) * 89 + m_counter;
        }
        
        // Fields:
        private final short m_level;
        private final short m_counter;
    }
    
    // Private fields:
    private final boolean                                  m_isTemplate;
    private final String                                   m_name;
    private final TrStrSet                                 m_displName;
    
    /**
     * Rounding mode applied when a value that lies exactly half-way between two values rounded to two decimal places is
     * rounded to two decimal places.
     */
    private final RoundingMode                             m_halfWayRndMode;
    
    /**
     * Flags for features used by this pricing procedure.
     */
    private Flags<Feature>                                 m_usedFeatures = Flags.empty();
    
    /**
     * Each level of the pricing procedure, sorted ascending by level number.
     */
    private final TreeMap<Integer, PricingProcedureLevel>  m_levelMap = new TreeMap<>();
    
    /**
     * Each line of the pricing procedure, sorted ascending by line keys.
     */
    private final TreeMap<LineKey, PricingProcedureLine>   m_lineMap = new TreeMap<>();
    
    /**
     * Lines of the pricing procedure in the form of a list; the line of a group of multi-result lines occurs once per line
     * key. The i-th element of {@link #m_lineKeys} is the {@link LineKey} associated with the line at index i of this list.
     */
    private final ArrayList<PricingProcedureLine>          m_lineList = new ArrayList<>();
    
    /**
     * Maps condition type names to the line that belongs to the associated condition type.
     */
    private final HashMap<String, PricingProcedureLine>    m_condLines = new HashMap<>();
    
    /**
     * Array of line keys in ascending order, indexed by line index. Its capacity is doubled when it runs full and trimmed
     * to the number of lines plus one once the pricing procedure is initialized.
     */
    private LineKey[]                                      m_lineKeys;
    
    /**
     * Cache of the line keys of multi-result lines created by {@link #getMultiResultLineKey(LineKey, int)}, keyed by level
     * and counter. This map is empty and immutable for a template.
     */
    private final Map<MultiResultLineMapKey, LineKey>      m_multiResLineKeys;
    
    /**
     * Map that maps tags (case sensitive!) to either the single pricing procedure line with that tag or {@code null} if
     * the tag appears on multiple procedure lines, indicating that map {@link #m_linesByTag} should be used.
     */
    private final HashMap<String, PricingProcedureLine>     m_lineByTag;
    
    /**
     * Map that maps each tag to the pricing procedure lines with that tag.
     */
    private final HashMap<String, ImmutableList<PricingProcedureLine>> m_linesByTag;
    
    /**
     * Initialization lock. This field is non-{@code null} until the pricing procedure is initialized. After initialization,
     * {@link #isInitialized()} returns {@code true} and this field is set to {@code null}.
     */
    private volatile Object                                m_initLock;
}
