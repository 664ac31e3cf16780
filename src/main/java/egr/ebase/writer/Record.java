package egr.ebase.writer;

import egr.ebase.db.FieldType;
import egr.ebase.internal.Utilities;

import java.util.List;
import java.util.Locale;

/**
 * A record in an E-Base table.
 * 
 * <p>
 * Instances of this class represent the individual records of an &eacute;base
 * table.
 * 
 * @see Table
 */
public final class Record {
  /**
   * One Field per table column, in the table's column order.
   */
  private final Field[] m_fields;
  /**
   * Zero until the writer assigns the record's position in the database file.
   */
  private long m_dbOffs;

  // Constructs a record from string-encoded field values.
  Record(Table table, String[] values) throws NumberFormatException,
      IllegalArgumentException {
    // Values are matched to the table's fields by position; see the typed constructor for the Java
    // classes accepted per field type.
    m_fields = constructFields(table, values);
  }

  /**
   * Constructs a record given the field values as standard Java objects.
   * 
   * <p>
   * The array length, order, and type of elements must match the layout of the
   * table in question. Each element must be of one of the following Java
   * classes:
   * 
   * <table border="1">
   * <caption>Java types</caption>
   * <tr>
   * <th>&eacute;base table field type</th>
   * <th>Java class</th>
   * </tr>
   * <tr>
   * <td>Int8</td>
   * <td>java.lang.Byte</td>
   * </tr>
   * <tr>
   * <td>UInt8</td>
   * <td>java.lang.Short</td>
   * </tr>
   * <tr>
   * <td>Int16</td>
   * <td>java.lang.Short</td>
   * </tr>
   * <tr>
   * <td>UInt16</td>
   * <td>java.lang.Integer</td>
   * </tr>
   * <tr>
   * <td>Int32</td>
   * <td>java.lang.Integer</td>
   * </tr>
   * <tr>
   * <td>UInt32</td>
   * <td>java.lang.Long</td>
   * </tr>
   * <tr>
   * <td>Float32</td>
   * <td>java.lang.Float</td>
   * </tr>
   * <tr>
   * <td>Float64</td>
   * <td>java.lang.Double</td>
   * </tr>
   * <tr>
   * <td>String</td>
   * <td>java.lang.String</td>
   * </tr>
   * <tr>
   * <td>VString</td>
   * <td>java.lang.String</td>
   * </tr>
   * <tr>
   * <td>Date</td>
   * <td>java.lang.Long</td>
   * </tr>
   * </table>
   * 
   * <p>
   * UInt32 and Date data must be in the range from 0 to 4294967295. All other
   * integral data types shall be in the range of -2<sup><i>n</i>-1</sup> to
   * 2<sup><i>n</i>-1</sup>-1 or 0 to 2<sup><i>n</i></sup>-1, where:
   * 
   * <ul>
   * <li><i>n</i> := 64 for {@code Long}
   * <li><i>n</i> := 32 for {@code Integer}
   * <li><i>n</i> := 16 for {@code Short}
   * <li><i>n</i> := 8 for {@code Byte}
   * </ul>
   * 
   * @param table
   *          A table in &eacute;base.
   * @param fieldValues
   *          The values corresponding to the individual elements of the table's
   *          <b>fields</b> property.
   */
  public Record(Table table, Object[] fieldValues) {
    // A value of the wrong Java class throws ClassCastException, and a null value throws
    // NullPointerException, when it is unboxed.
    m_fields = constructFields(table, fieldValues);
  }

  Field getField(int idx) {
    return m_fields[idx];
  }

  long getDatabaseOffset() {
    return m_dbOffs;
  }

  void setDatabaseOffset(long offs) {
    // May be set only once, and the offset must be positive, so zero can mean "not yet assigned".
    assert m_dbOffs == 0 && offs > 0;
    m_dbOffs = offs;
  }

  /*
   * Constructs the fields of this record from string-encoded input values.
   */

  private static Field[] constructFields(Table table, String[] values)
      throws NumberFormatException, IllegalArgumentException {
    List<FieldDescription> tableFields = table.getFields();
    int idx = 0;
    int N = tableFields.size();

    // With assertions off, extra values are ignored and too few values throw
    // ArrayIndexOutOfBoundsException.
    assert values.length == N;

    Field[] fields = new Field[N];

    for (FieldDescription fieldDesc : tableFields) {
      Field field = constructField(table, fieldDesc, values[idx]);
      fields[idx++] = field;
    }

    return fields;
  }

  private static Field constructField(Table table, FieldDescription fieldDesc,
      String strval) throws NumberFormatException, IllegalArgumentException {
    int val = 0;
    FieldType type = fieldDesc.getType();

    switch (type) {
    case Int8:
      // The value is range-checked first, so narrowing it to byte cannot wrap.
      val = Utilities.parseInt(strval, Byte.MIN_VALUE, Byte.MAX_VALUE);
      return new Field(type, (byte) val);

    case UInt8:
      // Unsigned types are stored in the next wider Java type: UInt8 as short, UInt16 as int, and
      // UInt32 and Date as long.
      val = Utilities.parseUInt(strval, 0, 255);
      return new Field(type, (short) val);

    case Int16:
      val = Utilities.parseInt(strval, Short.MIN_VALUE, Short.MAX_VALUE);
      return new Field(type, (short) val);

    case UInt16:
      val = Utilities.parseUInt(strval, 0, 65535);
      return new Field(type, val);

    case Int32:
      val = Utilities.parseInt(strval, Integer.MIN_VALUE, Integer.MAX_VALUE);
      return new Field(type, val);

    case Float32: {
      float fval;
      int pos = 0;
      int len = strval.length();
      final int fracDigits = fieldDesc.getInputFractionDigits();

      // A value of -1 means free-form input, parsed by Float.parseFloat after leading whitespace
      // is skipped.
      if (fracDigits == -1) {
        while (pos < len && Character.isWhitespace(strval.charAt(pos))) {
          pos++;
        }
        fval = Float.parseFloat(strval.substring(pos));
        return new Field(type, fval);
      } else {
        // Fixed-point input: an optional leading sign, then only decimal digits, with the decimal
        // point implied. Whitespace or a '.' throws NumberFormatException. An empty string or a
        // lone sign yields 0.
        boolean neg = false;
        if (pos < len && strval.charAt(pos) == '-') {
          neg = true;
        }
        if (neg || pos < len && strval.charAt(pos) == '+') {
          ++pos;
        }
        fval = 0;
        for (; pos < len; ++pos) {
          int n = Character.digit(strval.charAt(pos), 10);
          if (n == -1) {
            throw new NumberFormatException(String.format(Locale.ROOT,
                "'%s' is not a valid number", strval));
          }
          // Digits accumulate in float precision, so a very long digit string overflows to
          // infinity, which the check below rejects.
          fval = fval * 10 + n;
        }
        // With 2 fraction digits, "-1234" becomes 1234 / 100 = 12.34, then -12.34.
        fval /= (float) Math.pow(10.0, fracDigits);
        if (neg) {
          fval = -fval;
        }
        if (Float.isNaN(fval) || Float.isInfinite(fval)) {
          throw new NumberFormatException(String.format(Locale.ROOT,
              "'%s' is out of range", strval));
        }
        return new Field(type, fval);
      }
    }

    case Float64: {
      double dval;
      int pos = 0;
      int len = strval.length();
      final int fracDigits = fieldDesc.getInputFractionDigits();

      // Same two input forms as Float32, but accumulated in double precision.
      if (fracDigits == -1) {
        while (pos < len && Character.isWhitespace(strval.charAt(pos))) {
          pos++;
        }
        dval = Double.parseDouble(strval.substring(pos));
        return new Field(type, dval);
      } else {
        boolean neg = false;
        if (pos < len && strval.charAt(pos) == '-') {
          neg = true;
        }
        if (neg || pos < len && strval.charAt(pos) == '+') {
          ++pos;
        }
        dval = 0;
        for (; pos < len; ++pos) {
          int n = Character.digit(strval.charAt(pos), 10);
          if (n == -1) {
            throw new NumberFormatException(String.format(Locale.ROOT,
                "'%s' is not a valid number", strval));
          }
          dval = dval * 10 + n;
        }
        dval /= Math.pow(10.0, fracDigits);
        if (neg) {
          dval = -dval;
        }
        if (Double.isNaN(dval) || Double.isInfinite(dval)) {
          throw new NumberFormatException(String.format(Locale.ROOT,
              "'%s' is out of range", strval));
        }
        return new Field(type, dval);
      }
    }

    case UInt32:
    case Date:
      return new Field(type, Utilities.parseUInt(strval, 0L, 4294967295L));

    case String:
    case VString: {
      int len = strval.length();
      // Fixed-width columns arrive padded, so trailing whitespace is dropped before the width
      // check and before encoding.
      if (table.getInputFormat() == InputFormat.FixedWidth) {
        while (len > 0 && Character.isWhitespace(strval.charAt(len - 1))) {
          len--;
        }
      }
      // The limit applies only to String, not VString, and counts chars, not encoded bytes.
      if (type == FieldType.String && len > fieldDesc.getInputWidth()) {
        throw new IllegalArgumentException(
            "field value longer than maximum field width");
      }
      EBaseWriter writer = table.getWriter();
      byte[] bstr = strval.substring(0, len).getBytes(
          writer.getDatabaseCharacterSet());
      int hval = 0;
      // The hash is computed only for fields with a hash index; otherwise it stays 0.
      if (fieldDesc.getHashIndex() != null) {
        hval = Utilities.hash32(bstr);
      }
      return new Field(type, bstr, hval);
    }

    default:
      throw new RuntimeException("unknown field type");
    }
  }

  /*
   * Constructs the fields of this record from input values of Java type Object.
   */

  private static Field[] constructFields(Table table, Object[] fieldValues) {
    List<FieldDescription> tableFields = table.getFields();
    int idx = 0;
    int N = tableFields.size();

    assert fieldValues.length == N;

    Field[] fields = new Field[N];

    for (FieldDescription fieldDesc : tableFields) {
      Field field = constructField(table, fieldDesc, fieldValues[idx]);
      fields[idx++] = field;
    }

    return fields;
  }

  private static Field constructField(Table table, FieldDescription fieldDesc,
      Object value) {

    FieldType type = fieldDesc.getType();

    switch (type) {
    case Int8:
      return new Field(type, (byte) value);

    case UInt8:
      return new Field(type, (short) value);

    case Int16:
      return new Field(type, (short) value);

    case UInt16:
      return new Field(type, (int) value);

    case Int32:
      return new Field(type, (int) value);

    case UInt32:
      return new Field(type, (long) value);

    case Float32:
      return new Field(type, (float) value);

    case Float64:
      return new Field(type, (double) value);

    case Date:
      return new Field(type, (long) value);

    case String:
    case VString: {
      // This path applies no trimming and no width check, unlike the string-encoded path.
      byte[] bstr = ((String) value).getBytes(table.getWriter()
          .getDatabaseCharacterSet());
      int hval = 0;
      if (fieldDesc.getHashIndex() != null) {
        hval = Utilities.hash32(bstr);
      }
      return new Field(type, bstr, hval);
    }

    default:
      throw new RuntimeException("unknown field type");
    }
  }
}
