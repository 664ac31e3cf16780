/*
 * Writes values as JSON text into character buffers handed out by a TextSink, asking the sink for
 * a fresh buffer through overflow whenever the current one fills. A session starts with
 * beginEncoding, takes scalars, strings and nested arrays or maps, and ends with endEncoding or
 * abortEncoding, while inherited checks such as checkState, pushArray and noMoreRemaining keep
 * state and nesting. Each value passes through beginOfItem, which writes a ':' or ',' when
 * m_needDelim is set, then the put helpers, then endOfItem, which sets the flag again. One 72-char
 * scratch array serves integer digits, Base64 chunks and escaped string runs.
 */
package egr.generic.gdr.json;

import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.Base64;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Strings;
import egr.generic.gdr.EnumValueMap;
import egr.generic.gdr.GDRBufferOverflowException;
import egr.generic.gdr.GDRDataReadException;
import egr.generic.gdr.GDREncoderBase;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.GDROutputException;
import egr.generic.gdr.GDRState;
import egr.generic.gdr.GDRValueFormat;
import egr.generic.gdr.OutputStreamTextRecordSink;
import egr.generic.gdr.TextSink;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.UUID;

public final class JSONEncoder extends GDREncoderBase
{
	/**
	 *	Creates a new instance writing multiple values to a stream.
	 * 
	 *@param	stream
	 *		The byte-oriented binary output stream. The
	 *		{@link OutputStreamTextRecordSink sink} created by
	 *		the constructor converts characters to bytes.
	 */	
	public JSONEncoder(	OutputStream stream )
	{	this( new OutputStreamTextRecordSink(stream) );
		
		// The delegated constructor sets SingleValue; assigning afterwards makes stream-based
		// encoders default to MultiValue.
		this.m_recordFormat	= JSONRecordFormat.MultiValue;
	}

	/**
	 *	Creates a new instance writing multiple values to a stream.
	 * 
	 *@param	stream
	 *		The byte-oriented binary output stream. The
	 *		{@link OutputStreamTextRecordSink sink} created by
	 *		the constructor converts characters to bytes.
	 *@param	bufferSize
	 *		The size passed to the created sink.
	 */	
	public JSONEncoder(	OutputStream 	stream,
						int				bufferSize )
	{	this( new OutputStreamTextRecordSink(stream,bufferSize) );
		
		// Same as the one-argument stream constructor: MultiValue replaces the SingleValue set by
		// the delegated constructor.
		this.m_recordFormat	= JSONRecordFormat.MultiValue;
	}
	
	/**
	 *	Creates a new instance using the provided sink.
	 * 
	 *@param	sink
	 *		The sink to use. Must not be <code>null</code>.
	 */
	public JSONEncoder(	TextSink	sink )
	{	if ( sink == null )
		{	throw new NullArgumentException("sink");
		}
		this.m_sink	= sink;

		// 72 chars hold one Base64 chunk of 54 bytes (54 / 3 * 4 = 72), the 20 chars of the
		// longest long, and a string run flushed at 60 plus one 12-char escape.
		this.m_tmp	= new char[72];
		
		// Default for a caller-supplied sink; setRecordFormat can change it before beginEncoding.
		this.m_recordFormat	= JSONRecordFormat.SingleValue;
	}

	@Override
	public final boolean isBinaryEncoding()
	{	return false;
	}

	@Override
	public boolean sinkSupportsRecordMarking()
	{	return this.m_sink.supportsRecordMarking();
	}

	@Override
	public void beginEncoding()
		throws	GDREncodingException
	{	this.checkState( GDRState.Idle );

		// m_buffer must be set before any put, because every put helper writes into it directly.
		try
		{	this.m_buffer	= this.m_sink.beginEncoding();
			// Cleared so the first value of the record gets no leading separator.
			this.m_needDelim	= false;
			// Passes true only in SingleValue format; what that flag does is up to the inherited
			// beginOfData.
			this.beginOfData(
					this.m_recordFormat
				==	JSONRecordFormat.SingleValue );
			
			// In Array format the record is wrapped in brackets, opened here and closed in
			// endEncoding, and top-level values between them get commas from beginOfItem.
			if ( this.m_recordFormat == JSONRecordFormat.Array )
			{
				this.put( '[' );
			}
				
			this.setState( GDRState.Good );
		}
		catch ( Throwable t )
		{	this.setState(GDRState.Bad);
			this.m_buffer	= null;
			
			throw	t;
		}
		
	}

	@Override
	public void endEncoding()
		throws	GDROutputException,
				GDRBufferOverflowException
	{	if ( this.isEncoding() == false )
		{	throw	new IllegalStateException(
							this.getState().toString() );
		}

		final TextSink	sink	= this.m_sink;

		try
		{	this.checkState( GDRState.Good );

			// Closing is refused while an array or map is still open, or while a definite-length
			// top level still expects values.
			if ( this.inComposite() )
			{	throw	new IllegalStateException(
							"still encoding composite" );
			}
			
			if ( this.definiteLength()
			&&	this.noMoreRemaining() == false )
			{	throw	new IllegalStateException(
							"incomplete data" );
			}

			if ( this.m_recordFormat == JSONRecordFormat.Array )
			{
				this.put( ']' );
			}
			
			// State becomes Idle before the sink finishes; if sink.endEncoding throws, the catch
			// blocks hand over to endEncodingFailed.
			this.setState( GDRState.Idle );

			sink.endEncoding();
		}
		catch ( GDREncodingException t )
		{	this.endEncodingFailed( sink, t );

			// An encoding exception raised while ending is marked not recoverable before being
			// rethrown, since the session cannot go on.
			t.setNotRecoverable();

			throw	t;
		}
		catch ( Throwable t )
		{
			this.endEncodingFailed( sink, t );

			throw	t;
		}
		finally
		{	this.m_buffer	= null;
		}
	}

	@Override
	public void abortEncoding()
		throws	GDROutputException
	{	if ( this.isEncoding() == false )
		{	return;
		}

		try
		{	final TextSink	sink	= this.m_sink;

			// A sink that can abort discards the output and the encoder returns to Idle; otherwise
			// the sink is ended normally and the encoder is left Bad.
			if ( sink.supportsAbortEncoding() )
			{	this.setState( GDRState.Idle );

				sink.abortEncoding();
			}
			else
			{	this.setState( GDRState.Bad );

				sink.endEncoding();
			}
		}
		catch ( Throwable t )
		{	this.setState( GDRState.Bad );

			throw	t;
		}
		finally
		{	this.m_buffer	= null;
		}
	}

	/*
	 *	Scalars
	 */
	@Override
	public void encodeNull()
		throws	GDREncodingException
	{	this.beginOfValue();

		try
		{	this.put( "null" );

			this.endOfValue();
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	@Override
	public void encodeBoolean(
		boolean	value )
		throws	GDREncodingException
	{	this.beginOfValue();

		final String	token
		=	value? "true": "false";

		try
		{	this.put( token );

			this.endOfValue();
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	@Override
	public void encodeInteger(
		int		value )
		throws	GDREncodingException
	{	this.beginOfValue();

		// MIN_VALUE is written as a literal because -value overflows and stays negative, which
		// would break the digit loop.
		try
		{	if ( value == Integer.MIN_VALUE )
			{	this.put( "-2147483648" );
			}
			else
			{	final char[]	tmp		= this.m_tmp;
				final boolean	minus	= value < 0;
	
				if ( minus )
				{	value	= -value;
				}
				
				// Digits fill m_tmp backwards from its end: for -305 the loop stores '5', '0', '3'
				// at 71, 70, 69, '-' lands at 68, and tmp[68..71] gives "-305"; the do-while makes
				// zero write "0".
				int	i	= tmp.length;
				
				do
				{	final int	d	= value % 10;
				
					value	/= 10;
					
					tmp[--i]	= (char)('0' + d);
				}
				while ( value != 0 );
				
				if ( minus )
				{	tmp[--i]	= '-';
				}
				
				this.put( tmp, i, tmp.length-i );
			}

			this.endOfValue();
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	@Override
	public void encodeInteger(
		long	value )
		throws	GDREncodingException
	{	this.beginOfValue();

		// Same backward digit fill as the int version; Long.MIN_VALUE is a literal because its
		// negation overflows.
		try
		{	if ( value == Long.MIN_VALUE )
			{	this.put( "-9223372036854775808" );
			}
			else
			{	final char[]	tmp		= this.m_tmp;
				final boolean	minus	= value < 0L;
	
				if ( minus )
				{	value	= -value;
				}
				
				int	i	= tmp.length;
				
				do
				{	final int	d	= (int)(value % 10L);
				
					value	/= 10L;
					
					tmp[--i]	= (char)('0' + d);
				}
				while ( value != 0L );
				
				if ( minus )
				{	tmp[--i]	= '-';
				}
				
				this.put( tmp, i, tmp.length-i );
			}

			this.endOfValue();
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	@Override
	public void encodeInteger(
		final BigInteger	value )
		throws	GDREncodingException
	{	Objects.requireNonNull( value );
		
		this.beginOfValue();

		// BigInteger.toString gives plain decimal digits with a leading '-' when negative, which
		// is already a valid JSON number.
		try
		{	this.put( value.toString() );

			this.endOfValue();
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	@Override
	public void encodeFloatingPoint(
		float	value )
		throws	GDREncodingException
	{	this.beginOfValue();

		// Finite values use Float.toString, e.g. "1.0E10", which JSON accepts; JSON has no NaN or
		// Infinity literals, so those are written quoted, such as "NaN".
		try
		{	final String	token	= Float.toString(value);
			
			if ( Float.isFinite(value) )
			{	this.put( token );
			}
			else
			{	this.put( '"' );
				this.put( token );
				this.put( '"' );
			}
				
			this.endOfValue();
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	@Override
	public void encodeFloatingPoint(
		double	value )
		throws	GDREncodingException
	{	this.beginOfValue();

		// Same rule as for float: finite values unquoted, NaN and infinities as quoted strings.
		try
		{	final String	token	= Double.toString(value);
			
			if ( Double.isFinite(value) )
			{	this.put( token );
			}
			else
			{	this.put( '"' );
				this.put( token );
				this.put( '"' );
			}

			this.endOfValue();
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	@Override
	public void encodeFloatingPoint(
		final Decimal64	decimal )
		throws	GDREncodingException
	{	this.beginOfValue();

		// Non-finite decimals become quoted strings; finite ones are written as coefficient, 'e',
		// exponent, so coefficient 125 with quantexp -2 gives "125e-2", meaning 1.25, and the sign
		// is written from isSignMinus but left off for zero.
		try
		{	if ( decimal.isFinite() == false )
			{	this.put( '"' );
				this.put( decimal.toString() );
				this.put( '"' );
			}
			else
			{	if ( decimal.isSignMinus()
				&&	decimal.isZero() == false )
				{	this.put( '-' );
				}

				this.put( Long.toString(decimal.coefficient()) );
				this.put( 'e' );
				this.put( Integer.toString(decimal.quantexp()) );
			}
			
			this.endOfValue();
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	@Override
	public void encodeFloatingPoint(
		final Decimal128	decimal )
		throws	GDREncodingException
	{	this.beginOfValue();

		// Same layout as the Decimal64 version, with the coefficient written through its toString.
		try
		{	if ( decimal.isFinite() == false )
			{	this.put( '"' );
				this.put( decimal.toString() );
				this.put( '"' );
			}
			else
			{	if ( decimal.isSignMinus()
				&&	decimal.isZero() == false )
				{	this.put( '-' );
				}

				this.put( decimal.coefficient().toString() );
				this.put( 'e' );
				this.put( Integer.toString(decimal.quantexp()) );
			}

			this.endOfValue();
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	@Override
	public void encodeFloatingPoint(
		final BigDecimal	value )
		throws	GDREncodingException
	{	Objects.requireNonNull( value );

		this.beginOfValue();

		try
		{	this.put(
				Strings.gToFloatingPointLiteral(value) );

			this.endOfValue();
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	/**
	 * The whole array becomes one quoted Base64 string through encodeBase64.
	 */
	@Override
	public void encodeBytes(
		final byte[]	input )
		throws	GDREncodingException
	{	this.encodeBase64(
			ByteBuffer.wrap(input) );
	}

	/**
	 * ByteBuffer.wrap rejects a bad offset or length with IndexOutOfBoundsException before
	 * anything is written.
	 */
	@Override
	public void encodeBytes(
		final byte[]	input,
		final int		offset,
		final int		length )
		throws	GDREncodingException
	{	this.encodeBase64(
			ByteBuffer.wrap(input,offset,length) );
	}

	@Override
	public void encodeByteStream(
			final InputStream	stream )
		throws	GDREncodingException
	{	Objects.requireNonNull( stream );

		this.beginOfValue();

		try
		{	this.put( '"' );
		
			final char[]	tmp	= this.m_tmp;
			
			assert tmp.length >= 72;
			
			// Bytes are read in 4096-byte batches; read returns false only at end of stream.
			final ByteBuffer	input	= ByteBuffer.allocate(4096);
			
			while ( read(stream,input) )
			{	input.flip();

				int	length;
				
				// While 3 or more bytes remain, chunks of 54 bytes (72 chars) are encoded, else
				// the largest multiple of 3, so no padding appears mid-stream; 100 bytes give 54,
				// then 45, leaving 1 byte.
				while ( (length	= input.remaining())
					>=	3 )
				{	if ( length >= 54 )
					{	length	= 54;
					}
					else
					{	length	= (length / 3) * 3;
					}
					
					final int	toWrite
					=	toBase64(
							input, length, tmp );
					
					assert toWrite * 3 == length * 4;

					this.put( tmp, 0, toWrite );
				}
				
				// compact moves the 1 or 2 leftover bytes to the front so the next read appends to
				// them.
				input.compact();
			}

			// After end of stream the buffer is flipped back to reading; any last 1 or 2 bytes
			// form the only padded group.
			input.flip();

			if ( input.hasRemaining() )
			{	this.put(
					tmp,
					0,
					toBase64(
						input, input.remaining(), tmp) );
			}
			
			this.put( '"' );
				
			this.endOfValue();
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	@Override
	public void encodeString(
		final CharSequence	input )
		throws	GDREncodingException
	{	this.encodeStringImpl(
			input, 0, input.length() );
	}

	/**
	 * end is an exclusive index, not a length; bounds are checked before anything is written.
	 */
	@Override
	public void encodeString(
		final CharSequence	input,
		final int			offset,
		final int			end )
		throws	GDREncodingException
	{	if ( offset < 0 || end > input.length()
		||	offset > end )
		{	throw	new IndexOutOfBoundsException();
		}

		this.encodeStringImpl( input, offset, end );
	}

	@Override
	public void encodeString(
		final char[]	input )
		throws	GDREncodingException
	{	this.encodeStringImpl(
					CharBuffer.wrap(input),
					0,
					input.length );
	}

	/**
	 * The wrapped buffer starts at input[offset], so the range passed is 0 to length.
	 */
	@Override
	public void encodeString(
		final char[]	input,
		final int		offset,
		final int		length )
		throws	GDREncodingException
	{	this.encodeStringImpl(
					CharBuffer.wrap(input,offset,length),
					0,
					length );
	}

	/**
	 * The written name comes from EnumValueMap for the enum's declaring class.
	 */
	@Override
	public <E extends Enum<E>>
	void encodeEnum(
		final E	e )
		throws	GDREncodingException
	{	this.encodeString(
			EnumValueMap.get(e.getDeclaringClass())
				.getName(e) );
	}

	/**
	 * Date, time, duration and UUID values are written as JSON strings of their toString forms,
	 * which for java.time types are ISO-8601 text such as PT1M30S.
	 */
	@Override
	public void encodeDate(
		final LocalDate	value )
		throws	GDREncodingException
	{	this.encodeString( value.toString() );
	}

	@Override
	public void encodeDateTime(
		final Instant	value )
		throws	GDREncodingException
	{	this.encodeString( value.toString() );
	}

	@Override
	public void encodeDateTime(
		final OffsetDateTime	value )
		throws	GDREncodingException
	{	this.encodeString( value.toString() );
	}

	@Override
	public void encodeDuration(
		final Duration	value )
		throws	GDREncodingException
	{	this.encodeString( value.toString() );
	}

	@Override
	public void encodeUUID(
		final UUID	value )
		throws	GDREncodingException
	{	this.encodeString( value.toString() );
	}

	/**
	 * beginOfValue writes the separator before the array itself; m_needDelim is cleared after the
	 * push so the first element gets no comma.
	 */
	@Override
	public void beginOfArray()
		throws	GDREncodingException
	{	this.beginOfValue();

		try
		{	this.put( '[' );
		
			this.pushArray( OptionalLong.empty() );
			
			this.m_needDelim	= false;
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	/**
	 * The size is checked before beginOfValue so a negative size writes nothing.
	 */
	@Override
	public void beginOfArray(
		final int	size )
		throws	GDREncodingException
	{	if ( size < 0 )
		{	throw	new IllegalArgumentException(
							"negative array size" );
		}

		this.beginOfValue();

		try
		{	this.put( '[' );

			this.pushArray( OptionalLong.of(size) );

			this.m_needDelim	= false;
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	@Override
	public void endOfArray()
		throws	GDREncodingException
	{	this.checkState( GDRState.Good );

		if ( this.inArray() == false )
		{	throw	new IllegalStateException(
						"not encoding array" );
		}

		try
		{	if ( this.definiteLength()
			&&	this.noMoreRemaining() == false )
			{	throw	new IllegalStateException(
								"array element(s) missing" );
			}

			this.put( ']' );
			
			this.endOfComposite();
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	@Override
	public void beginOfMap()
		throws	GDREncodingException
	{	this.beginOfValue();

		try
		{	this.put( '{' );
		
			this.pushMap( OptionalLong.empty() );
			
			this.m_needDelim	= false;
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	@Override
	public void beginOfMap(
			final int	size )
		throws	GDREncodingException
	{	if ( size < 0 )
		{	throw	new IllegalArgumentException(
							"negative map size" );
		}

		this.beginOfValue();

		try
		{	this.put( '{' );

			this.pushMap( OptionalLong.of(size) );

			this.m_needDelim	= false;
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	@Override
	public void endOfMap()
		throws	GDREncodingException
	{	this.checkState( GDRState.Good );

		if ( this.inMap() == false )
		{	throw	new IllegalStateException(
						"not encoding map" );
		}

		// atKey must be true here: a map closed after a key but before its value is rejected.
		if ( this.atKey() == false )
		{	throw	new IllegalStateException(
							"value of map element missing" );
		}

		try
		{	if ( this.definiteLength()
			&&	this.noMoreRemaining() == false )
			{	throw	new IllegalStateException(
								"map element(s) missing" );
			}

			this.put( '}' );
			
			this.endOfComposite();
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}

	@Override
	public GDRValueFormat getValueFormat()
	{	return	JSONValueFormat.INSTANCE;
	}

	public JSONRecordFormat getRecordFormat()
	{	return	this.m_recordFormat;
	}

	/**
	 * 
	 * @param	format
	 *		The record format. Must not be <code>null</code>.
	 * @return	This instance.
	 */
	public JSONEncoder setRecordFormat(
		final JSONRecordFormat	format )
	{	if ( format == null )
		{	throw	new NullArgumentException("format");
		}
		this.m_recordFormat	= format;
		
		return	this;
	}
	
//	Overridden methods of GDREncoderBase
	@Override
	protected void beginOfItem()
		throws	GDREncodingException
	{	super.beginOfItem();

		// super.beginOfItem runs first, then atMapValue picks ':' after a key and ',' otherwise,
		// giving {"a":1,"b":2}.
		if ( this.m_needDelim )
		{	this.put( this.atMapValue()? ':': ',' );
		}
	}

	@Override
	protected void endOfItem()
	{	this.m_needDelim	= true;

		super.endOfItem();
	}

//	Implementation
	private void beginOfValue()
		throws	GDREncodingException
	{	if ( this.atKey() )
		{	throw	new IllegalStateException(
							"key must be string" );
		}
		
		this.beginOfItem();
	}

	private void endOfValue()
	{	this.endOfItem();
	}

	private void encodeBase64(
		final ByteBuffer	input )
		throws	GDREncodingException
	{	this.beginOfItem();

		try
		{	this.put( '"' );
		
			final char[]	tmp	= this.m_tmp;
			
			assert tmp.length >= 72;
	
			int	length;
			
			// Chunks are at most 54 bytes; only the last may be short or not a multiple of 3, so
			// padding appears only at the end, and empty input gives "".
			while ( (length	= input.remaining()) != 0 )
			{	length	= Math.min( length, 54 );
				
				this.put( tmp, 0, toBase64(input,length,tmp) );
			}
	
			this.put( '"' );
				
			this.endOfItem();
		}
		catch ( Throwable t )
		{	
			this.handleEncodingError( t );
			
			throw	t;
		}
	}
		
	private void encodeStringImpl(
		final CharSequence	input,
		final int			offset,
		final int			end )
		throws	GDREncodingException
	{	this.beginOfItem();

		try
		{	char[]	tmp	= this.m_tmp;
			int		i	= 0;
			
			//	flush once less than room for two escape sequences is left
			final int	limit	= tmp.length - 12;
	
			tmp[i++]	= '"';
			
			for ( int j = offset; j < end; ++j )
			{	final char	c	= input.charAt(j);
				
				if ( c == '"' )
				{	tmp[i++]	= '\\';
					tmp[i++]	= '"';
				}
				else if ( c == '\\' )
				{	tmp[i++]	= '\\';
					tmp[i++]	= '\\';
				}
				else if ( c <= '\u001F' )
				{	switch ( c )
					{
					case '\n':	tmp[i++]	= '\\';
								tmp[i++]	= 'n';
								break;
							
					case '\r':	tmp[i++]	= '\\';
								tmp[i++]	= 'r';
								break;
							
					case '\f':	tmp[i++]	= '\\';
								tmp[i++]	= 'f';
								break;
								
					case '\b':	tmp[i++]	= '\\';
								tmp[i++]	= 'b';
								break;
								
					case '\t':	tmp[i++]	= '\\';
								tmp[i++]	= 't';
								break;
								
					default:	i	= appendEscaped( tmp, i, c );
					}
				}
				else if ( Character.isSurrogate(c) )
				{	if ( Character.isLowSurrogate(c) )
					{	i	= appendEscaped( tmp, i, (char)0xFFFD );
					}
					else if ( ++j >= end
							||	Character.isLowSurrogate(input.charAt(j)) == false )
					{	--j;

						i	= appendEscaped( tmp, i, (char)0xFFFD );
					}
					else
					{	i	= appendEscaped( tmp, i, c );
						i	= appendEscaped( tmp, i, input.charAt(j) );
					}
				}
				else
				{	tmp[i++]	= c;
				}
				
				// Flushing once past the limit keeps room for the next escape and the closing
				// quote.
				if ( i > limit )
				{	this.put( tmp, 0, i );
					
					i	= 0;
				}
			}
			
			tmp[i++]	= '"';
			
			this.put( tmp, 0, i );
				
			this.endOfItem();
		}
		catch ( Throwable t )
		{	this.handleEncodingError( t );
			
			throw	t;
		}
	}

	private void put(
		final char	value )
		throws	GDROutputException,
				GDRBufferOverflowException
	{	CharBuffer	buffer	= this.m_buffer;
	
		// When the buffer is full the sink supplies a new one before the char is stored.
		if ( buffer.hasRemaining() == false )
		{	buffer	= this.overflow();
		}
		
		buffer.put( value );
	}

	private void put(
		final String	value )
		throws	GDREncodingException
	{	CharBuffer	out	= this.m_buffer;
		
		int	valueOffset		= 0;
		int	valueRemaining	= value.length();

		// Copies as much as fits, then asks for a new buffer: 10 chars with 4 free write 4,
		// overflow, then 6; an empty string writes nothing and stops.
		do
		{	final int	outRemaining	= out.remaining();
			final int	n
			=	(outRemaining >= valueRemaining)?
					valueRemaining: outRemaining;

			final int	valueNextOffset
			=	valueOffset + n;
			
			out.put(
				value, valueOffset, valueNextOffset );
					
			valueOffset		= valueNextOffset;
			valueRemaining	-= n;
			
			if ( valueRemaining == 0 )
			{	break;
			}
				
			out	= this.overflow();
		}
		while ( true );
	}

	private void put(
		final char[]	value,
		final int		offset,
		final int		length )
		throws	GDREncodingException
	{	CharBuffer	out	= this.m_buffer;
		
		int	valueOffset		= offset;
		int	valueRemaining	= length;

		// Same split-and-overflow loop as the String version, over an array range.
		do
		{	final int	outRemaining	= out.remaining();
			final int	n
			=	(outRemaining >= valueRemaining)?
					valueRemaining: outRemaining;
									
			out.put( value, valueOffset, n );
					
			valueOffset		+= n;
			valueRemaining	-= n;
			
			if ( valueRemaining == 0 )
			{	break;
			}
				
			out	= this.overflow();
		}
		while ( true );
	}
	
	private CharBuffer overflow()
		throws	GDROutputException,
				GDRBufferOverflowException
	{	try
		{	this.m_buffer	= this.m_sink.overflow();

			return	this.m_buffer;
		}
		catch ( GDREncodingException t )
		{	if ( this.getState() != GDRState.Bad )
			{	if ( t.isRecoverable() )
				{	this.setState( GDRState.Failed );
				}
				else
				{	this.setState( GDRState.Bad );

					this.m_buffer	= null;
				}
			}
			throw	t;
		}
		catch ( Throwable t )
		{	this.setState( GDRState.Bad );

			this.m_buffer	= null;

			throw	t;
		}
	}
	
	private static int appendEscaped(
		final char[]	buffer,
		int			 	offset,
		final char	 	uc )
	{	buffer[offset++]	= '\\';
		buffer[offset++]	= 'u';
		// A char has 16 bits, so the top nibble needs no mask.
		buffer[offset++]	= hex( uc >>> 12 );
		buffer[offset++]	= hex( (uc >>> 8) & 0x0f );
		buffer[offset++]	= hex( (uc >>> 4) & 0x0f );
		buffer[offset++]	= hex( uc & 0x0f );
		
		return	offset;
	}
	
	/**
	 * Maps 0 to 9 to '0' to '9' and 10 to 15 to 'A' to 'F': 11 gives 'A' - 10 + 11 = 'B'.
	 */
	private static char hex(
		final int	value )
	{	return	(char)( (value + (value < 10? '0': ('A' - 10))) );
	}
	
	private static boolean read(
		final InputStream	stream,
		final ByteBuffer 	buffer )
		throws	GDRDataReadException
	{	int	n;
		
		try
		{	final int	position	= buffer.position();

			// Reads into the backing array at the current position and advances it by the count
			// read.
			if ( (n=stream.read(
						buffer.array(),
						buffer.arrayOffset() + position,
						buffer.remaining())) > 0 )
			{	buffer.position( position + n );
			}	
		}
		catch ( IOException t )
		{	throw	new GDRDataReadException(
						t, "byte stream read failed" );
		}
		
		// Only -1 (end of stream) yields false; a read of 0 bytes still counts as more data.
		return	n >= 0;
	}
	
	/**
	 * Encodes length bytes from the buffer's position through its backing array, advances the
	 * position past them, and returns the number of chars written into out from index 0.
	 */
	private static int toBase64(
		final ByteBuffer	buffer,
		final int		 	length,
		final char[] 	 	out )
	{	assert length <= buffer.remaining();
		
		final int	position	= buffer.position();
		
		final int	n
		=	Base64.toCharArray(
				buffer.array(),
				buffer.arrayOffset() + position,
				length,
				out,
				0, Flags.empty() );
		
		buffer.position( position + length );
		
		return	n;
	}

//	Members:
	private final TextSink			m_sink;
	/**
	 * Scratch space filled and flushed within a single call, never kept across calls.
	 */
	private final char[]			m_tmp;
	
	/**
	 * The sink's current buffer; null outside a session and after failures that end it.
	 */
	private CharBuffer				m_buffer;
	private JSONRecordFormat		m_recordFormat;
	
	/**
	 * True once an item has ended; cleared at the start of each record and each array or map.
	 */
	private boolean					m_needDelim;
}
