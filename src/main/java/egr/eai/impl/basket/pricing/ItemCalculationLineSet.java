package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.LineKey;
import egr.generic.SortedArrayMap;

import java.util.Map;

/**
 * Set of calculation lines for an item calculation. Multi-result levels
 * reserve a growing range of slots in the line array, one per result line;
 * the indices of all following lines are shifted accordingly.
 */

final class ItemCalculationLineSet extends CalculationLineSet<ItemCalculationLine>
{
  //=========================================================================//
  // INSTANCE DATA                                                           //
  //=========================================================================//

  private final Map<Integer, Integer> m_multiResultSizes;

  //=========================================================================//
  // CONSTRUCTORS                                                            //
  //=========================================================================//

  ItemCalculationLineSet(Calculation calc)
  {
    super(ItemCalculationLine.class, calc);

    // initialize the line indices for the multi result lines.
    // multi result levels are initially set to size 1

    PricingProcedure proc = calc.getPricingProcedure();
    // The keys are level numbers in sorted order. calcLineIndexOffset relies on that order to stop
    // at the requested level.
    m_multiResultSizes = new SortedArrayMap<>(4);

    for (PricingProcedureLine procLine : proc.getLines())
    {
      ConditionType condType;
      if ((condType = procLine.getConditionType()) != null && condType.isMultiResult())
      {
        // A level may hold only one multi-result condition, and a second one trips this assertion.
        Integer level = m_multiResultSizes.put(procLine.getLevelNumber(), 1);
        assert level == null;

        int lineIndex = procLine.getKey().getLineIndex();
        // While every level has size 1 no offset applies, so the stored index fits a short as the
        // procedure index does.
        m_indices[lineIndex] = (short)lineIndex;       // index in calcline array equals procline index for first line in a multi result level
      }
    }
  }

  //=========================================================================//
  // IMPLEMENTATION - implementation                                         //
  //=========================================================================//

  //-------------------------------------------------------------------------
  /*override*/ protected int getCalcLineIndex(LineKey lineKey)
  {
    int index = m_indices[lineKey.getLineIndex()];
    if (index != -1)
    {
      if (!lineKey.isMultiResult())
      {
        assert m_lines[index] != null;
      }
      else
      {
        // look up the line at the counter position within the level range

        int count = lineKey.getCounter();

        // A counter at or beyond the level's reserved size means that line was never added.
        if (count >= m_multiResultSizes.get(lineKey.getLevel()))
          index = -1;
        else if (m_lines[index += count] == null)
          index = -1;       // does not exist
      }
    }

    return index;
  }

  //-------------------------------------------------------------------------
  /*override*/ protected int getNewCalcLineIndex(ItemCalculationLine calcLine)
  {
    LineKey lineKey = calcLine.getLineKey();
    int calcLineIndex;

    if (!lineKey.isMultiResult())
    {
      calcLineIndex = super.getNewCalcLineIndex(calcLine);
    }
    else
    {
      calcLineIndex = getMultiResultCalcLineIndex(lineKey);
      assert m_lines[calcLineIndex] == null;
    }

    return calcLineIndex;
  }

  //-------------------------------------------------------------------------
  /*override*/ protected void resetCalcLineIndex(LineKey lineKey)
  {
    // multi-result lines keep their index

    if (!lineKey.isMultiResult())
    {
      // Only single-result keys give up their entry. For a multi-result key the entry is the
      // level's base slot, which every counter shares.
      super.resetCalcLineIndex(lineKey);
    }
  }

  //=========================================================================//
  // IMPLEMENTATION - override handling for multi-result conditions          //
  //=========================================================================//

  //-------------------------------------------------------------------------
  /*override*/ protected boolean lineHasFixedPosition(PricingProcedureLine procLine)
  {
    return !procLine.isManualCondition();
  }

  //-------------------------------------------------------------------------
  /**
   * Returns the index of the calculation line in the calculation line set that
   * corresponds to the procedure line with the specified line key.<br>
   * <br>
   * <b>Caution!</b> There may still be no calculation line at this index. If
   * you want to know whether a line actually exists, call {@link
   * #getCalcLineIndex(LineKey) getCalcLineIndex}, not this method.
   * @param lineKey
   *   line key for the calculation process line
   * @return
   *   index for the calculation line set
   */

  /*override*/ protected int getFixedPositionCalcLineIndex(LineKey lineKey)
  {
    return lineKey.getLineIndex() + calcLineIndexOffset(lineKey.getLevel());
  }

  //-------------------------------------------------------------------------
  /*override*/ protected int calcLineIndexLowerBound(PricingProcedureLevel procLevel)
  {
    return procLevel.getLineIndexLowerBound() + calcLineIndexOffset(procLevel.getLevelNumber());
  }

  //-------------------------------------------------------------------------
  /*override*/ protected int calcLineIndexUpperBound(PricingProcedureLevel procLevel)
  {
    int result;
    int level = procLevel.getLevelNumber();

    // A multi-result level ends after its reserved slots. For example, lower bound 5 and size 8
    // give 13, before the offset is added.
    if (!procLevel.isMultiResultLevel())
      result = procLevel.getLineIndexUpperBound();
    else
    {
      // add the range of multi-result calculation lines on the level

      result = procLevel.getLineIndexLowerBound() + m_multiResultSizes.get(level);
    }

    // return index in m_lines that corresponds to upper bound of level in procedure

    return result + calcLineIndexOffset(level);
  }

  //=========================================================================//
  // IMPLEMENTATION - internals                                              //
  //=========================================================================//

  //-------------------------------------------------------------------------
  /**
   * Returns the index in the calculation lines array that will be used for
   * the line matching <code>lineKey</code>, enlarging the array if the
   * counter of <code>lineKey</code> exceeds the current size of its level.
   * Used by {@link #getNewCalcLineIndex}.
   * @param lineKey
   *   line key of a multi-result line
   * @return
   *   index in <code>m_lines</code> for the line matching <code>lineKey</code>
   */

  private int getMultiResultCalcLineIndex(LineKey lineKey)
  {
    assert lineKey.isMultiResult();
    int baseCalcLineIndex = lineKey.getLineIndex() + calcLineIndexOffset(lineKey.getLevel());
    int countIndex = lineKey.getCounter();

    // (1) if the level size is exceeded by the counter, expand the size of the level

    int levelSize = m_multiResultSizes.get(lineKey.getLevel());

    if (countIndex >= levelSize)
    {
      // determine the new size by doubling until the counter fits

      int newSize = levelSize + levelSize;
      // Doubling continues until the counter fits. For example, size 1 and counter 5 give 2, 4 and
      // then 8. The minimum of eight also means size 1 with counter 1 grows to 8, so diff is 7.
      while (countIndex >= newSize)
        newSize += newSize;
      newSize = Math.max(newSize, 8);               // allocate at least eight

      int diff = newSize - levelSize;

      // create the new array with the new size

      int srcLen = m_lines.length;
      ItemCalculationLine[] dest = new ItemCalculationLine[srcLen + diff];

      // copy the lines up to the end of the multi result level to the start of the new array

      int srcPos, destPos;
      int length;

      // Everything up to the level's current end keeps its position. The rest moves back by diff,
      // which leaves diff null slots at the end of the level.
      length = srcPos = destPos = baseCalcLineIndex + levelSize;
      System.arraycopy(m_lines, 0, dest, 0, length);

      // copy the remaining lines to the end of the new array
      // (after adding enough blank elements for the increased size in the level)

      length = srcLen - srcPos;
      destPos += diff;
      System.arraycopy(m_lines, srcPos, dest, destPos, length);

      // set new array

      m_lines = dest;

      // update the stored multi-result level size

      m_multiResultSizes.put(lineKey.getLevel(), newSize);

      // shift all stored calculation line indices behind the enlarged level

      for (int ix = 0; ix < m_indices.length; ++ix)
      {
        // Only indices at or after the old level end move. The level's own base index lies before
        // srcPos and stays where it is.
        if (m_indices[ix] >= srcPos)
          m_indices[ix] = (short)(m_indices[ix] + diff);
      }
    }

    // return index in m_lines where the new line can be added

    return baseCalcLineIndex + countIndex;
  }

  //-------------------------------------------------------------------------
  /**
   * Each additional slot of a multi result level beyond the first shifts the
   * calculation lines of all following levels in {@link #m_lines}. This
   * method returns the offset between the procedure line index and the
   * calculation array index for a level.
   * @param level
   *   level for which lines are required
   * @return
   *   offset into {@link #m_lines} for level <code>level</code>
   */

  private int calcLineIndexOffset(int level)
  {
    int offset = 0;

    for (Map.Entry<Integer, Integer> entry : m_multiResultSizes.entrySet())
    {
      int entryLevel = entry.getKey();

      if (entryLevel >= level)
        break;

      // For example, with levels 2 and 5 at sizes 8 and 1, the offset is 7 for level 4 and also 7
      // for level 6.
      offset += entry.getValue() - 1;                         // extra slots of a preceding multi result level
    }

    return offset;
  }
}
