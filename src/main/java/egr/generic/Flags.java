/*
 * Immutable bit set over an enum whose constants each give an int bit pattern through value(). The
 * constructors OR those patterns into one int, and every operation works on that int. Update
 * methods never change the receiver: they return this when the bits stay the same, the shared
 * empty instance when newFlags gets zero, or else a new instance. test asks whether any requested
 * bit is present, while isSet needs all of them; decode and toList convert between raw ints and
 * enum constants.
 */
package egr.generic;

import java.util.Collection;
import java.util.List;

public final class Flags<T extends Enum<T> & Flag<T>> {

 // CONSTRUCTORS

 public Flags(T flag) {
  m_value = flag.value();
 }

 public Flags(T flag0, T flag1) {
  m_value = value(flag0, flag1);
 }

 public Flags(T flag0, T flag1, T flag2) {
  m_value = flag0.value() | flag1.value() | flag2.value();
 }

 public Flags(T flag0, T flag1, T flag2, T flag3) {
  m_value = flag0.value() | flag1.value() | flag2.value() | flag3.value();
 }

 @SafeVarargs
 public Flags(T flag0, T flag1, T flag2, T flag3, T ... flags) {
  m_value = flag0.value() | flag1.value() | flag2.value() | flag3.value() | value(flags);
 }

 public Flags(T[] flags) {
  m_value = value(flags);
 }

 public Flags(Collection<T> flags) {
  m_value = value(flags);
 }

 private Flags(int value) {
  m_value = value;
 }

 // OBJECT FOUNDATION

 @Override
 public boolean equals(Object that) {
  if (!(that instanceof Flags<?>)) {
   return false;
  }

  // Only the bit pattern is compared, so sets over different enum types that hold the same bits
  // are equal.
  return m_value == ((Flags<?>) that).m_value;
 }

 @Override
 public int hashCode() {
  return 249 + m_value;
 }

 // PUBLIC METHODS

 public int value() {
  return m_value;
 }

 public List<T> toList(Class<T> type) {
  // Reuses the constants array: each set constant is moved to the next free slot at the front, and
  // the array is passed to Immutable.wrap together with that count.
  T[] values = type.getEnumConstants();
  int count = 0;
  for (T value : values) {
   if (isSet(value)) {
    values[count++] = value;
   }
  }
  return Immutable.wrap(values, count);
 }

 public boolean isEmpty() {
  return m_value == 0;
 }

 public Flags<T> and(Flags<T> that) {
  return newFlags(m_value & that.value());
 }

 public Flags<T> or(Flags<T> that) {
  return newFlags(m_value | that.value());
 }

 public Flags<T> xor(Flags<T> that) {
  return newFlags(m_value ^ that.value());
 }

 public Flags<T> andNot(Flags<T> that) {
  return newFlags(m_value & ~that.value());
 }

 public boolean test(T flag) {
  // True if any bit of flag is present; for a flag with several bits this differs from isSet.
  return (m_value & flag.value()) != 0;
 }

 public boolean test(T flag0, T flag1) {
  return (m_value & value(flag0, flag1)) != 0;
 }

 @SafeVarargs
 public final boolean test(T ... flags) {
  return (m_value & value(flags)) != 0;
 }

 public boolean test(Collection<T> flags) {
  return (m_value & value(flags)) != 0;
 }

 public boolean test(Flags<T> flags) {
  return (m_value & flags.value()) != 0;
 }

 public boolean isSet(T flag) {
  int f = flag.value();
  // All bits of flag must be present: with bits 0101 and a flag of 0110, test returns true but
  // isSet returns false.
  return (m_value & f) == f;
 }

 public boolean isSet(T flag0, T flag1) {
  int f = value(flag0, flag1);
  return (m_value & f) == f;
 }

 public Flags<T> set(T flag) {
  return newNonEmptyFlags(m_value | flag.value());
 }

 public Flags<T> set(T flag0, T flag1) {
  return newNonEmptyFlags(m_value | value(flag0, flag1));
 }

 @SafeVarargs
 public final Flags<T> set(T ... flags) {
  return newNonEmptyFlags(m_value | value(flags));
 }

 public Flags<T> set(Collection<T> flags) {
  return newNonEmptyFlags(m_value | value(flags));
 }

 public Flags<T> reset(T flag) {
  return newFlags(m_value & ~flag.value());
 }

 public Flags<T> reset(T flag0, T flag1) {
  return newFlags(m_value & ~value(flag0, flag1));
 }

 @SafeVarargs
 public final Flags<T> reset(T ... flags) {
  return newFlags(m_value & ~value(flags));
 }

 public Flags<T> reset(Collection<T> flags) {
  return newFlags(m_value & ~value(flags));
 }

 public Flags<T> mask(T flag) {
  return newFlags(m_value & flag.value());
 }

 public Flags<T> mask(T flag0, T flag1) {
  return newFlags(m_value & value(flag0, flag1));
 }

 @SafeVarargs
 public final Flags<T> mask(T ... flags) {
  return newFlags(m_value & value(flags));
 }

 public Flags<T> mask(Collection<T> flags) {
  return newFlags(m_value & value(flags));
 }

 public Flags<T> toggle(T flag) {
  return newNonEmptyFlags(m_value ^ flag.value());
 }

 public Flags<T> set(T flag, boolean on) {
  int f = flag.value();
  if (on) {
   return newNonEmptyFlags(m_value | f);
  }
  return newFlags(m_value & ~f);
 }

 public Flags<T> update(Flags<T> mask, T value) {
  // Clears the mask bits, then ORs in value: bits 1100, mask 0110 and value 0010 give 1010.
  return newNonEmptyFlags((m_value & ~mask.value()) | value.value());
 }

 public Flags<T> update(Flags<T> mask, Flags<T> value) {
  return newFlags((m_value & ~mask.value()) | value.value());
 }

 // STATIC METHODS

 @SuppressWarnings("unchecked")
 public static <U extends Enum<U> & Flag<U>> Flags<U> empty() {
  // One shared instance serves every enum type because it holds only an int.
  return (Flags<U>) s_empty;
 }

 public static <U extends Enum<U> & Flag<U>> Flags<U> decode(Class<U> type, int value) {
  int flags = 0;
  U[] values = type.getEnumConstants();
  for (U val : values) {
   int f = val.value();
   // A constant counts only if all of its bits are in value, and bits that no constant fully
   // covers are dropped; with constants 1, 2 and 12, the value 11 decodes to 3.
   if ((value & f) == f) {
    flags |= f;
   }
  }
  return new Flags<>(flags);
 }

 // PRIVATE METHODS

 private Flags<T> newNonEmptyFlags(int flags) {
  // Returns this for unchanged bits and otherwise a new instance, without the swap to the shared
  // empty instance that newFlags makes.
  return (flags == m_value)? this: new Flags<>(flags);
 }

 private Flags<T> newFlags(int flags) {
  return (flags == m_value)? this: (flags == 0)? empty(): new Flags<>(flags);
 }

 private static <T extends Enum<T> & Flag<T>> int value(T flag0, T flag1) {
  return flag0.value() | flag1.value();
 }

 private static <T extends Enum<T> & Flag<T>> int value(T[] flags) {
  int value = 0;
  for (T flag : flags) {
   value |= flag.value();
  }
  return value;
 }

 private static <T extends Enum<T> & Flag<T>> int value(Collection<T> flags) {
  int value = 0;
  for (T flag : flags) {
   value |= flag.value();
  }
  return value;
 }

 // NESTED TYPES

 @SuppressWarnings({"unused", "unchecked"})
 private enum Foo implements Flag<Foo> {
  // Declares no constants, so neither method below has an instance to run on.
  ;

  @Override
  public int value() {
   throw new UnsupportedOperationException();
  }

  @Override
  public Flags<Foo> flags() {
   throw new UnsupportedOperationException();
  }
 }

 // DATA

 private final int m_value;

 // STATIC DATA

 private static final Flags<?> s_empty = new Flags<>(0);
}
