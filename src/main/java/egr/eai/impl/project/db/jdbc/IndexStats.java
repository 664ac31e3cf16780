/*
 * Holds per-index statistics for one data domain and uses them to estimate how many rows a filter
 * predicate matches. Each statistic is keyed by attribute, address type, contact type and case
 * sensitivity. The map is either read back from the database or rebuilt by analysing the indexes,
 * and persist writes it back. Estimates come out as RowCount fractions over the project count,
 * which is the total entry count of the ProjectState statistic, and callers can combine them with
 * and, or, complement and minus.
 */
package egr.eai.impl.project.db.jdbc;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.impl.project.db.IndexStatData;
import egr.eai.impl.project.db.PRDBTransaction;
import egr.eai.impl.project.db.ProjectDatabase;
import egr.eai.project.ProjectState;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.eai.project.store.PFOperator;
import egr.eai.project.store.PFValueNode;
import egr.eai.project.store.ProjectAttribute;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.util.Logger;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;

final class IndexStats
{
   /**
    * Identifies one index statistic; equals compares the attribute and both types by reference,
    * and hashCode combines the same four fields so it stays consistent with equals.
    */
   static final class Key
   {
      Key(final IndexStatData data)
      {
         this(
              data.attr_type,
              data.addr_type,
              data.contact_type,
              data.ignore_case);
      }

      Key(final ProjectAttribute attribute,
          final AddressType addressType,
          final ContactType contactType,
          final boolean ignoreCase)
      {
         // Dimensions an attribute does not use must be null or false: an address type only for
         // address or contact attributes, a contact type only for contact attributes, and
         // ignore-case only for String attributes. get normalises its arguments to satisfy this.
         assert attribute != null;
         assert attribute.isAddressOrContactAttribute() == (addressType != null);
         assert attribute.isContactAttribute() == (contactType != null);
         assert String.class == attribute.getType() || !ignoreCase;

         m_attr = attribute;
         m_addrType = addressType;
         m_contactType = contactType;
         m_ignoreCase = ignoreCase;
      }

      @Override
      public String toString()
      {
         final StringBuilder sb = new StringBuilder(32);

         sb.append('<').append(m_attr).append(',');

         if( m_addrType != null ) {
            sb.append(m_addrType);
         }

         sb.append(',');

         if( m_contactType != null ) {
            sb.append(m_contactType);
         }

         sb.append(',').append(m_ignoreCase).append('>');

         return sb.toString();
      }

      @Override
      public boolean equals(final Object obj)
      {
         if( !(obj instanceof Key) ) {
            return false;
         }

         final Key other = (Key)obj;
         return (
                 (m_attr == other.m_attr) &&
                 (m_addrType == other.m_addrType) &&
                 (m_contactType == other.m_contactType) &&
                 (m_ignoreCase == other.m_ignoreCase));
      }

      @Override
      public int hashCode()
      {
         // Objects.hashCode maps a null address or contact type to 0, so keys of plain attributes
         // still hash.
         int result = 19 * (57 + m_attr.hashCode()) + Objects.hashCode(m_addrType);
         result = 19 * result + Objects.hashCode(m_contactType);
         return 19 * result + Boolean.hashCode(m_ignoreCase);
      }

      ProjectAttribute getAttribute()
      {
         return m_attr;
      }

      AddressType getAddressType()
      {
         return m_addrType;
      }

      ContactType getContactType()
      {
         return m_contactType;
      }

      boolean getIgnoreCase()
      {
         return m_ignoreCase;
      }

      private final ProjectAttribute m_attr;
      private final AddressType m_addrType;
      private final ContactType m_contactType;
      private final boolean m_ignoreCase;
   }

   /**
    * A fraction count/total of matching rows; ordering compares only the ratio, so 10/100 and
    * 20/200 compare equal.
    */
   static final class RowCount
      implements Comparable<RowCount>
   {
      /**
       * The total of 1 keeps score() from dividing by zero.
       */
      static final RowCount ZERO = new RowCount(0f, 1f);
      static final RowCount ONE = new RowCount(1f, 1f);

      @Override
      public String toString()
      {
         return String.format(Locale.ROOT, "<%g/%g>", Float.valueOf(count), Float.valueOf(total));
      }

      @Override
      public int compareTo(final RowCount other)
      {
         return Float.compare(score(), other.score());
      }

      float score()
      {
         return count/total;
      }

      /**
       * Treats both fractions as independent probabilities and multiplies them, scaled to the
       * larger total: 10/100 and 50/200 give 0.1*0.5*200, which is 10/200.
       */
      RowCount and(final RowCount other)
      {
         final float n1 = count, d1 = total;
         final float n2 = other.count, d2 = other.total;

         final float max = Math.max(d1, d2);

         return new RowCount((n1/d1)*(n2/d2)*max, max);
      }

      /**
       * Probability of either event under independence, 1-(1-p1)(1-p2): 10/100 or 50/200 give
       * (1-0.9*0.5)*200, which is 110/200.
       */
      RowCount or(final RowCount other)
      {
         final float n1 = count, d1 = total;
         final float n2 = other.count, d2 = other.total;

         final float max = Math.max(d1, d2);

         return new RowCount((1f - (1f - n1/d1)*(1f - n2/d2))*max, max);
      }

      RowCount complement()
      {
         return new RowCount(total - count, total);
      }

      /**
       * Difference of the two ratios, clamped at zero: 50/200 minus 10/100 gives (0.25-0.1)*200,
       * which is 30/200, while the reverse order gives 0/200.
       */
      RowCount minus(final RowCount other)
      {
         final float n1 = count, d1 = total;
         final float n2 = other.count, d2 = other.total;

         final float max = Math.max(d1, d2);

         final float product = Math.max((n1/d1 - n2/d2)*max, 0f);

         return new RowCount(product, max);
      }

      private RowCount(final float cnt, final float total)
      {
         count = cnt;
         this.total = total;
      }

      /**
       * Forces the total to at least 1 and clamps the count into 0..total, so a count of -3 over a
       * total of 0 becomes 0/1 and an estimate of 150 over 100 becomes 100/100.
       */
      private RowCount(final long cnt_, final long total_)
      {
         final long total = Math.max(total_, 1L);
         this.count = Math.min(Math.max(cnt_, 0L), total);
         this.total = total;
      }

      private final float count;
      private final float total;
   }

   short getDataDomainId()
   {
      return m_ddomId;
   }

   Instant getTimeStamp()
   {
      return m_tstamp;
   }

   Data<?> get(ProjectAttribute attribute, AddressType addrType,
               ContactType contactType, boolean ignoreCase)
   {
      // Clears dimensions the attribute does not use so the lookup key matches the ones built when
      // loading. A missing entry throws NoSuchElementException rather than returning null.
      if( !attribute.isAddressOrContactAttribute() ) {
         addrType = null;
      }
      if( !attribute.isContactAttribute() ) {
         contactType = null;
      }
      if( attribute.getType() != String.class ) {
         ignoreCase = false;
      }

      final Key key = new Key(attribute, addrType, contactType, ignoreCase);
      final Data<?> result = m_map.get(key);
      if( result == null ) {
         throw new NoSuchElementException("no index data for "+key);
      }

      return result;
   }

   /**
    * Rebuilds one IndexStatData per map entry from its key and hands the whole list to the
    * database in a single insert for this domain.
    */
   void persist(final PRDBTransaction transaction)
      throws ProjectDatabaseException
   {
      final var data_list = new ArrayList<IndexStatData>();
      for( final var entry : m_map.entrySet() ) {
         data_list.add(entry.getValue().getData(entry.getKey()));
      }

      transaction.project().insertIndexStats(m_ddomId, data_list);
   }

   /**
    * An inner class, so each estimate is divided by the enclosing instance's project count rather
    * than by the statistic's own entry count.
    */
   abstract class Data<T extends Comparable<T>>
   {
      final RowCount estimateRowCount(final PFOperator operator, final PFValueNode<?> value)
      {
         final long cnt = estimateRowCountImpl(operator, value);
         return new RowCount(cnt, m_projCnt);
      }

      abstract long estimateRowCountImpl(PFOperator operator, PFValueNode<?> value);
   }

   /**
    * Yields null when nothing usable is stored, because the private fetch returns an empty map
    * both for no rows and for an incomplete set.
    */
   static IndexStats fetch(final IApplication app, final short ddomId,
                           final PRDBTransaction transaction)
      throws ProjectDatabaseException
   {
      final var result = new IndexStats(app, ddomId, transaction, false);
      return result.m_map.isEmpty() ? null : result;
   }

   /**
    * Always returns an instance; analyze2 adds an empty entry for every expected key the database
    * analysis did not report.
    */
   static IndexStats analyze(final IApplication app, final short ddomId,
                             final PRDBTransaction transaction)
      throws ProjectDatabaseException
   {
      return new IndexStats(app, ddomId, transaction, true);
   }

   /**
    * Interpolates string positions by turning the part after the common prefix of min and max into
    * a long built from up to eight UTF-8 bytes.
    */
   private final class StringData extends DataImpl<String>
   {
      StringData(final IndexStatData data)
      {
         super(String.class, data);

         // Equal bounds, both null included as in empty statistics, leave skip, m_min, m_max and
         // m_size at zero.
         int skip = 0;
         long min = 0L, max = 0L;

         // skip the common prefix of minimum and maximum value
         final String min_str = getMinimumValue();
         final String max_str = getMaximumValue();
         // Counts leading characters shared by min and max; for "abc" and "abz" skip becomes 2 and
         // only "c" and "z" are converted.
         if( !Objects.equals(min_str, max_str) ) {
            for( final int max_len = Math.min(min_str.length(), max_str.length());
                 skip < max_len && min_str.charAt(skip) == max_str.charAt(skip); ++skip )
            {}
            min = stringToLongBits(min_str, skip);
            max = stringToLongBits(max_str, skip);
         }

         m_skip = skip;
         m_min = min;
         m_max = max;
         m_size = (max - min);
      }

      @Override
      protected double relativePositionInInterval(final String value)
      {
         // Values outside min..max can give positions below 0 or above 1, but estimateRowCount
         // only calls this for values inside the range.
         return (stringToLongBits(value, m_skip) - m_min)/m_size;
      }

      @Override
      protected double estimateLike(final String pattern)
      {
         // Without a prefix before the first wildcard the pattern can match every row.
         final int length = ProjectDatabase.patternPrefixLength(pattern);

         if( length == 0 ) {
            return 1.0;
         }

         int length_ = length;

         final int skip = m_skip;
         if( skip != 0 ) {
            // Every indexed value lies between min and max and so starts with their common prefix;
            // a pattern prefix that disagrees there matches nothing, and one lying wholly inside
            // it matches everything.
            if( !pattern.regionMatches(0, getMinimumValue(), 0, Math.min(length_, skip)) ) {
               return 0.0;
            }
            if( length_ <= skip ) {
               return 1.0;
            }

            length_ -= skip;
         }

         // Each prefix character beyond the common prefix divides the estimate by 32 more: skip 2
         // and prefix length 5 leave 3 characters, giving 1/96.
         return 1.0/(length_*32.0);
      }

      /**
       * Bytes are appended until the top byte is occupied, so at most eight bytes of the suffix
       * count.
       */
      private long stringToLongBits(final String value, final int skip)
      {
         long result = 0L;

         for( int i = skip, length = value.length(); ; ++i ) {
            if( i == length ) {
               // Left-aligns a short value to the top byte boundary so that shorter strings order
               // before longer ones, as in byte order. For "c" (0x63) there are 57 leading zeros,
               // rounded down to 56, giving 0x6300000000000000. An empty suffix keeps 0, because
               // Java masks a shift of 64 to 0.
               result <<= Long.numberOfLeadingZeros(result) & ~7;
               break;
            } else {
               result = concat(result, value.charAt(i));
               if( (result & MSB_MASK) != 0L ) {
                  break;
               }
            }
         }

         // The unsigned shift clears the sign bit, so signed subtraction and division keep
         // unsigned byte order; "c" ends as 0x3180000000000000.
         return result >>> 1;
      }

      /**
       * Encodes one UTF-16 unit as UTF-8 bytes; surrogate halves are encoded separately in the
       * three-byte form.
       */
      private long concat(final long result, final char value)
      {
         if( value <= 0x007F ) {
            // U+0000..U+007F -> 0b0xxxxxxx
            return concat(result, (byte)value);
         } else if( value <= 0x07FF ) {
            // U+0080..U+07FF -> 0b110xxxxx 0b10xxxxxx
            return concat(concat(result, (byte)(0xC0 | value >>> 6)), (byte)(0x80 | value & 0x3F));

         } else {
            // U+0800..U+FFFF -> 0b1110xxxx 0b10xxxxxx 0b10xxxxxx
            return concat(concat(concat(result, (byte)(0xE0 | value >>> 12)),
                                 (byte)(0x80 | value >>> 6 & 0x3F)),
                          (byte)(0x80 | value & 0x3F));
         }
      }

      /**
       * Once the top byte is set the value is full and further bytes are dropped, which is also
       * what ends the loop in stringToLongBits.
       */
      private long concat(long result, final byte value)
      {
         if( (result & MSB_MASK) == 0L ) {
            result = (result << 8) | (value & 0xFF);
         }

         return result;
      }

      private final int m_skip;
      private final long m_min, m_max;
      private final double m_size;

      private static final long MSB_MASK = 0xFF00000000000000L;
   }

   /**
    * Handles every non-string attribute; date, instant and state values reach it as longs through
    * toNumericValue.
    */
   private final class LongData extends DataImpl<Long>
   {
      LongData(final IndexStatData data)
      {
         super(Long.class, data);

         final Long min = getMinimumValue(), max = getMaximumValue();
         // Equal bounds, both null included, give a range of zero.
         m_valueRange = Objects.equals(min, max) ? 0.0 : (max.longValue() - min.longValue());
      }

      @Override
      protected double relativePositionInInterval(final Long value)
      {
         return (value - getMinimumValue())/m_valueRange;
      }

      private final double m_valueRange;
   }

   /**
    * Builds the map first, then derives the oldest entry timestamp and the project count from it.
    */
   private IndexStats(final IApplication app, final short ddomId,
                      final PRDBTransaction transaction, final boolean analyze)
      throws ProjectDatabaseException
   {
      assert app != null;

      m_app = app;
      m_ddomId = ddomId;
      m_map = analyze? analyze2(transaction): fetch(transaction);

      // Instant.MAX stays only when the map is empty; otherwise the oldest entry timestamp marks
      // how current the whole set is.
      Instant min_tstamp = Instant.MAX;
      long project_cnt = 0L;
      if( !m_map.isEmpty() ) {
         for( final var data: m_map.values() ) {
            final Instant tstamp = data.getTimeStamp();
            if( min_tstamp.compareTo(tstamp) > 0 ) {
               min_tstamp = tstamp;
            }
         }

         // The total entry count of the ProjectState statistic serves as the project count that
         // every RowCount is divided by. Both map builders make sure this key is present whenever
         // the map is not empty.
         final Key key = new Key(ProjectAttribute.ProjectState, null, null, false);
         project_cnt = m_map.get(key).getTotalNumberOfEntries();
      }
      m_tstamp = min_tstamp;
      m_projCnt = project_cnt;
   }

   /**
    * Shared state of one statistic: entry counts, decoded bounds and the derived average number of
    * rows per distinct value.
    */
   private abstract class DataImpl<T extends Comparable<T>> extends Data<T>
   {
      protected DataImpl(final Class<T> type, final IndexStatData data)
      {
         assert (String.class == type) == (String.class == data.attr_type.getType());

         m_type = type;
         m_ignoreCase = data.ignore_case;
         m_tstamp = data.tstamp;
         m_totalEntries = data.total_entries;
         m_distinctEntries = data.distinct_entries;
         m_minValue = decode(data.min_value);
         m_maxValue = decode(data.max_value);
         m_total = (double)m_totalEntries;
         // Average rows per distinct value, e.g. 1000 entries over 250 distinct values give 4.0;
         // zero distinct values fall back to 1.0.
         m_avgValueFreq = (m_distinctEntries != 0) ? (m_total/(double)m_distinctEntries): 1.0;
      }

      final Instant getTimeStamp()
      {
         return m_tstamp;
      }

      final long getTotalNumberOfEntries()
      {
         return m_totalEntries;
      }

      final T getMinimumValue()
      {
         return m_minValue;
      }

      final T getMaximumValue()
      {
         return m_maxValue;
      }

      /**
       * Attribute and types come from the map key, while the counts, timestamp and bounds come
       * from this object; the bounds are written back as text so decode can read them.
       */
      final IndexStatData getData(final Key key)
      {
         final IndexStatData result = new IndexStatData();

         result.attr_type = key.getAttribute();
         result.addr_type = key.getAddressType();
         result.contact_type = key.getContactType();
         result.ignore_case = m_ignoreCase;
         result.tstamp = m_tstamp;
         result.total_entries = m_totalEntries;
         result.distinct_entries = m_distinctEntries;
         result.min_value = toString(m_minValue);
         result.max_value = toString(m_maxValue);

         return result;
      }

      @Override
      long estimateRowCountImpl(final PFOperator operator, final PFValueNode<?> value)
      {
         if( String.class == m_type ) {
            return estimateRowCount(operator, m_type.cast(value.as(String.class).getValue()));
         } else {
            return estimateRowCount(operator, m_type.cast(toNumericValue(value)));
         }
      }

      protected abstract double relativePositionInInterval(T value);

      protected double estimateLike(final T pattern)
      {
         // "like"-expression involves string attrs
         throw new AssertionError();
      }

      private long estimateRowCount(final PFOperator operator, final T value)
      {
         double result;

         final double total = m_total;
         // With no entries the bounds are null in placeholder statistics, so this check returns
         // before any comparison against them.
         if( total < 1.0 ) {
            result = 0.0;
         } else {
            final double avgValueFreq = m_avgValueFreq;
            switch( operator ) {
            // A value inside the range is assumed to occur as often as the average distinct value;
            // outside the range it cannot occur.
            case Equal:
            case NotDistinct:
               if( value.compareTo(m_minValue) < 0 || value.compareTo(m_maxValue) > 0 ) {
                  result = 0.0;
               } else {
                  result = avgValueFreq;
               }
               break;
            // Complement of Equal: all rows outside the range, otherwise all but the average
            // frequency.
            case NotEqual:
            case Distinct:
               if( value.compareTo(m_minValue) < 0 || value.compareTo(m_maxValue) > 0 ) {
                  result = total;
               } else {
                  result = total - avgValueFreq;
               }
               break;
            // Linear interpolation with at least one average frequency: min 0, max 100, 1000 rows,
            // average 4 and value 25 give 0.25*1000, which is 250 rows. The strict and non-strict
            // forms are not distinguished.
            case Less:
            case LessEqual:
               if( value.compareTo(m_minValue) < 0 ) {
                  result = 0.0;
               } else if( value.compareTo(m_maxValue) > 0 ) {
                  result = total;
               } else {
                  result = Math.max(avgValueFreq, relativePositionInInterval(value)*total);
               }
               break; 
            case Greater:
            case GreaterEqual:
               if( value.compareTo(m_minValue) < 0 ) {
                  result = total;
               } else if( value.compareTo(m_maxValue) > 0 ) {
                  result = 0.0;
               } else {
                  result = Math.max(avgValueFreq, (1.0 - relativePositionInInterval(value))*total);
               }
               break;
            // Only StringData overrides estimateLike; the other types keep the version that
            // throws.
            case Like:
               result = estimateLike(value)*total;
               break;
            case NotLike:
               result = (1.0 - estimateLike(value))*total;
               break;
            default:
               throw new AssertionError(operator);
            }
         }

         return Math.round(result);
      }

      /**
       * A null bound stays null, which is the case for statistics with no entries.
       */
      private T decode(final String value)
      {
         if( value == null ) {
            return null;
         }

         final Class<T> type = m_type;
         if( String.class == type ) {
            return type.cast(value);
         } else if( Long.class == type ) {
            // Long.decode reads the decimal text that toString writes.
            return type.cast(Long.decode(value));
         } else {
            throw new AssertionError(type);
         }
      }

      private String toString(final T value)
      {
         return (value != null)? value.toString(): null;
      }

      /**
       * Maps each supported type onto a long: an Instant to epoch milliseconds, a LocalDate to
       * epoch days and a ProjectState to its database value.
       */
      private long toNumericValue(final PFValueNode<?> value)
      {
         final Class<?> type = value.getType();
         if( Instant.class == type ) {
            final Instant instant = value.as(Instant.class).getValue();
            return instant.toEpochMilli();
         } else if( LocalDate.class == type ) {
            final LocalDate date = value.as(LocalDate.class).getValue();
            return date.toEpochDay();
         } else if( ProjectState.class == type ) {
            final ProjectState state = value.as(ProjectState.class).getValue();
            return state.getDBValue();
         } else {
            throw new AssertionError(type);
         }
      }

      private final Class<T> m_type;
      private final boolean m_ignoreCase;
      private final Instant m_tstamp;
      private final long m_totalEntries;
      private final long m_distinctEntries;
      private final T m_minValue;
      private final T m_maxValue;
      private final double m_total;
      private final double m_avgValueFreq;
   }

   /**
    * Loads stored statistics and accepts them only as a complete set, choosing StringData or
    * LongData by the attribute type.
    */
   private Map<Key, DataImpl<?>> fetch(final PRDBTransaction transaction)
      throws ProjectDatabaseException
   {
      final var map = new HashMap<Key, DataImpl<?>>();

      final var data_list = transaction.project().lookupIndexStats(m_ddomId);
      for( final var data: data_list ) {
         final ProjectAttribute attr_type = data.attr_type;
         map.put(new Key(attr_type, data.addr_type, data.contact_type, data.ignore_case),
                 (attr_type.getType() == String.class)? new StringData(data): new LongData(data));
      }

      // No stored rows gives an empty map, so the static fetch returns null.
      if( map.isEmpty() ) {
         return Collections.emptyMap();
      }

      // Every attribute, address type and contact type combination needs a case-sensitive entry,
      // and String attributes also need the ignore-case one. The first gap logs a warning and
      // discards the whole set.
      for( final var attribute: ProjectAttribute.getValues() ) {
         for( final var address_type: attribute.getAddressTypes() ) {
            for( final var contact_type: attribute.getContactTypes() ) {
               Key key = new Key(attribute, address_type, contact_type, false);
               if( !map.containsKey(key) ) {
                  log().warn("%s missing in index statistics fetched from database", key);
                  return Collections.emptyMap();
               } else if( attribute.getType() == String.class ) {
                  key = new Key(attribute, address_type, contact_type, true);
                  if( !map.containsKey(key) ) {
                     log().warn("%s missing in index statistics fetched from database", key);
                     return Collections.emptyMap();
                  }
               }
            }
         }
      }

      return map;
   }

   /**
    * Analyses each expected key with its own database call, one call per key.
    */
   @SuppressWarnings("unused")
   private Map<Key, DataImpl<?>> analyze1(final PRDBTransaction transaction)
      throws ProjectDatabaseException
   {
      final var map = new HashMap<Key, DataImpl<?>>();

      for( final var attribute: ProjectAttribute.getValues() ) {
         for( final var address_type: attribute.getAddressTypes() ) {
            for( final var contact_type: attribute.getContactTypes() ) {
               Key key = new Key(attribute, address_type, contact_type, false);
               map.put(key, analyze(transaction, key));
               if( attribute.getType() == String.class ) {
                  key = new Key(attribute, address_type, contact_type, true);
                  map.put(key, analyze(transaction, key));
               }
            }
         }
      }

      return map;
   }

   /**
    * Analyses a single index and wraps the result according to the attribute's value type.
    */
   private DataImpl<?> analyze(final PRDBTransaction transaction, final Key key)
      throws ProjectDatabaseException
   {
      final ProjectAttribute attribute = key.getAttribute();
      final AddressType addressType = key.getAddressType();
      final ContactType contactType = key.getContactType();
      final boolean ignoreCase = key.getIgnoreCase();

      final IndexStatData data =
         transaction.project().analyzeIndex(
            m_ddomId, attribute, addressType, contactType, ignoreCase);

      if( String.class == attribute.getType() ) {
         return new StringData(data);
      } else {
         return new LongData(data);
      }
   }

   /**
    * Analyses all indexes of the domain with a single database call, then adds empty entries for
    * any expected key it did not return.
    */
   private Map<Key, DataImpl<?>> analyze2(final PRDBTransaction transaction)
      throws ProjectDatabaseException
   {
      final var map = new HashMap<Key, DataImpl<?>>();

      Instant tstamp = null;

      final var data_list = transaction.project().analyzeIndex(m_ddomId);
      for( final var data: data_list ) {
         // The first returned timestamp is reused for placeholders, falling back to now when
         // nothing was returned.
         if( tstamp == null ) {
            tstamp = data.tstamp;
         }
         final Key key = new Key(data);
         if( key.getAttribute().getType() == String.class ) {
            map.put(key, new StringData(data));
         } else {
            map.put(key, new LongData(data));
         }
      }

      if( tstamp == null ) {
         tstamp = Instant.now();
      }
      final Instant stamp = tstamp;

      // Builds a placeholder with zero counts and null bounds, which the DataImpl constructor and
      // estimateRowCount handle as empty.
      final Function<Key, DataImpl<?>> empty_entry = key -> {
         final var entry = new IndexStatData();
         entry.attr_type = key.getAttribute();
         entry.addr_type = key.getAddressType();
         entry.contact_type = key.getContactType();
         entry.ignore_case = key.getIgnoreCase();
         entry.tstamp = stamp;

         if( key.getAttribute().getType() == String.class ) {
            return new StringData(entry);
         } else {
            return new LongData(entry);
         }
      };

      // Visits the same key combinations that fetch requires, so persisted results pass its
      // completeness check.
      for( final var attribute: ProjectAttribute.getValues() ) {
         for( final var address_type: attribute.getAddressTypes() ) {
            for( final var contact_type: attribute.getContactTypes() ) {
               Key key = new Key(attribute, address_type, contact_type, false);
               map.computeIfAbsent(key, empty_entry);
               if( attribute.getType() == String.class ) {
                  key = new Key(attribute, address_type, contact_type, true);
                  map.computeIfAbsent(key, empty_entry);
               }
            }
         }
      }

      return map;
   }

   private ILogger log()
   {
      return Logger.get(m_app, LOG_FACILITY.get());
   }

   private final IApplication m_app;
   private final short m_ddomId;
   /**
    * The oldest timestamp among all entries, or Instant.MAX when there are none.
    */
   private final Instant m_tstamp;
   /**
    * Denominator of every RowCount; zero when the map is empty, which RowCount raises to 1.
    */
   private final long m_projCnt;
   /**
    * Every DataImpl in this map is an inner instance bound to this object.
    */
   private final Map<Key, DataImpl<?>> m_map;
}
