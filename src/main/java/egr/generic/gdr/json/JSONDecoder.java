/*
 * Decodes JSON text from a character source one value at a time, on top of a shared decoder base
 * that tracks state, nesting and the key/value position in maps. Reading runs one character ahead:
 * m_curr holds the current character and m_buffer sits just past it. next() and advance() refill
 * through underflow(), and m_expDelim records which separator (',', ':' or, in Array record
 * format, the opening '[') must be consumed before the next item. Each typed decode method skips
 * whitespace and the pending separator, parses its token into the shared token buffer, converts it
 * and calls endOfItem, and any failure goes through handleDecodingError. JSONRecordFormat decides
 * how top-level values form records, and while a mark is held, source data is copied into a chain
 * of fixed-size input buffers so that resetToMark can replay it.
 */
package egr.generic.gdr.json;

import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.Base64;
import egr.generic.Base64ParseFlag;
import egr.generic.CType;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.gdr.ByteStream;
import egr.generic.gdr.EnumValueMap;
import egr.generic.gdr.GDRArray;
import egr.generic.gdr.GDRBoolean;
import egr.generic.gdr.GDRDataMismatchException;
import egr.generic.gdr.GDRDataSourceException;
import egr.generic.gdr.GDRDataUnderflowException;
import egr.generic.gdr.GDRDecoderBase;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREndOfDataException;
import egr.generic.gdr.GDREndOfRecordException;
import egr.generic.gdr.GDRFragmentationException;
import egr.generic.gdr.GDRInputException;
import egr.generic.gdr.GDRInvalidDataException;
import egr.generic.gdr.GDRLimitExceededException;
import egr.generic.gdr.GDRMap;
import egr.generic.gdr.GDRNoMoreElementsException;
import egr.generic.gdr.GDRNull;
import egr.generic.gdr.GDRNumber;
import egr.generic.gdr.GDROutOfRangeException;
import egr.generic.gdr.GDRRecordAbortedException;
import egr.generic.gdr.GDRState;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;
import egr.generic.gdr.GDRValueFormat;
import egr.generic.gdr.InputStreamTextRecordSource;
import egr.generic.gdr.StringSource;
import egr.generic.gdr.TextSource;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.OptionalLong;
import java.util.UUID;

public final class JSONDecoder extends GDRDecoderBase
{
    /**
     * Reads a whole JSON text held in memory; the delegated constructor leaves the record format
     * at SingleValue.
     */
    public JSONDecoder(String source)
    {
        this(new StringSource(source));
    }

    /**
     * Wraps the stream as a record source and switches to MultiValue so consecutive top-level
     * values are read as separate records; the assignment comes after delegation because the
     * TextSource constructor sets SingleValue.
     */
    public JSONDecoder(InputStream input)
    {
        this(new InputStreamTextRecordSource(input));
        m_recordFormat = JSONRecordFormat.MultiValue;
    }

    /**
     * Same as the stream constructor above, with bufferSize passed on to the record source.
     */
    public JSONDecoder(InputStream input, int bufferSize)
    {
        this(new InputStreamTextRecordSource(input, bufferSize));
        m_recordFormat = JSONRecordFormat.MultiValue;
    }

    /**
     * Every other constructor ends here: it rejects a null source, starts in SingleValue format
     * and allocates the one token buffer that string, number and base64 parsing all reuse.
     */
    public JSONDecoder(TextSource source)
    {
        if (source == null)
            throw new NullArgumentException("source");

        m_source = source;
        m_recordFormat = JSONRecordFormat.SingleValue;
        m_tokenBuffer = new TokenBuffer(MIN_TOKEN_BUF_SIZE);
    }

    @Override
    public boolean isBinaryEncoding()
    {
        return false;
    }

    /**
     * Record marking of the source also decides which end-of-input exception next() throws and
     * whether reset() pushes the lookahead character back.
     */
    @Override
    public boolean sourceSupportsRecordMarking()
    {
        return m_source.supportsRecordMarking();
    }

    /**
     * Starts decoding only from the Idle state. A null buffer from the source means there is
     * nothing to decode, so false is returned and the state is left unchanged. Otherwise the first
     * character is read at once, because the decoder keeps one character of lookahead in m_curr.
     * Any failure moves the decoder to Bad and resets it before rethrowing.
     */
    @Override
    public boolean beginDecoding() throws GDRInputException, GDREndOfDataException, GDRFragmentationException
    {
        checkState(GDRState.Idle);

        boolean ok = false;
        try
        {
            CharBuffer buf = m_source.beginDecoding();
            if (buf != null)
            {
                JSONRecordFormat recordFmt = m_recordFormat;

                m_sourceBuffer = buf;
                // Remembered so that underflow and mark replay know where valid data in this
                // source buffer starts.
                m_sourcePos0 = buf.position();

                m_buffer = buf;
            
                // The buffer position now sits one past m_curr; reset() relies on this when it
                // steps back a character.
                m_curr = buf.get();
                m_eod = false;
            
                // In Array record format the record's opening '[' is held as a pending delimiter,
                // so skipDelim or skipRecordStart consumes it before the first item.
                m_expDelim = (recordFmt == JSONRecordFormat.Array) ? '[' : '\0';

                beginOfData(recordFmt == JSONRecordFormat.SingleValue);

                setState(GDRState.Good);
                ok = true;
            }
            return ok;
        }
        catch (Throwable e)
        {
            setState(GDRState.Bad);
            reset();
            throw e;
        }
    }

    /**
     * Captures the lookahead character, end flag, pending delimiter and buffer position. The first
     * input buffer is moved to the one currently being read, releasing copied data before it. Data
     * read after this point is copied out by preserveSourceData whenever the source buffer is
     * refilled.
     */
    @Override
    public void setMark()
    {
        // Wrapped in assert so the checks run only with assertions enabled; the method always
        // returns true.
        assert checkMarkInvariants();

        JSONMark mark = newJSONMark();

        mark.curr = m_curr;
        mark.eod = m_eod;
        mark.expDelim = m_expDelim;
        mark.position = m_buffer.position();

        initMark(mark);
        setFirstInputBuffer(m_currentInpBuf);
    }

    /**
     * Rewinds to the last mark. If no source data was copied since the mark, its position still
     * refers to the live source buffer. Otherwise reading restarts in the first copied input
     * buffer, where preserveSourceData rebased the position. With renew the mark is dropped and
     * its object cached for reuse, while the copied buffers stay and are replayed, then released
     * by inputBufferUnderflow once no mark is held.
     */
    @Override
    public void resetToMark(boolean renew)
    {
        assert checkMarkInvariants();

        JSONMark mark = (JSONMark) getMark();
        // Calling without a prior setMark is a usage error.
        if (mark == null)
            throw new IllegalStateException();

        CharBuffer buf;
        InputBuffer firstInpBuf = m_firstInpBuf;
        if (firstInpBuf == null)
        {
            buf = m_sourceBuffer;
        }
        else
        {
            m_currentInpBuf = firstInpBuf;
            // Only the filled part of the buffer, up to its limit, is exposed, as
            // checkMarkInvariants expects.
            buf = CharBuffer.wrap(firstInpBuf.data, 0, firstInpBuf.limit);
        }
        buf.position(mark.position);
        
        m_buffer = buf;
        m_curr = mark.curr;
        m_eod = mark.eod;
        m_expDelim = mark.expDelim;

        restoreMark(mark);

        if (renew)
        {
            discardMark();
            cacheUnusedMark(mark);
        }
    }

    /**
     * Drops the mark without moving the cursor; input buffers before the one being read are
     * released, and the mark object is cached for the next setMark.
     */
    @Override
    public void clearMark()
    {
        assert checkMarkInvariants();

        JSONMark mark = (JSONMark) discardMark();
        if (mark != null)
        {
            setFirstInputBuffer(m_currentInpBuf);
            cacheUnusedMark(mark);
        }
    }

    /**
     * Consumes a literal null and returns true. For any other value false is returned with the
     * value itself unread; the whitespace and delimiter before it are consumed, so a following
     * decode call starts right at that value.
     */
    @Override
    public boolean tryDecodeNull() throws GDRDecodingException
    {
        char c = beginOfValue();

        boolean result = false;
        try
        {
            if (c == 'n')
            {
                skipChars("null");
                endOfValue();
                result = true;
            }
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    /**
     * Only the first character selects the literal, and skipChars verifies the rest, so 'tru'
     * followed by anything but 'e' is invalid data rather than a mismatch.
     */
    @Override
    public boolean decodeBoolean() throws GDRDecodingException
    {
        boolean result;
        char c = beginOfValue();

        try
        {
            switch (c)
            {
            case 'f':
                skipChars("false");
                result = false;
                break;
            case 't':
                skipChars("true");
                result = true;
                break;
            default:
                throw newDataMismatchException("'true' or 'false' expected");
            }

            endOfValue();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    /**
     * parseNumber checks the token's shape with fractions disallowed, so '1.0' or '1e2' is a
     * mismatch; parseShort then checks the range on the collected digits.
     */
    @Override
    public short decodeShort() throws GDRDecodingException
    {
        char c = beginOfValue();

        short result;
        try
        {
            result = parseShort(parseNumber(c, false));
            endOfValue();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    /**
     * parseInt reads the validated token from its start and applies the int range rules.
     */
    @Override
    public int decodeInt() throws GDRDecodingException
    {
        char c = beginOfValue();

        int result;
        try
        {
            result = parseInt(parseNumber(c, false));
            endOfValue();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    @Override
    public long decodeLong() throws GDRDecodingException
    {
        char c = beginOfValue();

        long result;
        try
        {
            result = parseLong(parseNumber(c, false));
            endOfValue();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    /**
     * No range limit applies: parseBigInteger grows its byte array with the number of digits.
     */
    @Override
    public BigInteger decodeBigInteger() throws GDRDecodingException
    {
        char c = beginOfValue();

        BigInteger result;
        try
        {
            result = parseBigInteger(parseNumber(c, false));
            endOfValue();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    /**
     * A quoted value is accepted only as one of the three special strings, which
     * parseSpecialNumber maps to -1, 0 or 1. Plain numbers, including integers and exponents, go
     * through Float.parseFloat on the token text.
     */
    @Override
    public float decodeFloat() throws GDRDecodingException
    {
        char c = beginOfValue();

        float result;
        try
        {
            if (c != '"')
            {
                result = parseFloat(parseNumber(c, true).toString());
            }
            else
            {
                switch (parseSpecialNumber())
                {
                case -1:
                    result = Float.NEGATIVE_INFINITY;
                    break;
                case 0:
                    result = Float.NaN;
                    break;
                case 1:
                    result = Float.POSITIVE_INFINITY;
                    break;
                default:
                    // parseSpecialNumber returns only -1, 0 or 1, so this branch cannot be
                    // reached.
                    throw new AssertionError();
                }
            }

            endOfValue();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    @Override
    public double decodeDouble() throws GDRDecodingException
    {
        char c = beginOfValue();

        double result;
        try
        {
            if (c != '"')
            {
                result = parseDouble(parseNumber(c, true).toString());
            }
            else
            {
                switch (parseSpecialNumber())
                {
                case -1:
                    result = Double.NEGATIVE_INFINITY;
                    break;
                case 0:
                    result = Double.NaN;
                    break;
                case 1:
                    result = Double.POSITIVE_INFINITY;
                    break;
                default:
                    throw new AssertionError();
                }
            }

            endOfValue();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    /**
     * The token buffer itself is handed to the decimal parser as a character iterator at its
     * start, with no String copy; parse failures there become limit-exceeded errors.
     */
    @Override
    public Decimal64 decodeDecimal64() throws GDRDecodingException
    {
        char c = beginOfValue();

        Decimal64 result;
        try
        {
            if (c != '"')
            {
                result = parseDecimal64(parseNumber(c, true));
            }
            else
            {
                switch (parseSpecialNumber())
                {
                case -1:
                    result = Decimal64.NEGATIVE_INFINITY;
                    break;
                case 0:
                    result = Decimal64.NaN;
                    break;
                case 1:
                    result = Decimal64.POSITIVE_INFINITY;
                    break;
                default:
                    throw new AssertionError();
                }
            }

            endOfValue();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    @Override
    public Decimal128 decodeDecimal128() throws GDRDecodingException
    {
        char c = beginOfValue();

        Decimal128 result;
        try
        {
            if (c != '"')
            {
                result = parseDecimal128(parseNumber(c, true));
            }
            else
            {
                switch (parseSpecialNumber())
                {
                case -1:
                    result = Decimal128.NEGATIVE_INFINITY;
                    break;
                case 0:
                    result = Decimal128.NaN;
                    break;
                case 1:
                    result = Decimal128.POSITIVE_INFINITY;
                    break;
                default:
                    throw new AssertionError();
                }
            }

            endOfValue();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    /**
     * No quoted specials are accepted here; a leading quote is reported as a mismatch by
     * parseNumber.
     */
    @Override
    public BigDecimal decodeBigDecimal() throws GDRDecodingException
    {
        char c = beginOfValue();

        BigDecimal result;
        try
        {
            result = parseBigDecimal(parseNumber(c, true));
            endOfValue();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    /**
     * Decodes a base64 string into a growing byte array, one segment at a time. Each segment puts
     * at most size characters into the token buffer, and Base64.parse appends the decoded bytes at
     * len and returns the new end. A segment that stops before the closing quote must yield
     * exactly 33 bytes, otherwise the encoding ended early. Capacity doubles whenever fewer than
     * 33 bytes remain, for example from 33 to 66 after the first full segment, and is clamped at
     * MAX_BASE64_SIZE, after which size shrinks to what still fits.
     */
    @Override
    public ByteBuffer decodeBytes() throws GDRDecodingException
    {
        beginOfItem();

        ByteBuffer result;
        try
        {
            char c = skipWhitespace();
            c = skipToNextItem(c);

            if (c != '"')
                throw newDataMismatchException("base64 encoded data expected");

            // Moves past the opening quote; c is the first base64 character and seeds the first
            // segment.
            c = next();

            TokenBuffer chunk = m_tokenBuffer;

            int capacity = BASE64_CHUNK_SIZE;
            byte[] buf = new byte[capacity];
            int len = 0;
            // Four base64 characters carry three bytes, so 33 bytes need 44 characters per
            // segment.
            int size = ((capacity / 3) * 4);

            Flags flags = Base64ParseFlag.OptionalPadding.flags();

            boolean eot;
            do
            {
                int remaining = (capacity - len);
                if (remaining < BASE64_CHUNK_SIZE)
                {
                    if (capacity == MAX_BASE64_SIZE)
                    {
                        if (remaining == 0)
                        {
                            // Refuse to handle more than ~2GB of data.
                            throw newLimitExceededException("maximum size of binary data exceeded");
                        }

                        // At the ceiling the segment is shortened so that its bytes fit the room
                        // left.
                        size = ((remaining / 3) * 4);
                    }
                    else
                    {
                        capacity <<= 1;
                        // Doubling past the int range turns the capacity negative, and that is
                        // clamped here just like exceeding the ceiling.
                        if (capacity < 0 || capacity > MAX_BASE64_SIZE)
                        {
                            capacity = MAX_BASE64_SIZE;
                            remaining = (capacity - len);
                            if (remaining < BASE64_CHUNK_SIZE)
                            {
                                size = ((remaining / 3) * 4);
                            }
                        }
                        // Arrays.copyOf keeps the bytes decoded so far and zero-fills the new
                        // tail.
                        buf = Arrays.copyOf(buf, capacity);
                    }
                }
                
                // True means the closing quote was reached and consumed; false means the character
                // limit stopped the segment with current() on the next character still to decode.
                eot = parseStringSegment(chunk.reset(), c, size);

                int initialLen = len;
                try
                {
                    len = Base64.parse(chunk, buf, len, flags);

                    // A non-final segment of 44 characters must decode to a full 33 bytes;
                    // anything less means padding or a short group appeared before the closing
                    // quote.
                    if (!eot && (len - initialLen) != BASE64_CHUNK_SIZE)
                        throw new ParseException("invalid end of base64", chunk.getIndex());
                }
                catch (ParseException e)
                {
                    throw newDataMismatchException("invalid base64 encoding (%s)", e.getMessage());
                }
                
                if (eot)
                    break;
                
                // The character that stopped the previous segment starts the next one.
                c = current();
            } while (true);

            endOfItem();
            // The wrapper exposes only the decoded bytes; the backing array may be larger.
            result = ByteBuffer.wrap(buf, 0, len);
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    /**
     * Checks for the opening quote and steps past it, then hands reading to a JSONByteStream that
     * decodes the string lazily from the current position; nothing after the quote is consumed
     * here.
     */
    @Override
    public ByteStream decodeByteStream() throws GDRDecodingException
    {
        beginOfItem();

        ByteStream result;
        try
        {
            char c = skipWhitespace();
            c = skipToNextItem(c);

            if (c != '"')
                throw newDataMismatchException("base64 encoded data expected");

            next();

            result = new JSONByteStream();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    /**
     * Uses beginOfItem rather than beginOfValue, so unlike the other decoders it also accepts map
     * keys. The token buffer is turned into a String before endOfItem because the next token
     * reuses that buffer.
     */
    @Override
    public String decodeString() throws GDRDecodingException
    {
        beginOfItem();

        String result;
        try
        {
            char c = skipWhitespace();
            c = skipToNextItem(c);

            if (c != '"')
                throw newDataMismatchException("string expected");

            result = parseString().toString();
            endOfItem();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }
        
        return result;
    }

    /**
     * An unknown name is reported as out of range after the string has already been consumed.
     */
    @Override
    public <E extends Enum<E>> E decodeEnum(Class<E> cls) throws GDRDecodingException
    {
        String s = decodeString();
        E val = EnumValueMap.get(cls).getValue(s);

        if (val == null)
            throw newOutOfRangeException("unknown enum value '%s'", s);

        return val;
    }

    /**
     * Whatever the lookup yields for an unknown name, null included, is returned without an error.
     */
    @Override
    public <E extends Enum<E>> E tryDecodeEnum(Class<E> cls) throws GDRDecodingException
    {
        String s = decodeString();

        return EnumValueMap.get(cls).getValue(s);
    }

    /**
     * The string is fully consumed and the item ended before LocalDate.parse runs, so a malformed
     * date raises a mismatch without passing through handleDecodingError, and the decoder is
     * already at the next item. The token buffer goes to the parser directly as a CharSequence.
     */
    @Override
    public LocalDate decodeDate() throws GDRDecodingException
    {
        char c = beginOfValue();

        TokenBuffer s;
        try
        {
            if (c != '"')
                throw newDataMismatchException("date (encoded as string) expected");

            s = parseString();
            endOfItem();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        try
        {
            return LocalDate.parse(s);
        }
        catch (DateTimeParseException e)
        {
            throw newDataMismatchException("invalid date (%s)", e.getMessage());
        }
    }

    /**
     * Follows the same order as decodeDate: the string is consumed and the item ended before
     * Instant.parse checks the text.
     */
    @Override
    public Instant decodeInstant() throws GDRDecodingException
    {
        char c = beginOfValue();

        TokenBuffer s;
        try
        {
            if (c != '"')
                throw newDataMismatchException("instant (encoded as string) expected");

            s = parseString();
            endOfItem();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        try
        {
            return Instant.parse(s);
        }
        catch (DateTimeParseException e)
        {
            throw newDataMismatchException("invalid instant (%s)", e.getMessage());
        }
    }

    /**
     * Follows the same order as decodeDate, with OffsetDateTime.parse checking the text after the
     * item has ended.
     */
    @Override
    public OffsetDateTime decodeOffsetDateTime() throws GDRDecodingException
    {
        char c = beginOfValue();

        TokenBuffer s;
        try
        {
            if (c != '"')
                throw newDataMismatchException("offset date-time (encoded as string) expected");

            s = parseString();
            endOfItem();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        try
        {
            return OffsetDateTime.parse(s);
        }
        catch (DateTimeParseException e)
        {
            throw newDataMismatchException("invalid offset date-time (%s)", e.getMessage());
        }
    }

    /**
     * Follows the same order as decodeDate; Duration.parse reads the text after the item has
     * ended.
     */
    @Override
    public Duration decodeDuration() throws GDRDecodingException
    {
        char c = beginOfValue();

        TokenBuffer s;
        try
        {
            if (c != '"')
                throw newDataMismatchException("duration (encoded as string) expected");

            s = parseString();
            endOfItem();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        try
        {
            return Duration.parse(s);
        }
        catch (DateTimeParseException e)
        {
            throw newDataMismatchException("invalid duration (%s)", e.getMessage());
        }
    }

    /**
     * Any mismatch from decodeString, such as a value that is not a string, is reported with a
     * UUID-specific message. UUID.fromString then checks the text after the string has been
     * consumed.
     */
    @Override
    public UUID decodeUUID() throws GDRDecodingException
    {
        String s;
        try
        {
            s = decodeString();
        }
        catch (GDRDataMismatchException e)
        {
            throw newDataMismatchException("UUID (encoded as string) expected");
        }

        try
        {
            return UUID.fromString(s);
        }
        catch (IllegalArgumentException e)
        {
            throw newDataMismatchException("invalid UUID (%s)", e.getMessage());
        }
    }

    /**
     * Works like decodeUUID: a non-string value gets a language-tag message, and
     * LanguageTag.getInstance checks the text after it was consumed.
     */
    @Override
    public LanguageTag decodeLanguageTag() throws GDRDecodingException
    {
        String s;
        try
        {
            s = decodeString();
        }
        catch (GDRDataMismatchException e)
        {
            throw newDataMismatchException("language tag (encoded as string) expected");
        }

        try
        {
            return LanguageTag.getInstance(s);
        }
        catch (IllegalArgumentException e)
        {
            throw newDataMismatchException("invalid language tag (%s)", e.getMessage());
        }
    }

    /**
     * Consumes '[' and pushes an array frame of unknown length; clearing m_expDelim lets the first
     * element start without a comma.
     */
    @Override
    public void beginOfArray() throws GDRDataSourceException, GDRInvalidDataException, GDRDataMismatchException
    {
        char c = beginOfValue();

        try
        {
            if (c != '[')
                throw newDataMismatchException("begin of array expected");

            next();

            pushArray(OptionalLong.empty());
            m_expDelim = '\0';
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }
    }

    /**
     * Closes only if the next non-whitespace character is ']'. A pending comma or any further
     * value is a mismatch, so callers must have consumed every element first.
     */
    @Override
    public void endOfArray() throws GDRDataSourceException, GDRDataMismatchException
    {
        checkState(GDRState.Good);

        if (!inArray())
            throw new IllegalStateException("not decoding array");

        try
        {
            if (!tryEndOfComposite(']'))
                throw newDataMismatchException("end of array expected");
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }
    }

    /**
     * Makes the same check as endOfArray but returns false instead of throwing; in that case only
     * whitespace has been consumed.
     */
    @Override
    public boolean tryEndOfArray() throws GDRDataSourceException
    {
        checkState(GDRState.Good);

        if (!inArray())
            throw new IllegalStateException("not decoding array");

        boolean result;
        try
        {
            result = tryEndOfComposite(']');
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    /**
     * Consumes '{' and pushes a map frame of unknown length; no delimiter is pending because
     * skipDelim cleared it while beginOfValue ran.
     */
    @Override
    public void beginOfMap() throws GDRDataSourceException, GDRInvalidDataException, GDRDataMismatchException
    {
        char c = beginOfValue();

        try
        {
            if (c != '{')
                throw newDataMismatchException("begin of map expected");

            next();

            pushMap(OptionalLong.empty());
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }
    }

    /**
     * A map may only end where a key would come, never between a key and its value.
     */
    @Override
    public void endOfMap() throws GDRDataSourceException, GDRDataMismatchException
    {
        checkState(GDRState.Good);

        if (!inMap())
            throw new IllegalStateException("not decoding map");

        if (!atKey())
            throw new IllegalStateException("at value of map entry");

        try
        {
            if (!tryEndOfComposite('}'))
                throw newDataMismatchException("end of map expected");
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }
    }

    /**
     * Makes the same checks as endOfMap, but a missing '}' yields false instead of an exception.
     */
    @Override
    public boolean tryEndOfMap() throws GDRDataSourceException
    {
        checkState(GDRState.Good);

        if (!inMap())
            throw new IllegalStateException("not decoding map");

        if (!atKey())
            throw new IllegalStateException("at value of map entry");

        boolean result;
        try
        {
            result = tryEndOfComposite('}');
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    /**
     * Reports whether another item can be decoded without consuming anything but whitespace, and
     * in Array format the record's opening '['. A pending map value always counts as a next item.
     */
    @Override
    public boolean hasNext() throws GDRDataSourceException
    {
        checkState(GDRState.Good);

        boolean result;
        try
        {
            if (atMapValue())
                return true;

            // Inside a composite, another item follows only if a ',' is next, or, before the first
            // item, if no closing bracket is next.
            if (inComposite())
            {
                char c = skipWhitespace();
                return (m_expDelim == '\0') ? (c != ']' && c != '}') : (c == ',');
            }

            switch (m_recordFormat)
            {
            case SingleValue:
                // noMoreRemaining from the base class decides for a single top-level value.
                return !noMoreRemaining();

            case MultiValue:
                // Skips whitespace between top-level values; advance returns false at end of data,
                // leaving the loop with m_eod set.
                while (isWhitespace(current()) && advance())
                    ;
                return (!atEndOfData());

            case Array:
                // An Array record ends at its ']'; skipRecordStart first consumes the opening '['
                // if it is still expected, so '[ ]' has no items.
                result = (skipRecordStart() != ']');
                break;

            default:
                throw new AssertionError(m_recordFormat);
            }
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }

        return result;
    }

    /**
     * Skips one item of any kind, whole nested composites included. When at a key, skipItem(char,
     * boolean) insists on a string, and endOfItem then sets the delimiter that must follow.
     */
    @Override
    public void skipItem() throws GDRDataSourceException, GDRNoMoreElementsException, GDRInvalidDataException
    {
        beginOfItem();

        try
        {
            char c = skipWhitespace();
            c = skipToNextItem(c);

            skipItem(c, atKey());

            endOfItem();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }
    }

    /**
     * Skips the remaining elements and the closing ']' and then ends the composite;
     * skipToEndOfArray(char) consumes the separators through m_expDelim.
     */
    @Override
    public void skipToEndOfArray() throws GDRDataSourceException, GDRInvalidDataException
    {
        checkState(GDRState.Good);

        if (!inArray())
            throw new IllegalStateException("not decoding array");

        try
        {
            char c = skipWhitespace();
            skipToEndOfArray(c);

            endOfComposite();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }
    }

    /**
     * Passing atKey() lets the skip start either before a key or in the middle of an entry, right
     * before its value.
     */
    @Override
    public void skipToEndOfMap() throws GDRDataSourceException, GDRInvalidDataException
    {
        checkState(GDRState.Good);

        if (!inMap())
            throw new IllegalStateException("not decoding map");

        try
        {
            char c = skipWhitespace();
            skipToEndOfMap(c, atKey());

            endOfComposite();
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }
    }

    @Override
    public GDRValueFormat getValueFormat()
    {
        return JSONValueFormat.INSTANCE;
    }

    public JSONRecordFormat getRecordFormat()
    {
        return m_recordFormat;
    }

    /**
     * MultiValue is refused for sources without record marking; the decoder itself is returned for
     * chaining.
     */
    public JSONDecoder setRecordFormat(JSONRecordFormat recordFormat)
    {
        if (recordFormat == null)
            throw new NullArgumentException("format");

        if (recordFormat == JSONRecordFormat.MultiValue && !sourceSupportsRecordMarking())
            throw new IllegalArgumentException("multi-value mode requires source supporting record marking");
            
        m_recordFormat = recordFormat;
        return this;
    }

    @Override
    protected void endOfItem()
    {
        // atKey() is read before the base class ends the item, so a just-decoded key makes ':'
        // pending and any other item makes ',' pending.
        m_expDelim = atKey() ? ':' : ',';

        super.endOfItem();
    }

    @Override
    protected TextSource getSource()
    {
        return m_source;
    }

    /**
     * Discards the rest of the current record. First every open composite is skipped to its
     * closing bracket and ended, innermost first; then the remaining top-level input is consumed
     * according to the record format.
     */
    @Override
    protected void skipToEndOfRecord() throws GDRDataSourceException, GDRInvalidDataException
    {
        /*
         * Skip to the end of all open composites.
         */
        while (inComposite())
        {
            char ce = skipWhitespace();
            if (inArray())
            {
                skipToEndOfArray(ce);
            }
            else
            {
                assert inMap();
                skipToEndOfMap(ce, atKey());
            }

            endOfComposite();
        }

        switch (m_recordFormat)
        {
        // A single-value record has at most one top-level value left to skip.
        case SingleValue:
            if (!noMoreRemaining())
                skipItem(skipWhitespace(), false);
            break;

        // Skips every remaining top-level value until the record's data runs out.
        case MultiValue:
            assert sourceSupportsRecordMarking();
            do
            {
                char c0 = current();
                if (isWhitespace(c0))
                {
                    if (advance())
                        continue;
                }
                if (atEndOfData())
                    break;

                skipItem(skipToNextItem2(c0), false);
            } while (true);
            break;

        // Skips each element up to the record's closing ']', which is consumed; skipRecordStart
        // also handles a record whose opening '[' has not been read yet.
        case Array:
            do
            {
                char c0 = skipRecordStart();
                if (c0 == ']')
                {
                    advance();
                    break;
                }

                skipItem(skipToNextItem2(c0), false);
            } while (true);
            break;

        default:
            throw new AssertionError(m_recordFormat);
        }
    }

    /**
     * Returns the decoder to a clean state. When the source cannot mark records, the lookahead
     * character already taken from the buffer is pushed back one position, so the source still
     * holds it for the next reader.
     */
    @Override
    protected void reset()
    {
        if (!m_eod)
        {
            if (!sourceSupportsRecordMarking())
            {
                CharBuffer buf = m_buffer;
                
                int pos = (buf.position() - 1);
                assert buf.get(pos) == m_curr;

                buf.position(pos);
            }

            // The same sentinel and flag that next() and advance() set when data runs out.
            m_curr = '\uffff';
            m_eod = true;
        }

        m_sourceBuffer = null;
        m_sourcePos0 = 0;

        m_buffer = null;

        // Dropping the chain and the cached objects lets them be collected.
        m_firstInpBuf = m_lastInpBuf = m_currentInpBuf = null;

        m_unusedMark = null;
        m_unusedInpBuf = null;

        super.reset();
    }

    /**
     * Decodes any value as a tree after consuming leading whitespace and the pending delimiter.
     */
    @Override
    protected GDRValue decodeGDRItem() throws GDRDataSourceException, GDRInvalidDataException,
            GDRLimitExceededException, GDRNoMoreElementsException
    {
        char c = skipWhitespace();
        c = skipToNextItem(c);
        
        return decodeGDRItem(c);
    }

    /**
     * The shared start of the non-string decoders. It begins the item, refuses keys because JSON
     * keys are strings, then skips whitespace and the pending delimiter and returns the value's
     * first character, which stays current and unconsumed.
     */
    private char beginOfValue()
        throws IllegalStateException, GDRDataSourceException, GDRNoMoreElementsException, GDRInvalidDataException
    {
        beginOfItem();

        if (atKey())
            throw new IllegalStateException("key must be decoded as string");

        try
        {
            char c = skipWhitespace();
            return skipToNextItem(c);
        }
        catch (Throwable e)
        {
            handleDecodingError(e);
            throw e;
        }
    }

    private void endOfValue()
    {
        endOfItem();
    }

    /**
     * Expects current() on the opening quote. The decoded text lands in the shared token buffer,
     * which the next parse reuses, so callers copy it out before parsing further. A string longer
     * than Integer.MAX_VALUE characters is rejected.
     */
    private TokenBuffer parseString()
        throws GDRDataSourceException, GDRInvalidDataException, GDRLimitExceededException
    {
        assert (current() == '"');

        TokenBuffer dest = m_tokenBuffer.reset();

        char c = next();
        if (!parseStringSegment(dest, c, Integer.MAX_VALUE))
        {
            // Refuse to handle more than ~2GB of data.
            throw newLimitExceededException("maximum string length exceeded");
        }
        return dest;
    }

    /**
     * Decodes string characters into dest, starting with c, until the closing quote or until limit
     * characters have been appended; each escape counts as one character. Returns true after
     * consuming the quote. Returns false when the limit runs out, with current() on the next
     * character to decode, so a caller can continue with another segment.
     */
    private boolean parseStringSegment(TokenBuffer dest, char c, int limit)
            throws GDRDataSourceException, GDRInvalidDataException 
    {
        while (c != '"')
        {
            // Post-decrement: with a limit of 44 the loop appends at most 44 characters and stops
            // on the 45th.
            if (limit-- == 0)
                return false;

            if (c == '\\')
            {
                c = next();
                switch (c)
                {
                // These three escapes stand for themselves, so c already holds the character to
                // append.
                case '"':
                case '/':
                case '\\':
                    break;
                case 'b':
                    c = '\b';
                    break;
                case 'f':
                    c = '\f';
                    break;
                case 'n':
                    c = '\n';
                    break;
                case 'r':
                    c = '\r';
                    break;
                case 't':
                    c = '\t';
                    break;
                case 'u':
                    {
                        // Four hex digits build one UTF-16 unit; for example the digits 00e9 give
                        // 0x00E9. A surrogate pair arrives as two escapes and is appended as two
                        // units.
                        int digit = 0;
    
                        for (int i = 0; i < 4; i++)
                        {
                            char c2 = next();
                            if (!CType.isAsciiXDigit(c2))
                                throw newInvalidDataException("invalid escape sequence in string");
    
                            // Shifts in four bits per digit; letters of either case map to 10
                            // through 15.
                            digit = (digit << 4) | ((c2 <= '9')
                                                    ? (c2 - '0') 
                                                    : (Character.toLowerCase(c2) - 'a' + 0xA)) & 0xF;
                        }
                        c = (char) digit;
                    }
                    break;
                default:
                    throw newInvalidDataException("invalid escape sequence in string");
                }
            }
            dest.append(c);
    
            c = next();
        }

        advance();
        return true;
    }

    /**
     * Copies one JSON number token into the token buffer while checking its grammar: an optional
     * '-', then '0' or a run of digits not starting with '0', an optional fraction and an optional
     * exponent. For example '-12.5e3' is copied whole, and current() is left on the character
     * after '3'. A token that is not a number at all is a mismatch, while a malformed one is
     * invalid data.
     */
    private TokenBuffer parseNumber(char c, boolean allowFrac)
        throws GDRDataSourceException, GDRInvalidDataException, GDRDataMismatchException
    {
        TokenBuffer dest = m_tokenBuffer.reset();
        if (!CType.isAsciiDigit(c))
        {
            if (c != '-')
                throw newDataMismatchException("number expected");

            dest.append(c);

            c = next();
            if (!CType.isAsciiDigit(c))
                throw newInvalidDataException("invalid number (digit expected)");
        }
        dest.append(c);

        int state = -1;
        boolean fraction = false;

        // advance() returning false means the input ended right after the first digit, so the
        // one-digit token is complete.
        if (advance())
        {
            // A state of 0 records a leading '0', which may not be followed by more digits; '012'
            // is rejected.
            state = (c == '0') ? 0 : 1;

            if (CType.isAsciiDigit(c = current()))
            {
                if (state == 0)
                    throw newInvalidDataException("no digits allowed following leading '0'");

                do
                {
                    dest.append(c);
                } while (advance() && CType.isAsciiDigit(c = current()));
            }
    
            if ((c = current()) == '.')
            {
                fraction = true;
    
                dest.append(c);
    
                if (!CType.isAsciiDigit(c = next()))
                    throw newInvalidDataException("digit expected after decimal point");
    
                do
                {
                    dest.append(c);
                } while (advance() && CType.isAsciiDigit(c = current()));
            }
    
            // An exponent alone also counts as a fraction, so '1e2' is refused where an integral
            // number is wanted.
            if ((c = current()) == 'e' || c == 'E')
            {
                fraction = true;
    
                dest.append(c);
    
                c = next();
                if (c == '-' || c == '+')
                {
                    dest.append(c);
                    c = next();
                }
                if (!CType.isAsciiDigit(c))
                    throw newInvalidDataException("exponent expected");
    
                do
                {
                    dest.append(c);
                } while (advance() && CType.isAsciiDigit(c = current()));
            }
    
            if (fraction && !allowFrac)
                throw newDataMismatchException("integral number expected");
        }

        return dest;
    }

    /**
     * Reads a quoted string and maps an exact match of 'NaN' to 0, 'Infinity' to 1 and '-Infinity'
     * to -1. The length picks the only possible candidate, for example 8 can only be 'Infinity',
     * and then every character is compared. Any other string is a mismatch, reported after the
     * string has been consumed.
     */
    private int parseSpecialNumber()
        throws GDRDataSourceException, GDRInvalidDataException, GDRLimitExceededException, GDRDataMismatchException
    {
        TokenBuffer b = parseString();

        int special = 0;

        String expected = null;
        switch (b.limit())
        {
        case 3:
            expected = "NaN";
            special = 0;
            break;
        case 8:
            expected = "Infinity";
            special = 1;
            break;
        case 9:
            expected = "-Infinity";
            special = -1;
            break;
        }
        
        if (expected != null)
        {
            for (int i = 0, limit = b.limit(); i < limit; i++)
            {
                if (b.get(i) != expected.charAt(i))
                    throw newDataMismatchException("floating point number or string representing infinity or NaN expected");
            }
        }
        else
        {
            throw newDataMismatchException("floating point number or string representing infinity or NaN expected");
        }

        return special;
    }

    /**
     * Closes the current composite if the given bracket follows after whitespace, then lets the
     * base class end the composite.
     */
    private boolean tryEndOfComposite(char end)
        throws GDRDataSourceException
    {
        char c = current();
        if (!atEndOfComposite(c, end))
            return false;

        endOfComposite();
        return true;
    }

    /**
     * Consumes the bracket when it is found; otherwise only whitespace has been consumed, and
     * current() stays on the character that did not match.
     */
    private boolean atEndOfComposite(char c, char end)
        throws GDRDataSourceException
    {
        c = skipWhitespace(c);
        if (c != end)
            return false;

        advance();
        return true;
    }

    /**
     * Builds a tree value from the character that starts it. Nested arrays and maps recurse
     * through the two decodeToEnd methods, so nesting depth is bounded by the call stack. At a key
     * position only a string is accepted.
     */
    private GDRValue decodeGDRItem(char c)
        throws GDRDataSourceException, GDRInvalidDataException, GDRLimitExceededException
    {
        GDRValue result;

        if (atKey() && c != '"')
            throw newInvalidDataException("string expected as map key");

        switch (c)
        {
        case '[':
            result = decodeToEndOfGDRArray(next());
            break;

        case '{':
            result = decodeToEndOfGDRMap(next());
            break;

        case '"':
            result = GDRString.of(parseString().toString());
            break;

        case 'f':
            skipChars("false");
            result = GDRBoolean.FALSE;
            break;

        case 'n':
            skipChars("null");
            result = GDRNull.INSTANCE;
            break;

        case 't':
            skipChars("true");
            result = GDRBoolean.TRUE;
            break;

        case ']':
        case '}':
            throw newInvalidDataException("unexpected '%c'", c);

        default:
            if (!CType.isAsciiDigit(c) && c != '-')
                throw newInvalidDataException("start of value expected, got '%c'", c);

            result = decodeGDRNumber(c);
            break;
        }

        return result;
    }

    /**
     * Picks the numeric type from the token: digits with an optional '-' become a BigInteger,
     * while anything with '.', 'e' or 'E' becomes a BigDecimal. For '42' the scan reaches
     * CharacterIterator.DONE, and for '4.2' it stops at '.'. The iterator is rewound before the
     * conversion.
     */
    private GDRNumber decodeGDRNumber(char c)
        throws GDRDataSourceException, GDRInvalidDataException, GDRLimitExceededException
    {
        TokenBuffer t;
        try
        {
            t = parseNumber(c, true);
        }
        catch (GDRDataMismatchException e)
        {
            // Fractions are allowed and c is already known to be a digit or '-', so parseNumber
            // has no mismatch left to report.
            throw new AssertionError(e);
        }

        assert (t.getIndex() == t.getBeginIndex());

        if (c == '-')
            c = t.next();

        while (CType.isAsciiDigit(c))
            c = t.next();

        t.setIndex(t.getBeginIndex());
        return (c == CharacterIterator.DONE) ? GDRNumber.of(parseBigInteger(t))
                                             : GDRNumber.of(parseBigDecimal(t));
    }

    /**
     * Called with the character after '['. Pushes a frame so separators and nesting are tracked as
     * in streamed decoding, collects elements until ']' and pops the frame. skipToNextItem2
     * consumes the ',' that endOfItem made pending.
     */
    private GDRArray decodeToEndOfGDRArray(char c)
        throws GDRDataSourceException, GDRInvalidDataException, GDRLimitExceededException
    {
        pushArray(OptionalLong.empty());
        m_expDelim = '\0';

        ArrayList<GDRValue> items = new ArrayList<>();
        GDRValue item;

        while (!atEndOfComposite(c, ']'))
        {
            c = current();
            c = skipToNextItem2(c);

            item = decodeGDRItem(c);
            endOfItem();

            items.add(item);

            c = current();
        }
        popComposite();

        return new GDRArray(items);
    }

    /**
     * Decodes a key and then its value on each pass; endOfItem after the key makes ':' pending,
     * and skipToNextItem2 consumes it. The LinkedHashMap keeps document order, and a repeated key
     * replaces the earlier value but keeps its first position.
     */
    private GDRMap decodeToEndOfGDRMap(char c)
        throws GDRDataSourceException, GDRInvalidDataException, GDRLimitExceededException
    {
        pushMap(OptionalLong.empty());
        m_expDelim = '\0';

        LinkedHashMap<GDRValue,GDRValue> entries = new LinkedHashMap<>();
        GDRValue key, value;

        while (!atEndOfComposite(c, '}'))
        {
            c = current();
            c = skipToNextItem2(c);

            key = decodeGDRItem(c);
            endOfItem();

            c = skipWhitespace();
            c = skipToNextItem2(c);

            value = decodeGDRItem(c);
            endOfItem();

            entries.put(key, value);

            c = current();
        }
        popComposite();

        return new GDRMap(entries);
    }

    /**
     * Skips one value without building it, recursing into arrays and maps. Afterwards it sets the
     * delimiter that must follow, ':' after a key and ',' otherwise, which is how the skip loops
     * enforce separators.
     */
    private void skipItem(char c, boolean key)
        throws GDRDataSourceException, GDRInvalidDataException
    {
        if (key && c != '"')
            throw newInvalidDataException("string expected as map key");

        switch (c)
        {
        case '[':
            skipArray();
            break;

        case '{':
            skipMap();
            break;

        case '"':
            skipString();
            break;

        case 'f':
            skipChars("false");
            break;

        case 'n':
            skipChars("null");
            break;

        case 't':
            skipChars("true");
            break;

        case ']':
        case '}':
            throw newInvalidDataException("unexpected '%c'", c);

        default:
            if (!CType.isAsciiDigit(c) && c != '-')
                throw newInvalidDataException("start of value expected, got '%c'", c);

            skipNumber(c);
            break;
        }

        m_expDelim = (key) ? ':' : ',';
    }

    /**
     * Checks escapes the same way parseStringSegment does, but stores nothing and has no length
     * limit.
     */
    private void skipString() throws GDRDataSourceException, GDRInvalidDataException
    {
        assert current() == '"';

        char c = next();
        while (c != '"')
        {
            if (c == '\\')
            {
                c = next();
                switch (c)
                {
                case '"':
                case '/':
                case '\\':
                case 'b':
                case 'f':
                case 'n':
                case 'r':
                case 't':
                    break;
                case 'u':
                    for (int i = 0; i < 4; i++)
                    {
                        if (!CType.isAsciiXDigit(next()))
                            throw newInvalidDataException("invalid escape sequence in string");
                    }
                    break;
                default:
                    throw newInvalidDataException("invalid escape sequence in string");
                }
            }

            c = next();
        }

        advance();
    }

    /**
     * Validates the same grammar as parseNumber without copying anything; a number may end at the
     * end of data.
     */
    private void skipNumber(char c) throws GDRDataSourceException, GDRInvalidDataException
    {
        assert CType.isAsciiDigit(c) || c == '-';

        if (c == '-')
        {
            if (!CType.isAsciiDigit(c = next()))
                throw newInvalidDataException("invalid number (digit expected after '-'");
        }

        if (advance())
        {
            boolean leadingZero = (c == '0');
            if (CType.isAsciiDigit(current()))
            {
                if (leadingZero)
                    throw newInvalidDataException("no digits allowed following leading '0'");

                while (advance() && CType.isAsciiDigit(current()));
            }
    
            if (current() == '.')
            {
                if (!CType.isAsciiDigit(next()))
                    throw newInvalidDataException("digit expected after decimal point");
    
                while (advance() && CType.isAsciiDigit(current()));
            }
    
            if ((c = current()) == 'e' || c == 'E')
            {
                if ((c = next()) == '-' || c == '+')
                    c = next();
    
                if (!CType.isAsciiDigit(c))
                    throw newInvalidDataException("exponent expected");
    
                while (advance() && CType.isAsciiDigit(current()));
            }
        }
    }

    /**
     * Nested composites are skipped without pushing frames; clearing the pending delimiter lets
     * the first element start without a comma.
     */
    private void skipArray() throws GDRDataSourceException, GDRInvalidDataException
    {
        assert current() == '[';

        m_expDelim = '\0';
        
        char c = next();
        c = skipWhitespace(c);

        skipToEndOfArray(c);
    }

    /**
     * Starts in key position, so '{}' ends at once and any first entry must begin with a string.
     */
    private void skipMap() throws GDRDataSourceException, GDRInvalidDataException
    {
        assert current() == '{';

        m_expDelim = '\0';
        
        char c = next();
        c = skipWhitespace(c);

        skipToEndOfMap(c, true);
    }

    /**
     * Expects c after whitespace. Each later element is preceded by the pending ',' that
     * skipToNextItem2 consumes, and the closing ']' is consumed on exit. For '1, 2]' the loop
     * skips 1, consumes ',', skips 2 and stops at ']'.
     */
    private void skipToEndOfArray(char c) throws GDRDataSourceException, GDRInvalidDataException
    {
        while (c != ']')
        {
            c = skipToNextItem2(c);

            skipItem(c, false);

            c = skipWhitespace();
        }

        advance();
    }

    /**
     * Alternates between key and value positions and accepts '}' only where a key would start. For
     * "a":1} in key position, the key makes ':' pending, which is consumed before 1; then 1 makes
     * ',' pending, and '}' ends the loop and is consumed.
     */
    private void skipToEndOfMap(char c, boolean key) throws GDRDataSourceException, GDRInvalidDataException
    {
        while (!key || c != '}')
        {
            c = skipToNextItem2(c);
            
            skipItem(c, key);
            
            key = !key;
            c = skipWhitespace();
        }

        advance();
    }

    /**
     * current() already holds the first character of the literal, and the rest must follow
     * exactly; for 'null', the input 'nul!' fails at '!'. On success the character after the
     * literal becomes current.
     */
    private void skipChars(String chars)
            throws GDRDataSourceException, GDRInvalidDataException
    {
        assert (current() == chars.charAt(0));

        for (int i = 1, limit = chars.length(); i < limit; i++)
        {
            if (next() != chars.charAt(i))
                throw newInvalidDataException("'%s' expected after leading '%c'", chars, chars.charAt(0));
        }

        advance();
    }

    /**
     * Handles a closing bracket before deciding on the next item. ']' in an array, or '}' where a
     * key is expected, means the composite is exhausted and is reported as no more elements, apart
     * from malformed input; any other closing bracket is invalid. Otherwise the pending delimiter
     * is consumed.
     */
    private char skipToNextItem(char c)
            throws GDRDataSourceException, GDRNoMoreElementsException, GDRInvalidDataException
    {
        if (c == ']' || c == '}')
        {
            if (c == ']' && inArray())
                throw newNoMoreElementsException("unexpected end of array");

            if (c == '}' && atKey())
                throw newNoMoreElementsException("unexpected end of map");

            throw newInvalidDataException("unexpected '%c'", c);
        }
        return skipDelim(c);
    }

    /**
     * Used by loops that have already checked for their own end bracket, so any closing bracket
     * here is invalid.
     */
    private char skipToNextItem2(char c)
            throws GDRDataSourceException, GDRInvalidDataException
    {
        if (c == ']' || c == '}')
            throw newInvalidDataException("unexpected '%c'", c);

        return skipDelim(c);
    }

    /**
     * Consumes the pending delimiter if one is expected and returns the first non-whitespace
     * character after it. A closing bracket right after the delimiter is rejected, which catches
     * '[1,]' and '{"a":}'. In Array record format the pending '[' is consumed here in the same
     * way.
     */
    private char skipDelim(char c)
            throws GDRDataSourceException, GDRInvalidDataException
    {
        char exp = m_expDelim;
        if (exp != '\0')
        {
            if (c != exp)
                throw newInvalidDataException("'%c' expected", exp);

            m_expDelim = '\0';

            c = skipWhitespace(next());
            if (c == ']' || c == '}')
                throw newInvalidDataException("'%c' not allowed after '%c'", c, exp);
        }

        return c;
    }

    private char skipWhitespace()
            throws GDRInputException, GDRDataUnderflowException,
                GDRRecordAbortedException, GDRFragmentationException
    {
        char c = current();
        return skipWhitespace(c);
    }

    /**
     * Skips whitespace and, while the opening '[' of an Array record is still expected, that
     * bracket and the whitespace after it, so that an empty record ends at its ']'.
     */
    private char skipRecordStart()
            throws GDRInputException, GDRDataUnderflowException,
                GDRRecordAbortedException, GDRFragmentationException
    {
        char c = skipWhitespace();
        if (m_expDelim == '[' && c == '[')
        {
            // Once consumed, the '[' is no longer expected for this record.
            m_expDelim = '\0';
            c = skipWhitespace(next());
        }
        return c;
    }

    /**
     * Returns c unchanged when it is not whitespace; next() throws if the input ends inside the
     * whitespace.
     */
    private char skipWhitespace(char c)
            throws GDRInputException, GDRDataUnderflowException,
                GDRRecordAbortedException, GDRFragmentationException
    {
        while (isWhitespace(c))
            c = next();

        return c;
    }

    /**
     * Returns a value indicating whether the end of the current record or
     * input document has been reached.
     *
     * @return
     *      {@code true} if at end of data; {@code false} otherwise.
     */
    private boolean atEndOfData()
    {
        return m_eod;
    }

    /**
     * Returns current character.
     *
     * @return
     *      Current character.
     */
    private char current()
    {
        return m_curr;
    }

    /**
     * Decodes next character and advances to the next position.
     *
     * @return
     *      Next character.
     *
     * @exception GDREndOfDataException
     *      The current input document has no more data.
     *
     * @exception GDREndOfRecordException
     *      The current record has no more data.
     */
    private char next() throws GDRInputException, GDRDataUnderflowException,
            GDRRecordAbortedException, GDRFragmentationException
    {
        CharBuffer buf = m_buffer;

        if (!buf.hasRemaining())
        {
            // Once m_eod is set, the source is not asked for more data.
            if (!m_eod)
                buf = underflow();

            if (!buf.hasRemaining())
            {
                m_curr = '\uffff';
                m_eod = true;

                // With record marking, running out means the record ended early; otherwise the
                // whole input did.
                if (sourceSupportsRecordMarking())
                    throw new GDREndOfRecordException();
                else
                    throw new GDREndOfDataException("unexpected end-of-data");
            }
        }

        return (m_curr = buf.get());
    }

    /**
     * Advances to the next position.
     *
     * @return
     *      {@code true} if the operation succeeded; {@code false} if
     *      end of document has been reached.
     */
    private boolean advance() throws GDRInputException,
            GDRRecordAbortedException, GDREndOfDataException, GDRFragmentationException
    {
        CharBuffer buf = m_buffer;

        if (!buf.hasRemaining())
        {
            if (!m_eod)
                buf = underflow();

            if (!buf.hasRemaining())
            {
                m_curr = '\uffff';
                m_eod = true;
                // Unlike next(), running out is reported by the return value, so tokens that may
                // end at end of data, such as a number, can stop here.
                return false;
            }
        }

        m_curr = buf.get();
        return true;
    }

    /**
     * Loads more data from the input source.
     *
     * @return
     *      Character buffer with newly loaded data.
     */
    private CharBuffer underflow() throws GDRInputException,
            GDREndOfDataException, GDRFragmentationException, GDRRecordAbortedException
    {
        assert checkMarkInvariants();

        try
        {
            CharBuffer buf;
            InputBuffer inpBuf = m_currentInpBuf;
            if (inpBuf != null)
            {
                // Replaying data copied for a mark comes before reading the live source.
                buf = inputBufferUnderflow(inpBuf);
            }
            else
            {
                // Before the source replaces its buffer, the data a mark may return to is copied
                // out.
                if (isMarked())
                    preserveSourceData();

                buf = m_source.underflow();
                m_sourceBuffer = buf;
                m_sourcePos0 = buf.position();
            }

            m_buffer = buf;
            return buf;
        }
        catch (GDRDataSourceException e)
        {
            // The state is set only if the decoder is not already Bad; recoverable source errors
            // leave it Failed and not reset.
            if (getState() != GDRState.Bad)
            {
                if (e.isRecoverable())
                {
                    setState(GDRState.Failed);
                }
                else
                {
                    setState(GDRState.Bad);
                    reset();
                }
            }
            throw e;
        }
        catch (Throwable e)
        {
            setState(GDRState.Bad);
            reset();
            throw e;
        }
    }

    /**
     * Steps to the next copied buffer or, after the last one, back to the live source buffer at
     * m_sourcePos0, where copying stopped. When no mark is held, the buffer just finished is
     * released.
     */
    private CharBuffer inputBufferUnderflow(InputBuffer buf) throws GDRInputException,
        GDRRecordAbortedException, GDREndOfDataException, GDRFragmentationException 
    {
        InputBuffer nextBuf = buf.nextBuffer;
        if (!isMarked())
            setFirstInputBuffer(nextBuf);

        m_currentInpBuf = nextBuf;

        CharBuffer result;
        if (nextBuf != null)
        {
            result = CharBuffer.wrap(nextBuf.data, 0, nextBuf.limit);
        }
        else
        {
            result = m_sourceBuffer;
            result.position(m_sourcePos0);
        }

        return result;
    }

    /**
     * Appends the source buffer's data, from where it is still needed up to its limit, to the
     * chain of 512-character input buffers and adds buffers as each one fills. On the first copy
     * the mark position is rebased to 0 because the data at it becomes index 0 of the first
     * buffer; later copies start at m_sourcePos0. For example, a mark at 300 in a 1000-character
     * buffer copies 700 characters, 512 into one buffer and 188 into the next.
     */
    private void preserveSourceData()
    {
        assert isMarked();

        int pos;
        CharBuffer sourceBuf = m_sourceBuffer;

        if (m_firstInpBuf != null)
        {
            pos = m_sourcePos0;
        }
        else
        {
            JSONMark mark = (JSONMark) getMark();

            pos = mark.position;
            mark.position = 0;
        }

        InputBuffer infBuf;
        sourceBuf.position(pos);
        while (sourceBuf.hasRemaining())
        {
            infBuf = m_lastInpBuf;
            if (infBuf == null)
            {
                infBuf = newInputBuffer();
                
                m_firstInpBuf = infBuf;
                m_lastInpBuf = infBuf;
                pos = 0;
            }
            else
            {
                pos = infBuf.limit;
                if (pos == InputBuffer.SIZE)
                {
                    InputBuffer nextBuf = newInputBuffer();

                    infBuf.nextBuffer = nextBuf;
                    m_lastInpBuf = nextBuf;
                    infBuf = nextBuf;
                    pos = 0;
                }
            }

            char[] dest = infBuf.data;
            int len = Math.min(InputBuffer.SIZE - pos, sourceBuf.remaining());

            sourceBuf.get(dest, pos, len);
            infBuf.limit = (pos + len);
        }
        m_sourcePos0 = sourceBuf.position();
    }

    /**
     * Reuses the single cached mark if there is one, so setMark does not allocate every time.
     */
    private JSONMark newJSONMark()
    {
        JSONMark mark = m_unusedMark;
        if (mark == null)
        {
            mark = new JSONMark();
        }
        else
        {
            m_unusedMark = null;
        }

        return mark;
    }

    private void cacheUnusedMark(JSONMark mark)
    {
        m_unusedMark = mark;
    }

    /**
     * Moves the start of the retained chain to buf, and a null buf empties the chain. Only the old
     * first buffer is cached for reuse; buffers between it and buf are left to the collector.
     */
    private void setFirstInputBuffer(InputBuffer buf)
    {
        InputBuffer oldBuf = m_firstInpBuf;
        if (buf != oldBuf)
        {
            m_firstInpBuf = buf;

            if (buf == null)
                m_lastInpBuf = null;
            if (oldBuf != null)
                cacheUnusedInputBuffer(oldBuf);
        }
    }

    /**
     * Takes the one cached buffer if present; otherwise allocates a new one.
     */
    private InputBuffer newInputBuffer()
    {
        InputBuffer buf = m_unusedInpBuf;
        if (buf == null)
        {
            buf = new InputBuffer();
        }
        else
        {
            m_unusedInpBuf = null;
        }

        return buf;
    }

    /**
     * Clears the length and link so the buffer can start a new chain.
     */
    private void cacheUnusedInputBuffer(InputBuffer buf)
    {
        buf.limit = 0;
        buf.nextBuffer = null;

        m_unusedInpBuf = buf;
    }

    /**
     * Ties the read buffer to its backing. When not replaying, m_buffer is the live source buffer
     * and copied buffers exist only while a mark is held. When replaying, m_buffer wraps the
     * filled part of the current input buffer.
     */
    private boolean checkMarkInvariants()
    {
        InputBuffer inpBuf = m_currentInpBuf;
        if (inpBuf == null)
        {
            assert m_buffer == m_sourceBuffer;
            assert (isMarked() || m_firstInpBuf == null);
        }
        else
        {
            assert m_buffer.array() == inpBuf.data;
            assert m_buffer.limit() == inpBuf.limit;
        }
        return true;
    }

    /**
     * One fixed 512-character link in the chain of data copied out of the source while a mark is
     * held; limit counts the filled characters.
     */
    private final static class InputBuffer
    {
        final static int SIZE = 512;
        final char[] data = new char[SIZE];
        int limit;
        InputBuffer nextBuffer;
    }

    /**
     * Lexer state that setMark captures beyond the base Mark; position refers to the live source
     * buffer or, once data has been copied, to the first input buffer.
     */
    private static final class JSONMark extends Mark
    {
        char curr;
        boolean eod;
        char expDelim;
        int position;
    }

    /**
     * Streams the bytes of the base64 string the decoder is positioned in, decoding up to 72
     * characters into at most 54 bytes per refill. It shares the decoder's token buffer and
     * cursor, so decoding anything else before the string is drained or closed would read from the
     * middle of the string.
     */
    private final class JSONByteStream extends GDRDecoderBase.ByteStreamBase
    {
        /**
         * 54 bytes correspond to 72 base64 characters per segment.
         */
        private final ByteBuffer m_buf = ByteBuffer.allocate(3 * 18);
        private boolean m_endOfStr;

        @Override
        public int available()
        {
            return m_buf.remaining();
        }

        @Override
        protected int readImpl() throws GDRDataSourceException, GDRInvalidDataException, GDRDataMismatchException
        {
            ByteBuffer buf = m_buf;
            // Refills only when the current chunk is used up; -1 signals the end of the string.
            if (!buf.hasRemaining() && !readMore())
                return -1;

            // Masking returns bytes as 0 to 255, which keeps -1 free for end of stream.
            return (buf.get() & 0xFF);
        }

        /**
         * Copies from the decoded chunk, refilling as needed, until len bytes have been copied or
         * the string ends; the returned count falls short only at the end.
         */
        @Override
        protected int readImpl(final byte[] dest, int off, int len)
                throws GDRDataSourceException, GDRInvalidDataException, GDRDataMismatchException
        {
            ByteBuffer buf = m_buf;
            int remaining = len;

            int count;
            do
            {
                count = Math.min(remaining, buf.remaining());
                if (count == 0)
                {
                    if (!readMore())
                        break;

                    count = Math.min(remaining, buf.remaining());
                }

                buf.get(dest, off, count);

                off += count;
                remaining -= count;
            } while (remaining != 0);

            return (len - remaining);
        }

        /**
         * Skips within decoded chunks in the same way; the int cast loses nothing because n is at
         * most the chunk's remaining count.
         */
        @Override
        protected long skipImpl(long count)
                throws GDRDataSourceException, GDRInvalidDataException, GDRDataMismatchException
        {
            ByteBuffer buf = m_buf;
            long remaining = count;

            long n;
            do
            {
                n = Math.min(remaining, buf.remaining());
                if (n == 0)
                {
                    if (!readMore())
                        break;

                    n = Math.min(remaining, buf.remaining());
                }

                buf.position(buf.position() + (int) n);
                remaining -= n;
            } while (remaining != 0);

            return (count - remaining);
        }

        /**
         * Reads and discards the remainder, so the decoder ends past the closing quote.
         */
        @Override
        protected void closeImpl()
                throws GDRDataSourceException, GDRInvalidDataException, GDRDataMismatchException
        {
            while (readMore())
                ;
        }

        private JSONByteStream()
        {
            // Nothing is decoded yet: the first read refills.
            m_buf.limit(0);
        }

        /**
         * Decodes the next segment of up to 72 characters into the byte buffer, replacing its
         * content. A segment that stops before the closing quote must fill all 54 bytes, or the
         * base64 ended early. Returns false once the closing quote has been consumed and no bytes
         * remain.
         */
        private boolean readMore() throws GDRDataSourceException,
                GDRInvalidDataException, GDRDataMismatchException
        {
            ByteBuffer buf = m_buf;
            TokenBuffer chunk = m_tokenBuffer;

            // After the quote has been consumed, the cursor belongs to the next item and must not
            // be read here.
            if (m_endOfStr)
                return false;

            m_endOfStr = parseStringSegment(chunk.reset(), current(), (buf.capacity() / 3) * 4);
            try
            {
                buf.clear();
                Flags flags = Base64ParseFlag.OptionalPadding.flags();
                // Base64.parse writes from index 0 and returns the end offset, which becomes the
                // position that flip turns into the limit.
                buf.position(Base64.parse(chunk, buf.array(), 0, flags));
                buf.flip();

                if (!m_endOfStr && buf.limit() != buf.capacity())
                    throw new ParseException("invalid end of base64", chunk.getIndex());
            }
            catch (ParseException e)
            {
                throw newDataMismatchException("invalid base64 encoding (%s)", e.getMessage());
            }

            return buf.hasRemaining();
        }
    }

    /**
     * Accumulates digits as an int, multiplying by ten as (val << 3) + (val << 1). The limit is
     * 32768 for negatives, so '-32768' passes and casts to Short.MIN_VALUE while '32768' fails.
     * Checking after each digit keeps val far from int overflow. Expects a token already validated
     * by parseNumber, starting at the iterator's current position.
     */
    private static short parseShort(CharacterIterator adapter)
            throws GDROutOfRangeException
    {
        char c = adapter.current();

        boolean negated = (c == '-');
        if (negated)
            c = adapter.next();

        int lim = negated ? 32768 : 32767;
        int val = (c - '0');
        while ((c = adapter.next()) != CharacterIterator.DONE)
        {
            val = (val << 3) + (val << 1) + (c - '0');
            if (val > lim)
                throw newOutOfRangeException("integer number out of range");
        }

        return (short) (negated ? -val : val);
    }

    /**
     * Rejects any value that the next multiplication would push past ten times the limit, then
     * detects the last one-digit overflow through the sign. With val 214748364, a final '7' gives
     * 2147483647, which fits. A final '8' wraps to Integer.MIN_VALUE, accepted only for a negative
     * number with no digits after it and returned as is because negation would wrap. A final '9'
     * wraps to another negative value and is rejected.
     */
    private static int parseInt(CharacterIterator adapter)
            throws GDROutOfRangeException
    {
        char c = adapter.current();

        boolean negated = (c == '-');
        if (negated)
            c = adapter.next();

        int lim1 = (Integer.MAX_VALUE / 10);
        int val = (c - '0');
        while ((c = adapter.next()) != CharacterIterator.DONE)
        {
            if (val > lim1) // NOTE: '>=' fails when MAX_VALUE is 7.
                throw newOutOfRangeException("integer number out of range");

            val = (val << 3) + (val << 1) + (c - '0');
            if (val < 0) // check against upper limit after updating value
            {
                if (!negated || val != Integer.MIN_VALUE || adapter.next() != CharacterIterator.DONE)
                    throw newOutOfRangeException("integer number out of range");

                return val;
            }
        }

        return (negated ? -val : val);
    }

    /**
     * Uses the same scheme as parseInt with long limits; '-9223372036854775808' wraps to
     * Long.MIN_VALUE on its last digit and is returned directly.
     */
    private static long parseLong(CharacterIterator adapter)
            throws GDROutOfRangeException
    {
        char c = adapter.current();

        boolean negated = (c == '-');
        if (negated)
            c = adapter.next();

        long lim1 = (Long.MAX_VALUE / 10);
        long val = (c - '0');
        while ((c = adapter.next()) != CharacterIterator.DONE)
        {
            if (val > lim1)
                throw newOutOfRangeException("integer number out of range");

            val = (val << 3) + (val << 1) + (c - '0');
            if (val < 0) // check against upper limit after updating value
            {
                if (!negated || val != Long.MIN_VALUE || adapter.next() != CharacterIterator.DONE)
                    throw newOutOfRangeException("integer number out of range");

                return val;
            }
        }

        return (negated ? -val : val);
    }

    /**
     * Builds a big-endian magnitude in bytes: for each digit, every byte from the least
     * significant end is multiplied by ten, the carry is added, and the bits above 8 carry on. The
     * array starts at 8 bytes and doubles whenever a carry leaves the top byte. A leading '0' can
     * only be the whole token, because parseNumber forbids digits after it and this path has no
     * fraction, so zero returns early, also for '-0'.
     */
    private static BigInteger parseBigInteger(CharacterIterator adapter)
    {
        char c = adapter.current();

        int signum;
        if (c != '-')
        {
            signum = 1;
        }
        else
        {
            signum = -1;
            c = adapter.next();
        }

        if (c == '0')
            return BigInteger.ZERO;

        // val[0] = msb
        byte[] val = new byte[(1 << 3)];
        val[val.length - 1] = (byte) (c - '0');

        while ((c = adapter.next()) != CharacterIterator.DONE)
        {
            int carry = (c - '0');

            for (int i = (val.length - 1); i >= 0; --i)
            {
                int digit = val[i] & 0xFF;
                digit = (digit << 3) + (digit << 1) + carry;

                val[i] = (byte) digit;
                carry = (digit >>> 8);
            }

            if (carry != 0)
            {
                // Keep the value in the low-order half and put the carry just above it.
                int len = val.length;
                byte[] grown = new byte[(len << 1)];
                System.arraycopy(val, 0, grown, len, len);
                val = grown;

                // For example, 8 bytes grow to 16: the old bytes move to indexes 8 to 15 and the
                // carry goes to index 7.
                val[len - 1] = (byte) carry;
            }
        }

        // Leading zero bytes do not change the magnitude, and the sign is passed separately.
        return new BigInteger(signum, val);
    }

    /**
     * Any NumberFormatException is reported as a limit-exceeded error that carries the token text.
     */
    private static float parseFloat(final String chars)
            throws GDRLimitExceededException
    {
        float result;
        try
        {
            result = Float.parseFloat(chars);
        }
        catch (NumberFormatException e)
        {
            throw newLimitExceededException("cannot convert '%s' to float (%s)", chars, e.getMessage());
        }
        return result;
    }

    private static double parseDouble(final String chars)
            throws GDRLimitExceededException
    {
        double result;
        try
        {
            result = Double.parseDouble(chars);
        }
        catch (NumberFormatException e)
        {
            throw newLimitExceededException("cannot convert '%s' to double (%s)", chars, e.getMessage());
        }
        return result;
    }

    /**
     * Parse failures from the decimal parser become limit-exceeded errors with its message.
     */
    private static Decimal64 parseDecimal64(final CharacterIterator adapter)
            throws GDRLimitExceededException
    {
        Decimal64 result;
        try
        {
            result = Decimal64.parse(adapter);
        }
        catch (ParseException e)
        {
            throw newLimitExceededException("cannot convert to decimal64 (%s)", e.getMessage());
        }
        return result;
    }

    private static Decimal128 parseDecimal128(final CharacterIterator adapter)
            throws GDRLimitExceededException
    {
        Decimal128 result;
        try
        {
            result = Decimal128.parse(adapter);
        }
        catch (ParseException e)
        {
            throw newLimitExceededException("cannot convert to decimal128 (%s)", e.getMessage());
        }
        return result;
    }

    /**
     * Any NumberFormatException from the buffer's own conversion becomes a limit-exceeded error.
     */
    private static BigDecimal parseBigDecimal(TokenBuffer chars)
            throws GDRLimitExceededException
    {
        BigDecimal result;
        try
        {
            result = chars.toBigDecimal();
        }
        catch (NumberFormatException e)
        {
            throw newLimitExceededException("cannot convert '%s' to double", chars);
        }
        return result;
    }

    /**
     * Only the four whitespace characters JSON defines count; others, such as form feed, stop
     * whitespace skipping and are then rejected as the start of a value.
     */
    private static boolean isWhitespace(char c)
    {
        return (c == ' ' || c == '\t' || c == '\n' || c == '\r');
    }

    /**
     * These factories only build the exception; the caller throws it.
     */
    private static GDRInvalidDataException newInvalidDataException(String fmt, Object... args)
    {
        return new GDRInvalidDataException(fmt, args);
    }

    private static GDRDataMismatchException newDataMismatchException(String fmt, Object... args)
    {
        return new GDRDataMismatchException(fmt, args);
    }

    private static GDRNoMoreElementsException newNoMoreElementsException(String fmt, Object... args)
    {
        return new GDRNoMoreElementsException(fmt, args);
    }

    private static GDROutOfRangeException newOutOfRangeException(String fmt, Object... args)
    {
        return new GDROutOfRangeException(fmt, args);
    }

    private static GDRLimitExceededException newLimitExceededException(String fmt, Object... args)
    {
        return new GDRLimitExceededException(fmt, args);
    }

    /**
     * Supplies character buffers, either for a whole text or record by record, and reports whether
     * it marks records.
     */
    private final TextSource m_source;
    /**
     * Decides how top-level values are grouped: a single value, a sequence of values, or one array
     * of values.
     */
    private JSONRecordFormat m_recordFormat;

    /**
     * The live buffer last obtained from the source; m_sourcePos0 is where its unconsumed data
     * begins, and replay resumes there after the copied buffers.
     */
    private CharBuffer m_sourceBuffer;
    private int m_sourcePos0;

    /**
     * The chain of data copied for a mark: first and last ends for appending, and current for the
     * buffer being replayed, or null while the live buffer is read.
     */
    private InputBuffer m_firstInpBuf;
    private InputBuffer m_lastInpBuf;
    private InputBuffer m_currentInpBuf;

    /**
     * The buffer being read, either m_sourceBuffer or a wrap of the current input buffer; while
     * data remains, its position is one past m_curr.
     */
    private CharBuffer m_buffer;

    /**
     * The lookahead character; it holds the end-of-data sentinel before beginDecoding and after
     * the input is exhausted.
     */
    private char m_curr = '\uffff';
    /**
     * True until beginDecoding reads the first character, and again once the input is exhausted.
     */
    private boolean m_eod = true;
    /**
     * The separator that must precede the next item: '\0' for none, ',' between items, ':' after a
     * key, or '[' for the opening bracket of an Array record.
     */
    private char m_expDelim;

    /**
     * Reused for every parsed token, so its content is valid only until the next parse.
     */
    private final TokenBuffer m_tokenBuffer;

    /**
     * Single-slot caches for a released mark and a released input buffer.
     */
    private JSONMark m_unusedMark;
    private InputBuffer m_unusedInpBuf;

    /**
     * The initial token buffer capacity of 64 characters.
     */
    private static final int MIN_TOKEN_BUF_SIZE = (1 << 6);

    /**
     * Bytes decoded per base64 segment in decodeBytes; 33 bytes take 44 characters.
     */
    private static final int BASE64_CHUNK_SIZE = 33;
    /**
     * The upper bound for the decodeBytes array capacity, also used when doubling overflows.
     */
    private static final int MAX_BASE64_SIZE = 0x7FFFFFFE;
}
