package egr.hunspell.trie;

import java.util.AbstractList;
import java.util.Arrays;

/**
 * An array list stored in segments of fixed size. The first segment starts small and grows by
 * doubling until it reaches the segment size; further elements go into new full-size segments.
 */
final class SegmentedArray<T> extends AbstractList<T> {

  /**
   * Segments hold 65536 elements; index >> 16 picks the segment and the low 16 bits the offset.
   * Only segment 0 can be shorter, and only while it is the sole segment, so the mapping holds.
   */
  private static final int SEG_SHIFT = 16;
  private static final int SEG_SIZE = 1 << SEG_SHIFT;

  private T[][] m_segments;
  private int m_size;

  SegmentedArray () {
    // Start with a small first segment
    m_segments = newSegmentArray(newSegment(16));
  }

  //region List Implementation

  @Override
  public int size () {
    return m_size;
  }

  @Override
  public T get (int index) {
    return segment(checkIndex(index))[offset(index)];
  }

  @Override
  public T set (int index, T element) {
    T[] seg = segment(checkIndex(index));
    int offs = offset(index);
    T old = seg[offs];
    seg[offs] = element;
    return old;
  }

  @Override
  public boolean add (T element) {
    T[][] segs = m_segments;
    int size = m_size;
    int index = segidx(size);
    int offs = offset(size);
    if (index < segs.length) {
      T[] seg = segs[index];
      // offs reaches the length only for segment 0 below full size; doubling from 16 lands exactly
      // on SEG_SIZE, after which index 1 gets a new segment.
      if (index == 0 && offs == seg.length) {
        // Grow the first segment by doubling it
        seg = Arrays.copyOf(seg, offs + offs);
        segs[index] = seg;
      }
      seg[offs] = element;
    }
    else {
      // Allocate a new segment and copy the array of segments
      assert (offs == 0);
      T[] newSeg = newSegment(SEG_SIZE);
      newSeg[0] = element;
      var newSegs = Arrays.copyOf(segs, index + 1);
      newSegs[index] = newSeg;
      m_segments = newSegs;
    }
    m_size = size + 1;
    return true;
  }

  @Override
  public void add (int index, T element) {
    int size = m_size;
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException();
    }
    if (index == size) {
      add(element);
    }
    else {
      // Need to make room to insert the element at the given location
      add(null);
      moveUp(index, size - index);
      segment(index)[offset(index)] = element;
    }
  }

  @Override
  public T remove (int index) {
    int idx = checkIndex(index);
    T element = segment(idx)[offset(idx)];
    int moveCount = m_size - (index + 1);
    if (moveCount > 0) {
      moveDown(index + 1, moveCount);
    }
    int last = m_size - 1;
    // Clears the vacated last slot so it keeps no reference to a moved element.
    segment(last)[offset(last)] = null;
    m_size = last;
    return element;
  }

  //endregion List Implementation

  //region Implementation

  private void moveUp (int index, int count) {
    // Shifts [index, index+count) up by one, walking segments backwards and carrying each
    // predecessor's last element into slot 0; predecessors are always full.
    assert (index >= 0 && count > 0 && count < m_size - index);
    int idx = index + count;
    int segidx = segidx(idx);
    int offs = offset(idx);
    T[] seg = m_segments[segidx];
    for (;;) {
      // Shift the remaining elements right to make room in the segment
      if (offs > 0) {
        int segMoveCount = Math.min(offs, count);
        System.arraycopy(seg, offs - segMoveCount, seg, offs - segMoveCount + 1, segMoveCount);
        if ((count -= segMoveCount) == 0) {
          break;
        }
      }

      // Grab the last element from the preceding segment
      T[] prec = m_segments[--segidx];
      seg[0] = prec[SEG_SIZE - 1];
      offs = SEG_SIZE - 1;
      if (--count == 0) {
        break;
      }
      seg = prec;
    }
  }

  /**
   * Shifts [index, index+count) down by one into index-1, walking segments forward and carrying
   * each successor's first element into the last slot.
   */
  private void moveDown (int index, int count) {
    assert (index > 0 && count > 0 && count <= m_size - index);
    int idx = index - 1;
    int segidx = segidx(idx);
    int offs = offset(idx);
    T[] seg = m_segments[segidx];
    for (;;) {

      // Shift the remaining elements left to fill the gap in the segment
      int remcap = SEG_SIZE - 1 - offs;
      if (remcap > 0) {
        int segMoveCount = Math.min(remcap, count);
        System.arraycopy(seg, offs + 1, seg, offs, segMoveCount);
        if ((count -= segMoveCount) == 0) {
          break;
        }
      }

      // Grab the first element from the successive segment
      T[] succ = m_segments[++segidx];
      seg[SEG_SIZE - 1] = succ[0];
      offs = 0;
      if (--count == 0) {
        break;
      }
      seg = succ;
    }
  }

  private int checkIndex (int index) {
    if (index < 0 || index >= m_size) {
      throw new IndexOutOfBoundsException();
    }
    return index;
  }

  private T[] segment (int index) {
    return m_segments[segidx(index)];
  }

  private static int segidx (int index) {
    return index >> SEG_SHIFT;
  }

  private static int offset (int index) {
    return index & (SEG_SIZE - 1);
  }

  @SuppressWarnings("unchecked")
  private static <T> T[] newSegment (int size) {
    return (T[])new Object[size];
  }

  @SuppressWarnings("unchecked")
  private static <T> T[][] newSegmentArray (T[] segment) {
    return (T[][])new Object[][] { segment };
  }

  //endregion Implementation
}
