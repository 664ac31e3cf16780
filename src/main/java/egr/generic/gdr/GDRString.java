package egr.generic.gdr;

import egr.generic.NullArgumentException;

/**
 * Immutable reference to a string value.
 */
public abstract class GDRString extends GDRValue {

    /**
     * The <i>EMPTY</i> string value.
     */
    public static final GDRString EMPTY = new StringValue("");


    /**
     * Instantiates a new string value object.
     */
    /* package */ GDRString() {
    }


    /**
     * Equality is by text only, so a StringValue and a CharSequenceValue holding the same
     * characters are equal; final so no subclass can change this.
     */
    @Override
    public final boolean equals(Object obj) {
        return obj instanceof GDRString
                && this.getString().equals(((GDRString) obj).getString());
    }


    @Override
    public final int hashCode() {
        // Hashes via getString to stay consistent with equals; for a CharSequenceValue this forces
        // and caches the conversion.
        return this.getString().hashCode();
    }


    @Override
    public final Type getType() {
        return Type.String;
    }


    @Override
    public final boolean isString() {
        return true;
    }


    @Override
    public final GDRString asString() {
        return this;
    }


    /**
     * Gets the string value.
     * 
     * @return the string value.
     * @see #getChars()
     */
    public abstract String getString();


    /**
     * Gets the string value as a character sequence.
     * 
     * @return the string value as a character sequence.
     * @see #getString()
     */
    public abstract CharSequence getChars();


    /**
     * Gets a {@code GDRString} with the provided string value.
     * 
     * @param value the string value, which may be {@code ""}.
     * @return a {@code GDRString} with the provided string value.
     * @throws NullArgumentException if {@code value == } {@code null}.
     * @see #of(CharSequence)
     */
    public static GDRString of(String value) {
        if (value == null)
            throw new NullArgumentException("value");
        // A new instance on each call, even for an empty string; it still equals EMPTY.
        return new StringValue(value);
    }


    /**
     * Gets a {@code GDRString} with the provided character sequence.
     * 
     * @param cseq the character sequence, which may be empty.
     * @return a {@code GDRString} with the provided character sequence.
     * @throws NullArgumentException if {@code cseq == } {@code null}.
     * @see #of(String)
     */
    public static GDRString of(CharSequence cseq) {
        if (cseq == null)
            throw new NullArgumentException("value");
        return new CharSequenceValue(cseq);
    }


    @Override
    /* package */ final void encode(GDREncoder encoder) throws GDREncodingException {
        // Encodes from getChars so a CharSequenceValue is written without first converting it to a
        // String.
        encoder.encodeString(this.getChars());
    }


    private static final class StringValue extends GDRString {

        private final String m_value;


        /* package */ StringValue(String value) {
            m_value = value;
        }


        @Override
        public String getString() {
            return m_value;
        }


        @Override
        public CharSequence getChars() {
            return m_value;
        }
    }


    private static final class CharSequenceValue extends GDRString {

        private final CharSequence m_value;
        /**
         * Volatile so other threads see the cached String fully built; concurrent first calls may
         * each convert, and either result may be kept.
         */
        private volatile String m_asString;


        /* package */ CharSequenceValue(CharSequence value) {
            // The sequence is kept as given; getString caches its first conversion, so it should
            // not change after construction.
            m_value = value;
        }


        @Override
        public String getString() {
            // Lazily caches the string conversion of the character sequence.
            String str = m_asString;
            if (str == null) {
                str = m_value.toString();
                m_asString = str;
            }
            return str;
        }


        @Override
        public CharSequence getChars() {
            return m_value;
        }
    }

}
