package egr.eai.exceptions;

import egr.eai.util.xml.XML;
import egr.generic.Strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

import javax.xml.stream.Location;

/**
 * An exception class for use with the object-file specialized XML visitor API.
 */
public class XMLSchemaException extends EAIException {

    /** Typical . */
    private static final long serialVersionUID = 8150611805878852285L;

    // Must be transient because standard Location impls are not Serializable.

    private final transient Location m_location;

    /**
     * @param location XML location
     * @param msg Message (=reason)
     */
    public XMLSchemaException(final Location location, final String msg) {
        super(msg);
        m_location = location;
    }

    /**
     * @param location XML location
     * @param msg Message format string (=reason)
     * @param args Message format arguments
     */
    public XMLSchemaException(final Location location, final String msg, final Object... args) {
        super(msg, args);
        m_location = location;
    }

    /**
     * @param location XML location
     * @param cause Cause
     * @param msg Message (=reason)
     */
    public XMLSchemaException(final Location location, final Throwable cause, final String msg) {
        super(cause, msg);
        m_location = location;
    }

    /**
     * @param location XML location
     * @param cause Cause
     * @param msg Message format string (=reason)
     * @param args Message format arguments
     */
    public XMLSchemaException(final Location location, final Throwable cause, final String msg,
            final Object... args) {
        super(cause, msg, args);
        m_location = location;
    }

    /**
     * See overridden method in superclass.
     *
     * @return The location string followed by <em>": "</em> and the reason message, or only the reason
     *         message if the location string is empty.
     *
     * @see javax.xml.stream.Location
     * @see #getReason()
     */
    @Override
    public String getMessage() {
        // The location is turned into text on each call, so an instance restored by readObject
        // gets the same prefix; an empty location string yields the bare reason without a dangling
        // ": ".
        final String srcPos = XML.locationToString(m_location);
        final String reason = Strings.gEnsureNonNull(super.getMessage());
        return srcPos.isEmpty() ? reason : srcPos + ": " + reason;
    }

    /**
     * The reason message without the location prefix.
     *
     * @return The reason message
     *
     * @see #getMessage()
     */
    public final String getReason() {
        // Skips the location prefix that getMessage() adds.
        return super.getMessage();
    }

    /**
     * @return The XML location where the error occurred
     */
    public final Location getLocation() {
        return m_location;
    }

    private void writeObject(final ObjectOutputStream oos) throws IOException {
        // Writes the non-transient state first; m_location is transient and is written by hand
        // below, and readObject must read in exactly this order.
        oos.defaultWriteObject();
        final Location loc = m_location;
        if (loc == null) {
            // A false flag stands for a null location, and readObject then leaves m_location null.
            oos.writeBoolean(false);
        } else {
            oos.writeBoolean(true);
            // Only these five values are kept, not the Location object itself; their order must
            // match the LocationData constructor.
            oos.writeInt(loc.getLineNumber());
            oos.writeInt(loc.getColumnNumber());
            oos.writeInt(loc.getCharacterOffset());
            oos.writeObject(loc.getPublicId());
            oos.writeObject(loc.getSystemId());
        }
    }

    private void readObject(final ObjectInputStream ois) //
            throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        if (ois.readBoolean()) {
            // m_location is final and cannot be assigned here directly, so it is set by
            // reflection; the restored value is a LocationData snapshot, not the original Location
            // type.
            LocationField.set(this, new LocationData(ois));
        }
    }

    /**
     * Nested holder, so the reflective field lookup runs once, on the first deserialization, and
     * never for instances that are only constructed.
     */
    private static final class LocationField {

        private static final Field s_field = init();

        static void set(final XMLSchemaException obj, final Location loc) {
            try {
                s_field.set(obj, loc);
            } catch (IllegalAccessException e) {
                // setAccessible(true) was applied in init(), so this access failure is treated as
                // impossible.
                throw new AssertionError(e);
            }
        }

        private static Field init() {
            try {
                // This literal must follow any rename of m_location, or class initialization of
                // the holder fails with AssertionError.
                final Field field = XMLSchemaException.class.getDeclaredField("m_location");
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Location snapshot rebuilt from the stream and read-only after construction.
     */
    private static final class LocationData implements Location {

        private final int m_lineNumber;
        private final int m_columnNumber;
        private final int m_characterOffset;
        private final String m_publicId;
        private final String m_systemId;

        LocationData(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
            m_lineNumber = ois.readInt();
            m_columnNumber = ois.readInt();
            m_characterOffset = ois.readInt();
            // The ids were written with writeObject and may come back null.
            m_publicId = (String) ois.readObject();
            m_systemId = (String) ois.readObject();
        }

        @Override
        public int getLineNumber() {
            return m_lineNumber;
        }

        @Override
        public int getColumnNumber() {
            return m_columnNumber;
        }

        @Override
        public int getCharacterOffset() {
            return m_characterOffset;
        }

        @Override
        public String getPublicId() {
            return m_publicId;
        }

        @Override
        public String getSystemId() {
            return m_systemId;
        }

        @Override
        public String toString() {
            return "Line number = " + getLineNumber() //
                    + "\nColumn number = " + getColumnNumber() //
                    + "\nSystem Id = " + getSystemId() //
                    + "\nPublic Id = " + getPublicId() //
                    + "\nCharacterOffset = " + getCharacterOffset() //
                    + "\n";
        }
    }
}
