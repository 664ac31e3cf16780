/*
 * Holds the allocator's int cells in fixed segments of 65536 ints, so growing adds segments
 * instead of copying one large array. Each index splits into a segment number (high bits) and an
 * offset (low 16 bits), and get, set, allocateCopy and updateChecksum all use that split. expand
 * extends the segment table when more cells are needed. newAllocator picks the nested monotonic
 * variant, whose allocate only calls sbrk and whose deallocate ignores the range.
 */
package egr.hunspell.trie;

import egr.epr.Checksum;

import java.util.Arrays;

/**
 * Segmented storage.
 */
public class SegmentedHeapAllocator extends Allocator {

  private static class MonotonicAllocator extends SegmentedHeapAllocator {
    MonotonicAllocator() {
      super(true);
    }

    @Override
    public int allocate(int cb) {
      return sbrk(cb);
    }

    @Override
    public void deallocate(int index, int cb) {
    }
  }

  public SegmentedHeapAllocator() {
    super(false);
  }

  private SegmentedHeapAllocator(boolean isMonotonic) {
    super(isMonotonic);
  }

  @Override
  public final int get(int index) {
    assert index < getbrk();
    // Index 70000 maps to segment 1, offset 4464.
    return m_segments[index >>> SEG_SHIFT][index & (SEG_SIZE - 1)];
  }

  @Override
  public final void set(int index, int value) {
    assert index < getbrk();
    m_segments[index >>> SEG_SHIFT][index & (SEG_SIZE - 1)] = value;
  }

  @Override
  public final int allocateCopy(Allocator src, int i, int cb) {
    int dst = allocate(cb);
    assert cb > 0;
    int m = dst >>> SEG_SHIFT;
    int k = dst & (SEG_SIZE - 1);
    int[] s = m_segments[m];
    // o is the last cell of the range. For dst 65530 and cb 10, o is 65539, so cells 65530..65535
    // of segment 0 are filled first. Then offsets 0..3 of segment 1 are filled, where sk has
    // become ok.
    int o = dst + cb - 1;
    int om = o >>> SEG_SHIFT;
    int ok = o & (SEG_SIZE - 1);
    if (m != om) {
      for (int sk = SEG_SIZE - 1;;) {
        s[k] = src.get(i++);
        if (k++ == sk) {
          if (m == om) {
            break;
          }
          s = m_segments[++m];
          k = 0;
          sk = (m < om) ? SEG_SIZE - 1 : ok;
        }
      }
    } else {
      do {
        s[k] = src.get(i++);
      } while (k++ != ok);
    }
    return dst;
  }

  @Override
  public final Allocator newAllocator(boolean isMonotonic) {
    return isMonotonic ? new MonotonicAllocator() : new SegmentedHeapAllocator();
  }

  @Override
  public final void updateChecksum(Checksum checksum, int i, int cb) {
    assert cb > 0;
    int m = i >>> SEG_SHIFT;
    int k = i & (SEG_SIZE - 1);
    int[] s = m_segments[m];
    int o = i + cb - 1;
    int om = o >>> SEG_SHIFT;
    int ok = o & (SEG_SIZE - 1);
    if (m != om) {
      for (int sk = SEG_SIZE - 1;;) {
        checksum.updateInt32(s[k]);
        if (k++ == sk) {
          if (m == om) {
            break;
          }
          s = m_segments[++m];
          k = 0;
          sk = (m < om) ? SEG_SIZE - 1 : ok;
        }
      }
    } else {
      do {
        checksum.updateInt32(s[k]);
      } while (k++ != ok);
    }
  }

  @Override
  protected final int expand(int count) {
    // mdiff is the segment holding cell count-1. For example, count 65537 gives 1, so one segment
    // is added and 131072 is returned, which is the capacity rounded up to whole segments.
    int mdiff = (count - 1) >>> SEG_SHIFT;
    int[][] segments = m_segments;
    int m = segments.length;
    if (mdiff >= m) {
      int[][] tmp = Arrays.copyOf(segments, mdiff + 1);
      do {
        tmp[m++] = new int[SEG_SIZE];
      } while ((m != 0) && (m <= mdiff));
      m_segments = tmp;
    }
    return m << SEG_SHIFT;
  }

  @Override
  protected final int shrinkImpl() {
    return getbrk();
  }

  static final int SEG_SHIFT = 16;
  static final int SEG_SIZE = 1 << SEG_SHIFT;

  private int[][] m_segments = new int[][]{new int[SEG_SIZE]};

}
