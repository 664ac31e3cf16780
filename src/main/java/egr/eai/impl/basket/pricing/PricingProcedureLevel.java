package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.ConditionClass;
import egr.eai.basket.pricing.IPricingProcedureLevel;
import egr.eai.basket.pricing.InvalidPricingProcedureDataException;
import egr.eai.basket.pricing.LineInsertMode;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.LineType;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.ImmutableSet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Internal implementation of a pricing procedure level.
 */
final class PricingProcedureLevel implements IPricingProcedureLevel {

   /**
    * Invariant: the lines of this level occupy the procedure's line indices from
    * m_lineIdxLowerBound up to but not including m_lineIdxUpperBound. A manual condition takes
    * getMaxOccurs() indices; every other line takes one.
    */
   private final PricingProcedure m_prProc;
   private final int m_levelNumber;
   private ImmutableList<PricingProcedureLine> m_lines;
   private final int m_lineIdxLowerBound;
   /**
    * This starts equal to the lower bound, so an empty level covers no index. addLine() advances
    * it.
    */
   private int m_lineIdxUpperBound;
   private boolean m_multiResult;
   private final boolean m_manual;
   private final boolean m_parentLevelIsExplicit;
   private final int m_parentLevelNo;
   /**
    * addChildLevel() replaces this array instead of writing into it. That is why the copy
    * constructor can share it with the source level.
    */
   private int[] m_childLevelNos;
   private ImmutableSet<LineKey> m_refLines;

   /**
    * This is shared by every level without children. It is never written into, because
    * addChildLevel() copies before appending.
    */
   private static final int[] EMPTY_LEVEL_NOS = new int[0];

   // lazy stuff:

   private PricingProcedureLevel m_parentLevel;
   /**
    * m_parentLevel and m_childLevels are resolved on first use. The copy constructor leaves both
    * null, so a copy resolves them against its own procedure. m_childLevels is reset whenever a
    * child is registered.
    */
   private List<PricingProcedureLevel> m_childLevels;

   /**
    * Constructor.
    * @param prProc Pricing procedure to which the level is going to belong to.
    * @param levelNumber Level number.
    * @param lineIdxLowerBound Index of the first line (within the containing
    * procedure) of the level.
    * @param manual <tt>true</tt> if it is a manual condition level;
    * otherwise, <tt>false</tt>.
    * @param parentLevelNo Explicitly specified parent level, or -1 if no
    * parent level is specified (in which case the last level is to be
    * assumed parent level, unless it ends with a calculation break).
   */
   PricingProcedureLevel(final PricingProcedure prProc, final int levelNumber,
      final int lineIdxLowerBound, final boolean manual, int parentLevelNo) {
      assert prProc != null;
      // Level numbers are limited to the range 1 to 999.
      assert levelNumber >= 1 && levelNumber <= 999;

      m_prProc = prProc;
      m_levelNumber = levelNumber;
      m_lines = Immutable.emptyList();
      m_lineIdxLowerBound = lineIdxLowerBound;
      m_lineIdxUpperBound = lineIdxLowerBound;
      m_manual = manual;

      PricingProcedureLevel parentLevel;

      if( parentLevelNo != -1 ) {
         // case 1: parent level explicitly specified
         m_parentLevelIsExplicit = true;
         // The explicit parent must already exist and hold at least one line, because its
         // lastLine() is dereferenced.
         parentLevel = m_prProc.getLevel(parentLevelNo);
         // If the parent level ends with a calculation break, we assume that there is
         // no parent.
         if( parentLevel.lastLine().getLineType() == LineType.CalculationBreak ) {
            // m_parentLevelIsExplicit stays true here even though the parent is dropped. addLine()
            // therefore still rejects price conditions on this level.
            parentLevel = null;
            parentLevelNo = -1;
         }
      } else {
         // case 2: parent level not explicitly specified
         m_parentLevelIsExplicit = false;
         // This level must not yet be the procedure's last level at this point, or it would become
         // its own parent. Any previous level must be non-empty, because its lastLine() is
         // dereferenced.
         parentLevel = m_prProc.lastLevel();
         if( parentLevel == null )
            parentLevelNo = -1;
         else if( parentLevel.lastLine().getLineType() == LineType.CalculationBreak ) {
            // If the last level ends with a calculation break, we assume that there is
            // no parent.
            parentLevel = null;
            parentLevelNo = -1;
         } else
            parentLevelNo = parentLevel.getLevelNumber();
      }

      m_parentLevelNo = parentLevelNo;
      m_childLevelNos = EMPTY_LEVEL_NOS;
      m_refLines = Immutable.emptySet();

      // Children are registered at construction, so a parent's child list is in construction
      // order.
      if( parentLevel != null )
         // register current as child level to parent level
         parentLevel.addChildLevel(levelNumber);
   }

   /**
    * Copy constructor.
    * @param prProc Pricing procedure to which the level is going to belong to.
    * @param level Level from which to copy.
    * @param keyMap Line key map.
    * @param lineMap Line map.
    */
   PricingProcedureLevel(final PricingProcedure prProc, final PricingProcedureLevel level,
      final Map<LineKey, LineKey> keyMap, final Map<PricingProcedureLine,
      PricingProcedureLine> lineMap) {
      assert prProc != null;

      m_prProc = prProc;
      m_levelNumber = level.m_levelNumber;
      // The lines receive "this" while only m_prProc and m_levelNumber are assigned. The line
      // copies must not read any other field of the level during their construction. The call also
      // fills lineMap for the caller.
      m_lines = copyLines(level.m_lines, keyMap, lineMap);
      m_lineIdxLowerBound = level.m_lineIdxLowerBound;
      m_lineIdxUpperBound = level.m_lineIdxUpperBound;
      m_multiResult = level.m_multiResult;
      m_manual = level.m_manual;
      m_parentLevelIsExplicit = level.m_parentLevelIsExplicit;
      m_parentLevelNo = level.m_parentLevelNo;
      m_childLevelNos = level.m_childLevelNos;
      // Every referencing key must have an entry in keyMap. copyKeys() asserts this.
      m_refLines = copyKeys(level.m_refLines, keyMap);
   }

   //==================================================================================================================
   // implementation of IPricingProcedureLevel interface
   //==================================================================================================================

   /**
    * {@inheritDoc}
    */
   @Override public PricingProcedure getPricingProcedure() { return m_prProc; }

   /**
    * Retrieves the level number.
    * @return Level number.
    */
   public int getLevelNumber() { return m_levelNumber; }

   /**
    * Retrieves the parent level number.
    * @return Parent level number, or -1 if there is none.
    */
   public int getParentLevelNumber() { return m_parentLevelNo; }

   /**
    * {@inheritDoc}
    */
   @Override public List<PricingProcedureLine> getLines() { return m_lines; }

   //==================================================================================================================
   // other methods and functions
   //==================================================================================================================

   /**
    * Indicates whether the current level is a manual condition level.
    * @return <tt>true</tt> if the current level is a manual condition level;
    * otherwise, <tt>false</tt>.
    */
   boolean isManualConditionLevel() { return m_manual; }

   /**
    * Indicates whether the level has an explicitly specified parent level.
    * @return <tt>true</tt> if the level has an explicitly specified parent
    * level; otherwise, <tt>false</tt>
    */
   boolean isParentLevelExplicit() { return m_parentLevelIsExplicit; }

   /**
    * Retrieves the parent level of the current level.
    * @return Parent level; <tt>null</tt> if there is none.
    */
   PricingProcedureLevel getParentLevel() {
      // Only a found parent is cached. With no parent, each call returns null again without a
      // lookup.
      PricingProcedureLevel parentLevel = m_parentLevel;

      if( parentLevel == null ) {
         final int parentLevelNo = m_parentLevelNo;

         if( parentLevelNo == -1 )
            return null;

         parentLevel = m_prProc.getLevel(parentLevelNo);
         assert parentLevel != null;
         m_parentLevel = parentLevel;
      }

      return parentLevel;
   }

   /**
    * Retrieves (a list of) all child levels of the current level.
    * @return List of child levels.
    */
   List<PricingProcedureLevel> getChildLevels() {
      // The list is built once and reused until addChildLevel() clears it.
      List<PricingProcedureLevel> childLevels = m_childLevels;

      if( childLevels == null ) {
         final int[] childLevelNos = m_childLevelNos;
         final int count = childLevelNos.length;

         if( count == 0 )
            childLevels = Immutable.emptyList();
         else if( count == 1 ) {
            final PricingProcedureLevel childLevel = m_prProc.getLevel(childLevelNos[0]);

            assert childLevel != null;
            childLevels = Immutable.singletonList(childLevel);
         } else {
            final PricingProcedureLevel[] childLevels2 = new PricingProcedureLevel[count];

            for( int c = 0; c < count; c++ ) {
               final PricingProcedureLevel childLevel = m_prProc.getLevel(childLevelNos[c]);

               assert childLevel != null;
               childLevels2[c] = childLevel;
            }

            childLevels = Immutable.wrap(childLevels2);
         }

         m_childLevels = childLevels;
      }

      return childLevels;
   }

   /**
    * Obtains the identifier of the next instance of a line key whose type
    * corresponds to the type of lines that belong to the current level.
    * @param counter Line counter value.
    * @param headerCondition Indicates whether the identifier is requested for
    * a condition of type "Header".
    * @return New instance of a line key identifier.
    */
   LineKey nextLineKeyInstance(final int counter, final boolean headerCondition) {
      return m_prProc.nextLineKeyInstance(m_levelNumber, counter, headerCondition);
   }

   /**
    * Adds another line to the current level.
    * @param line New pricing procedure line.
    * @throws InvalidPricingProcedureDataException If the intended line cannot
    * be added to the current level because of a data inconsistency.
    */
   void addLine(final PricingProcedureLine line) throws InvalidPricingProcedureDataException {
      // Precondition: the line was created for this level, and its counter continues from the
      // previous line. Example: previous counter 4 with maxOccurs 3 gives 7.
      assert line.getLevel().getLevelNumber() == m_levelNumber;
      assert line.getCounter() == getNextCounter();

      // (1) Determine whether "line" must have a level on its own:
      if( !m_lines.isEmpty() ) {
         final PricingProcedureLine firstLine = m_lines.get(0);

         // Only condition lines may share a level. It is enough to test the first line, because a
         // level holding two or more lines contains only conditions.
         if( line.getLineType() != LineType.Condition || firstLine.getLineType() != LineType.Condition )
            throw new InvalidPricingProcedureDataException("all lines except condition lines "+
               "must have their own level");
         // Lines with insert mode Auto have a variable number of occurrences, so they must be
         // alone on their level.
         if( line.getInsertMode() == LineInsertMode.Auto ||
             firstLine.getInsertMode() == LineInsertMode.Auto )
            throw new InvalidPricingProcedureDataException("condition with a variable number "+
               "of occurrences must have their own level");
      }

      // (2) Check whether "line" is manual condition line, if and only if the target
      // level is a manual condition level:
      if( line.isManualCondition() != isManualConditionLevel() )
         throw new InvalidPricingProcedureDataException("manual conditions cannot share a level "+
            "with non-manual conditions, or any other type of line");

      // (3) Check that, for price conditions:
      // - no level associated with a price condition has an explicit parent level
      // - no condition associated with a parent level is a price condition
      final ConditionType condType = line.getConditionType();

      // For a price condition, walk up from this level through all its ancestors. Reject the line
      // if any of them, including this level, has an explicit parent.
      if( condType != null && condType.getConditionClass() == ConditionClass.Price ) {
         // determine whether there is already an explicit parent level:
         PricingProcedureLevel level = this;

         // The walk stops at a level without a parent, so it always ends.
         while( level != null && !level.isParentLevelExplicit() )
            level = level.getParentLevel();
         if( level != null )
            throw new InvalidPricingProcedureDataException("price condition not allowed "+
               "on or as child of level with explicit parent level");
      }

      // (4) Add "line" to the procedure, such that the global line array is updated
      // as well:
      m_prProc.addLine(line);

      // (5) Add "line" to this level:
      final int count = m_lines.size();
      // The array is one slot larger than the current list, leaving room for the new line at index
      // count.
      final PricingProcedureLine[] lines = m_lines.toArray(new PricingProcedureLine[count+1]);

      lines[count] = line;
      m_lines = Immutable.wrap(lines);
      // Example: lower bound 10 plus a manual condition with maxOccurs 3 gives upper bound 13. A
      // non-manual line would give 11.
      m_lineIdxUpperBound += line.isManualCondition()? line.getMaxOccurs(): 1;

      // Lines can only be appended to the procedure's last level. Otherwise this level's range
      // would not end at the procedure's line count.
      assert m_lineIdxUpperBound == m_prProc.getNumberOfPricingProcedureLines();

      // (6) Update multi-result flag, *IF* "line" is a condition line:
      if( condType != null ) {
         // count is the size before the append, so 0 means this is the level's first line.
         if( count == 0 )
            // first condition on the level
            m_multiResult = condType.isMultiResult();
         else // (7) At most one multi-result condition allowed per level:
            assert !(m_multiResult | condType.isMultiResult());
      }
   }

   /**
    * Gives access to the first line of the level.
    * @return First line of the current level. <tt>null</tt> if the level is
    * empty.
    */
   PricingProcedureLine firstLine() {
      final List<PricingProcedureLine> lines = m_lines;

      // This returns null on an empty level. The constructor and read() dereference lastLine() of
      // other levels, so those levels must be non-empty.
      return lines.isEmpty()? null: lines.get(0);
   }

   /**
    * Gives access to the last line of the level.
    * @return Last line of the current level. <tt>null</tt> if the level is
    * empty.
    */
   PricingProcedureLine lastLine() {
      final List<PricingProcedureLine> lines = m_lines;
      final int count = lines.size();

      return count == 0? null: lines.get(count-1);
   }

   /**
    * Retrieves the index of the first line of the level.
    * @return Index of the first line of the level (within its procedure).
    */
   int getLineIndexLowerBound() { return m_lineIdxLowerBound; }

   /**
    * Retrieves the index after the last line of the level.
    * @return Index after the last line of the level (within its procedure).
    */
   int getLineIndexUpperBound() { return m_lineIdxUpperBound; }

   /**
    * Indicates whether the level is a multi-result level or not.
    * @return "true", if a multi-result condition occurs on the current level;
    * otherwise, "false".
    */
   boolean isMultiResultLevel() { return m_multiResult; }

   /**
    * Gives access to a set of line keys identifying the lines of a pricing
    * procedure that reference some line on the current pricing procedure
    * level.
    * @return Set of line keys identifying lines that reference some line on
    * the current level.
    */
   Set<LineKey> getReferencingLines() { return m_refLines; }

   /**
    * Adds one or more line key(s) identifying lines of the parent pricing
    * procedure that reference item line(s) of the current pricing procedure
    * level.
    * @param lineKeys Line key(s) to be added.
    */
   void addReferencingLines(final Collection<LineKey> lineKeys) {
      // The set is searched until the first key that is not already present. From then on the keys
      // are collected in an array, and duplicates are detected by identity (==) rather than
      // equals().
      LineKey[] keysA = null;
      ImmutableSet<LineKey> keysS = m_refLines;

      for( final LineKey key: lineKeys ) {
         if( keysA == null ) {
            if( keysS.contains(key) )
               // ok, already in there
               continue;

            // Not in the set, so we switch to an array-based approach from now on.
            final int count = keysS.size();

            // This array is one slot larger than the set, and the new key fills that last slot.
            keysA = keysS.toArray(new LineKey[count+1]);
            keysA[count] = key;
         } else { // array-based approach
            // First we test the key against the entries of the array.
            // *IF* it is not there yet, we would have to add the key to the end
            // of the array.
            int count = keysA.length;

            for( int ai = 0; ai < count; ai++ ) {
               // same instance already in the array
               if( keysA[ai] == key ) {
                  // count is set to 0 to mark "already present". This works because the array
                  // always holds at least one key.
                  count = 0;
                  break;
               }
            }
            if( count != 0 ) {
               // ok, array not containing any prior, so add to end
               keysA = Arrays.copyOf(keysA, count+1);
               keysA[count] = key;
            }
         }
      }

      // m_refLines is replaced only when at least one key was added. An empty or all-known
      // collection leaves it untouched.
      if( keysA != null )
         m_refLines = Immutable.asSet(keysA);
   }

   //==================================================================================================================
   // serialisation-related methods and functions
   //==================================================================================================================

   void write(final IXMLWriter writer) throws IOException {
      writer.startElement("ppLevel", ElementFormat.MultiLine);
      writer.attribute("number", m_levelNumber);
      writer.attribute("manual", m_manual);
      // Only an explicit parent is written. An implicit parent is derived again on reading from
      // the preceding level.
      if( m_parentLevelIsExplicit )
         writer.attribute("parent", m_parentLevelNo);

      for( final PricingProcedureLine line: m_lines )
         line.write(writer);

      writer.endElement();
   }

   static void read(final CalculationReader reader)
   throws XMLStreamException, XMLSchemaException {
      final XMLStreamReader xmlReader = reader.getStreamReader();

      assert xmlReader.isStartElement() &&
         xmlReader.getLocalName().equals("ppLevel");

      final int levelNo = XML.getIntegerAttribute(xmlReader, "number");
      final boolean manual = XML.getBooleanAttribute(xmlReader, "manual");
      int parentLevelNo = XML.getIntegerAttribute(xmlReader, "parent", -1);
      final PricingProcedure prProc = reader.getPricingProcedure();
      PricingProcedureLevel prevLevel = prProc.lastLevel();
      final int minLevelNo;

      if( prevLevel == null )
         minLevelNo = 1;
      else
         minLevelNo = prevLevel.getLevelNumber()+1;

      // Level numbers must strictly increase, but gaps are allowed. Example: previous level 10
      // gives a minimum of 11, so 20 is accepted.
      if( levelNo < minLevelNo )
         throw XML.newSchemaException(xmlReader, "level numbers must be increasing");
      if( parentLevelNo != -1 ) {
         // The parent must be an earlier level, which also excludes a level being its own parent.
         if( parentLevelNo >= levelNo )
            throw XML.newSchemaException(xmlReader, "parent level number must be "+
               "less than current level number");
         else {
            final PricingProcedureLevel level =
               prProc.getLevel(parentLevelNo);

            if( level == null )
               throw XML.newSchemaException(xmlReader, "parent level does not exist");
            else if( level.lastLine().getLineType() == LineType.CalculationBreak )
               throw XML.newSchemaException(xmlReader, "calculation break cannot be parent level");
         }
      }

      // The level is registered before its lines are read, because each line is read into this
      // level.
      final PricingProcedureLevel level = prProc.addLevel(levelNo, manual, parentLevelNo);
      String tag;

      while( (tag = XML.readNextStartElementTag(xmlReader)) != null )
         switch( tag ) {
         case "ppLine":
            PricingProcedureLine.read(reader, level);
            break;
         default:
            // Unknown child elements are skipped instead of rejected.
            XML.skipElement(xmlReader);
            break;
         }

      // When this is thrown, the empty level is already registered with the procedure.
      if( level.getLines().isEmpty() )
         throw XML.newSchemaException(xmlReader, "empty pricing procedure level");
   }

   //==================================================================================================================
   // private helper methods and functions
   //==================================================================================================================

   /**
    * Registers a level as a child level of the current level.
    * @param levelNo Child level number.
    */
   private void addChildLevel(final int levelNo) {
      final int[] childLevelNos = m_childLevelNos;
      final int count = childLevelNos.length;
      // This is copy-on-write, so a copied level that shares the old array keeps its own child
      // numbers.
      final int[] childLevelNos2 = Arrays.copyOf(childLevelNos, count+1);

      childLevelNos2[count] = levelNo;
      m_childLevelNos = childLevelNos2;
      // The cached child list is dropped so the next getChildLevels() includes the new child.
      m_childLevels = null;
   }

   /**
    * Copies a list of lines to a new list of lines.
    * @param oldLines Original list.
    * @param keyMap Old-to-new line key map.
    * @param lineMap Old-to-new pricing procedure line map.
    * @return New list.
    */
   private ImmutableList<PricingProcedureLine> copyLines(
      final List<PricingProcedureLine> oldLines, final Map<LineKey, LineKey> keyMap,
      final Map<PricingProcedureLine, PricingProcedureLine> lineMap) {
      final int count = oldLines.size();
      final PricingProcedureLine[] newLines = new PricingProcedureLine[count];

      for( int i = 0; i < count; i++ ) {
         final PricingProcedureLine oldLine = oldLines.get(i);
         final PricingProcedureLine newLine =
            new PricingProcedureLine(this, oldLine, keyMap);

         newLines[i] = newLine;
         lineMap.put(oldLine, newLine);
      }

      return Immutable.wrap(newLines);
   }

   /**
    * Copies a set of line keys to a new set of line keys.
    * @param oldKeys Original set.
    * @param keyMap Old-to-new line key map.
    * @return New set.
    */
   private ImmutableSet<LineKey> copyKeys(final Set<LineKey> oldKeys, final Map<LineKey, LineKey> keyMap) {
      final int count = oldKeys.size();

      if( count == 0 )
         return Immutable.emptySet();

      final LineKey[] newKeys = oldKeys.toArray(new LineKey[count]);

      for( int i = 0; i < count; i++ ) {
         // Keys are replaced in place by their counterparts from keyMap. Every old key must have a
         // mapping.
         final LineKey newKey = keyMap.get(newKeys[i]);

         assert newKey != null;
         newKeys[i] = newKey;
      }

      return Immutable.asSet(newKeys);
   }

   /**
    * Determines the counter value to be used for the next line of the current
    * level.
    * @return Next line counter value for line currently being added to the
    * level.
    */
   private int getNextCounter() {
      if( m_lines.isEmpty() )
         return 0;

      final PricingProcedureLine lastLine = m_lines.get(m_lines.size()-1);

      // Each line reserves getMaxOccurs() counter values. Example: last counter 4 with maxOccurs 3
      // gives 7.
      return lastLine.getCounter()+lastLine.getMaxOccurs();
   }
}
