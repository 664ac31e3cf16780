package egr.generic.gdr;

import egr.generic.gdr.json.JSONDecoder;
import egr.generic.gdr.json.JSONEncoder;

/**
 * A GDR value.
 *
 * <p>A value can be any of the following:</p>
 * <ul>
 * <li>{@link GDRNull}, a <i>null</i> value.</li>
 * <li>{@link GDRBoolean}, a boolean value.</li>
 * <li>{@link GDRNumber}, a numeric value.</li>
 * <li>{@link GDRString}, a string value.</li>
 * <li>{@link GDROpaque}, an opaque value.</li>
 * <li>{@link GDRArray}, an array.</li>
 * <li>{@link GDRMap}, a map.</li>
 * </ul>
 */
public abstract class GDRValue {

    /**
     * {@link GDRValue}'s types.
     */
    public enum Type {

        /** A <i>null</i> value. */
        Null,

        /** A boolean value. */
        Boolean,

        /** A numeric value. */
        Number,

        /** A string value. */
        String,

        /** An opaque value. */
        Opaque,

        /** An array value. */
        Array,

        /** A map value. */
        Map;
    }


    /**
     * Classes outside this package cannot override the package-private encode, so only classes in
     * this package can be concrete values.
     */
    protected GDRValue() {
    }


    /**
     * Abstract so every value type must define content equality together with a matching hashCode.
     */
    @Override
    public abstract boolean equals(Object obj);


    @Override
    public abstract int hashCode();


    /**
     * Gets this value's string representation, as encoded by a {@link JSONEncoder}.
     * 
     * @return the string representation of this value.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // Renders through the JSON encoder into memory, so toString matches what JSONEncoder
        // writes for this value.
        GDREncoder encoder = new JSONEncoder(new StringBuilderSink(sb));
        try {
            // Begin and end bracket the single value, the same sequence parse uses on the decoding
            // side.
            encoder.beginEncoding();
            this.encode(encoder);
            encoder.endEncoding();
        }
        catch (GDREncodingException ex) {
            // Impossible encoding error.
            throw new AssertionError(ex);
        }
        // Read only once endEncoding has returned and the encoding is finished.
        return sb.toString();
    }


    /**
     * Gets this {@code GDRValue}'s type.
     * 
     * @return the type of this {@code GDRValue}.
     */
    public abstract Type getType();


    /**
     * Returns whether this {@code GDRValue} is {@code null}.
     * 
     * @return {@code true} if this {@code GDRValue} is {@code null}; otherwise, returns {@code false}.
     */
    public final boolean isNull() {
        // Identity test: relies on GDRNull.INSTANCE being the only null value; final so no
        // subclass can redefine null.
        return this == GDRNull.INSTANCE;
    }


    /**
     * Returns whether this {@code GDRValue} is a {@link GDRBoolean}.
     * 
     * @return {@code true} if this {@code GDRValue} is a {@link GDRBoolean}; otherwise, returns {@code false}.
     */
    public boolean isBoolean() {
        // The type tests and as-casts default to false and null; each value class overrides only
        // its own pair, as GDRString does.
        return false;
    }


    /**
     * Returns whether this {@code GDRValue} is a {@link GDRNumber}.
     * 
     * @return {@code true} if this {@code GDRValue} is a {@link GDRNumber}; otherwise, returns {@code false}.
     */
    public boolean isNumber() {
        return false;
    }


    /**
     * Returns whether this {@code GDRValue} is a {@link GDRString}.
     * 
     * @return {@code true} if this {@code GDRValue} is a {@link GDRString}; otherwise, returns {@code false}.
     */
    public boolean isString() {
        return false;
    }


    /**
     * Returns whether this {@code GDRValue} is a {@link GDROpaque}.
     * 
     * @return {@code true} if this {@code GDRValue} is a {@link GDROpaque}; otherwise, returns {@code false}.
     */
    public boolean isOpaque() {
        return false;
    }


    /**
     * Returns whether this {@code GDRValue} is a {@link GDRArray} or a {@link GDRMap}.
     * 
     * @return {@code true} if this {@code GDRValue} is a {@link GDRArray} or a {@link GDRMap}; otherwise, returns {@code false}.
     */
    public boolean isComposite() {
        // True only where an overriding subclass says so; arrays and maps must override both this
        // and their own test.
        return false;
    }


    /**
     * Returns whether this {@code GDRValue} is a {@link GDRArray}.
     * 
     * @return {@code true} if this {@code GDRValue} is a {@link GDRArray}; otherwise, returns {@code false}.
     */
    public boolean isArray() {
        return false;
    }


    /**
     * Returns whether this {@code GDRValue} is a {@link GDRMap}.
     * 
     * @return {@code true} if this {@code GDRValue} is a {@link GDRMap}; otherwise, returns {@code false}.
     */
    public boolean isMap() {
        return false;
    }


    /**
     * Returns {@code this} instance as a {@code GDRValue} of the provided type.
     * 
     * @param <T> {@code type}; must be a subtype of {@code GDRValue}.
     * @param type the requested {@code GDRValue} class.
     * @return {@code this} if it is an instance of the provided type; otherwise, returns {@code null}.
     * @throws NullPointerException if {@code type} is {@code null}
     */
    @SuppressWarnings("unchecked")
    public final <T extends GDRValue> T as(Class<T> type) {
        // Returns null rather than throwing on a mismatch; a null type throws NullPointerException
        // from isInstance.
        return type.isInstance(this) ? (T) this : null;
    }


    /**
     * Returns {@code this} instance as a {@link GDRBoolean}.
     * 
     * @return {@code this}, if it is a {@link GDRBoolean}; otherwise, returns {@code null}.
     */
    public GDRBoolean asBoolean() {
        return null;
    }


    /**
     * Returns {@code this} instance as a {@link GDRNumber}.
     * 
     * @return {@code this}, if it is a {@link GDRNumber}; otherwise, returns {@code null}.
     */
    public GDRNumber asNumber() {
        return null;
    }


    /**
     * Returns {@code this} instance as a {@link GDRString}.
     * 
     * @return {@code this}, if it is a {@link GDRString}; otherwise, returns {@code null}.
     */
    public GDRString asString() {
        return null;
    }


    /**
     * Returns {@code this} instance as a {@link GDROpaque}.
     * 
     * @return {@code this}, if it is a {@link GDROpaque}; otherwise, returns {@code null}.
     */
    public GDROpaque asOpaque() {
        return null;
    }


    /**
     * Returns {@code this} instance as a {@link GDRArray}.
     * 
     * @return {@code this}, if it is a {@link GDRArray}; otherwise, returns {@code null}.
     */
    public GDRArray asArray() {
        return null;
    }


    /**
     * Returns {@code this} instance as a {@link GDRMap}.
     * 
     * @return {@code this}, if it is a {@link GDRMap}; otherwise, returns {@code null}.
     */
    public GDRMap asMap() {
        return null;
    }


    /**
     * Parse a {@link GDRValue} from the provided string.
     * 
     * @param str a string, not {@code null}. 
     * @return the {@code GDRValue} instance resulting from parsing the whole provided string.
     * @throws GDRDecodingException if the string cannot be decoded by a {@link JSONDecoder}.
     */
    public static GDRValue parse(String str) throws GDRDecodingException {
        // The whole string is the input; a failure at any step escapes as GDRDecodingException and
        // no partial value is returned.
        GDRDecoder decoder = new JSONDecoder(str);
        decoder.beginDecoding();
        GDRValue result = decoder.decodeGDRValue();
        // Called after the single value is read; the result is returned only if this succeeds.
        decoder.endDecoding(true);
        return result;
    }


    /* package */ abstract void encode(GDREncoder encoder) throws GDREncodingException;

}
