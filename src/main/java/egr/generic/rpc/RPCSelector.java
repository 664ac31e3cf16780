package egr.generic.rpc;

import egr.generic.NullArgumentException;
import egr.generic.gdr.GDRDataMismatchException;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gidl.Util;

import java.util.UUID;

/**
 * The superclass of all selectors. Selectors identify
 * the remote program and method the caller wants to call.
 */
public class RPCSelector {

    /** Program name (text selectors). */
    private final String    m_progName;

    /** Function name (text selectors). */
    private final String    m_methodName;

    /** Program ID (binary selectors). */
    private final UUID      m_progId;

    /** Function ID (binary selectors). */
    private final int       m_methodId;

    /**
     * Creates a new binary/text selector.
     *
     * @param   progName            Program name.
     * @param   methodName          Method name.
     * @param   progId              Program ID.
     * @param   methodId            Method ID.
     */
    public RPCSelector(String progName, String methodName, UUID progId, int methodId) {

        // This public constructor carries both text and binary data, so the result can be encoded
        // in either mode.
        if (progName == null) {
            throw new NullArgumentException("progName");
        }
        if (methodName == null) {
            throw new NullArgumentException("methodName");
        }
        if (progId == null) {
            throw new NullArgumentException("progId");
        }

        if (!Util.isValidProgramName(progName)) {
            throw new IllegalArgumentException("progName: not a valid program name");
        } else if (!Util.isIdentifier(methodName)) {
            throw new IllegalArgumentException("methodName: not a valid method name");
        } else if (egr.generic.Util.gIsNilUUID(progId)) {
            throw new IllegalArgumentException("progId: program ID must not be NIL");
        } else if (methodId <= 0) {
            throw new IllegalArgumentException("methodId: method ID must be greater than zero");
        }

        m_progName = progName;
        m_methodName = methodName;
        m_progId = progId;
        m_methodId = methodId;
    }

    /**
     * Creates a new text-only selector.
     *
     * @param   progName            Program name.
     * @param   methodName          Function name.
     */
    private RPCSelector(String progName, String methodName) {
        // No validation happens here; only decode() reaches this constructor, through
        // TextSelector, after checking the values.
        m_progName = progName;
        m_methodName = methodName;
        m_progId = null;
        m_methodId = 0;
    }

    /**
     * Creates a new binary-only selector.
     *
     * @param   progId              Program ID.
     * @param   methodId            Function ID.
     */
    private RPCSelector(UUID progId, int methodId) {
        m_progName = null;
        m_methodName = null;
        m_progId = progId;
        m_methodId = methodId;
    }

    /**
     * Checks if this selector has a program ID and a function ID.
     *
     * @return  <i>Yes</i> if this selector has a program ID and a function ID,
     *          or <i>no</i> if this selector only has text information.
     */
    public final boolean isBinarySelector() {
        // The binary form is detected by the program ID alone. Text-only selectors have a null ID
        // and method ID 0.
        return m_progId != null;
    }

    /**
     * Returns the program name, if any.
     *
     * @return  The program name, a non-<tt>null</tt> string.
     * @exception IllegalStateException
     *                              This selector does not contain
     *                              a program name.
     */
    public final String getProgramName() {
        // A binary-only selector from decode() has no names, so this throws instead of returning
        // null.
        if (m_progName == null) {
            throw new IllegalStateException("selector has no program name");
        }
        return m_progName;
    }

    /**
     * Returns the function name, if any.
     *
     * @return  The function name, a non-<tt>null</tt> string.
     * @exception IllegalStateException
     *                              This selector does not contain
     *                              a function name.
     */
    public final String getMethodName() {
        if (m_methodName == null) {
            throw new IllegalStateException("selector has no method name");
        }
        return m_methodName;
    }

    /**
     * Returns the program ID, if any.
     *
     * @return  The program ID, a non-<tt>null</tt> value.
     * @exception IllegalStateException
     *                              This selector does not contain
     *                              a program ID.
     */
    public final UUID getProgramId() {
        if (!isBinarySelector()) {
            throw new IllegalStateException("selector has no program ID");
        }
        return m_progId;
    }

    /**
     * Returns the function ID, if any.
     *
     * @return  The function ID, a positive number.
     * @exception IllegalStateException
     *                              This selector does not contain
     *                              a function ID.
     */
    public final int getMethodId() {
        if (!isBinarySelector()) {
            throw new IllegalStateException("selector has no method ID");
        }
        return m_methodId;
    }

    /**
     * Encodes this selector.
     *
     * @param   enc                 Encoder.
     * @exception GDREncodingException
     *                              failed to encode the selector.
     */
    public void encode(GDREncoder enc) throws GDREncodingException {

        // The base class picks the form from the encoder mode. The decoded subclasses override
        // this and refuse the mode they lack data for.
        if (enc.isBinaryEncoding()) {
            encodeBinary(enc);
        } else {
            encodeText(enc);
        }
    }

    /**
     * Creates a new selector from a decoder.
     *
     * @param   dec                 Decoder.
     * @return  The selector, which is either a text selector
     *          or a binary selector, depending on whether
     *          the decoder is in binary or in text mode.
     * @exception GDRDecodingException
     *                              failed to decode selector data.
     */
    public static RPCSelector decode(GDRDecoder dec) throws GDRDecodingException {

        RPCSelector sel;
        if (dec.isBinaryEncoding()) {
            // The order, UUID then method ID, must match encodeBinary().
            UUID progId = dec.decodeUUID();
            int methId = dec.decodeInt();
            // Invalid wire data is reported as a data mismatch, with the same rules the public
            // constructor enforces.
            if (egr.generic.Util.gIsNilUUID(progId) || methId <= 0) {
                throw new GDRDataMismatchException("invalid RPC selector");
            }
            sel = new BinarySelector(progId, methId);

        } else {
            // The order, program name then method name, must match encodeText().
            String progName = dec.decodeString();
            String methodName = dec.decodeString();
            if (!Util.isValidProgramName(progName) || !Util.isIdentifier(methodName)) {
                throw new GDRDataMismatchException("invalid RPC selector");
            }
            sel = new TextSelector(progName, methodName);
        }
        return sel;
    }

    /**
     * Encodes this selector in a binary way.
     *
     * @param   enc                 The encoder.
     * @exception GDREncodingException
     *                              failed to encode the selector.
     */
    protected final void encodeBinary(GDREncoder enc) throws GDREncodingException {
        enc.encodeUUID(m_progId);
        enc.encodeInteger(m_methodId);
    }

    /**
     * Encodes this selector in a textual way.
     *
     * @param   enc                 The encoder.
     * @exception GDREncodingException
     *                              failed to encode the selector.
     */
    protected final void encodeText(GDREncoder enc) throws GDREncodingException {
        enc.encodeString(m_progName);
        enc.encodeString(m_methodName);
    }

    /**
     * A selector that supports textual encoding only.
     */
    private static final class TextSelector
            extends RPCSelector {

        /**
         * Creates a new selector.
         *
         * @param   progName        Program name.
         * @param   methodName      Function name.
         */
        TextSelector(String progName, String methodName) {
            super(progName, methodName);
        }

        /**
         * Encodes this selector.
         *
         * @param   enc             The encoder.
         * @exception GDREncodingException
         *                      failed to encode the selector.
         */
        @Override
        public void encode(GDREncoder enc) throws GDREncodingException {

            if (enc.isBinaryEncoding()) {
                // A decoded text selector has no IDs. Encoding it in binary mode is a usage error,
                // not a data error.
                throw new IllegalStateException("cannot binary encode text-only selector");
            }
            super.encodeText(enc);
        }
    }

    /**
     * A selector that supports binary encoding only.
     */
    private static final class BinarySelector
            extends RPCSelector {

        /**
         * Creates a new selector.
         *
         * @param   progId      Program ID.
         * @param   methodId    Function ID.
         */
        BinarySelector(UUID progId, int methodId) {
            super(progId, methodId);
        }

        /**
         * Encodes this selector.
         *
         * @param   enc             The encoder.
         * @exception GDREncodingException
         *                      failed to encode the selector.
         */
        @Override
        public void encode(GDREncoder enc) throws GDREncodingException {

            // A decoded binary selector has no names, so text encoding is refused as a usage
            // error.
            if (!enc.isBinaryEncoding()) {
                throw new IllegalStateException("cannot text encode binary-only selector");
            }
            super.encodeBinary(enc);
        }
    }
}
