package egr.ebase.writer;

import egr.ebase.db.Constants;
import egr.ebase.db.FieldType;
import egr.ebase.db.IndexType;

import java.io.IOException;
import java.util.Arrays;

/**
 * A sorted index for a single column.
 * 
 * <p>
 * A <em>sorted index&nbsp;</em> is an index based on a single table column, or,
 * equivalently, single record field. Each entry in the index table corresponds
 * to a record, holds a key derived from the field value followed by the
 * database offset of the record, and the entries are sorted by field value:
 * 
 * <table border="1">
 * <caption>Sorted index entries</caption>
 * <tr>
 * <th>Field type</th>
 * <th>Entry width/bytes</th>
 * <th>Alignment/bytes</th>
 * <th>Key</th>
 * </tr>
 * <tr>
 * <td><code>Float64</code></td>
 * <td>16</td>
 * <td>16</td>
 * <td>binary <code>Float64</code></td>
 * </tr>
 * <tr>
 * <td><code>String</code></td>
 * <td>8</td>
 * <td>8</td>
 * <td>database offset of the field within the record</td>
 * </tr>
 * <tr>
 * <td><code>VString</code></td>
 * <td>8</td>
 * <td>8</td>
 * <td>database offset of the string table entry</td>
 * </tr>
 * <tr>
 * <td>all other types</td>
 * <td>8</td>
 * <td>8</td>
 * <td>value bits as <code>UInt32</code></td>
 * </tr>
 * </table>
 */
public final class SortedIndex extends Index {

  /**
   * Null until buildIndex runs; getEntryCount and write both depend on it.
   */
  private Entry[] m_indexTable;

  /**
   * Constructs a sorted index for the specified columns of the table.
   * 
   * <p>
   * As per the definition of <b>IndexType.Sorted</b>, {@code columns} shall be
   * of length one. Additionally, the field type of the data column shall be one
   * of
   * <b>Int8</b>,
   * <b>UInt8</b>,
   * <b>Int16</b>,
   * <b>UInt16</b>,
   * <b>Int32</b>,
   * <b>UInt32</b>,
   * <b>Date</b>,
   * <b>Float32</b>,
   * <b>Float64</b>,
   * <b>String</b>, or
   * <b>VString</b>.
   * 
   * @param table
   *          Table to which the index belongs.
   * @param name
   *          Name of the index.
   * @param columns
   *          Column numbers used for building the index.
   * @exception EBaseLimitException
   *              Permissible limits exceeded.
   */
  public SortedIndex(Table table, String name, int[] columns)
      throws EBaseLimitException {

    super(table, name, columns);

    assert columns.length == 1;

    FieldDescription field = table.getFields().get(columns[0]);
    // Registers this index with the column so the field description can refer back to it.
    field.setSortedIndex(this);
  }

  /**
   * Yields the index type for a sorted index, i.e.,
   * {@link IndexType#Sorted}.
   * 
   * @return
   *         Returns {@link IndexType#Sorted}.
   */
  public IndexType getIndexType() {
    return IndexType.Sorted;
  }

  public void buildIndex() {

    assert m_columns.length == 1;

    final int fieldNr = m_columns[0];
    final int N = m_table.getRecords().size();
    FieldDescription fieldDesc = m_table.getFields().get(fieldNr);
    final FieldType fieldType = fieldDesc.getType();
    Entry[] indexTable = new Entry[N];
    int idx = 0;

    for (Record record : m_table.getRecords()) {
      Field field = record.getField(fieldNr);
      Entry entry;

      switch (fieldType) {
      case Int8:
        entry = new ByteEntry(record, field.getInt8());
        break;
      case UInt8:
        entry = new ShortEntry(record, field.getUInt8());
        break;
      case Int16:
        entry = new ShortEntry(record, field.getInt16());
        break;
      case UInt16:
        entry = new IntegerEntry(record, field.getUInt16());
        break;
      case Int32:
        entry = new IntegerEntry(record, field.getInt32());
        break;
      case UInt32:
        entry = new LongEntry(record, field.getUInt32());
        break;
      case Date:
        entry = new LongEntry(record, field.getDate());
        break;
      case Float32:
        entry = new FloatEntry(record, field.getFloat32());
        break;
      case Float64:
        entry = new DoubleEntry(record, field.getFloat64());
        break;
      case String:
      case VString:
        entry = new StringEntry(record, field.getString());
        break;
      default:
        throw new RuntimeException("unknown field type");
      }

      indexTable[idx++] = entry;
    }

    // Arrays.sort is stable for objects, so records with equal keys keep their table order.
    Arrays.sort(indexTable);
    m_indexTable = indexTable;
  }

  int getAlignment() {
    FieldType fieldType = m_table.getFields().get(m_columns[0]).getType();
    // Float64 keys take 8 bytes, so their entries grow to 16 bytes and are 16-byte aligned.
    return (fieldType != FieldType.Float64) ? Constants.DB_INDEX_ENTRY_ALIGNMENT
                                            : Constants.DB_LARGE_INDEX_ENTRY_ALIGNMENT;
  }

  int getEntrySize() {
    FieldType fieldType = m_table.getFields().get(m_columns[0]).getType();
    return (fieldType != FieldType.Float64) ? Constants.DB_INDEX_ENTRY_SIZE
                                            : Constants.DB_LARGE_INDEX_ENTRY_SIZE;
  }

  int getEntryCount() {
    return m_indexTable.length;
  }

  void write(BinaryFileOutputStream out) throws IOException {

    // The record set must not change between buildIndex and write.
    assert m_table.getRecords().size() == m_indexTable.length;

    final int fieldNr = m_columns[0];
    FieldDescription fieldDesc = m_table.getFields().get(fieldNr);
    FieldType fieldType = fieldDesc.getType();
    int dataOffs = fieldDesc.getOutputOffset();

    out.startBlock(getIndexOffset());

    int dstOffs = 0;
    int entrySize = getEntrySize();
    // The record offset follows the key: at byte 4 in 8-byte entries and at byte 8 in 16-byte
    // entries.
    int rowOffs = entrySize == Constants.DB_LARGE_INDEX_ENTRY_SIZE
        ? Constants.DB_LARGE_INDEX_ENTRY_REC_OFFS_OFFS
        : Constants.DB_INDEX_ENTRY_REC_OFFS_OFFS;

    for (Entry entry : m_indexTable) {
      // Record offsets, and for VString the string table offsets, must already be assigned before
      // this runs.
      long rowDbOffs = entry.record.getDatabaseOffset();
      switch (fieldType) {
      case Float64:
        out.putInt64(dstOffs + Constants.DB_LARGE_INDEX_ENTRY_VALUE_OFFS, entry.getBits());
        break;
      case String:
        // The key is the field's address inside the record: the record offset plus the field's
        // offset within the output record.
        out.putUInt32(dstOffs + Constants.DB_INDEX_ENTRY_VALUE_OFFS, rowDbOffs + dataOffs);
        break;
      case VString:
        long strDbOffs = entry.record.getField(fieldNr).getVString()
            .getDatabaseOffset();
        out.putUInt32(dstOffs + Constants.DB_INDEX_ENTRY_VALUE_OFFS, strDbOffs);
        break;
      default:
        // Narrow keys are written zero-extended, so an Int8 value of -1 is stored as 0x000000FF.
        out.putUInt32(dstOffs + Constants.DB_INDEX_ENTRY_VALUE_OFFS, entry.getBits());
        break;
      }
      out.putDbOffset(dstOffs + rowOffs, rowDbOffs);
      dstOffs += entrySize;
    }

    assert dstOffs == getIndexSize();
    out.endBlock(getIndexSize());
  }

  /*
   * Represents an index table entry.
   */

  private static abstract class Entry implements Comparable<Entry> {
    final Record record;

    Entry(Record record) {
      assert record != null;
      this.record = record;
    }

    // Yields the content as an unsigned 32- or 64-bit integer.
    // For String and VString entries, this member function must not be called.
    abstract long getBits();

    // Orders index table entries according to their content.
    public abstract int compareTo(Entry other);
  }

  /*
   * Each of the subsequent nested classes corresponds to a different field
   * type.
   */

  private static final class ByteEntry extends Entry {
    final byte value;

    ByteEntry(Record record, byte value) {
      super(record);
      this.value = value;
    }

    long getBits() {
      // The mask gives the unsigned bit pattern, so -1 becomes 255 rather than a sign-extended
      // long.
      return value & 0xFFL;
    }

    public int compareTo(Entry other) {
      // The difference of two bytes, or two shorts, always fits in an int, so subtraction cannot
      // overflow here.
      return this.value - ((ByteEntry) other).value;
    }
  }

  private static final class ShortEntry extends Entry {
    final short value;

    ShortEntry(Record record, short value) {
      super(record);
      this.value = value;
    }

    long getBits() {
      return value & 0xFFFFL;
    }

    public int compareTo(Entry other) {
      // UInt8 values are held as shorts from 0 to 255, so this signed comparison also orders them
      // correctly.
      return this.value - ((ShortEntry) other).value;
    }
  }

  private static final class IntegerEntry extends Entry {
    final int value;

    IntegerEntry(Record record, int value) {
      super(record);
      this.value = value;
    }

    long getBits() {
      return value & 0xFFFFFFFFL;
    }

    public int compareTo(Entry other) {
      int rhs = ((IntegerEntry) other).value;
      return this.value < rhs ? -1 : this.value > rhs ? 1 : 0;
    }
  }

  private static final class LongEntry extends Entry {
    final long value;

    LongEntry(Record record, long value) {
      super(record);
      this.value = value;
    }

    long getBits() {
      return value;
    }

    public int compareTo(Entry other) {
      long rhs = ((LongEntry) other).value;
      // UInt32 and Date values are held as non-negative longs, so signed comparison gives unsigned
      // order.
      return this.value < rhs ? -1 : this.value > rhs ? 1 : 0;
    }
  }

  private static final class FloatEntry extends Entry {
    final float value;

    FloatEntry(Record record, float value) {
      super(record);
      this.value = value;
    }

    long getBits() {
      // Raw bits are used, so NaN payloads are kept rather than collapsed to the canonical NaN.
      return Float.floatToRawIntBits(value) & 0xffffffffL;
    }

    public int compareTo(Entry other) {
      float rhs = ((FloatEntry) other).value;
      return this.value < rhs ? -1 : this.value > rhs ? 1 : 0;
    }
  }

  private static final class DoubleEntry extends Entry {
    final double value;

    DoubleEntry(Record record, double value) {
      super(record);
      this.value = value;
    }

    long getBits() {
      return Double.doubleToRawLongBits(value);
    }

    public int compareTo(Entry other) {
      double rhs = ((DoubleEntry) other).value;
      return this.value < rhs ? -1 : this.value > rhs ? 1 : 0;
    }
  }

  private static final class StringEntry extends Entry {
    final byte[] value;

    StringEntry(Record record, byte[] value) {
      super(record);
      assert value != null;
      this.value = value;
    }

    long getBits() {
      throw new UnsupportedOperationException();
    }

    public int compareTo(Entry other) {
      byte[] rhs = ((StringEntry) other).value;
      int Nmin = Math.min(value.length, rhs.length);
      for (int i = 0; i < Nmin; ++i) {
        if (value[i] != rhs[i]) {
          // Bytes compare as unsigned, so 0x80 sorts after 0x7F. When one string is a prefix of
          // the other, the shorter sorts first.
          return (value[i] & 0xff) - (rhs[i] & 0xff);
        }
      }
      return value.length < rhs.length ? -1 : value.length > rhs.length ? 1 : 0;
    }
  }
}
