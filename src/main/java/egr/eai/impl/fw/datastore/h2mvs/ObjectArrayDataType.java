/*
 * Stores, compares and copies fixed-length Object arrays, handling each slot with the data type at
 * the same position in the element type array. Compare is lexicographic, with the first unequal
 * slot deciding the result. Write and read walk the slots in the same order, so the array length
 * always comes from the element types and is never stored. Private generic helpers capture each
 * element type so that its cast applies to the untyped slot value.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import org.h2.mvstore.WriteBuffer;

import java.nio.ByteBuffer;

/**
 * An {@code ObjectArrayDataType} handles storage of an array of objects using an array of
 * data types. It is used only internally.
 * The objects must be of a type that has an H2 data type.
 */
class ObjectArrayDataType implements DataType<Object[]> {

   ObjectArrayDataType(final DataType<?>[] elemTypes) {
      // The element type array fixes both the array length and the meaning of each slot.
      m_elemTypes = elemTypes;
   }

   @Override
   public boolean equals(final Object obj) {
      if (!(obj instanceof ObjectArrayDataType)) {
         return false;
      } else {
         final DataType<?>[] types1 = m_elemTypes;
         final DataType<?>[] types2 = ((ObjectArrayDataType)obj).m_elemTypes;
         // Two array types are equal only when they have the same number of element types and
         // those types are equal pair by pair.
         if (types1.length != types2.length) {
            return false;
         }
         for (int ii = 0; ii < types1.length; ++ii) {
            if (!types1[ii].equals(types2[ii])) {
               return false;
            }
         }
         return true;
      }
   }

   @Override
   public int hashCode() {
      int result = m_hashCode;
      // Zero means not yet computed, so the hash is built once and cached; a hash that really is 0
      // is recomputed on each call.
      if (result == 0) {
         result = ObjectArrayDataType.class.hashCode();
         final DataType<?>[] types = m_elemTypes;
         for (int ii = 0, len = types.length; ii < len; ++ii) {
            result = result * 31 + types[ii].hashCode();
         }
         m_hashCode = result;
      }
      return result;
   }

   @Override
   public Object[] as(final Object obj) {
      // Any Object[] is accepted here; element types are checked only when the slots are used.
      return (obj instanceof Object[] ? (Object[])obj : null);
   }

   @Override
   public Object[] cast(final Object obj) {
      return (Object[])obj;
   }

   @Override
   public Object[][] newArray(final int length) {
      return new Object[length][];
   }

   @Override
   public final int compare(final Object[] values1, final Object[] values2) {
      final DataType<?>[] elemTypes = m_elemTypes;
      final int n = elemTypes.length;
      assert values1.length == n;
      assert values2.length == n;
      for (int ii = 0; ii < n; ++ii) {
         // Compare example with types [integer, string]: [1, "b"] against [1, "a"] ties on slot 0,
         // and slot 1 decides, giving a positive result.
         final int result = compare(elemTypes[ii], values1[ii], values2[ii]);
         if (result != 0) {
            return result;
         }
      }
      return 0;
   }

   @Override
   public final int estimateSize(final Object[] values) {
      int result = 0;
      final DataType<?>[] elemTypes = m_elemTypes;
      final int n = elemTypes.length;
      assert values.length == n;
      for (int ii = 0; ii < n; ++ii) {
         result += estimateSize(elemTypes[ii], values[ii]);
      }
      return result;
   }

   @Override
   public final void write(final WriteBuffer buff, final Object[] values) {
      final DataType<?>[] elemTypes = m_elemTypes;
      final int n = elemTypes.length;
      assert values.length == n;
      for (int ii = 0; ii < n; ++ii) {
         write(elemTypes[ii], buff, values[ii]);
      }
   }

   @Override
   public final Object[] read(final ByteBuffer buff) {
      final DataType<?>[] elemTypes = m_elemTypes;
      final int n = elemTypes.length;
      final Object[] result = new Object[n];
      for (int ii = 0; ii < n; ++ii) {
         // The length comes from the element types, matching write, which stores the slots without
         // a count.
         result[ii] = elemTypes[ii].read(buff);
      }
      return result;
   }

   @Override
   public final Object[] copy(final Object[] values) {
      // The clone gives a new outer array, and each slot is then replaced by its own type's copy.
      final Object[] result = values.clone();
      for (int ii = 0; ii < result.length; ++ii) {
         result[ii] = copy(m_elemTypes[ii], result[ii]);
      }
      return result;
   }

   /**
    * The type parameter T binds the wildcard element type, so its cast and compare take the
    * untyped slot values.
    */
   private static <T> int compare(final DataType<T> type, final Object value1, final Object value2) {
      return type.compare(type.cast(value1), type.cast(value2));
   }

   private static <T> int estimateSize(final DataType<T> type, final Object value) {
      return type.estimateSize(type.cast(value));
   }

   private static <T> void write(final DataType<T> type, final WriteBuffer buff, final Object value) {
      type.write(buff, type.cast(value));
   }

   private static <T> T copy(final DataType<T> type, final Object value) {
      return type.copy(type.cast(value));
   }

   private final DataType<?>[] m_elemTypes;
   private int m_hashCode;
}
