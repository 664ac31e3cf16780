/*
 * Keeps the lines of one calculation as a set whose order follows the pricing procedure. m_lines
 * has one cell per procedure line, and m_indices maps a key's procedure line index to the cell
 * holding its line. Most lines sit in the cell equal to their procedure line index. Manual header
 * condition lines instead fill the first free cell of their level and are packed toward the
 * level's start when one is removed. add, remove and clear raise a shared modification count, and
 * the forward and reverse iterators walk a cell range, skip empty cells and fail fast when that
 * count changes under them.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.LevelRange;
import egr.eai.basket.pricing.LineKey;
import egr.eai.fw.ILogger;
import egr.eai.util.Logger;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

class CalculationLineSet<LineType extends CalculationLine> extends AbstractSet<LineType> {

	/**
	 * Element class, used to create typed arrays for m_lines and for the temporary copy in clear.
	 */
	private final Class<LineType> m_elemType;
	private final Calculation m_calc;

	// Lines in cells aligned with pricing procedure lines
	protected LineType[] m_lines;

	// Maps the line index of a key to the cell in m_lines, -1 if there is no line
	protected final short[] m_indices;

	/**
	 * Count of non-null cells in m_lines, kept in step by add, removeLine and clear and returned
	 * by size.
	 */
	private int m_numLines;
	/**
	 * Raised by each structural change; each iterator keeps a copy and throws
	 * ConcurrentModificationException once the two differ.
	 */
	private int m_setModCnt;

	CalculationLineSet(final Class<LineType> elemType, final Calculation calculation) {
		m_elemType = elemType;
		m_calc = calculation;
		// The element type must match the calculation kind: aggregate lines for item group and
		// document calculations, item lines for item calculations; this is checked only when
		// assertions are enabled.
		if (calculation instanceof ItemGroupCalculation)
			assert elemType == AggregateCalculationLine.class;
		else if (calculation instanceof DocumentCalculation)
			assert elemType == AggregateCalculationLine.class;
		else {
			assert calculation instanceof ItemCalculation;
			assert elemType == ItemCalculationLine.class;
		}
			
		final PricingProcedure pp = calculation.getPricingProcedure();
		final int numLines = pp.getNumberOfPricingProcedureLines();

		// Both arrays have one slot per pricing procedure line, so a key's line index addresses
		// m_indices directly; every index starts at -1, meaning no line.
		m_lines = egr.generic.Util.gNewReferenceArrayInstance(m_elemType, numLines);
		m_indices = new short[numLines];
		Arrays.fill(m_indices, (short) -1);
	}

	@Override
	public final int size() {
		return m_numLines;
	}

	@Override
	public final boolean contains(final Object ro) {
		// Membership is by identity: the line must belong to this calculation and be the very
		// object stored in the cell its key maps to, so an equal but distinct line yields false.
		if (ro instanceof CalculationLine) {
			final CalculationLine line = (CalculationLine) ro;
			if (line.getCalculation() != m_calc)
				return false;
			final int i = getCalcLineIndex(line.getLineKey());
			return i != -1 ? m_lines[i] == line : false;
		}
		return false;
	}

	@Override
	public final Iterator<LineType> iterator() {
		return new LineIterator(0, m_lines.length);
	}

	@Override
	public final boolean add(final LineType line) {
		if (line.getCalculation() != m_calc)
			throw new IllegalArgumentException("line: belongs to other calculation");

		final LineKey key = line.getLineKey();
		// Adding the same object again returns false without change, while a different line under
		// a key already in use is rejected with IllegalStateException.
		final int exisIdx = getCalcLineIndex(key);
		if (exisIdx != -1) {
			if (m_lines[exisIdx] != line)
				throw new IllegalStateException("there is already another line for key " + key);
			return false;
		}

		m_setModCnt++;

		// The cell is chosen and recorded in m_indices before the line is stored, and initialize
		// runs only after the line is counted, so the line is already a member when it
		// initializes.
		final int i = getNewCalcLineIndex(line);
		m_lines[i] = line;
		m_numLines++;
		line.initialize();
		return true;
	}

	@Override
	public final boolean remove(final Object ro) {
		if (ro instanceof CalculationLine) {
			final CalculationLine line = (CalculationLine) ro;
			if (line.getCalculation() != m_calc)
				return false;
			final int idx = getCalcLineIndex(line.getLineKey());
			// Do not use equals() here, check identity
			if (idx == -1 || m_lines[idx] != line)
				return false;
			m_setModCnt++;
			removeLine(idx);
			return true;
		}
		return false;
	}

	@Override
	public final void clear() {
		m_setModCnt++;

		// Indices and cells are emptied first and lines are disposed only afterwards, so dispose
		// callbacks see an empty set; oldLines is sized by m_numLines because it receives exactly
		// the non-null cells.
		Arrays.fill(m_indices, (short) -1);

		CalculationLine[] oldLines = (CalculationLine[]) egr.generic.Util.gNewReferenceArrayInstance(m_elemType,
				m_numLines);
		int j = 0;
		for (int i = 0; i < m_lines.length; i++) {
			CalculationLine tmp = m_lines[i];
			if (tmp != null) {
				oldLines[j++] = tmp;
				m_lines[i] = null;
			}
		}
		m_numLines = 0;

		for (final CalculationLine ol : oldLines)
			disposeLine((LineType) ol);
	}

	final boolean containsKey(final LineKey key) throws IllegalArgumentException {
		return checkKeyAndGetCalcLineIndex(key) != -1;
	}

	/**
	 * Iterates forward from the key's cell to the end of the array, with the key's line first; a
	 * key without a line throws instead of giving an empty iterator.
	 */
	final Iterator<LineType> iterator(final LineKey key) throws IllegalArgumentException {
		final int i = checkKeyAndGetCalcLineIndex(key);
		if (i == -1)
			throw new IllegalArgumentException("key: no line with key " + key);
		return new LineIterator(i, m_lines.length);
	}

	/**
	 * Covers the cells of one level, lower bound inclusive and upper bound exclusive; an unknown
	 * level number gives an empty iterator rather than an error.
	 */
	final Iterator<LineType> iterator(final int levelNo) {
		final PricingProcedure pp = m_calc.getPricingProcedure();
		final PricingProcedureLevel level = pp.getLevel(levelNo);
		final int i, j;
		if (level == null)
			i = j = 0;
		else {
			i = calcLineIndexLowerBound(level);
			j = calcLineIndexUpperBound(level);
		}
		return new LineIterator(i, j);
	}

	final Iterable<LineType> iterable(final LevelRange range) {
		// Get pricing procedure used by calculation
		final PricingProcedure pp = m_calc.getPricingProcedure();

		// Get level where range starts and ends
		final PricingProcedureLevel fromLevel = pp.ceilingLevel(range.getFrom());
		// ceilingLevel and floorLevel narrow the range to levels that exist; if either is missing
		// or the from level lies after the to level, the bounds collapse to 0..0 and iteration is
		// empty.
		final PricingProcedureLevel toLevel = pp.floorLevel(range.getTo());

		final int i, j;
		if (fromLevel == null || toLevel == null || fromLevel.getLevelNumber() > toLevel.getLevelNumber())
			i = j = 0;
		else {
			i = calcLineIndexLowerBound(fromLevel);
			j = calcLineIndexUpperBound(toLevel);
		}
		// The bounds are fixed now, but each call of iterator() creates a fresh LineIterator, so
		// the result can be looped over more than once.
		return () -> new LineIterator(i, j);
	}

	final Iterator<LineType> reverseIterator() {
		return new ReverseLineIterator(0, m_lines.length);
	}

	final Iterator<LineType> reverseIterator(final LineKey key) throws IllegalArgumentException {
		final int i = checkKeyAndGetCalcLineIndex(key);
		if (i == -1)
			throw new IllegalArgumentException("key: no line with key " + key);
		// Reverse walk from the key's cell down to the first cell; ub is i + 1 so that the key's
		// own line comes first.
		return new ReverseLineIterator(0, i + 1);
	}

	final Iterator<LineType> reverseIterator(final int levelNo) {
		final PricingProcedure pp = m_calc.getPricingProcedure();
		final PricingProcedureLevel level = pp.getLevel(levelNo);
		final int i, j;
		if (level == null)
			i = j = 0;
		else {
			i = calcLineIndexLowerBound(level);
			j = calcLineIndexUpperBound(level);
		}
		return new ReverseLineIterator(i, j);
	}

	final Iterator<LineType> reverseIterator(final LevelRange range) {
		final PricingProcedure pp = m_calc.getPricingProcedure();
		final PricingProcedureLevel fromLevel = pp.ceilingLevel(range.getFrom());
		final PricingProcedureLevel toLevel = pp.floorLevel(range.getTo());
		final int i, j;
		if (fromLevel == null || toLevel == null || fromLevel.getLevelNumber() > toLevel.getLevelNumber())
			i = j = 0;
		else {
			i = calcLineIndexLowerBound(fromLevel);
			j = calcLineIndexUpperBound(toLevel);
		}
		return new ReverseLineIterator(i, j);
	}

	/**
	 * Returns null when the key has no line; a key from another pricing procedure throws
	 * IllegalArgumentException.
	 */
	final LineType get(final LineKey key) throws IllegalArgumentException {
		final int i = checkKeyAndGetCalcLineIndex(key);
		return i != -1 ? m_lines[i] : null;
	}

	final LineType getPrevious(final LineKey key) throws IllegalArgumentException, IllegalStateException {
		// Scans backward over empty cells to the nearest occupied one, crossing level borders, and
		// returns null when the key's line is the first in the set.
		int i = checkKeyAndGetCalcLineIndex(key);
		if (i == -1)
			throw new IllegalStateException("line " + key + " not part of calculation");
		while (--i >= 0) {
			final CalculationLine l = m_lines[i];
			if (l != null)
				return (LineType) l;
		}
		return null;
	}

	final LineType getNext(final LineKey key) throws IllegalArgumentException, IllegalStateException {
		int i = checkKeyAndGetCalcLineIndex(key);
		if (i == -1)
			throw new IllegalStateException("line " + key + " not part of calculation");
		while (true) {
			if (++i >= m_lines.length)
				return null;
			CalculationLine l = m_lines[i];
			if (l != null)
				return (LineType) l;
		}
	}

	/**
	 * An unknown level throws here, unlike in iterator(int); a known level without lines yields
	 * null.
	 */
	final LineType getFirstOnLevel(final int levelNo) {
		final PricingProcedure pp = m_calc.getPricingProcedure();
		final PricingProcedureLevel level = pp.getLevel(levelNo);
		if (level == null)
			throw new IllegalArgumentException("levelNo: no level with number " + levelNo);

		final int lower = calcLineIndexLowerBound(level);
		final int upper = calcLineIndexUpperBound(level);
		for (int i = lower; i < upper; i++) {
			final CalculationLine l = m_lines[i];
			if (l != null)
				return (LineType) l;
		}
		return null;
	}

	final LineType getLastOnLevel(final int levelNo) {
		final PricingProcedure pp = m_calc.getPricingProcedure();
		final PricingProcedureLevel level = pp.getLevel(levelNo);
		if (level == null)
			throw new IllegalArgumentException("levelNo: no level with number " + levelNo);

		final int lower = calcLineIndexLowerBound(level);
		final int upper = calcLineIndexUpperBound(level);
		for (int i = upper - 1; i >= lower; i--) {
			final CalculationLine l = m_lines[i];
			if (l != null)
				return (LineType) l;
		}
		return null;
	}

	protected int getCalcLineIndex(final LineKey key) {
		if (key.isMultiResult() && key.getCounter() != 0)
			// multi-result condition lines with counter greater than 0 are never part of this set
			return -1;
		short idx = m_indices[key.getLineIndex()];
		assert idx == -1 || m_lines[idx] != null;
		return idx;
	}

	protected int getNewCalcLineIndex(final LineType line) {
		final LineKey key = line.getLineKey();
		if (key.isMultiResult() && key.getCounter() != 0)
			throw new IllegalArgumentException("line: multi-result condition line with counter greater "
					+ "than 0 can not be added to aggregate or document calculation");

		final PricingProcedureLine procLine = line.getPricingProcedureLine();
		final int lineIdx;
		// Fixed-position lines take the cell equal to their procedure line index, and the others
		// take the first empty cell of their level. For example, with level cells 4..7 and cells 4
		// and 5 occupied, the new line goes to cell 6. The level must still have a free cell.
		if (lineHasFixedPosition(procLine)) {
			lineIdx = getFixedPositionCalcLineIndex(key);
			assert m_lines[lineIdx] == null;
		} else {
			// lineIdx = first free cell on the level
			final PricingProcedureLevel level = procLine.getLevel();
			final int upper = calcLineIndexUpperBound(level);

			int i = calcLineIndexLowerBound(level);
			for (; i < upper; i++) {
				final CalculationLine l = m_lines[i];
				if (l == null)
					break;
			}

			lineIdx = i;
			assert lineIdx < upper;
		}

		// Cell numbers are stored as short values.
		m_indices[key.getLineIndex()] = (short) lineIdx;
		return lineIdx;
	}

	protected void resetCalcLineIndex(final LineKey key) {
		m_indices[key.getLineIndex()] = -1;
	}

	/**
	 * Only a line that is both a manual condition and of a header condition type floats within its
	 * level; every other line has a fixed cell.
	 */
	protected boolean lineHasFixedPosition(final PricingProcedureLine procLine) {
		return !procLine.isManualCondition() || !procLine.getConditionType().isHeaderCondition();
	}

	protected int getFixedPositionCalcLineIndex(final LineKey key) {
		return key.getLineIndex();
	}

	protected int calcLineIndexLowerBound(final PricingProcedureLevel level) {
		return level.getLineIndexLowerBound();
	}

	protected int calcLineIndexUpperBound(final PricingProcedureLevel level) {
		return level.getLineIndexUpperBound();
	}

	// Private methods
	private void removeLine(final int idx) {
		final CalculationLine l = m_lines[idx];
		// aboutToBeRemoved runs while the line is still in its cell and counted. The cell, index
		// and count are then cleared, floating lines after it in the level shift up, and dispose
		// runs last.
		l.aboutToBeRemoved();
		m_lines[idx] = null;
		resetCalcLineIndex(l.getLineKey());
		m_numLines--;

		final PricingProcedureLine proc = l.getPricingProcedureLine();
		if (!lineHasFixedPosition(proc)) {
			final PricingProcedureLevel level = proc.getLevel();
			final int ub = calcLineIndexUpperBound(level);
			moveLinesOneUp(idx, ub);
		}
		disposeLine((LineType) l);
	}

	/**
	 * Closes the gap at cell i by moving each following line up one cell until an empty cell or ub
	 * is reached, updating m_indices for each moved line, then empties the last cell moved from.
	 * For example, with ub 8, a gap at 4 and lines in 5 and 6, the lines move to 4 and 5, cell 7
	 * is empty so the loop stops, and cell 6 is cleared.
	 */
	private void moveLinesOneUp(int i, final int ub) {
		if (i + 1 >= ub)
			// no line below line
			return;
		while (true) {
			final CalculationLine copy = m_lines[i + 1];
			if (copy == null)
				// found end of chain
				break;
			m_lines[i] = (LineType) copy;
			m_indices[copy.getLineKey().getLineIndex()] = (short) i;
			if (++i + 1 >= ub)
				break;
		}
		m_lines[i] = null;
	}

	private int checkKeyAndGetCalcLineIndex(final LineKey key) throws IllegalArgumentException {
		if (key.getPricingProcedure() != m_calc.getPricingProcedure())
			throw new IllegalArgumentException("key: does not pertain to pricing procedure");
		return getCalcLineIndex(key);
	}

	private void disposeLine(final LineType line) {
		try {
			// A RuntimeException from dispose is logged at debug level and swallowed, so removal
			// and clear still complete for the remaining lines.
			line.dispose();
		} catch (RuntimeException e) {
			final ILogger log = Logger.get(m_calc.getSession(), LOG_FACILITY.get());
			log.debug(e);
		}
	}

	// Iterator implementations
	private abstract class AbstractLineIterator implements Iterator<LineType> {
		/**
		 * Bounds of the walked cell range, lower inclusive and upper exclusive in both directions.
		 */
		protected final int m_lowerBound;
		protected final int m_upperBound;

		/**
		 * Cell of the next line to return, or an index outside the range once exhausted.
		 */
		private int m_next;
		/**
		 * Allows exactly one remove after each next.
		 */
		private boolean mayRemove;
		private int m_iterModCnt;

		AbstractLineIterator(final int lb, final int ub) {
			assert lb >= 0 && lb <= ub && ub <= m_lines.length;
			m_lowerBound = lb;
			m_upperBound = ub;
			m_iterModCnt = m_setModCnt;
		}

		// iterator implementation methods

		@Override
		public final boolean hasNext() {
			checkConcurrentModification();
			return hasNext(m_next);
		}

		@Override
		public final LineType next() {
			checkConcurrentModification();
			final int curr = m_next;
			if (!hasNext(curr))
				throw new NoSuchElementException();
			m_next = nextLineIndex(curr);
			mayRemove = true;
			return m_lines[curr];
		}

		@Override
		public final void remove() {
			checkConcurrentModification();
			if (!mayRemove)
				throw new IllegalStateException();
			mayRemove = false;
			final int curr = m_next;
			assert !hasNext(curr) || m_lines[curr] != null;
			// The last returned line is in the nearest occupied cell before m_next in iteration
			// order.
			final int idx = previousLineIndex(curr);
			assert idx >= m_lowerBound && idx < m_upperBound;
			assert idx != m_next && m_lines[idx] != null;
			removeLine(idx);
			// If removing a floating line shifted later lines up into its cell, a forward iterator
			// recomputes m_next from idx so the shifted line is not skipped. For example, with
			// lines in 5 and 6 and m_next at 6 after returning 5, removing 5 moves the line to 5
			// and m_next becomes 5. In reverse, m_next lies below idx and stays.
			if (m_next > idx)
				m_next = nextLineIndex(idx - 1);
			// The iterator's own removal raises the shared count and adopts the new value, so it
			// stays usable while other iterators on the set fail.
			m_iterModCnt = ++m_setModCnt;
		}

		// protected methods to support sub-class

		protected final void init() {
			// Called by subclass constructors after super(), because firstLineIndex depends on the
			// bounds and on the overridden methods.
			m_next = firstLineIndex();
		}

		protected abstract boolean hasNext(int idx);

		// Returns index of the first line to be returned, or an index for which hasNext is false.
		protected abstract int firstLineIndex();

		protected abstract int nextLineIndex(int idx);

		protected abstract int previousLineIndex(int idx);

		// private method
		private void checkConcurrentModification() {
			if (m_iterModCnt != m_setModCnt)
				throw new ConcurrentModificationException();
		}
	}

	private final class LineIterator extends AbstractLineIterator {

		LineIterator(final int lb, final int ub) {
			super(lb, ub);
			super.init();
		}

		@Override
		protected boolean hasNext(final int idx) {
			return idx < m_upperBound;
		}

		@Override
		protected int firstLineIndex() {
			// Starting from lb - 1 makes nextLineIndex test lb itself first.
			return nextLineIndex(m_lowerBound - 1);
		}

		@Override
		protected int nextLineIndex(int i) {
			// Advances to the next occupied cell, stopping at m_upperBound when none is left.
			CalculationLine[] lines = m_lines;
			while (true) {
				++i;
				if (hasNext(i)) {
					if (lines[i] != null)
						break;
				} else
					break;
			}
			return i;
		}

		@Override
		protected int previousLineIndex(int i) {
			// Has no bound check; it is only reached from remove after next, so an occupied cell
			// exists before idx.
			CalculationLine[] lines = m_lines;
			while (true) {
				--i;
				if (lines[i] != null)
					break;
			}
			return i;
		}
	}

	private final class ReverseLineIterator extends AbstractLineIterator {

		ReverseLineIterator(final int lb, final int ub) {
			super(lb, ub);
			super.init();
		}

		@Override
		protected boolean hasNext(final int idx) {
			// Exhausted once the index falls below the lower bound, which for lb 0 is -1.
			return idx >= m_lowerBound;
		}

		@Override
		protected int firstLineIndex() {
			// Starting from the upper bound makes nextLineIndex test ub - 1 first, so the highest
			// occupied cell in range comes out first.
			return nextLineIndex(m_upperBound);
		}

		@Override
		protected int nextLineIndex(int i) {
			CalculationLine[] lines = m_lines;
			while (true) {
				--i;
				if (hasNext(i)) {
					if (lines[i] != null)
						break;
				} else
					break;
			}
			return i;
		}

		@Override
		protected int previousLineIndex(int i) {
			CalculationLine[] lines = m_lines;
			while (true) {
				++i;
				if (lines[i] != null)
					break;
			}
			return i;
		}
	}
}
