/*
 * Writes GDR values as CBOR bytes into a BinarySink, one data item per encode call. Each public
 * encode method wraps its output in the base class's beginOfItem and endOfItem calls, reports any
 * failure through handleEncodingError and then rethrows it. Bytes go into m_buffer, the ByteBuffer
 * the sink lends in beginEncoding. The put helpers call overflow to swap in a fresh buffer from
 * the sink whenever the current one fills. Callers must call beginEncoding first, then the encode,
 * array and map calls, and finish with endEncoding or abortEncoding, both of which drop the
 * buffer.
 */
package egr.generic.gdr.cbor;

import egr.epr.ieee754.Decimal;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.NullArgumentException;
import egr.generic.gdr.BinarySink;
import egr.generic.gdr.EnumValueMap;
import egr.generic.gdr.GDRDataReadException;
import egr.generic.gdr.GDREncoderBase;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.GDROutputException;
import egr.generic.gdr.GDRState;
import egr.generic.gdr.GDRValueFormat;
import egr.generic.gdr.OutputStreamRecordSink;
import egr.generic.gdr.UTF8Encoder;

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

/**
 * Dates, instants, durations and decimals become CBOR arrays or tagged arrays, so a reader must
 * know the expected GDR type to rebuild them.
 */
public final class CBOREncoder
       extends GDREncoderBase
{
    public CBOREncoder(OutputStream os)
    {
        this(new OutputStreamRecordSink(os));
    }

    public CBOREncoder(OutputStream os, int chunksize)
    {
        this(new OutputStreamRecordSink(os, chunksize));
    }

    /**
     * The other constructors end here; a null sink is refused at once, so later calls can use
     * m_sink without checks.
     */
    public CBOREncoder(BinarySink sink)
    {
        if (sink == null) {
            throw new NullArgumentException("sink");
        }
        m_sink = sink;
    }

    @Override
    public boolean
    isBinaryEncoding()
    {
        return true;
    }

    @Override
    public boolean
    sinkSupportsRecordMarking()
    {
        return m_sink.supportsRecordMarking();
    }

    @Override
    public void
    beginEncoding()
        throws GDREncodingException
    {
        // A new run cannot start while a previous one is open; only the Idle state is accepted.
        checkState(GDRState.Idle);

        boolean success = false;
        try {
            BinarySink sink = m_sink;
            m_buffer = sink.beginEncoding();
            // The flag passed to beginOfData is true exactly when the sink cannot mark records.
            beginOfData(!sink.supportsRecordMarking());
            success = true;
        }
        finally {
            // On any failure, including one thrown by the sink, the encoder is left Bad and holds
            // no buffer, so no later write can reach a stale buffer.
            setState(success ? GDRState.Good : GDRState.Bad);
            if (success == false) {
                m_buffer = null;
            }
        }
    }

    @Override
    public void
    endEncoding()
        throws GDROutputException
    {
        // Ending when not encoding is a caller error, reported with the current state rather than
        // as a GDR exception.
        if (isEncoding() == false) {
            throw new IllegalStateException(super.getState().toString());
        }

        BinarySink sink = m_sink;
        try {
            checkState(GDRState.Good);

            if (inComposite()) {
                throw new IllegalStateException("still encoding composite");
            }
            else if (!definiteLength()) {
                ;
            }
            else if (!noMoreRemaining()) {
                throw new IllegalStateException("incomplete data");
            }

            // The state becomes Idle before the sink finishes, so a failure from sink.endEncoding
            // is passed to endEncodingFailed from an Idle encoder.
            setState(GDRState.Idle);
            sink.endEncoding();
        }
        catch (GDREncodingException e) {
            endEncodingFailed(sink, e);
            // A failed end leaves the run unfinished, so the error is marked not recoverable
            // before it is rethrown.
            e.setNotRecoverable();
            throw e;
        }
        catch (Throwable e) {
            endEncodingFailed(sink, e);
            throw  e;
        }
        finally {
            // The buffer belongs to the sink and is dropped on every exit path.
            m_buffer = null;
        }
    }

    @Override
    public void
    abortEncoding()
        throws GDROutputException
    {
        boolean success = false;
        // Aborting an encoder that is not encoding does nothing, so cleanup code can call this
        // unconditionally.
        if (isEncoding() == false) {
            return;
        }
        try {
            BinarySink sink = m_sink;
            // A sink that can discard a run is told to abort, and the encoder becomes reusable;
            // otherwise the sink is ended normally and the encoder is left Bad, because the bytes
            // already written cannot be taken back.
            if (sink.supportsAbortEncoding()) {
                setState(GDRState.Idle);
                sink.abortEncoding();
            }
            else {
                setState(GDRState.Bad);
                sink.endEncoding();
            }
            success = true;
        }
        finally {
            // If the sink call itself throws, the encoder ends Bad.
            if (!success) {
                setState(GDRState.Bad);
            }
            m_buffer = null;
        }
    }

    @Override
    public void
    encodeNull()
        throws GDREncodingException
    {
        // Each encode method follows this pattern: beginOfItem before any byte, endOfItem only
        // after the complete item, and on failure handleEncodingError before the exception
        // propagates.
        beginOfItem();
        try {
            put8(246); // simple value null
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeBoolean(boolean value)
        throws GDREncodingException
    {
        beginOfItem();
        try {
            put8(value ? 245 : 244); // simple values true / false
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeInteger(int value)
        throws GDREncodingException
    {
        beginOfItem();
        try {
            encodeSignedInteger(value);
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeInteger(long value)
        throws GDREncodingException
    {
        beginOfItem();
        try {
            encodeSignedInteger(value);
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeInteger(BigInteger integer)
        throws GDREncodingException
    {
        // Null is rejected before beginOfItem, so the item bookkeeping never starts for an invalid
        // call.
        Objects.requireNonNull(integer);

        beginOfItem();
        try {
            encodeSignedInteger(integer);
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeFloatingPoint(float value)
        throws GDREncodingException
    {
        beginOfItem();
        try {
            put8(250); // single precision float
            // Raw bits keep the exact NaN payload instead of the single canonical NaN that
            // floatToIntBits would give.
            put32(Float.floatToRawIntBits(value));
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeFloatingPoint(double value)
        throws GDREncodingException
    {
        beginOfItem();
        try {
            put8(251); // double precision float
            put64(Double.doubleToRawLongBits(value));
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeFloatingPoint(Decimal64 decimal)
        throws GDREncodingException
    {
        Objects.requireNonNull(decimal);

        beginOfItem();
        try {
            long coeff = decimal.coefficient();
            // The code treats a negative coefficient as infinity or NaN; such values have no
            // decimal-fraction form and are written as a half-precision float instead.
            if (coeff < 0) {
                encodeInfinityOrNaN(decimal);
            }
            else {
                put8(196); // tag 4: decimal fraction [exponent, mantissa]
                // The tag is followed by a two-element array of exponent, then signed mantissa, so
                // the value is mantissa times ten to the exponent.
                putHeader(4, 2);
                encodeSignedInteger(decimal.quantexp());
                // The coefficient is a magnitude with a separate sign, so the sign is applied
                // here: a coefficient of 125 with exponent -2 and the minus sign set is written as
                // [-2, -125], meaning -1.25.
                encodeSignedInteger(decimal.isSignMinus() ? -coeff : coeff);
            }

            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeFloatingPoint(Decimal128 decimal)
        throws GDREncodingException
    {
        Objects.requireNonNull(decimal);

        beginOfItem();
        try {
            BigInteger coeff = decimal.coefficient();
            // For Decimal128 a null coefficient marks infinity or NaN.
            if (coeff == null) {
                encodeInfinityOrNaN(decimal);
            }
            else {
                put8(196);
                putHeader(4, 2);
                encodeSignedInteger(decimal.quantexp());
                encodeSignedInteger(decimal.isSignMinus() ? coeff.negate() : coeff);
            }

            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeFloatingPoint(BigDecimal decimal)
        throws GDREncodingException
    {
        Objects.requireNonNull(decimal);

        beginOfItem();
        try {
            put8(196);
            putHeader(4, 2);
            // BigDecimal scale counts digits after the point, so the exponent is its negation:
            // 1.25 has unscaled value 125 and scale 2, and is written as [-2, 125].
            encodeSignedInteger(-decimal.scale());
            BigInteger coeff = decimal.unscaledValue();
            encodeSignedInteger(coeff);
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeBytes(byte[] buffer)
        throws GDREncodingException
    {
        Objects.requireNonNull(buffer);

        beginOfItem();
        try {
            encodeByteString(buffer, 0, buffer.length);
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeBytes(byte[] buffer, int offset, int length)
        throws GDREncodingException
    {
        // Comparing against buffer.length - length instead of summing offset + length avoids int
        // overflow; for a 10-byte buffer, offset 8 with length 3 fails because 8 > 7. A null
        // buffer throws NullPointerException here.
        if (offset < 0 || length < 0 || offset > buffer.length - length) {
            throw new IndexOutOfBoundsException();
        }
        beginOfItem();
        try {
            encodeByteString(buffer, offset, length);
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeByteStream(InputStream stream)
        throws GDREncodingException
    {
        Objects.requireNonNull(stream);

        beginOfItem();
        try {
            // indefinite-length byte string made of definite chunks
            putHeader(2, 31);

            // Each read result becomes one definite-length byte-string chunk of at most 4096
            // bytes, copied out before the array is reused.
            byte[] buffer = new byte[4096];
            int count;
            // A read failure surfaces as GDRDataReadException from read, and end of stream (-1)
            // ends the chunk loop.
            while ((count = read(stream, buffer)) != -1) {
                encodeByteString(buffer, 0, count);
            }

            // The break byte closes the indefinite-length byte string even when the stream was
            // empty and no chunk was written.
            put8(255); // break
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeString(CharSequence string)
        throws GDREncodingException
    {
        // All string overloads wrap their input in a CharBuffer view so one path does the UTF-8
        // conversion; the wrap calls throw for a bad range before any item is begun.
        encodeStringImpl(CharBuffer.wrap(string));
    }

    @Override
    public void
    encodeString(CharSequence string, int start, int end)
        throws GDREncodingException
    {
        encodeStringImpl(CharBuffer.wrap(string, start, end));
    }

    @Override
    public void
    encodeString(char[] chars)
        throws GDREncodingException
    {
        encodeStringImpl(CharBuffer.wrap(chars));
    }

    @Override
    public void
    encodeString(char[] chars, int offset, int length)
        throws GDREncodingException
    {
        encodeStringImpl(CharBuffer.wrap(chars, offset, length));
    }

    @Override
    public <E extends Enum<E>> void
    encodeEnum(E value)
        throws GDREncodingException
    {
        // The enum goes out as the integer id that EnumValueMap gives for its declaring class, so
        // that mapping decides the value on the wire; a null value throws NullPointerException
        // here.
        Class<E> type = value.getDeclaringClass();
        int id = EnumValueMap.get(type).getId(value);
        encodeInteger(id);
    }

    @Override
    public void
    encodeDate(LocalDate date)
        throws GDREncodingException
    {
        Objects.requireNonNull(date);

        beginOfItem();
        try {
            // A date is a three-element array [year, month, day]; the year takes the signed path
            // because it may be negative, while month and day are always positive and go straight
            // to major type 0.
            putHeader(4, 3);
            encodeSignedInteger(date.getYear());
            putInteger(0, date.getMonthValue());
            putInteger(0, date.getDayOfMonth());
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeDateTime(Instant dateTime)
        throws GDREncodingException
    {
        Objects.requireNonNull(dateTime);

        beginOfItem();
        try {
            // An instant is [epoch seconds, nanoseconds]; seconds are signed for times before the
            // epoch, and the nanosecond part lies in 0..999,999,999.
            putHeader(4, 2);
            encodeSignedInteger(dateTime.getEpochSecond());
            putInteger(0, dateTime.getNano());
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeDateTime(OffsetDateTime dateTime)
        throws GDREncodingException
    {
        Objects.requireNonNull(dateTime);

        beginOfItem();
        try {
            // The eight elements are year, month, day, hour, minute, second, nanosecond, and the
            // offset in seconds, which is signed because offsets west of UTC are negative; the
            // local fields are written as they are, not converted to UTC.
            putHeader(4, 8);
            encodeSignedInteger(dateTime.getYear());
                putInteger(0, dateTime.getMonthValue());
                putInteger(0, dateTime.getDayOfMonth());
                putInteger(0, dateTime.getHour());
                putInteger(0, dateTime.getMinute());
                putInteger(0, dateTime.getSecond());
                putInteger(0, dateTime.getNano());
                encodeSignedInteger(dateTime.getOffset().getTotalSeconds());
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeDuration(Duration duration)
        throws GDREncodingException
    {
        Objects.requireNonNull(duration);

        beginOfItem();
        try {
            // Duration.getSeconds is floored and getNano is never negative, so -1.5 seconds is
            // written as [-2, 500000000].
            putHeader(4, 2);
            encodeSignedInteger(duration.getSeconds());
            putInteger(0, duration.getNano());
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    encodeUUID(UUID uuid)
        throws GDREncodingException
    {
        Objects.requireNonNull(uuid);

        beginOfItem();
        try {
            // A 16-byte byte string holding the most significant long, then the least significant
            // long.
            putHeader(2, 16);
            put64(uuid.getMostSignificantBits());
            put64(uuid.getLeastSignificantBits());
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    beginOfArray()
        throws GDREncodingException
    {
        beginOfItem();
        try {
            // Indefinite-length array: the element count stays open, and endOfArray must write the
            // break byte.
            putHeader(4, 31);
            pushArray(OptionalLong.empty());
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    beginOfArray(int count)
        throws GDREncodingException
    {
        // The count is checked before beginOfItem, so a bad size leaves the item bookkeeping
        // untouched.
        if (count < 0) {
            throw new IllegalArgumentException("negative array size");
        }

        beginOfItem();
        try {
            putInteger(4, count);
            pushArray(OptionalLong.of(count));
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    endOfArray()
        throws GDREncodingException
    {
        checkState(GDRState.Good);

        if (inArray() == false) {
            throw new IllegalStateException("not encoding array");
        }

        try {
            // An indefinite array is closed with the break byte; a definite one writes nothing
            // here but must have received its declared number of elements.
            if (!definiteLength()) {
                put8(255);
            }
            else if (!noMoreRemaining()) {
                throw new IllegalStateException("array element(s) missing");
            }
            endOfComposite();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    beginOfMap()
        throws GDREncodingException
    {
        beginOfItem();
        try {
            putHeader(5, 31);
            pushMap(OptionalLong.empty());
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    beginOfMap(int count)
        throws GDREncodingException
    {
        if (count < 0) {
            throw new IllegalArgumentException("negative map size");
        }

        beginOfItem();
        try {
            putInteger(5, count);
            pushMap(OptionalLong.of(count));
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public void
    endOfMap()
        throws GDREncodingException
    {
        checkState(GDRState.Good);

        if (inMap() == false) {
            throw new IllegalStateException("not encoding map");
        }

        // atKey being false means a key was written without its value, so the map cannot be closed
        // yet.
        if (atKey() == false) {
            throw new IllegalStateException("value of map element missing");
        }

        try {
            if (!definiteLength()) {
                put8(255);
            }
            else if (!noMoreRemaining()) {
                throw new IllegalStateException("map element(s) missing");
            }
            endOfComposite();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    @Override
    public GDRValueFormat
    getValueFormat()
    {
        return CBORValueFormat.INSTANCE;
    }

    private void
    encodeStringImpl(CharBuffer chars)
        throws GDREncodingException
    {
        Objects.requireNonNull(chars);

        beginOfItem();
        try {
            encodeTextString(chars);
            endOfItem();
        }
        catch (Throwable e) {
            handleEncodingError(e);
            throw e;
        }
    }

    private void
    encodeSignedInteger(int value)
        throws GDREncodingException
    {
        // CBOR stores a negative n as major type 1 with argument -1 - n, which equals ~n; -1
        // becomes 0 and -500 becomes 499, so the argument is never negative.
        int majorType = value >= 0 ? 0 : 1;
        if (majorType == 1) {
            value = ~value;
        }
        putInteger(majorType, value);
    }

    private void
    encodeSignedInteger(long value)
        throws GDREncodingException
    {
        int majorType = value >= 0 ? 0 : 1;
        if (majorType == 1) {
            value = ~value;
        }
        putInteger(majorType, value);
    }

    private void
    encodeSignedInteger(BigInteger integer)
        throws GDREncodingException
    {
        // toByteArray gives the minimal big-endian two's-complement form; for a negative number,
        // inverting every byte gives the big-endian magnitude of -1 - n, so -1 gives [0xFF], which
        // inverts to [0x00].
        byte[] buffer = integer.toByteArray();
        int length = buffer.length;

        int majorType = integer.signum() >= 0 ? 0 : 1;
        if (majorType == 1) {
            for (int i = 0; i < length; ++i) {
                buffer[i] = (byte)~buffer[i];
            }
        }
        // Eight bytes or fewer fit in a long whose top bit is clear, even after the inversion, so
        // the compact integer path applies; longer values become a tagged bignum whose byte string
        // holds the bytes as computed.
        if (length > 8) {
            // tag 2 / tag 3: positive / negative bignum
            put8(majorType == 0 ? 194 : 195);
            encodeByteString(buffer, 0, length);
        }
        else {
            // Bytes are collected big-endian: for 300 the array [0x01, 0x2C] gives 1 * 256 + 44.
            long value = 0;
            for (int i = 0; i < length; ++i) {
                value = (value << 8)|(buffer[i] &0xFF);
            }
            putInteger(majorType, value);
        }
    }

    private void
    encodeInfinityOrNaN(Decimal<?> value)
        throws GDREncodingException
    {
        // half precision float
        put8(249);
        // In half precision 0x7C00 is positive infinity, adding 0x8000 sets the sign for negative
        // infinity, and 0x7E00 is a quiet NaN whose sign is not kept.
        int bits = 0x7C00;
        if (value.isNaN()) {
            bits = 0x7E00;
        }
        else if (value.isSignMinus()) {
            bits |= 0x8000;
        }
        put16(bits);
    }

    private void
    encodeByteString(byte[] buffer, int start, int length)
        throws GDREncodingException
    {
        putBytes(2, buffer, start, length);
    }

    private void
    encodeTextString(CharBuffer chars)
        throws GDREncodingException
    {
        // The UTF8Encoder is taken for this call only and is closed by try-with-resources even
        // when a write fails.
        try (UTF8Encoder encoder = UTF8Encoder.get()) {
            int chunks = 0;
            do {
                // The loop relies on encode consuming input from chars on each pass; an empty
                // string still runs once and writes one empty text string.
                ByteBuffer buffer = encoder.encode(chars, 255);
                // more than one chunk: indefinite-length text string
                if (++chunks == 1 && chars.hasRemaining()) {
                    putHeader(3, 31);
                }
                putBytes(3, buffer.array(),
                         buffer.arrayOffset() + buffer.position(),
                         buffer.remaining());
            }
            while (chars.hasRemaining());

            // Only the indefinite form needs the closing break.
            if (chunks > 1) {
                put8(255);
            }
        }
    }

    private void
    putHeader(int majorType, int value)
        throws GDREncodingException
    {
        // Writes the single byte that CBOR.header builds from the major type and its additional
        // value, such as 31 for indefinite length.
        put8(CBOR.header(majorType, value));
    }

    private void
    putInteger(int majorType, int value)
        throws GDREncodingException
    {
        // Picks the shortest argument form: 0..23 inside the header, then 1, 2 or 4 following
        // bytes marked by additional values 24, 25 and 26; 500 fails the first two tests and is
        // written as header 25 plus 0x01F4. All callers pass non-negative values.
        if (value >= 0 && value <= 23) {
            putHeader(majorType, value);
        }
        else if ((value &~0xFF) == 0) {
            putHeader(majorType, 24);
            put8(value);
        }
        else if ((value &~0xFFFF) == 0) {
            putHeader(majorType, 25);
            put16(value);
        }
        else {
            putHeader(majorType, 26);
            put32(value);
        }
    }

    private void
    putInteger(int majorType, long value)
        throws GDREncodingException
    {
        // Same ladder as the int version with one more step, additional value 27 plus eight
        // following bytes, for values above 0xFFFFFFFF such as 4294967296.
        if (value >= 0 && value <= 23) {
            putHeader(majorType, (int)value);
        }
        else if ((value &~0xFF) == 0) {
            putHeader(majorType, 24);
            put8((int)value);
        }
        else if ((value &~0xFFFF) == 0) {
            putHeader(majorType, 25);
            put16((int)value);
        }
        else if ((value &~0xFFFFFFFFL) == 0) {
            putHeader(majorType, 26);
            put32((int)value);
        }
        else {
            putHeader(majorType, 27);
            put64(value);
        }
    }

    private void
    putBytes(int majorType, byte[] buffer, int start, int length)
        throws GDREncodingException
    {
        // The length header comes first, then the payload is copied in pieces that fill each
        // buffer before the sink is asked for the next one; a zero length writes only the header.
        putInteger(majorType, length);
        ByteBuffer dest = m_buffer;

        int offset = start;
        int remaining = length;
        while (remaining != 0) {
            int capacity = dest.remaining();
            if (capacity == 0) {
                // overflow also updates m_buffer, so later writes continue in this new buffer.
                dest = overflow();
                capacity = dest.remaining();
            }
            int count = Math.min(remaining, capacity);
            dest.put(buffer, offset, count);
            offset += count;
            remaining -= count;
        }
    }

    private void
    put8(int value)
        throws GDREncodingException
    {
        ByteBuffer buffer = m_buffer;
        if (!buffer.hasRemaining()) {
            buffer = overflow();
        }
        buffer.put((byte)value);
    }

    private void
    put16(int value)
        throws GDREncodingException
    {
        ByteBuffer buffer = m_buffer;
        int capacity = buffer.remaining();
        // With two bytes free the buffer's own putShort is used; otherwise bytes go one at a time,
        // high byte first, calling overflow where the buffer runs out, so a value may span two
        // buffers.
        if (capacity >= 2) {
            buffer.putShort((short)value);
        }
        else {
            for (int i = 8; i >= 0; i -= 8) {
                if (capacity == 0) {
                    buffer = overflow();
                    capacity = buffer.remaining();
                }
                buffer.put((byte)(value >>> i));
                --capacity;
            }
        }
    }

    private void
    put32(int value)
        throws GDREncodingException
    {
        ByteBuffer buffer = m_buffer;
        int capacity = buffer.remaining();
        // Same split as put16, for four bytes.
        if (capacity >= 4) {
            buffer.putInt(value);
        }
        else {
            for (int i = 24; i >= 0; i -= 8) {
                if (capacity == 0) {
                    buffer = overflow();
                    capacity = buffer.remaining();
                }
                buffer.put((byte)(value >>> i));
                --capacity;
            }
        }
    }

    private void
    put64(long value)
        throws GDREncodingException
    {
        ByteBuffer buffer = m_buffer;
        int capacity = buffer.remaining();
        // Same split as put16, for eight bytes.
        if (capacity >= 8) {
            buffer.putLong(value);
        }
        else {
            for (int i = 56; i >= 0; i -= 8) {
                if (capacity == 0) {
                    buffer = overflow();
                    capacity = buffer.remaining();
                }
                buffer.put((byte)(value >>> i));
                --capacity;
            }
        }
    }

    private ByteBuffer
    overflow()
        throws GDREncodingException
    {
        try {
            ByteBuffer buffer = m_sink.overflow();
            // m_buffer is replaced so that every helper writes into the new buffer.
            m_buffer = buffer;
            return buffer;
        }
        catch (GDREncodingException e) {
            // A state that is already Bad stays Bad; otherwise a recoverable error leaves the
            // encoder Failed with its buffer, and a non-recoverable one makes it Bad and drops the
            // buffer.
            if (getState() != GDRState.Bad) {
                if (e.isRecoverable()) {
                    setState(GDRState.Failed);
                }
                else {
                    setState(GDRState.Bad);
                    m_buffer = null;
                }
            }
            throw e;
        }
        catch (Throwable e) {
            // Any other failure, such as a runtime exception from the sink, is treated as fatal.
            setState(GDRState.Bad);
            m_buffer = null;
            throw e;
        }
    }

    private static int
    read(InputStream stream, byte[] buffer)
        throws GDRDataReadException
    {
        try {
            // With a non-empty array, InputStream.read returns at least one byte or -1, so every
            // chunk the caller writes is non-empty.
            return stream.read(buffer);
        }
        catch (IOException e) {
            throw new GDRDataReadException(e, "byte stream read failed");
        }
    }

    /**
     * Set at construction; it lends, takes back and finishes the buffers.
     */
    private final BinarySink m_sink;
    /**
     * The current output buffer lent by the sink: null outside an encoding run and after a fatal
     * failure, and replaced on each overflow.
     */
    private ByteBuffer m_buffer;
}
