package egr.ebase.writer;

import egr.ebase.db.FieldType;
import egr.ebase.internal.Utilities;

/**
 * Represents the description of a field in a {@link Table} .
 */

public final class FieldDescription {

    private final EBaseWriter     m_writer;             // containing writer
    private final int             m_colIdx;             // column index
    private final String          m_name;               // field name
    private final StringTableEntry m_nameSTE;           // field name as string table entry
    private final FieldType       m_type;               // the field's ebase type

    private int                   m_sizeIn;             // size of the field in the input data
    private int                   m_sizeOut;            // size the field occupies in the database
    private int                   m_offsetIn;           // offset of the field in an input record
    private int                   m_offsetOut;          // offset of the field in an output record
    private int                   m_alignIn;            // the field's alignment in the input records
    private int                   m_alignOut;           // the field's alignment in the output records

    /**
     * Only set for Float32 and Float64 fields, and may be -1.
     */
    private int                   m_fractionDigitsIn;   // number of fraction digits used in input floating point text
                                                        // data
    private char                  m_delimIn;            // actual delimiter used in the input data
    private boolean               m_trimIn;

    private SortedIndex           m_sortedIndex;
    private HashIndex             m_hashIndex;

    private long                  m_dbOffs;             // the field's description offset in the database

    /**
     * These three counts are filled in by HashIndex.buildIndex and describe only its final pass.
     */
    private int                   m_dupFieldValues;     // The number of duplicate string values found during hashing
    private int                   m_totHashChainLength; // The total length of the hash chains
    private int                   m_ambigHashValues;    // The number of hash entries with ambiguous values during
                                                        // hashing

    FieldDescription(EBaseWriter writer, int colIdx, String name, FieldType type) throws EBaseLimitException {
        // Only the string table lookup can throw here, so a name that cannot be entered stops
        // construction with EBaseLimitException.
        assert writer != null && colIdx >= 0 && name != null && type != null;
        m_writer = writer;
        m_colIdx = colIdx;
        m_name = name;
        m_nameSTE = writer.getStringTableEntry(name);
        m_type = type;

        // for fixed-size types, output size and alignment are known from the type
        switch (type) {
        case Int8:
        case UInt8:
        case String:
            m_sizeOut = 1;
            m_alignOut = 1;
            break;
        case Int16:
        case UInt16:
            m_sizeOut = 2;
            m_alignOut = 2;
            break;
        case Int32:
        case UInt32:
        case Float32:
        case Date:
        case VString:
            m_sizeOut = 4;
            m_alignOut = 4;
            break;
        case Float64:
            m_sizeOut = 8;
            m_alignOut = 8;
            break;
        // Other types keep output size and alignment at zero until setOutputWidth is called.
        default:
            break;
        }
    }

    public int getColumnIndex() {
        return m_colIdx;
    }

    public String getName() {
        return m_name;
    }

    long getNameOffset() {
        return m_nameSTE.getDatabaseOffset();
    }

    public FieldType getType() {
        return m_type;
    }

    int getInputWidth() {
        return m_sizeIn;
    }

    void setInputWidth(int sizeIn) {
        // Widths must be positive; zero stays the value for "not yet set".
        assert(sizeIn > 0);
        m_sizeIn = sizeIn;
    }

    int getOutputWidth() {
        return m_sizeOut;
    }

    void setOutputWidth(int sizeOut) {
        assert(sizeOut > 0);
        m_sizeOut = sizeOut;
    }

    int getInputOffset() {
        return m_offsetIn;
    }

    void setInputOffset(int offsetIn) {
        assert(offsetIn >= 0);
        m_offsetIn = offsetIn;
    }

    int getOutputOffset() {
        return m_offsetOut;
    }

    void setOutputOffset(int offsetOut) {
        assert(offsetOut >= 0);
        m_offsetOut = offsetOut;
    }

    int getInputAlignment() {
        return m_alignIn;
    }

    void setInputAlignment(int alignIn) {
        // struct member alignment: a power of two
        assert(alignIn > 0 && Utilities.isPowerOf2(alignIn));
        m_alignIn = alignIn;
    }

    public int getOutputAlignment() {
        return m_alignOut;
    }

    int getInputFractionDigits() {
        return m_fractionDigitsIn;
    }

    void setInputFractionDigits(int digits) {
        // Only floating point fields take fraction digits, and the lower bound is -1, not 0.
        assert(m_type == FieldType.Float32 || m_type == FieldType.Float64) && digits >= -1;
        m_fractionDigitsIn = digits;
    }

    char getInputDelimiter() {
        return m_delimIn;
    }

    void setInputDelimiter(char delim) {
        assert(delim != '\0');
        m_delimIn = delim;
    }

    public boolean getTrimInput() {
        return m_trimIn;
    }

    void setTrimInput(boolean trim) {
        m_trimIn = trim;
    }

    public SortedIndex getSortedIndex() {
        return m_sortedIndex;
    }

    void setSortedIndex(SortedIndex sortedIndex) {
        // A field carries at most one index, sorted or hashed, and it can be attached only once.
        assert m_sortedIndex == null && m_hashIndex == null && sortedIndex != null;
        m_sortedIndex = sortedIndex;
    }

    public HashIndex getHashIndex() {
        return m_hashIndex;
    }

    void setHashIndex(HashIndex hashIndex) {
        assert m_sortedIndex == null && m_hashIndex == null && hashIndex != null;
        m_hashIndex = hashIndex;
    }

    long getDatabaseOffset() {
        return m_dbOffs;
    }

    void setDatabaseOffset(long offset) {
        // Zero means "not yet placed", so the offset can be assigned only once and must be
        // positive.
        assert m_dbOffs == 0 && offset > 0;
        m_dbOffs = offset;
    }

    public int getDuplicateFieldValues() {
        return m_dupFieldValues;
    }

    void setDuplicateFieldValues(int dups) {
        m_dupFieldValues = dups;
    }

    public int getTotalHashChainLength() {
        return m_totHashChainLength;
    }

    void setTotalHashChainLength(int length) {
        m_totHashChainLength = length;
    }

    public int getAmbigousHashValues() {
        return m_ambigHashValues;
    }

    void setAmbigousHashValues(int ambigous) {
        m_ambigHashValues = ambigous;
    }
}
