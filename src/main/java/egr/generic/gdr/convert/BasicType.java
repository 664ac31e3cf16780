/*
 * Ties each basic GDR type to its Java class, its fixed signature string, and the encoder/decoder
 * calls and default-value parser for that type. One singleton per basic type is built during class
 * initialization and stored in a static map keyed by type info, which getInstance then reads.
 * Subclasses override encode and decode. Only the primitive-backed ones also override
 * encodeElement, decodeElement and decodeFieldImpl, using the typed getters and setters of Element
 * and Field. Default-value parsing is rejected unless a subclass overrides it; subclasses that
 * parse wrap each parse failure through newInvalidDefaultValueException.
 */
package egr.generic.gdr.convert;

import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.Base64;
import egr.generic.Base64ParseFlag;
import egr.generic.Immutable;
import egr.generic.ImmutableMap;
import egr.generic.gdr.ByteStream;
import egr.generic.gdr.GDRDataMismatchException;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDRDecodingIOException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.GDRValue;
import egr.generic.gidl.TypeDefinition;
import egr.generic.io.MemoryInputStream;
import egr.generic.io.MemoryStreamBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Represents a basic type in the General Data Representation (GDR) strong type system. There exists one
 * <code>BasicType</code> for each of the <code>BasicTypeInfo</code> constants.
 */
@SuppressWarnings({ "javadoc" })
public abstract class BasicType<T> extends Datatype<T>
{
	// The seven primitive-backed instances are public constants. Every other basic type is created
	// only inside the static initializer below and is reached through getInstance.
	public static final BasicType<Void> VOID = new VoidType();
	public static final BasicType<Boolean> BOOLEAN = new BooleanType();
	public static final BasicType<Short> SHORT = new ShortType();
	public static final BasicType<Integer> INTEGER = new IntegerType();
	public static final BasicType<Long> LONG = new LongType();
	public static final BasicType<Float> FLOAT = new FloatType();
	public static final BasicType<Double> DOUBLE = new DoubleType();

	// Returned unchanged by getSignature whatever filter is passed, because a basic type's
	// signature never depends on other type definitions.
	private final String m_signature;
	private final Class<T> m_type;

	// Private, so only the nested classes in this file can extend BasicType. The null check on the
	// signature runs only when assertions are enabled.
	private BasicType(BasicTypeInfo<T> typeInfo, String signature)
    {
	    super(typeInfo);
	    assert(signature != null);
	    m_signature = signature;
	    m_type = typeInfo.getRawType();
    }

	@Override
	public final String getSignature(Predicate<TypeDefinition> typeFilter)
	{
		return m_signature;
	}

	// Class.cast returns null for a null value and throws ClassCastException when the value is not
	// an instance of the raw type taken from the type info.
	@Override
	public final T cast(Object value)
	{
		return m_type.cast(value);
	}

	// Empty: a basic type contributes no referenced types to the context builder.
	@Override
	final void resolveReferencedTypes(GDCContext.Builder contextBuilder)
    {
	}

	// Base behaviour rejects every default. VoidType and ByteStreamType do not override it, so any
	// default given for void or a byte stream fails here with the type name in the message.
	T parseDefaultValue(String value) throws GDCException
	{
		throw new GDCException("type %s does not allow specification of a default value",getTypeInfo().getTypeName());
	}

	/*
	 * Helpers
	 */
	static <T> BasicType<T> getInstance(BasicTypeInfo<T> typeInfo)
	{
		// The unchecked cast matches the map's pairing of each type info with the instance built
		// from it. A type info with no entry yields null.
		return (BasicType<T>)s_basicTypeMap.get(typeInfo);
	}

	// Besides each instance's own type info, the seven public constants are also registered under
	// their PrimitiveTypeInfo keys, so one instance can be found under two keys.
	private static final ImmutableMap<TypeInfo<?>,BasicType<?>> s_basicTypeMap;
	static
	{
		// Static fields initialize in text order, and the constants above are assigned before this
		// block runs. That ordering guarantees the array holds no nulls; moving this block above
		// them would put nulls into the map.
		BasicType<?>[] basicTypes = new BasicType<?>[]{VOID,BOOLEAN,SHORT,INTEGER,LONG,FLOAT,DOUBLE,new BigIntegerType(),new Decimal64Type(),new Decimal128Type(),new BigDecimalType(),new ByteStringType(),new StringType(),new GDRValueType(),new LocalDateType(),new InstantType(),new OffsetDateTimeType(),new DurationType(),new UUIDType(),new URIType(),new CurrencyType(),new LanguageTagType(),new ByteStreamType()};
		// The constructor argument is only an initial sizing hint; the map grows as needed.
		// LinkedHashMap keeps insertion order: primitive keys first, then the array order.
		LinkedHashMap<TypeInfo<?>,BasicType<?>> map = new LinkedHashMap<>(6 + basicTypes.length);
		map.put(PrimitiveTypeInfo.VOID,VOID);
		map.put(PrimitiveTypeInfo.BOOLEAN,BOOLEAN);
		map.put(PrimitiveTypeInfo.SHORT,SHORT);
		map.put(PrimitiveTypeInfo.INT,INTEGER);
		map.put(PrimitiveTypeInfo.LONG,LONG);
		map.put(PrimitiveTypeInfo.FLOAT,FLOAT);
		map.put(PrimitiveTypeInfo.DOUBLE,DOUBLE);
		for(BasicType<?> basicType : basicTypes)
		{
			map.put(basicType.getTypeInfo(),basicType);
		}
		// Only the result of Immutable.copyMap is kept, so the working LinkedHashMap is not
		// referenced after initialization.
		s_basicTypeMap = Immutable.copyMap(map);
	}

	// Parsers pass the caught exception as cause, or null when the rejection comes from their own
	// checks. The message quotes the raw text as given, surrounding whitespace included.
	protected GDCException newInvalidDefaultValueException(Throwable cause, String value)
	{
		return new GDCException(cause,"'%s' is not a valid default value for type %s",value,getSignature());
	}

	// Used by the float, double and decimal parsers. Float.valueOf and Double.valueOf silently
	// trim whitespace, so " 1.5" would otherwise be accepted. An empty string returns false here
	// and is then rejected by the parser itself.
	private static boolean hasLeadingOrTrailingWhitespace(String value)
	{
		final int length = value.length();
		return length != 0 && (isWS(value.charAt(0)) || isWS(value.charAt(length - 1)));
	}

	// Counts every character up to and including the space character, which covers tab, newline
	// and other control characters. It also counts the Unicode spaces and separators that
	// Character.isWhitespace reports.
	private static boolean isWS(char c)
	{
		return c <= ' ' || Character.isWhitespace(c);
	}

	// Plain == treats NaN as unequal to itself and 0.0f as equal to -0.0f. This keeps the zero
	// rule but makes two NaNs equal, so NaN,NaN gives true and 0.0f,-0.0f also gives true.
	static boolean floatEquals(float value,float otherValue)
	{
		return value == otherValue || (Float.isNaN(value) && Float.isNaN(otherValue));
	}
	
	// Same rule as floatEquals, for double: NaN matches NaN, and positive and negative zero match
	// each other.
	static boolean doubleEquals(double value,double otherValue)
	{
		return value == otherValue || (Double.isNaN(value) && Double.isNaN(otherValue));
	}

	/*
	 * VOID
	 */
	private static final class VoidType extends BasicType<Void>
	{
		VoidType()
        {
	        super(BasicTypeInfo.VOID,"void");
        }

		/**
		 * Void writes nothing to the encoder, and decode reads nothing and returns null, so the
		 * two stay symmetric.
		 */
		@Override
        public void encode(GDREncoder encoder,Void value) throws GDREncodingException
        {
        }
		
		@Override
		public Void decode(GDRDecoder decoder) throws GDRDecodingException
		{
			return null;
		}
	}
	
	/*
	 * BOOLEAN
	 */
	private static final class BooleanType extends BasicType<Boolean>
	{
		BooleanType()
        {
	        super(BasicTypeInfo.BOOLEAN,"Boolean");
        }

		@Override
        public void encode(GDREncoder encoder,Boolean value) throws GDREncodingException
        {
        	// Unboxes the value, so a null Boolean fails here with a NullPointerException.
        	encoder.encodeBoolean(value.booleanValue());
        }

		@Override
        public Boolean decode(GDRDecoder decoder) throws GDRDecodingException
        {
			return decoder.decodeBoolean();
        }

		/**
		 * Element-based encoding reads the field as a primitive through the element's typed getter
		 * rather than through a boxed value.
		 */
		@Override
		void encodeElement(GDREncoder encoder, Object obj, Element<Boolean> element) throws GDREncodingException
		{
			encoder.encodeBoolean(element.getBoolean(obj));
		}

		@Override
        void decodeElement(GDRDecoder decoder, Object obj, Element<Boolean> element) throws GDRDecodingException
        {
			element.setBoolean(obj,decoder.decodeBoolean());
        }

		@Override
		Boolean parseDefaultValue(String value) throws GDCException
		{
			// The match is exact and case-sensitive, so "TRUE", "True" or " true" are all
			// rejected. This is stricter than Boolean.parseBoolean, which ignores case.
			switch(value)
			{
				case "true":
					return Boolean.TRUE;
				case "false":
					return Boolean.FALSE;
				default:
					throw newInvalidDefaultValueException(null,value);
			}
		}

		/**
		 * Field.setBoolean can throw IllegalAccessException or IllegalArgumentException; the first
		 * is a ReflectiveOperationException declared by this method.
		 */
		@Override
		protected void decodeFieldImpl(GDRDecoder decoder, Object obj, Field field) throws GDRDecodingException, ReflectiveOperationException
		{
			field.setBoolean(obj,decoder.decodeBoolean());
		}
	}

	/*
	 * SHORT
	 */
	private static final class ShortType extends BasicType<Short>
	{
		ShortType()
        {
	        super(BasicTypeInfo.SHORT,"Short");
        }

		@Override
        public void encode(GDREncoder encoder,Short value) throws GDREncodingException
        {
        	// The short is widened to the encoder's integer overload, the same one used for int
        	// and long. The width is enforced when reading back through decodeShort.
        	encoder.encodeInteger(value.shortValue());
        }

		@Override
        public Short decode(GDRDecoder decoder) throws GDRDecodingException
        {
			return decoder.decodeShort();
        }

		@Override
		void encodeElement(GDREncoder encoder, Object obj, Element<Short> element) throws GDREncodingException
		{
			encoder.encodeInteger(element.getShort(obj));
		}

		@Override
		void decodeElement(GDRDecoder decoder, Object obj, Element<Short> element) throws GDRDecodingException
		{
			element.setShort(obj,decoder.decodeShort());
		}

		@Override
		Short parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// Short.decode accepts an optional sign, "0x", "0X" or "#" hex, and leading-zero
				// octal. For example "0x7F" gives 127 and "010" gives 8. Out-of-range text such as
				// "40000", or text with surrounding spaces, throws NumberFormatException and is
				// rejected.
				return Short.decode(value);
			}
			catch(NumberFormatException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}

		@Override
		protected void decodeFieldImpl(GDRDecoder decoder, Object obj, Field field) throws GDRDecodingException, ReflectiveOperationException
		{
			field.setShort(obj,decoder.decodeShort());
		}
	}

	/*
	 * INTEGER
	 */
	private static final class IntegerType extends BasicType<Integer>
	{
		IntegerType()
        {
	        super(BasicTypeInfo.INTEGER,"Integer");
        }

		@Override
        public void encode(GDREncoder encoder,Integer value) throws GDREncodingException
        {
        	encoder.encodeInteger(value.intValue());
        }

		@Override
        public Integer decode(GDRDecoder decoder) throws GDRDecodingException
        {
			return decoder.decodeInt();
        }

		@Override
		void encodeElement(GDREncoder encoder, Object obj, Element<Integer> element) throws GDREncodingException
		{
			encoder.encodeInteger(element.getInt(obj));
		}

		@Override
		void decodeElement(GDRDecoder decoder, Object obj, Element<Integer> element) throws GDRDecodingException
		{
			element.setInt(obj,decoder.decodeInt());
		}

		@Override
		Integer parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// Same decode rules as for Short, with the int range: "-0x10" gives -16, while
				// "2147483648" overflows and is rejected.
				return Integer.decode(value);
			}
			catch(NumberFormatException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}

		@Override
		protected void decodeFieldImpl(GDRDecoder decoder, Object obj, Field field) throws GDRDecodingException, ReflectiveOperationException
		{
			field.setInt(obj,decoder.decodeInt());
		}
	}

	/*
	 * LONG
	 */
	private static final class LongType extends BasicType<Long>
	{
		LongType()
        {
	        super(BasicTypeInfo.LONG,"Long");
        }

		@Override
        public void encode(GDREncoder encoder,Long value) throws GDREncodingException
        {
        	encoder.encodeInteger(value.longValue());
        }

		@Override
        public Long decode(GDRDecoder decoder) throws GDRDecodingException
        {
			return decoder.decodeLong();
        }

		@Override
		void encodeElement(GDREncoder encoder, Object obj, Element<Long> element) throws GDREncodingException
		{
			encoder.encodeInteger(element.getLong(obj));
		}

		@Override
		void decodeElement(GDRDecoder decoder, Object obj, Element<Long> element) throws GDRDecodingException
		{
			element.setLong(obj,decoder.decodeLong());
		}

		@Override
		Long parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// Long.decode does not accept a trailing "L" suffix, so "5L" is rejected.
				return Long.decode(value);
			}
			catch(NumberFormatException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}

		@Override
		protected void decodeFieldImpl(GDRDecoder decoder, Object obj, Field field) throws GDRDecodingException, ReflectiveOperationException
		{
			field.setLong(obj,decoder.decodeLong());
		}
	}
	
	/*
	 * FLOAT
	 */
	private static final class FloatType extends BasicType<Float>
	{
		FloatType()
		{
			super(BasicTypeInfo.FLOAT,"Float");
		}

		@Override
		public void encode(GDREncoder encoder,Float value) throws GDREncodingException
		{
			encoder.encodeFloatingPoint(value.floatValue());
		}

		@Override
		public Float decode(GDRDecoder decoder) throws GDRDecodingException
		{
			return decoder.decodeFloat();
		}

		/**
		 * Routes boxed comparison through floatEquals so that two NaN values compare equal.
		 */
		@Override
		public boolean equals(Float value,Float otherValue)
		{
			return floatEquals(value,otherValue);
		}

		@Override
		void encodeElement(GDREncoder encoder, Object obj, Element<Float> element) throws GDREncodingException
		{
			encoder.encodeFloatingPoint(element.getFloat(obj));
		}

		@Override
		void decodeElement(GDRDecoder decoder, Object obj, Element<Float> element) throws GDRDecodingException
		{
			element.setFloat(obj,decoder.decodeFloat());
		}

		@Override
		Float parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// The whitespace check throws a GDCException, which is not a
				// NumberFormatException, so it passes through the catch below unchanged. For
				// example "1.5 " is rejected even though Float.valueOf would return 1.5.
				if(hasLeadingOrTrailingWhitespace(value)) throw newInvalidDefaultValueException(null,value);
				// Float.valueOf also accepts "NaN", "Infinity", hexadecimal forms such as "0x1p3"
				// (8.0), and a trailing "f" or "d" type suffix.
				return Float.valueOf(value);
			}
			catch(NumberFormatException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}

		@Override
		protected void decodeFieldImpl(GDRDecoder decoder, Object obj, Field field) throws GDRDecodingException, ReflectiveOperationException
		{
			field.setFloat(obj,decoder.decodeFloat());
		}
	}

	/*
	 * DOUBLE
	 */
	private static final class DoubleType extends BasicType<Double>
	{
		DoubleType()
        {
	        super(BasicTypeInfo.DOUBLE,"Double");
        }

		@Override
        public void encode(GDREncoder encoder,Double value) throws GDREncodingException
        {
        	encoder.encodeFloatingPoint(value.doubleValue());
        }

		@Override
        public Double decode(GDRDecoder decoder) throws GDRDecodingException
        {
			return decoder.decodeDouble();
        }

		/**
		 * Routes boxed comparison through doubleEquals so that two NaN values compare equal.
		 */
		@Override
		public boolean equals(Double value,Double otherValue)
		{
			return doubleEquals(value,otherValue);
		}

		@Override
		void encodeElement(GDREncoder encoder, Object obj, Element<Double> element) throws GDREncodingException
		{
			encoder.encodeFloatingPoint(element.getDouble(obj));
		}

		@Override
		void decodeElement(GDRDecoder decoder, Object obj, Element<Double> element) throws GDRDecodingException
		{
			element.setDouble(obj,decoder.decodeDouble());
		}

		@Override
		Double parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// Same whitespace rejection as the float parser; the rest of the text then follows
				// Double.valueOf syntax, including "NaN" and hex floats.
				if(hasLeadingOrTrailingWhitespace(value)) throw newInvalidDefaultValueException(null,value);
				return Double.valueOf(value);
			}
			catch(NumberFormatException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}

		@Override
		protected void decodeFieldImpl(GDRDecoder decoder, Object obj, Field field) throws GDRDecodingException, ReflectiveOperationException
		{
			field.setDouble(obj,decoder.decodeDouble());
		}
	}

	/*
	 * BIG_INTEGER
	 */
	private static final class BigIntegerType extends BasicType<BigInteger>
	{
		BigIntegerType()
		{
			super(BasicTypeInfo.BIG_INTEGER,"BigInteger");
		}

		@Override
		public void encode(GDREncoder encoder,BigInteger value) throws GDREncodingException
		{
			encoder.encodeInteger(value);
		}

		@Override
		public BigInteger decode(GDRDecoder decoder) throws GDRDecodingException
		{
			return decoder.decodeBigInteger();
		}

		@Override
		BigInteger parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// The BigInteger string constructor takes only an optional sign followed by
				// decimal digits. "0x10" and " 5" are rejected here, unlike with Long.decode.
				return new BigInteger(value);
			}
			catch(NumberFormatException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}
	}

	/*
	 * DECIMAL64
	 */
	private static final class Decimal64Type extends BasicType<Decimal64>
	{
		Decimal64Type()
		{
			super(BasicTypeInfo.DECIMAL64,"Decimal64");
		}

		@Override
		public void encode(GDREncoder encoder,Decimal64 value) throws GDREncodingException
		{
			encoder.encodeFloatingPoint(value);
		}

		@Override
		public Decimal64 decode(GDRDecoder decoder) throws GDRDecodingException
		{
			return decoder.decodeDecimal64();
		}

		@Override
		Decimal64 parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// Applies the same leading and trailing whitespace rejection as the binary
				// floating types before handing the text to Decimal64.parse.
				if(hasLeadingOrTrailingWhitespace(value)) throw newInvalidDefaultValueException(null,value);
				return Decimal64.parse(value);
			}
			catch(NumberFormatException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}
	}

	/*
	 * DECIMAL128
	 */
	private static final class Decimal128Type extends BasicType<Decimal128>
	{
		Decimal128Type()
		{
			super(BasicTypeInfo.DECIMAL128,"Decimal128");
		}

		@Override
		public void encode(GDREncoder encoder,Decimal128 value) throws GDREncodingException
		{
			encoder.encodeFloatingPoint(value);
		}

		@Override
		public Decimal128 decode(GDRDecoder decoder) throws GDRDecodingException
		{
			return decoder.decodeDecimal128();
		}

		@Override
		Decimal128 parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// Same whitespace rejection before handing the text to Decimal128.parse.
				if(hasLeadingOrTrailingWhitespace(value)) throw newInvalidDefaultValueException(null,value);
				return Decimal128.parse(value);
			}
			catch(NumberFormatException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}
	}

	/*
	 * BIG_DECIMAL
	 */
	private static final class BigDecimalType extends BasicType<BigDecimal>
	{
		BigDecimalType()
		{
			super(BasicTypeInfo.BIG_DECIMAL,"BigDecimal");
		}

		@Override
		public void encode(GDREncoder encoder,BigDecimal value) throws GDREncodingException
		{
			encoder.encodeFloatingPoint(value);
		}

		@Override
		public BigDecimal decode(GDRDecoder decoder) throws GDRDecodingException
		{
			return decoder.decodeBigDecimal();
		}

		@Override
		public boolean equals(BigDecimal value,BigDecimal otherValue)
		{
			// compareTo ignores scale, so 1.0 and 1.00 are equal here even though
			// BigDecimal.equals would say they differ.
			return value.compareTo(otherValue) == 0;
		}

		@Override
		BigDecimal parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// Accepts exponent notation and keeps the written scale: "1.50" has scale 2, and
				// "1E+3" has unscaled value 1 with scale -3.
				return new BigDecimal(value);
			}
			catch(NumberFormatException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}
	}

	/*
	 * BYTESTRING
	 */
	private static final class ByteStringType extends BasicType<byte[]>
	{
    	ByteStringType()
        {
	        super(BasicTypeInfo.BYTE_STRING,"ByteString");
        }

		@Override
        public void encode(GDREncoder encoder,byte[] value) throws GDREncodingException
        {
        	encoder.encodeBytes(value);
        }

		@Override
        public byte[] decode(GDRDecoder decoder) throws GDRDecodingException
        {
			// The returned buffer's remaining bytes are the decoded content.
			ByteBuffer buf = decoder.decodeBytes();
			int n = buf.remaining();
			if(buf.hasArray())
			{
				byte[] arr = buf.array();
				// If the backing array's length equals the remaining count, the offset and
				// position must both be zero and the limit must be the full array. The array then
				// holds exactly the content and is returned without copying, sharing storage with
				// the buffer.
				if(arr.length == n)
				{
					return arr;
				}
			}
			// Otherwise only the remaining bytes are copied out, which also covers buffers without
			// an accessible array. The get call advances the buffer's position.
			byte[] copy = new byte[n];
			buf.get(copy);
			return copy;
        }

		@Override
		public boolean equals(byte[] value,byte[] otherValue)
		{
			// Compares contents, not identity. Two nulls compare equal, and a null and a non-null
			// array do not.
			return Arrays.equals(value,otherValue);
		}

		@Override
		byte[] copyDefaultValue(byte[] value)
		{
			// Arrays are mutable, so each copy of the parsed default is a fresh clone rather than
			// the same array.
			return value.clone();
		}

		@Override
		byte[] parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// Parsed as Base64 with the optional-padding flag, so input given without its
				// trailing padding characters can still be decoded. Malformed input raises
				// ParseException.
				return Base64.parse(value,Base64ParseFlag.OptionalPadding.flags());
			}
			catch(ParseException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}
	}

	/*
	 * STRING
	 */
	private static final class StringType extends BasicType<String>
	{
		StringType()
        {
	        super(BasicTypeInfo.STRING,"String");
        }

		@Override
        public void encode(GDREncoder encoder,String value) throws GDREncodingException
        {
        	encoder.encodeString(value);
        }

		@Override
        public String decode(GDRDecoder decoder) throws GDRDecodingException
        {
			return decoder.decodeString();
        }

		@Override
		String parseDefaultValue(String value)
		{
			// Strings are taken verbatim, whitespace included, and are never rejected.
			return value;
		}
	}

	/*
	 * GDR_VALUE
	 */
	private static final class GDRValueType extends BasicType<GDRValue>
	{
		GDRValueType()
		{
			super(BasicTypeInfo.GDR_VALUE,"GDRValue");
		}

		@Override
		public void encode(GDREncoder encoder,GDRValue value) throws GDREncodingException
		{
			encoder.encodeGDRValue(value);
		}

		@Override
		public GDRValue decode(GDRDecoder decoder) throws GDRDecodingException
		{
			return decoder.decodeGDRValue();
		}

		@Override
		GDRValue parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// Default text is parsed by GDRValue.parse, and its decoding exceptions become
				// invalid-default errors.
				return GDRValue.parse(value);
			}
			catch(GDRDecodingException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}
	}
	
	/*
	 * LOCAL_DATE
	 */
	private static final class LocalDateType extends BasicType<LocalDate>
	{
		LocalDateType()
		{
			super(BasicTypeInfo.LOCAL_DATE,"LocalDate");
		}

		@Override
		public void encode(GDREncoder encoder,LocalDate date) throws GDREncodingException
		{
			encoder.encodeDate(date);
		}

		@Override
		public LocalDate decode(GDRDecoder decoder) throws GDRDecodingException
		{
			return decoder.decodeDate();
		}

		@Override
		LocalDate parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// LocalDate.parse expects the ISO yyyy-MM-dd form; any other layout throws
				// DateTimeParseException.
				return LocalDate.parse(value);
			}
			catch(DateTimeParseException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}
	}

	/*
	 * INSTANT
	 */
	private static final class InstantType extends BasicType<Instant>
	{
		InstantType()
		{
			super(BasicTypeInfo.INSTANT,"Instant");
		}

		@Override
		public void encode(GDREncoder encoder,Instant instant) throws GDREncodingException
		{
			// Instant and OffsetDateTime both encode through encodeDateTime, but they decode
			// through separate calls, decodeInstant and decodeOffsetDateTime.
			encoder.encodeDateTime(instant);
		}

		@Override
		public Instant decode(GDRDecoder decoder) throws GDRDecodingException
		{
			return decoder.decodeInstant();
		}

		@Override
		Instant parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// Instant.parse expects the ISO instant form: date, 'T', time, and a zone
				// designator such as 'Z'.
				return Instant.parse(value);
			}
			catch(DateTimeParseException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}
	}

	/*
	 * OFFSET_DATE_TIME
	 */
	private static final class OffsetDateTimeType extends BasicType<OffsetDateTime>
	{
		OffsetDateTimeType()
		{
			super(BasicTypeInfo.OFFSET_DATE_TIME,"OffsetDateTime");
		}

		@Override
		public void encode(GDREncoder encoder,OffsetDateTime date) throws GDREncodingException
		{
			encoder.encodeDateTime(date);
		}

		@Override
		public OffsetDateTime decode(GDRDecoder decoder) throws GDRDecodingException
		{
			return decoder.decodeOffsetDateTime();
		}

		@Override
		OffsetDateTime parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// OffsetDateTime.parse requires an explicit offset such as "+02:00"; text with no
				// offset is rejected.
				return OffsetDateTime.parse(value);
			}
			catch(DateTimeParseException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}
	}

	/*
	 * DURATION
	 */
	private static final class DurationType extends BasicType<Duration>
	{
		DurationType()
		{
			super(BasicTypeInfo.DURATION,"Duration");
		}

		@Override
		public void encode(GDREncoder encoder,Duration duration) throws GDREncodingException
		{
			encoder.encodeDuration(duration);
		}

		@Override
		public Duration decode(GDRDecoder decoder) throws GDRDecodingException
		{
			return decoder.decodeDuration();
		}

		@Override
		Duration parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// Expects ISO-8601 duration text, for example "PT1H30M" parses to 90 minutes and
				// "P2D" to 48 hours.
				return Duration.parse(value);
			}
			catch(DateTimeParseException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}
	}

	/*
	 * UUID
	 */
	private static final class UUIDType extends BasicType<UUID>
	{
		UUIDType()
		{
			super(BasicTypeInfo.UUID,"UUID");
		}

		@Override
		public void encode(GDREncoder encoder,UUID uuid) throws GDREncodingException
		{
			encoder.encodeUUID(uuid);
		}

		@Override
		public UUID decode(GDRDecoder decoder) throws GDRDecodingException
		{
			return decoder.decodeUUID();
		}

		@Override
		UUID parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// UUID.fromString expects the hyphen-separated hex form and throws
				// IllegalArgumentException on malformed input.
				return UUID.fromString(value);
			}
			catch(IllegalArgumentException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}
	}

	/**
	 * URI
	 */
	private static final class URIType extends BasicType<URI>
	{
		URIType()
		{
			super(BasicTypeInfo.URI,"URI");
		}

		@Override
		public void encode(GDREncoder encoder,URI uri) throws GDREncodingException
		{
			// toASCIIString percent-encodes non-ASCII characters, so the string on the wire is
			// always ASCII even when the URI holds other characters.
			encoder.encodeString(uri.toASCIIString());
		}

		@Override
		public URI decode(GDRDecoder decoder) throws GDRDecodingException
		{
			try
			{
				return new URI(decoder.decodeString());
			}
			catch(URISyntaxException x)
			{
				// A syntax error in decoded data is reported as a data mismatch; the
				// URISyntaxException itself is not attached.
				throw new GDRDataMismatchException("decoded string is not a valid URI");
			}
		}

		@Override
		URI parseDefaultValue(String value) throws GDCException
		{
			try
			{
				return new URI(value);
			}
			catch(URISyntaxException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}
	}

	/**
	 * Currency
	 */
	private static final class CurrencyType extends BasicType<Currency>
	{
		CurrencyType()
		{
			super(BasicTypeInfo.CURRENCY,"Currency");
		}

		@Override
		public void encode(GDREncoder encoder,Currency currency) throws GDREncodingException
		{
			// Only the currency code, such as "EUR", is written, and decode looks the instance up
			// again from that code.
			encoder.encodeString(currency.getCurrencyCode());
		}

		@Override
		public Currency decode(GDRDecoder decoder) throws GDRDecodingException
		{
			try
			{
				// Currency.getInstance throws IllegalArgumentException for a code it does not
				// know, which is turned into a data mismatch.
				return Currency.getInstance(decoder.decodeString());
			}
			catch(IllegalArgumentException x)
			{
				throw new GDRDataMismatchException("decoded string is not a valid currency code");
			}
		}

		@Override
		Currency parseDefaultValue(String value) throws GDCException
		{
			try
			{
				return Currency.getInstance(value);
			}
			catch(IllegalArgumentException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}
	}

	/**
	 * LanguageTag
	 */
	private static final class LanguageTagType extends BasicType<LanguageTag>
	{
		LanguageTagType()
		{
			super(BasicTypeInfo.LANGUAGE_TAG,"LanguageTag");
		}

		@Override
		public void encode(GDREncoder encoder,LanguageTag languageTag) throws GDREncodingException
		{
			encoder.encodeLanguageTag(languageTag);
		}

		@Override
		public LanguageTag decode(GDRDecoder decoder) throws GDRDecodingException
		{
			return decoder.decodeLanguageTag();
		}

		@Override
		LanguageTag parseDefaultValue(String value) throws GDCException
		{
			try
			{
				// Invalid tag text raises IllegalArgumentException from LanguageTag.getInstance,
				// which becomes an invalid-default error.
				return LanguageTag.getInstance(value);
			}
			catch(IllegalArgumentException x)
			{
				throw newInvalidDefaultValueException(x,value);
			}
		}
	}

	/**
	 * BYTE_STREAM
	 */
	private static final class ByteStreamType extends BasicType<InputStream>
	{
		ByteStreamType()
        {
	        super(BasicTypeInfo.BYTE_STREAM,"ByteStream");
        }

		@Override
        public void autoClose(InputStream value) throws IOException
        {
			// Byte streams hold a resource, so releasing a value means closing its stream.
			value.close();
        }

		@Override
        public void encode(GDREncoder encoder,InputStream value) throws GDREncodingException
        {
			encoder.encodeByteStream(value);
        }

		@Override
        public InputStream decode(GDRDecoder decoder) throws GDRDecodingException
        {
			try
			{
				// Blocks of 4096 bytes.
				final int blockSize = 0x1000;
				MemoryStreamBuffer buf = new MemoryStreamBuffer(blockSize);
				int n;
				// The decoder's stream is closed by try-with-resources before returning, so the
				// whole content is read into memory first. For 5000 bytes the reads return 4096
				// and then 904, and the short read ends the loop. For exactly 8192 bytes a third
				// read returns no data, nothing is added, and the loop ends.
				try(ByteStream bs = decoder.decodeByteStream())
				{
					// a short read marks the end of the stream
					do
					{
						byte[] block = new byte[blockSize];
						n = bs.read(block);
						// A non-positive result, end of stream or zero bytes, adds nothing and
						// also ends the loop, since it differs from blockSize.
						if(n > 0) buf.addBlock(block,n);
					}
					while(n == blockSize);
				}
				return new MemoryInputStream(buf);
			}
			catch(GDRDecodingIOException x)
			{
				// The wrapped cause is rethrown in place of the wrapper, so callers see the
				// decoding exception directly.
				throw x.getCause();
			}
        }

		@Override
        public InputStream decodeStreaming(GDRDecoder decoder) throws GDRDecodingException
        {
	        // Unlike decode, nothing is buffered: the caller gets the decoder's live ByteStream
	        // and reads from the encoded input as it goes.
	        return decoder.decodeByteStream();
        }
	}
}
