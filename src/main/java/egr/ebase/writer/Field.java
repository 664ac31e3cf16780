/*
 * Holds one record value boxed in m_value, with the box chosen by field type: Byte for Int8, Short
 * for UInt8 and Int16, Integer for UInt16 and Int32, Long for UInt32 and Date, Float, Double, and
 * byte[] for String and VString. Getters cast m_value back, so calling one that does not match the
 * stored box throws ClassCastException. EBaseWriter.buildStringTable swaps a VString's byte[] for
 * a StringTableEntry and keeps its hash value. m_linkField points to another record for hash
 * indices that have a link field.
 */
package egr.ebase.writer;

import egr.ebase.db.FieldType;

final class Field {
    Field(FieldType type, byte value) {
        assert type == FieldType.Int8;
        m_value = Byte.valueOf(value);
    }

    /**
     * Unsigned types use the next wider Java type so their whole range stays positive: UInt8 in a
     * short, UInt16 in an int, UInt32 in a long.
     */
    Field(FieldType type, short value) {
        assert type == FieldType.UInt8 || type == FieldType.Int16;
        m_value = Short.valueOf(value);
    }

    Field(FieldType type, int value) {
        assert type == FieldType.UInt16 || type == FieldType.Int32;
        m_value = Integer.valueOf(value);
    }

    Field(FieldType type, long value) {
        assert type == FieldType.UInt32 || type == FieldType.Date;
        m_value = Long.valueOf(value);
    }

    Field(FieldType type, float value) {
        assert type == FieldType.Float32;
        m_value = Float.valueOf(value);
    }

    Field(FieldType type, double value) {
        assert type == FieldType.Float64;
        m_value = Double.valueOf(value);
    }

    /**
     * The caller supplies the hash value, which is carried along unchanged when buildStringTable
     * replaces the bytes with a string table entry.
     */
    Field(FieldType type, byte[] value, int hashValue) {
        assert (type == FieldType.String || type == FieldType.VString)
            && value != null;
        m_value = value;
        m_hashValue = hashValue;
    }

    Record getLinkField() {
        return m_linkField;
    }

    void setLinkField(Record linkField) {
        m_linkField = linkField;
    }

    byte getInt8() {
        return ((Byte) m_value).byteValue();
    }

    void setInt8(byte value) {
        m_value = Byte.valueOf(value);
    }

    short getUInt8() {
        return ((Short) m_value).shortValue();
    }

    void setUInt8(short value) {
        assert value >= 0 && value <= 0xFF;
        m_value = Short.valueOf(value);
    }

    short getInt16() {
        return ((Short) m_value).shortValue();
    }

    void setInt16(short value) {
        m_value = Short.valueOf(value);
    }

    int getUInt16() {
        return ((Integer) m_value).intValue();
    }

    void setUInt16(int value) {
        assert value >= 0 && value <= 0xFFFF;
        m_value = Integer.valueOf(value);
    }

    int getInt32() {
        return ((Integer) m_value).intValue();
    }

    void setInt32(int value) {
        m_value = Integer.valueOf(value);
    }

    long getUInt32() {
        return ((Long) m_value).longValue();
    }

    void setUInt32(long value) {
        assert value >= 0 && value <= 0xFFFFFFFFL;
        m_value = Long.valueOf(value);
    }

    float getFloat32() {
        return ((Float) m_value).floatValue();
    }

    void setFloat32(float value) {
        m_value = Float.valueOf(value);
    }

    double getFloat64() {
        return ((Double) m_value).doubleValue();
    }

    void setFloat64(double value) {
        m_value = Double.valueOf(value);
    }

    /**
     * Only valid before a VString's bytes are replaced; afterwards the cast fails.
     */
    byte[] getString() {
        return (byte[]) m_value;
    }

    void setString(byte[] value, int hashValue) {
        assert value != null;
        m_value = value;
        m_hashValue = hashValue;
    }

    StringTableEntry getVString() {
        return (StringTableEntry) m_value;
    }

    void setVString(StringTableEntry value, int hashValue) {
        assert value != null;
        m_value = value;
        m_hashValue = hashValue;
    }

    int getHashValue() {
        return m_hashValue;
    }

    long getDate() {
        return ((Long) m_value).longValue();
    }

    void setDate(long value) {
        m_value = Long.valueOf(value);
    }

    private Record m_linkField;
    private Object m_value;
    private int m_hashValue;
}
