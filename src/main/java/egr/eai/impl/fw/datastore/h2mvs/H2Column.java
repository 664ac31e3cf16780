/*
 * Resolves its value handler from the column's Java type and nullability once, at construction,
 * and narrows its own generic type only to that exact class.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import egr.eai.fw.datastore.ColumnTypeMismatchException;
import egr.eai.impl.fw.datastore.common.ColumnData;
import egr.eai.impl.fw.datastore.common.DBColumn;

final class H2Column<T> extends DBColumn<T> {
   final private DataType<T> m_dataType;

   H2Column(ColumnData<T> data) {
      super(data);
      // A type that is neither registered nor a reference array throws AssertionError, so
      // construction fails.
      m_dataType = DataTypes.getInstance(getType(), isNullable());
   }

   @Override
   public <T> H2Column<T> withFieldType(Class<T> type) throws ColumnTypeMismatchException {
      // Class identity is compared, so a supertype such as Object.class is rejected. The same
      // instance is returned, only retyped.
      if (getType() != type)
         throw new ColumnTypeMismatchException(this, type);
      @SuppressWarnings("unchecked")
      H2Column<T> coercion = (H2Column<T>) this;
      return coercion;
   }

   @Override
   public <T> H2Column<T> tryWithFieldType(Class<T> type) {
      @SuppressWarnings("unchecked")
      H2Column<T> result = getType() == type ? (H2Column<T>) this : null;
      return result;
   }

   DataType<T> getDataType() {
      return m_dataType;
   }
}
