/*
 * Converts datastore column values to and from Berkeley DB tuple bytes in two formats: a compact
 * data format (writeData/readData) and an index-key format (writeIndex, or dataToIndex straight
 * from data bytes) whose unsigned byte order follows value order, reversed for descending columns.
 * Scalar bindings are shared constants registered in a singleton both by class and by tag.
 * getInstance looks scalars up there, builds and caches an Array_Binding for arrays of objects
 * whose component type has a binding, and wraps either in a Nullable_Binding on request. Array and
 * nullable bindings delegate each element to the wrapped binding, so their layouts nest. The
 * constants must be initialized before the registry that adds them.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

import egr.eai.fw.datastore.IndexColumn;
import egr.eai.impl.fw.datastore.bdb.TaggedBinding.Tag;
import egr.epr.ieee754.Binary16;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.URIParser;

import java.lang.reflect.Array;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class Bindings
{
	/**
	 * Each constant is one shared instance. The constructor registers exactly these sixteen, so a
	 * new scalar type needs both a constant here and an add call there.
	 */
	static final SimpleTaggedBinding<Boolean> BOOLEAN = new Boolean_Binding();

	static final SimpleTaggedBinding<Short> SHORT = new Short_Binding();

	static final SimpleTaggedBinding<Integer> INTEGER = new Integer_Binding();

	static final SimpleTaggedBinding<Long> LONG = new Long_Binding();

	static final SimpleTaggedBinding<Float> FLOAT = new Float_Binding();

	static final SimpleTaggedBinding<Double> DOUBLE = new Double_Binding();

	static final SimpleTaggedBinding<Binary16> BINARY16 = new Binary16_Binding();

	static final SimpleTaggedBinding<Decimal64> DECIMAL64 = new Decimal64_Binding();

	static final SimpleTaggedBinding<Decimal128> DECIMAL128 = new Decimal128_Binding();

	static final SimpleTaggedBinding<String> STRING = new String_Binding();

	static final SimpleTaggedBinding<UUID> UUID = new UUID_Binding();

	static final SimpleTaggedBinding<URI> URI = new URI_Binding();

	static final SimpleTaggedBinding<Instant> INSTANT =
		new Instant_Binding();

	static final SimpleTaggedBinding<LocalDate> LOCAL_DATE =
		new LocalDate_Binding();

	static final SimpleTaggedBinding<LocalTime> LOCAL_TIME =
		new LocalTime_Binding();

	static final SimpleTaggedBinding<byte[]> BYTE_ARRAY =
		new ByteArray_Binding();

	/**
	 * Returns the registered scalar binding, or, for an array of objects, an Array_Binding built
	 * from its component's binding. Returns null when neither applies, for example int[]
	 * (primitive component) or an array of an unregistered class. byte[] never reaches the array
	 * path because it is registered as a scalar.
	 */
	@SuppressWarnings("unchecked")
	static <T> TaggedBinding<T> getInstance(Class<T> type)
	{
		TaggedBinding<?> binding = s_bindings.get(type);

		if (binding == null)
		{
			binding = getArrayBinding(type);

			if (binding == null)
				return null;
		}

		return (TaggedBinding<T>)binding;
	}

	/**
	 * Nullable wrapping is not cached: each call with nullable true returns a new Nullable_Binding
	 * around the shared base binding. A null base stays null rather than being wrapped.
	 */
	@SuppressWarnings("unchecked")
	static <T> TaggedBinding<T> getInstance(Class<T> type, boolean nullable)
	{
		TaggedBinding<T> binding = getInstance(type);

		return nullable && binding != null ?
			new Nullable_Binding<>(binding) :
			binding;
	}

	/**
	 * Maps an (element tag, rank) pair back to a binding. Rank 0 is the scalar for the tag; higher
	 * ranks go through the array-class cache, and negative ranks yield null there.
	 */
	static TaggedBinding<?> getInstance(Tag elemTag, int rank)
	{
		if (rank == 0)
			return s_bindings.get(elemTag);

		return getArrayBinding(elemTag, rank);
	}

	/**
	 * Runs during class initialization through s_bindings, which is declared after the constants.
	 * Moving s_bindings above them would pass null to add and fail with a NullPointerException.
	 */
	private Bindings()
	{
		add(BOOLEAN);
		add(SHORT);
		add(INTEGER);
		add(LONG);
		add(FLOAT);
		add(DOUBLE);
		add(BINARY16);
		add(DECIMAL64);
		add(DECIMAL128);
		add(STRING);
		add(UUID);
		add(URI);
		add(INSTANT);
		add(LOCAL_DATE);
		add(LOCAL_TIME);
		add(BYTE_ARRAY);
	}

	@SuppressWarnings("unchecked")
	private <T> SimpleTaggedBinding<T> get(Class<T> type)
	{
		return (SimpleTaggedBinding<T>)m_byType.get(type);
	}

	private SimpleTaggedBinding<?> get(Tag tag)
	{
		return m_byTag.get(tag);
	}

	/**
	 * Each binding needs a distinct class and a distinct tag. A key repeated in only one map
	 * overwrites an entry there, and the size assertion then catches the mismatch.
	 */
	private void add(SimpleTaggedBinding<?> binding)
	{
		assert(binding.getTag() != null);

		m_byType.put(binding.getType(), binding);
		m_byTag.put(binding.getTag(), binding);

		assert(m_byType.size() == m_byTag.size());
	}

	/**
	 * Results are cached per array class in s_arrayBindings. The element binding is resolved
	 * before computeIfAbsent because that may recurse here for an inner dimension and insert into
	 * the same ConcurrentHashMap, which a mapping function must not do. For String[][], the
	 * String[] binding is built and cached first, then wrapped. If two threads race,
	 * computeIfAbsent keeps one instance and both get it.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Array_Binding<T,?> getArrayBinding(Class<T> type)
	{
		if (!isReferenceArrayType(type))
			return null;

		Array_Binding<T,?> binding =
			(Array_Binding<T,?>)s_arrayBindings.get(type);

		if (binding == null)
		{
			TaggedBinding<?> elemBinding =
				getInstance(type.getComponentType());

			if (elemBinding == null)
				return null;

			binding =
				(Array_Binding<T,?>)s_arrayBindings.computeIfAbsent(
					type,
					(t) -> new Array_Binding<T,Object>(
								type,
								(TaggedBinding<Object>)elemBinding));
		}

		return binding;
	}

	/**
	 * Accepts ranks 1 to s_arrayRank. The array class for each rank is built once per tag by
	 * creating an empty array with that many dimensions; for example, tag STRING with rank 2 gives
	 * String[][].class. It is then resolved through the class-keyed path. Two racing threads
	 * obtain the same Class object, so either may store it.
	 */
	private static TaggedBinding<?> getArrayBinding(Tag tag, int rank)
	{
		if (rank <= 0 || rank > s_arrayRank)
			return null;

		AtomicReferenceArray<Class<?>> types = s_arrayTypes.computeIfAbsent(
			tag,
			(t) -> new AtomicReferenceArray<Class<?>>(s_arrayRank));

		Class<?> type = types.get(rank - 1);

		if (type == null)
		{
			SimpleTaggedBinding<?> binding = s_bindings.get(tag);

			if (binding == null)
				return null;

			type = Array.newInstance(binding.getType(), new int[rank]).getClass();
			types.set(rank - 1, type);
		}

		return getInstance(type, false);
	}

	/**
	 * Primitive arrays are excluded, so byte[] stays with ByteArray_Binding and other primitive
	 * arrays get no binding.
	 */
	private static boolean isReferenceArrayType(Class<?> type)
	{
		return (type.isArray() && !type.getComponentType().isPrimitive());
	}

	/**
	 * Returns floor(log10 x) by locating x among the powers of ten. An exact hit returns its
	 * index; otherwise binarySearch yields −(insertion point)−1, and −e−2 turns that into the
	 * index just below. Example: x = 500 has insertion point 3, so e = −4 and the result is 2. The
	 * only caller passes nonzero coefficients below 10^15.
	 */
	private static int ilog10(long x)
	{
		assert(x >= 0);

		int e = Arrays.binarySearch(s_pow10, 0, s_pow10.length - 1, x);

		if (e < 0)
			e = -e - 2;

		return e;
	}

	/**
	 * A plain HashMap is enough because both registry maps are filled only by add, which only the
	 * constructor calls; afterwards they are only read.
	 */
	private final Map<Class<?>,SimpleTaggedBinding<?>> m_byType =
		new HashMap<>();

	private final Map<Tag,SimpleTaggedBinding<?>> m_byTag =
		new EnumMap<>(Tag.class);

	private static final Bindings s_bindings = new Bindings();

	private static final Map<Class<?>,Array_Binding<?,?>> s_arrayBindings =
		new ConcurrentHashMap<>();

	/**
	 * Highest array nesting accepted when a binding is rebuilt from a tag and rank; also the
	 * length of each per-tag class cache.
	 */
	private static final int s_arrayRank = 9;

	/**
	 * For each tag, slot rank−1 caches the array class of that rank. Slots are filled lazily by
	 * getArrayBinding(Tag, int).
	 */
	private static final Map<Tag,AtomicReferenceArray<Class<?>>> s_arrayTypes =
		new ConcurrentHashMap<>();

	/**
	 * Index i holds 10^i for i from 0 to 18. Used by ilog10 and to scale Decimal64 coefficients.
	 */
	private static final long[] s_pow10 = {
		1,
		10,
		100,
		1_000,
		10_000,
		100_000,
		1_000_000,
		10_000_000,
		100_000_000,
		1_000_000_000,
		10_000_000_000L,
		100_000_000_000L,
		1_000_000_000_000L,
		10_000_000_000_000L,
		100_000_000_000_000L,
		1_000_000_000_000_000L,
		10_000_000_000_000_000L,
		100_000_000_000_000_000L,
		1_000_000_000_000_000_000L
	};

	/**
	 * Base for the scalar bindings. The tag is the key getInstance(Tag, int) uses to find the
	 * binding again, and the rank is always 0.
	 */
	private static abstract class SimpleTaggedBinding<T>
		extends TaggedBinding<T>
	{
		private final Tag m_tag;

		protected SimpleTaggedBinding(Class<T> type, Tag tag)
		{
			super(type);

			m_tag = tag;
		}

		final Tag getTag()
		{
			return m_tag;
		}

		@Override
		final Tag getElementTag()
		{
			return m_tag;
		}

		@Override
		final int getRank()
		{
			return 0;
		}
	}

	private static final class Boolean_Binding
		extends SimpleTaggedBinding<Boolean>
	{
		Boolean_Binding()
		{
			super(Boolean.class, Tag.BOOLEAN);
		}

		@Override
		int estimateSize(Boolean value)
		{
			return 1;
		}

		@Override
		Boolean readData(TupleInput in)
		{
			return in.readBoolean();
		}

		@Override
		void writeData(TupleOutput out, Boolean value)
		{
			out.writeBoolean(value.booleanValue());
		}

		/**
		 * XOR with the direction swaps the 0 and 1 bytes for descending columns, so true sorts
		 * first there.
		 */
		@Override
		void writeIndex(TupleOutput out, IndexColumn col, Boolean value)
		{
			boolean b = value.booleanValue();

			out.writeBoolean(b ^ col.isDescending());
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			boolean b = in.readBoolean();

			out.writeBoolean(b ^ col.isDescending());
		}
	}

	/**
	 * Data and index use separate variable-length forms of one to three bytes: data stores sign
	 * and magnitude, while the index form is order-preserving.
	 */
	private static final class Short_Binding
		extends SimpleTaggedBinding<Short>
	{
		Short_Binding()
		{
			super(Short.class, Tag.SHORT);
		}

		@Override
		int estimateSize(Short value)
		{
			return 2;
		}

		@Override
		Short readData(TupleInput in)
		{
			return Short.valueOf(readPackedShort(in));
		}

		@Override
		void writeData(TupleOutput out, Short value)
		{
			writePackedShort(out, value.shortValue());
		}

		/**
		 * Bitwise complement reverses order for every short, since ~v = −v−1. Negation would
		 * overflow on Short.MIN_VALUE. The integer, long and date bindings reverse order the same
		 * way.
		 */
		@Override
		void writeIndex(TupleOutput out, IndexColumn col, Short value)
		{
			short v = value.shortValue();

			if (col.isDescending())
				v ^= -1;

			writeSortedPackedShort(out, v);
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			short v = readPackedShort(in);

			if (col.isDescending())
				v ^= -1;

			writeSortedPackedShort(out, v);
		}

		/**
		 * The header's bit 7 is the sign and bits 4–0 are the top magnitude bits. Example: 0x21
		 * 0x2C reads sign 0 with one extra byte, so the magnitude is (1 << 8) | 0x2C = 300.
		 */
		private static short readPackedShort(TupleInput in)
		{
			boolean negative;
			int value;

			int header = in.readUnsignedByte();

			negative = (header & 0x80) != 0;

			value = header & 0x1f;

			// bits 5-6 of the header hold the number of following bytes
			switch ((header >>> 5) & 0b11)
			{
			case 0:
				break;
			case 1:
				value = (value << 8) | in.readUnsignedByte();
				break;
			case 2:
				value = ((value << 8) | in.readUnsignedByte()) << 8 |
					in.readUnsignedByte();

				// Only the three-byte form can exceed the short range. A negative value may reach
				// 32768 because −32768 has that magnitude, and the short cast below keeps it.
				if (value > ((negative) ? 32768 : 32767))
				{
					throw new IllegalArgumentException(
						"invalid packed short encoding");
				}
				break;
			default:
				throw new IllegalArgumentException(
					"invalid packed short encoding");
			}

			return (short)((negative) ? -value : value);
		}

		/**
		 * The value is widened to int before negation, so Short.MIN_VALUE gives magnitude 32768
		 * and takes the three-byte form 0xC0 0x80 0x00. Magnitudes below 32 take one byte and
		 * those below 8192 take two. writeFast keeps only the low eight bits of each int.
		 */
		private static void writePackedShort(TupleOutput out, short value)
		{
			int masked;
			int sign;

			if (value >= 0)
			{
				masked = value;
				sign = 0;
			}
			else
			{
				masked = -value;
				sign = 0x80;
			}

			if ((masked & 0b1111_1111_1110_0000) == 0)
			{
				out.writeFast(sign | masked);
			}
			else if ((masked & 0b1110_0000_0000_0000) == 0)
			{
				out.writeFast(sign | 0b0010_0000 | (masked >>> 8));
				out.writeFast(masked);
			}
			else
			{
				out.writeFast(sign | 0b0100_0000);
				out.writeFast(masked >>> 8);
				out.writeFast(masked);
			}
		}

		/**
		 * The top three bits of the first byte pick a range, and the ranges sort in numeric order:
		 * 001 below −8192, 010 for −8192..−33, 011 for −32..−1, 100 for 0..31, 101 for 32..8191,
		 * 110 above that. Negatives keep their two's-complement low bits, which rise with the
		 * value inside each range. Example: −1 is 0x7F, 0 is 0x80, and −33 is 0x5F 0xDF.
		 */
		private static void writeSortedPackedShort(TupleOutput out, short value)
		{
			if (value >= 0)
			{
				int v = value;

				if ((v & 0b1111_1111_1110_0000) == 0)
				{
					out.writeFast(0b1000_0000 | v);
				}
				else if ((v & 0b1110_0000_0000_0000) == 0)
				{
					out.writeFast(0b1010_0000 | (v >>> 8));
					out.writeFast(v);
				}
				else
				{
					out.writeFast(0b1100_0000);
					out.writeFast(v >>> 8);
					out.writeFast(v);
				}
			}
			else
			{
				int v = value & 0xffff;

				if ((v & 0b1111_1111_1110_0000) == 0b1111_1111_1110_0000)
				{
					out.writeFast(0b0110_0000 | (v & 0b1_1111));
				}
				else if ((v & 0b1110_0000_0000_0000) == 0b1110_0000_0000_0000)
				{
					out.writeFast(0b0100_0000 | ((v >>> 8) & 0b1_1111));
					out.writeFast(v);
				}
				else
				{
					out.writeFast(0b0010_0000);
					out.writeFast(v >>> 8);
					out.writeFast(v);
				}
			}
		}
	}

	private static final class Integer_Binding
		extends SimpleTaggedBinding<Integer>
	{
		Integer_Binding()
		{
			super(Integer.class, Tag.INTEGER);
		}

		@Override
		int estimateSize(Integer value)
		{
			return 5;
		}

		@Override
		Integer readData(TupleInput in)
		{
			return Integer.valueOf(in.readPackedInt());
		}

		@Override
		void writeData(TupleOutput out, Integer value)
		{
			out.writePackedInt(value.intValue());
		}

		/**
		 * writeSortedPackedInt is the tuple library's order-preserving packed form; data uses the
		 * plain packed form instead.
		 */
		@Override
		void writeIndex(TupleOutput out, IndexColumn col, Integer value)
		{
			int v = value.intValue();

			if (col.isDescending())
				v ^= -1;

			out.writeSortedPackedInt(v);
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			int v = in.readPackedInt();

			if (col.isDescending())
				v ^= -1;

			out.writeSortedPackedInt(v);
		}
	}

	private static final class Long_Binding
		extends SimpleTaggedBinding<Long>
	{
		Long_Binding()
		{
			super(Long.class, Tag.LONG);
		}

		@Override
		int estimateSize(Long value)
		{
			return 9;
		}

		@Override
		Long readData(TupleInput in)
		{
			return Long.valueOf(in.readPackedLong());
		}

		@Override
		void writeData(TupleOutput out, Long value)
		{
			out.writePackedLong(value.longValue());
		}

		@Override
		void writeIndex(TupleOutput out, IndexColumn col, Long value)
		{
			long v = value.longValue();

			if (col.isDescending())
				v ^= -1;

			out.writeSortedPackedLong(v);
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			long v = in.readPackedLong();

			if (col.isDescending())
				v ^= -1;

			out.writeSortedPackedLong(v);
		}
	}

	private static final class Float_Binding
		extends SimpleTaggedBinding<Float>
	{
		Float_Binding()
		{
			super(Float.class, Tag.FLOAT);
		}

		@Override
		int estimateSize(Float value)
		{
			return 4;
		}

		@Override
		Float readData(TupleInput in)
		{
			return Float.valueOf(Float.intBitsToFloat(readUnsignedInt(in)));
		}

		@Override
		void writeData(TupleOutput out, Float value)
		{
			writeUnsignedInt(out, Float.floatToIntBits(value.floatValue()));
		}

		@Override
		void writeIndex(TupleOutput out, IndexColumn col, Float value)
		{
			// floatToIntBits maps every NaN to the single pattern 0x7FC00000. All NaNs therefore
			// share one key, which sorts above positive infinity in ascending order.
			int v = Float.floatToIntBits(value.floatValue());

			writeIndexBits(out, col, v);
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			int v = readUnsignedInt(in);

			writeIndexBits(out, col, v);
		}

		/**
		 * Ascending: a non-negative pattern gets its sign bit set, so positives sort above
		 * negatives, and a negative one is fully inverted, so larger magnitudes sort lower. −0.0f
		 * (0x80000000) is left as is, which equals +0.0f after its flip, so both zeros share a
		 * key. Descending: positives keep sign 0 with the other bits inverted, negatives stay
		 * unchanged, and −0.0f becomes 0x7FFFFFFF to match +0.0f. Example ascending: 1.0f
		 * 0x3F800000 → 0xBF800000; −1.0f 0xBF800000 → 0x407FFFFF.
		 */
		private static void writeIndexBits(
			TupleOutput out,
			IndexColumn col,
			int v)
		{
			if (col.isAscending())
			{
				if (v >= 0)
					v ^= Integer.MIN_VALUE;
				else if (v != Integer.MIN_VALUE)
					v ^= -1;
			}
			else
			{
				if (v >= 0)
					v ^= Integer.MAX_VALUE;
				else if (v == Integer.MIN_VALUE)
					v ^= -1;
			}

			out.writeUnsignedInt(v);
		}
	}

	private static final class Double_Binding
		extends SimpleTaggedBinding<Double>
	{
		Double_Binding()
		{
			super(Double.class, Tag.DOUBLE);
		}

		@Override
		int estimateSize(Double value)
		{
			return 8;
		}

		@Override
		Double readData(TupleInput in)
		{
			return Double.valueOf(Double.longBitsToDouble(readUnsignedLong(in)));
		}

		@Override
		void writeData(TupleOutput out, Double value)
		{
			writeUnsignedLong(out, Double.doubleToLongBits(value.doubleValue()));
		}

		@Override
		void writeIndex(TupleOutput out, IndexColumn col, Double value)
		{
			long v = Double.doubleToLongBits(value.doubleValue());

			writeIndexBits(out, col, v);
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			long v = readUnsignedLong(in);

			writeIndexBits(out, col, v);
		}

		/**
		 * Same mapping as the float version on 64 bits. Negative zero (Long.MIN_VALUE bits) again
		 * shares a key with +0.0 in both directions.
		 */
		private static void writeIndexBits(
			TupleOutput out,
			IndexColumn col,
			long v)
		{
			if (col.isAscending())
			{
				if (v >= 0)
					v ^= Long.MIN_VALUE;
				else if (v != Long.MIN_VALUE)
					v ^= -1L;
			}
			else
			{
				if (v >= 0)
					v ^= Long.MAX_VALUE;
				else if (v == Long.MIN_VALUE)
					v ^= -1L;
			}

			writeUnsignedLong(out, v);
		}
	}

	private static final class Binary16_Binding
		extends SimpleTaggedBinding<Binary16>
	{
		Binary16_Binding()
		{
			super(Binary16.class, Tag.BINARY16);
		}

		@Override
		int estimateSize(Binary16 value)
		{
			return 2;
		}

		@Override
		Binary16 readData(TupleInput in)
		{
			return Binary16.bitsToBinary16((short)readUnsignedShort(in));
		}

		@Override
		void writeData(TupleOutput out, Binary16 value)
		{
			writeUnsignedShort(out, value.getRawBits());
		}

		@Override
		void writeIndex(TupleOutput out, IndexColumn col, Binary16 value)
		{
			// Masking to 16 bits keeps sign-extended bits out of the range checks, as the
			// assertion in writeIndexBits requires.
			int v = value.getRawBits() & 0xffff;

			writeIndexBits(out, col, v);
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			int v = readUnsignedShort(in);

			writeIndexBits(out, col, v);
		}

		/**
		 * 16-bit form of the float mapping. 0x8000 is the negative-zero pattern, and its key
		 * equals positive zero's in both directions.
		 */
		private static void writeIndexBits(
			TupleOutput out,
			IndexColumn col,
			int v)
		{
			assert((v & ~0xffff) == 0);

			if (col.isAscending())
			{
				if (v < 0x8000)
					v ^= 0x8000;
				else if (v != 0x8000)
					v ^= 0xffff;
			}
			else
			{
				if (v < 0x8000)
					v ^= 0x7fff;
				else if (v == 0x8000)
					v ^= 0xffff;
			}

			writeUnsignedShort(out, v);
		}
	}

	private static final class Decimal64_Binding
		extends SimpleTaggedBinding<Decimal64>
	{
		Decimal64_Binding()
		{
			super(Decimal64.class, Tag.DECIMAL64);
		}

		@Override
		int estimateSize(Decimal64 value)
		{
			return 8;
		}

		@Override
		Decimal64 readData(TupleInput in)
		{
			return Decimal64.bitsToDecimal64(readUnsignedLong(in));
		}

		@Override
		void writeData(TupleOutput out, Decimal64 value)
		{
			writeUnsignedLong(out, value.getBits());
		}

		@Override
		void writeIndex(TupleOutput out, IndexColumn col, Decimal64 value)
		{
			long v = value.getBits();

			writeIndexBits(out, col, v);
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			long v = readUnsignedLong(in);

			writeIndexBits(out, col, v);
		}

		// Writes the exponent (with the coefficient normalized) followed by
		// the coefficient, inverted for negative values and descending columns.
		private static void writeIndexBits(
			TupleOutput out,
			IndexColumn col,
			long v)
		{
			boolean negative = ((int)(v >> 32) < 0);
			int exp;
			long cx;

			int tmp = (int)(v >> 32) & 0x60000000;
			int t;

			// When the two bits below the sign are not both set, the exponent is the next ten bits
			// and the coefficient is the low 53 bits, as in the IEEE 754 binary-integer decimal
			// layout.
			if (tmp != 0x60000000)
			{
				exp = ((int)(v >> 32) >> 21) & 0x03ff;
				cx = v & 0x1fffff_ffffffffL;

				// Zeros of any exponent or sign collapse to exponent 0 with no coefficient bytes,
				// so in ascending order they all share the key 0x8000.
				if (cx == 0)
				{
					negative = false;
					exp = 0;
				}
				else
				{
					// Scales the coefficient up to 16 digits and lowers the exponent to match, but
					// never below 0. Equal values stored with different exponents thus get one
					// key, and the exponent decides magnitude before the coefficient does.
					// Example: coefficient 15 with exponent e (e ≥ 14) becomes 1500000000000000
					// with exponent e−14.
					t = normalizationScaleFactor(exp, cx);

					if (t != 0)
					{
						exp -= t;
						cx *= s_pow10[t];
					}

					// The increment keeps every nonzero finite exponent above the 0 used for zero.
					++exp;
				}
			}
			else if (((int)(v >> 32) & 0x18000000) != 0x18000000)
			{
				exp = ((int)(v >> 32) >> 19) & 0x3ff;
				cx = (v & 0x7_ffffffffffffL) | 0x20000000000000L;

				if (cx <= 9999999999999999L)
				{
					++exp;
				}
				else
				{
					negative = false;
					exp = 0;
					cx = 0;
				}
			}
			else if (((int)(v >> 32) & 0x4000000) == 0)
			{
				exp = 0x7ffe;
				cx = 0;
			}
			else
			{
				negative = false;
				exp = 0x7fff;
				cx = 0;
			}

			// The key must be inverted for a negative value in an ascending column or a positive
			// value in a descending one. Inverting both the exponent word and the coefficient
			// makes larger magnitudes sort lower.
			boolean y = negative ^ col.isDescending();
			int x = 0x8000 | exp;

			if (y)
				x ^= -1;

			writeUnsignedShort(out, x);

			// Writes bits 55–48 as a byte, then bits 47–32 and 31–0 through the short and int
			// helpers. This covers any coefficient below 10^16. Zero, infinity and NaN write no
			// coefficient.
			if (cx != 0)
			{
				if (y)
					cx ^= -1L;

				int cx0 = (int)(cx >>> 32);

				out.writeUnsignedByte(cx0 >>> 16);
				writeUnsignedShort(out, cx0);
				writeUnsignedInt(out, (int)cx);
			}
		}

		/**
		 * Returns how many decimal digits to shift the coefficient left. It is none if there are
		 * already 16 digits (≥ 10^15); otherwise it is 15 minus ilog10, capped by exp so the
		 * exponent cannot go negative. Example: mx = 1234 has ilog10 3, giving up to 12.
		 */
		private static int normalizationScaleFactor(int exp, long mx)
		{
			if (mx >= 1_000_000_000_000_000L)
				return 0;

			return Math.min(15 - ilog10(mx), exp);
		}
	}

	private static final class Decimal128_Binding
		extends SimpleTaggedBinding<Decimal128>
	{
		Decimal128_Binding()
		{
			super(Decimal128.class, Tag.DECIMAL128);
		}

		@Override
		int estimateSize(Decimal128 value)
		{
			return 16;
		}

		@Override
		Decimal128 readData(TupleInput in)
		{
			return Decimal128.bitsToDecimal128(readUnsignedLong(in),
											   readUnsignedLong(in));
		}

		@Override
		void writeData(TupleOutput out, Decimal128 value)
		{
			long[] v = value.getBits();

			writeUnsignedLong(out, v[0]);
			writeUnsignedLong(out, v[1]);
		}

		@Override
		void writeIndex(TupleOutput out, IndexColumn col, Decimal128 value)
		{
			// The value goes through Decimal128.normalize before its bits are split;
			// writeIndexBits does no coefficient scaling of its own.
			long[] v = value.normalize(Integer.MIN_VALUE).getBits();

			writeIndexBits(out, col, v);
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			long[] v = readData(in).normalize(Integer.MIN_VALUE).getBits();

			writeIndexBits(out, col, v);
		}

		/**
		 * Same scheme as Decimal64 on 128 bits: a 14-bit exponent and a coefficient made of 49
		 * high bits plus the whole low word.
		 */
		private static void writeIndexBits(
			TupleOutput out,
			IndexColumn col,
			long[] v)
		{
			boolean negative = ((int)(v[0] >> 32) < 0);
			int exp;
			long cx0;
			long cx1;

			int tmp = (int)(v[0] >> 32) & 0x60000000;

			if (tmp != 0x60000000)
			{
				exp = ((int)(v[0] >> 32) >> 17) & 0x3fff;
				cx0 = v[0] & 0x1_ffffffffffffL;
				cx1 = v[1];

				if ((cx0 | cx1) == 0)
				{
					negative = false;
					exp = 0;
				}
				else
				{
					++exp;
				}
			}
			else if (((int)(v[0] >> 32) & 0x18000000) != 0x18000000)
			{
				negative = false;
				exp = 0;
				cx0 = 0;
				cx1 = 0;
			}
			else if (((int)(v[0] >> 32) & 0x4000000) == 0)
			{
				exp = 0x3ffe;
				cx0 = 0;
				cx1 = 0;
			}
			else
			{
				negative = false;
				exp = 0x3fff;
				cx0 = 0;
				cx1 = 0;
			}

			boolean y = negative ^ col.isDescending();
			// The leading short packs a marker bit, the incremented exponent shifted left by one,
			// and coefficient bit 48, so the exponent still compares first. The remaining 48 high
			// bits and the low word follow, 16 bytes in all.
			int x = 0x8000 | (exp << 1) | (int)(cx0 >>> 48);

			if (y)
				x ^= 0xffff;

			writeUnsignedShort(out, x);

			if ((cx0 | cx1) != 0)
			{
				if (y)
				{
					cx0 ^= -1;
					cx1 ^= -1;
				}

				writeUnsignedShort(out, (int)(cx0 >>> 32));
				writeUnsignedInt(out, (int)cx0);
				writeUnsignedLong(out, cx1);
			}
		}
	}

	/**
	 * Stores the UTF-16 length, then each char in one to three bytes. Surrogates are encoded one
	 * by one, the CESU-8 form named in readData's error, and char 0 is a single zero byte in data.
	 */
	private static final class String_Binding
		extends SimpleTaggedBinding<String>
	{
		String_Binding()
		{
			super(String.class, Tag.STRING);
		}

		@Override
		int estimateSize(String value)
		{
			return 3 + (value.length() << 1);
		}

		/**
		 * Decodes straight from the input's backing array, starting at its current offset, then
		 * advances the input by the bytes consumed. A malformed lead or continuation byte stops
		 * the loop with j below n; this is reported only after the input has been advanced.
		 */
		@Override
		String readData(TupleInput in)
		{
			char[] data;
			byte[] buf;
			int offset;
			int i, j;
			int b, b0, b1, b2;

			int n = PackedUnsigned.readSortedInt(in);

			if (n == 0)
				return "";

			data = new char[n];

			buf = in.getBufferBytes();
			offset = in.getBufferOffset();
			i = offset;
			j = 0;

			do
			{
				// Bytes are signed here, so b0 ≥ 0 means a one-byte char below 0x80.
				b0 = buf[i++];

				if (b0 >= 0)
				{
					data[j++] = (char)b0;

					if (j < n)
						continue;

					break;
				}

				if ((b0 & 0b1110_0000) == 0b1100_0000)
				{
					b = b0 & 0b1_1111;

					b1 = buf[i++];

					if ((b1 & 0b1100_0000) != 0b1000_0000)
						break;

					b = (b << 6) | (b1 & 0b11_1111);

					data[j++] = (char)b;

					if (j < n)
						continue;

					break;
				}

				if ((b0 & 0b1111_0000) != 0b1110_0000)
					break;

				b = b0 & 0b1111;

				b1 = buf[i++];

				if ((b1 & 0b1100_0000) != 0b1000_0000)
					break;

				b = (b << 6) | (b1 & 0b11_1111);
				b2 = buf[i++];

				if ((b2 & 0b1100_0000) != 0b1000_0000)
					break;

				b = (b << 6) | (b2 & 0b11_1111);

				data[j++] = (char)b;

				if (j < n)
					continue;

				break;
			}
			while (true);

			advance(in, i - offset);

			if (j < n)
				throw new IllegalArgumentException("invalid CESU-8 encoding");

			return new String(data);
		}

		/**
		 * Each char is encoded on its own, so a supplementary character takes six bytes as two
		 * three-byte surrogates. Example: 'é' (0xE9) becomes 0xC3 0xA9.
		 */
		@Override
		void writeData(TupleOutput out, String value)
		{
			int n = value.length();
			PackedUnsigned.writeSortedInt(out, n);

			for (int i = 0; i < n; ++i)
			{
				int j = value.charAt(i);

				if (j <= 0x7f)
				{
					out.writeFast(j);
				}
				else if (j <= 0x7ff)
				{
					out.writeFast(0b1100_0000 | (j >> 6));
					out.writeFast(0b1000_0000 | (j & 0b11_1111));
				}
				else
				{
					out.writeFast(0b1110_0000 | (j >> 12));
					out.writeFast(0b1000_0000 | ((j >> 6) & 0b11_1111));
					out.writeFast(0b1000_0000 | (j & 0b11_1111));
				}
			}
		}

		/**
		 * Key bytes follow char order because a lower char's encoding compares lower byte by byte:
		 * one-byte forms stay below 0x80, two-byte leads are 0xC0–0xDF, and three-byte leads
		 * 0xE0–0xEF. The escapes 01 01 and 01 02 sort above the terminator and below char 2.
		 * Example: "a" is 0x61 0x00 and sorts before "ab" (0x61 0x62 0x00).
		 */
		@Override
		void writeIndex(TupleOutput out, IndexColumn col, String value)
		{
			int base = out.getBufferLength();

			int n = value.length();

			if (n > 0)
			{
				for (int i = 0; i < n; ++i)
				{
					int j = value.charAt(i);

					// 0x00 and 0x01 are escaped so that 0x00 can terminate the key
					if (j <= 0x01)
					{
						out.writeFast(1);
						out.writeFast(1 + j);
					}
					else if (j <= 0x7f)
					{
						out.writeFast(j);
					}
					else if (j <= 0x7ff)
					{
						out.writeFast(0b1100_0000 | (j >> 6));
						out.writeFast(0b1000_0000 | (j & 0b11_1111));
					}
					else
					{
						out.writeFast(0b1110_0000 | (j >> 12));
						out.writeFast(0b1000_0000 | ((j >> 6) & 0b11_1111));
						out.writeFast(0b1000_0000 | (j & 0b11_1111));
					}
				}
			}

			out.writeFast(0);

			// Inverts every byte written for this value, terminator included, from the length
			// recorded at entry. A shorter string then sorts after its extensions, so "ab" (9E 9D
			// FF) precedes "a" (9E FF).
			if (col.isDescending())
			{
				byte[] buf = out.getBufferBytes();

				n = out.getBufferLength();

				for (int i = base; i < n; ++i)
					buf[i] ^= 0xff;
			}
		}

		/**
		 * Transcodes a data-format string into its key without building a String. Bytes are copied
		 * unchanged, except that a one-byte 0x00 or 0x01 gets writeIndex's escape, so valid data
		 * yields the same key as writeIndex. Here n counts chars, not bytes.
		 */
		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			int offset;
			int base = out.getBufferLength();
			byte[] buf;
			int n = PackedUnsigned.readSortedInt(in);
			int b0, b1, b2;

			if (n != 0)
			{
				buf = in.getBufferBytes();
				offset = in.getBufferOffset();
				int i = offset;

				do
				{
					b0 = buf[i++];

					// b0 is signed, so values 2–127 are copied as plain ASCII; 0, 1 and negative
					// lead bytes go to the checks below.
					if (b0 >= 2)
					{
						out.writeFast(b0);
					}
					else
					{
						if ((b0 & 0b1110_0000) == 0b1100_0000)
						{
							out.writeFast(b0);

							b1 = buf[i++];

							if ((b1 & 0b1100_0000) != 0b1000_0000)
								break;

							out.writeFast(b1);
						}
						else if ((b0 & 0b1111_0000) == 0b1110_0000)
						{
							out.writeFast(b0);

							b1 = buf[i++];

							if ((b1 & 0b1100_0000) != 0b1000_0000)
								break;

							out.writeFast(b1);

							b2 = buf[i++];

							if ((b2 & 0b1100_0000) != 0b1000_0000)
								break;

							out.writeFast(b2);
						}
						else if (b0 >= 0)
						{
							out.writeFast(1);
							out.writeFast(1 + b0);
						}
						else
						{
							break;
						}
					}
				}
				while (--n != 0);

				// The loop does not check the data's end byte by byte, so an overrun is caught
				// here afterwards. A break leaves n nonzero because it skips the loop's decrement.
				if (i > in.getBufferLength())
					throw new IndexOutOfBoundsException();

				if (n != 0)
					throw new IllegalArgumentException("invalid encoding");

				advance(in, i - offset);
			}

			out.writeFast(0);

			if (col.isDescending())
			{
				buf = out.getBufferBytes();

				n = out.getBufferLength();

				for (int i = base; i < n; ++i)
					buf[i] ^= 0xff;
			}
		}
	}

	private static final class UUID_Binding
		extends SimpleTaggedBinding<UUID>
	{
		UUID_Binding()
		{
			super(UUID.class, Tag.UUID);
		}

		@Override
		int estimateSize(UUID value)
		{
			return 16;
		}

		@Override
		UUID readData(TupleInput in)
		{
			long mostSig = readUnsignedLong(in);
			long leastSig = readUnsignedLong(in);

			return new UUID(mostSig, leastSig);
		}

		@Override
		void writeData(TupleOutput out, UUID value)
		{
			writeUnsignedLong(out, value.getMostSignificantBits());
			writeUnsignedLong(out, value.getLeastSignificantBits());
		}

		@Override
		void writeIndex(TupleOutput out, IndexColumn col, UUID value)
		{
			writeIndex(out,
					   col,
					   value.getMostSignificantBits(),
					   value.getLeastSignificantBits());
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			long mostSig = readUnsignedLong(in);
			long leastSig = readUnsignedLong(in);

			writeIndex(out, col, mostSig, leastSig);
		}

		/**
		 * Flipping bit 63 of each half makes the unsigned key bytes order each half as a signed
		 * long, most significant half first. Descending inverts both halves.
		 */
		private static void writeIndex(
			TupleOutput out,
			IndexColumn col,
			long mostSig,
			long leastSig)
		{
			mostSig ^= Long.MIN_VALUE;
			leastSig ^= Long.MIN_VALUE;

			if (col.isDescending())
			{
				mostSig ^= -1L;
				leastSig ^= -1L;
			}

			writeUnsignedLong(out, mostSig);
			writeUnsignedLong(out, leastSig);
		}
	}

	private static final class URI_Binding
		extends SimpleTaggedBinding<URI>
	{
		URI_Binding()
		{
			super(URI.class, Tag.URI);
		}

		@Override
		int estimateSize(URI value)
		{
			return STRING.estimateSize(value.toString());
		}

		@Override
		URI readData(TupleInput in)
		{
			try
			{
				return new URI(STRING.readData(in));
			}
			catch (URISyntaxException e)
			{
				throw new IllegalArgumentException("URI: " + e.getMessage());
			}
		}

		@Override
		void writeData(TupleOutput out, URI value)
		{
			STRING.writeData(out, value.toString());
		}

		@Override
		void writeIndex(TupleOutput out, IndexColumn col, URI value)
		{
			STRING.writeIndex(out, col, normalize(value.toString()));
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			STRING.writeIndex(out, col, normalize(STRING.readData(in)));
		}

		/**
		 * Index keys use URIParser.normalize's output and fall back to the raw text on
		 * ParseException, so an unparseable URI is still indexed. The data format always keeps the
		 * original text.
		 */
		private static String normalize(String uri)
		{
			try
			{
				return URIParser.normalize(uri);
			}
			catch (ParseException e)
			{
				return uri;
			}
		}
	}

	private static final class Instant_Binding
		extends SimpleTaggedBinding<Instant>
	{
		Instant_Binding()
		{
			super(Instant.class, Tag.INSTANT);
		}

		@Override
		int estimateSize(Instant value)
		{
			return 10;
		}

		/**
		 * Data is the packed epoch second followed by the packed nanosecond. A nanosecond outside
		 * 0..999999999, or a result outside Instant's range, becomes an IllegalArgumentException.
		 */
		@Override
		Instant readData(TupleInput in)
		{
			long seconds = in.readPackedLong();
			int nanos = in.readPackedInt();

			if (nanos < 0 || nanos > 999_999_999)
			{
				throw new IllegalArgumentException(
					"TIMESTAMP: nanoseconds out of range");
			}

			try
			{
				return Instant.ofEpochSecond(seconds, nanos);
			}
			catch (DateTimeException | ArithmeticException e)
			{
				throw new IllegalArgumentException("TIMESTAMP: " + e.getMessage());
			}
		}

		@Override
		void writeData(TupleOutput out, Instant value)
		{
			out.writePackedLong(value.getEpochSecond());
			out.writePackedInt(value.getNano());
		}

		@Override
		void writeIndex(TupleOutput out, IndexColumn col, Instant value)
		{
			writeIndex(out,
					   col,
					   value.getEpochSecond(),
					   value.getNano());
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			long seconds = in.readPackedLong();
			int nanos = in.readPackedInt();

			writeIndex(out, col, seconds, nanos);
		}

		private static void writeIndex(
			TupleOutput out,
			IndexColumn col,
			long seconds,
			int nanos)
		{
			// Seconds are complemented like the integer bindings. Nanos are subtracted from
			// 999999999 instead, which reverses their order while keeping them non-negative for
			// the unsigned writer; for example, 0 becomes 999999999.
			if (col.isDescending())
			{
				seconds ^= -1L;
				nanos = 999999999 - nanos;
			}

			out.writeSortedPackedLong(seconds);
			PackedUnsigned.writeSortedInt(out, nanos);

			return;
		}
	}

	private static final class LocalDate_Binding
		extends SimpleTaggedBinding<LocalDate>
	{
		LocalDate_Binding()
		{
			super(LocalDate.class, Tag.LOCAL_DATE);
		}

		@Override
		int estimateSize(LocalDate value)
		{
			return 5;
		}

		@Override
		LocalDate readData(TupleInput in)
		{
			int year = in.readPackedInt();
			int month = in.readFast();
			int day = in.readFast();

			// readFast returns −1 once the input is exhausted, and OR-ing the two bytes catches
			// either one being −1.
			if ((month | day) < 0)
				throw new IndexOutOfBoundsException();

			try
			{
				return LocalDate.of(year, month, day);
			}
			catch (DateTimeException e)
			{
				throw new IllegalArgumentException("DATE: " + e.getMessage());
			}
		}

		@Override
		void writeData(TupleOutput out, LocalDate value)
		{
			out.writePackedInt(value.getYear());
			out.writeFast(value.getMonthValue());
			out.writeFast(value.getDayOfMonth());
		}

		@Override
		void writeIndex(TupleOutput out, IndexColumn col, LocalDate value)
		{
			writeIndex(out,
					   col,
					   value.getYear(),
					   value.getMonthValue(),
					   value.getDayOfMonth());
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			int year = in.readPackedInt();
			int month = in.readFast();
			int day = in.readFast();

			if ((month | day) < 0)
				throw new IndexOutOfBoundsException();

			writeIndex(out, col, year, month, day);
		}

		private static void writeIndex(
			TupleOutput out,
			IndexColumn col,
			int year,
			int month,
			int day)
		{
			// Complement still works with writeFast's single byte: month 1 becomes 0xFE and month
			// 12 becomes 0xF3, reversing their order.
			if (col.isDescending())
			{
				year ^= -1;
				month ^= -1;
				day ^= -1;
			}

			out.writeSortedPackedInt(year);
			out.writeFast(month);
			out.writeFast(day);

			return;
		}
	}

	private static final class LocalTime_Binding
		extends SimpleTaggedBinding<LocalTime>
	{
		LocalTime_Binding()
		{
			super(LocalTime.class, Tag.LOCAL_TIME);
		}

		@Override
		int estimateSize(LocalTime value)
		{
			return 8;
		}

		@Override
		LocalTime readData(TupleInput in)
		{
			int hour = in.readFast();
			int minute = in.readFast();
			int second = in.readFast();

			if ((hour | minute | second) < 0)
				throw new IndexOutOfBoundsException();

			// The nanosecond is not range-checked here; LocalTime.of rejects bad values, and the
			// catch below turns that into an IllegalArgumentException.
			int nano = in.readPackedInt();

			try
			{
				return LocalTime.of(hour, minute, second, nano);
			}
			catch (DateTimeException e)
			{
				throw new IllegalArgumentException("TIME: " + e.getMessage());
			}
		}

		@Override
		void writeData(TupleOutput out, LocalTime value)
		{
			out.writeFast(value.getHour());
			out.writeFast(value.getMinute());
			out.writeFast(value.getSecond());
			out.writePackedInt(value.getNano());
		}

		@Override
		void writeIndex(TupleOutput out, IndexColumn col, LocalTime value)
		{
			writeIndex(out,
					   col,
					   value.getHour(),
					   value.getMinute(),
					   value.getSecond(),
					   value.getNano());
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			int hour = in.readFast();
			int minute = in.readFast();
			int second = in.readFast();

			if ((hour | minute | second) < 0)
				throw new IndexOutOfBoundsException();

			int nano = in.readPackedInt();

			writeIndex(out, col, hour, minute, second, nano);
		}

		private static void writeIndex(
			TupleOutput out,
			IndexColumn col,
			int hour,
			int minute,
			int second,
			int nano)
		{
			// Hour, minute and second are complemented and written as single bytes, as with
			// LocalDate. The nanosecond uses the same 999999999 subtraction as Instant.
			if (col.isDescending())
			{
				hour ^= -1;
				minute ^= -1;
				second ^= -1;
				nano = 999999999 - nano;
			}

			out.writeFast(hour);
			out.writeFast(minute);
			out.writeFast(second);
			PackedUnsigned.writeSortedInt(out, nano);

			return;
		}
	}

	private static final class ByteArray_Binding
		extends SimpleTaggedBinding<byte[]>
	{
		ByteArray_Binding()
		{
			super(byte[].class, Tag.BYTE_ARRAY);
		}

		@Override
		int estimateSize(byte[] value)
		{
			return 4 + value.length;
		}

		@Override
		byte[] readData(TupleInput in)
		{
			byte[] data = new byte[PackedUnsigned.readSortedInt(in)];

			if (data.length > 0 && in.readFast(data) < 0)
				throw new IndexOutOfBoundsException();

			return data;
		}

		@Override
		void writeData(TupleOutput out, byte[] value)
		{
			PackedUnsigned.writeSortedInt(out, value.length);
			out.writeFast(value);
		}

		@Override
		void writeIndex(TupleOutput out, IndexColumn col, byte[] value)
		{
			writeIndex(out, col, value, 0, value.length);
		}

		/**
		 * Reads the length and skips the payload, then encodes the skipped bytes from the input's
		 * own buffer, starting at the post-skip offset minus n.
		 */
		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			int n = PackedUnsigned.readSortedInt(in);

			advance(in, n);

			int n2 = in.getBufferOffset();

			writeIndex(out,
					   col,
					   in.getBufferBytes(),
					   n2 - n,
					   n2);
		}

		// Bit-stuffed encoding of buf[off..end) terminated by a zero byte,
		// inverted for descending columns.
		private static void writeIndex(
			TupleOutput out,
			IndexColumn col,
			byte[] buf,
			int off,
			int end)
		{
			int base = out.getBufferLength();

			if (off < end)
			{
				int b = buf[off++];
				int carry = 0;
				int carryBits = 0;

				while (true)
				{
					int bits;

					// An output byte of 0x02 or more carries eight input bits. When the pending
					// byte's top seven bits are zero, 0x01 is written instead; it carries only
					// those seven zero bits and leaves the lowest bit to be merged into the next
					// output byte.
					if ((b & 0xfe) != 0)
					{
						out.writeFast(b);
						bits = 8;
					}
					else
					{
						out.writeFast(1);
						bits = 7;
					}

					// Unconsumed low bits (carryBits of them) are shifted in ahead of the next
					// input byte, so after each 0x01, output bytes no longer align with input
					// bytes.
					b = (b << carryBits) | carry;

					int avail = bits - carryBits;

					carry = 0;
					carryBits = 0;

					if (avail == 8)
					{
						if (off == end)
							break;

						b = buf[off++] & 0xff;
					}
					else if (avail != 0)
					{
						// Examples: [0x00] → 01 01 00, [0x01] → 01 80 00, [0x02] → 02 00. With the
						// empty array's 00, these sort as [] < [0x00] < [0x01] < [0x02].
						if (off == end)
						{
							out.writeFast((b != 0) ? b << avail : 1);
							break;
						}

						int next = buf[off++] & 0xff;

						carryBits = 8 - avail;
						b = (b << avail) | (next >>> carryBits);
						carry = next & ((1 << carryBits) - 1);
					}
				}
			}

			out.writeFast(0);

			if (col.isDescending())
			{
				buf = out.getBufferBytes();
				end = out.getBufferLength();

				for (int i = base; i < end; ++i)
					buf[i] ^= 0xff;
			}
		}
	}

	/**
	 * Binding for an array of objects whose elements use another TaggedBinding, possibly itself an
	 * Array_Binding. The rank counts nesting depth, and the element tag is the innermost scalar's.
	 */
	@SuppressWarnings("unchecked")
	private static final class Array_Binding<T,ET>
		extends TaggedBinding<T>
	{
		Array_Binding(Class<T> type, TaggedBinding<ET> elemBinding)
		{
			// The type check runs inside the super call because it must come before it. A
			// component class other than the element binding's class raises ClassCastException.
			super(checkArrayType(type, elemBinding.getType()));

			m_elemBinding = elemBinding;
			m_elemTag = elemBinding.getElementTag();
			m_rank = elemBinding.getRank() + 1;

			return;
		}

		/**
		 * Four bytes for the count, one bitmap bit per element rounded up to whole bytes, plus
		 * each non-null element's estimate.
		 */
		@Override
		int estimateSize(T value)
		{
			ET[] array = (ET[])value;

			int n = 4 + ((array.length + 7) >>> 3);

			for (ET item : array)
			{
				if (item != null)
					n += m_elemBinding.estimateSize(item);
			}

			return n;
		}

		@Override
		Tag getElementTag()
		{
			return m_elemTag;
		}

		@Override
		int getRank()
		{
			return m_rank;
		}

		/**
		 * Data layout: the packed count, then a null bitmap with the first element in the high bit
		 * of the first byte, then only the non-null elements in order. Example: [a, null, b] gives
		 * count 3, bitmap 0x40, then a and b.
		 */
		@Override
		T readData(TupleInput in)
		{
			int n = in.readPackedInt();

			// one bit per element, set for null elements
			byte[] bitmap = new byte[(n + 7) >>> 3];

			if (bitmap.length > 0 && in.readFast(bitmap) < 0)
				throw new IndexOutOfBoundsException();

			ET[] array = m_elemBinding.newArray(n);

			int m = 0;
			int mask = 0b1000_0000;

			for (int i = 0; i < n; ++i)
			{
				if ((bitmap[m] & mask) == 0)
					array[i] = m_elemBinding.readData(in);

				if ((mask >>>= 1) == 0)
				{
					++m;
					mask = 0b1000_0000;
				}
			}

			return (T)array;
		}

		@Override
		void writeData(TupleOutput out, T value)
		{
			ET[] array = (ET[])value;
			int n = array.length;

			out.writePackedInt(n);

			byte[] bitmap = new byte[(n + 7) >>> 3];

			int m = 0;
			int mask = 0b1000_0000;

			for (int i = 0; i < n; ++i)
			{
				if (array[i] == null)
					bitmap[m] |= mask;

				if ((mask >>>= 1) == 0)
				{
					++m;
					mask = 0b1000_0000;
				}
			}

			out.writeFast(bitmap);

			for (int i = 0; i < n; ++i)
			{
				ET item = array[i];

				if (item != null)
					m_elemBinding.writeData(out, item);
			}
		}

		/**
		 * Each element gets a 1 prefix when present or a 2 when null, and the list ends with 0. A
		 * prefix array therefore sorts before its extensions, and, ascending, a present element
		 * sorts before a null at the same position. Descending XORs the markers with 0xFF (0xFE,
		 * 0xFD, 0xFF), reversing both rules. Element keys handle their own direction.
		 */
		@Override
		void writeIndex(TupleOutput out, IndexColumn col, T value)
		{
			ET[] array = (ET[])value;

			int mask = (col.isDescending()) ? 0xff : 0;

			for (ET item : array)
			{
				if (item == null)
				{
					out.writeFast(2 ^ mask);
				}
				else
				{
					out.writeFast(1 ^ mask);

					m_elemBinding.writeIndex(out, col, item);
				}
			}

			out.writeFast(0 ^ mask);
		}

		/**
		 * Each element's dataToIndex continues where the previous one stopped, so every element
		 * binding must consume exactly what its readData would. Null elements consume nothing.
		 */
		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			int n = in.readPackedInt();

			byte[] bitmap = new byte[(n + 7) >>> 3];

			if (bitmap.length > 0 && in.readFast(bitmap) < 0)
				throw new IndexOutOfBoundsException();

			int mask = (col.isDescending()) ? 0xff : 0;

			int m = 0;
			int bmask = 0b1000_0000;

			for (int i = 0; i < n; ++i)
			{
				if ((bitmap[m] & bmask) == 0)
				{
					out.writeFast(1 ^ mask);

					m_elemBinding.dataToIndex(in, out, col);
				}
				else
				{
					out.writeFast(2 ^ mask);
				}

				if ((bmask >>>= 1) == 0)
				{
					++m;
					bmask = 0b1000_0000;
				}
			}

			out.writeFast(0 ^ mask);
		}

		private final int m_rank;

		private final TaggedBinding<ET> m_elemBinding;

		private final Tag m_elemTag;

		private static <T, ET> Class<T> checkArrayType(
			Class<T> type,
			Class<ET> elemType)
		{
			if (type.getComponentType() != elemType)
				throw new ClassCastException("type mismatch");

			return type;
		}
	}

	/**
	 * Adds a one-byte presence flag in front of the base binding's data and key.
	 */
	private static final class Nullable_Binding<T>
		extends TaggedBinding<T>
	{
		Nullable_Binding(TaggedBinding<T> baseBinding)
		{
			super(baseBinding.getType());

			m_baseBinding = baseBinding;
		}

		@Override
		int estimateSize(T value)
		{
			if (value == null)
				return 1;

			return 1 + m_baseBinding.estimateSize(value);
		}

		@Override
		Tag getElementTag()
		{
			return m_baseBinding.getElementTag();
		}

		@Override
		int getRank()
		{
			return m_baseBinding.getRank();
		}

		@Override
		T readData(TupleInput in)
		{
			return (in.readBoolean()) ? m_baseBinding.readData(in) : null;
		}

		@Override
		void writeData(TupleOutput out, T value)
		{
			boolean notnull = value != null;

			out.writeBoolean(notnull);

			if (notnull)
				m_baseBinding.writeData(out, value);
		}

		/**
		 * The flag is 0 for whichever of null or non-null comes first: with nulls first, a null
		 * gets 0 and a value 1, otherwise the reverse. It ignores isDescending, so only
		 * isNullsFirst sets where nulls go.
		 */
		@Override
		void writeIndex(TupleOutput out, IndexColumn col, T value)
		{
			boolean notnull = value != null;

			out.writeBoolean(notnull == col.isNullsFirst());

			if (notnull)
				m_baseBinding.writeIndex(out, col, value);
		}

		@Override
		void dataToIndex(TupleInput in, TupleOutput out, IndexColumn col)
		{
			boolean notnull = in.readBoolean();

			out.writeBoolean(notnull == col.isNullsFirst());

			if (notnull)
				m_baseBinding.dataToIndex(in, out, col);
		}

		Binding<?> getBaseBinding()
		{
			return m_baseBinding;
		}

		private final TaggedBinding<T> m_baseBinding;
	}
}
