/*
 * Decodes one light emitting object from an OFML object iterator and keeps its fields for reading
 * and checksumming. The decoder expects a list holding, in order, a part name, a position vector,
 * a rotation vector, a shape list, an emitter id, an object name and an optional list of strings;
 * a mismatch surfaces as OFMLObjectIteratorException. A shape is either a circle or a rectangle,
 * each of which formats itself as a bracketed list and writes a tag byte plus its numbers to a
 * checksum.
 */
package egr.eai.product.gldf.info;

import egr.eai.ofml.OFMLObjectIterator;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.eai.types.Vector3;
import egr.epr.Checksum;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Strings;

import java.util.Arrays;
import java.util.List;

/**
 * A light emitting object, decoded from an OFML object list.
 */
public final class LightEmittingObject {

    public interface Shape {

        void format(StringBuilder out);

        void update(Checksum cksum);

        /**
         * Reads a list whose first element names the shape: "circle" is followed by one diameter,
         * "rectangle" by width then height, so ["rectangle", 0.2, 0.1] gives Rectangle(0.2, 0.1).
         * Any other name throws InvalidValue before the closing marker is consumed.
         */
        private static Shape decode(final OFMLObjectIterator iter) throws OFMLObjectIteratorException {
            iter.beginOfList();

            final Shape shape = switch (iter.nextString()) {
                case "circle" -> {
                    final double diameter = iter.nextDouble();
                    yield new Circle(diameter);
                }
                case "rectangle" -> {
                    final double width = iter.nextDouble();
                    final double height = iter.nextDouble();
                    yield new Rectangle(width, height);
                }
                default -> throw new OFMLObjectIteratorException.InvalidValue("shape");
            };

            // The closing list marker is consumed so the caller's iterator continues with the
            // field after the shape.
            iter.endOfList();
            return shape;
        }
    }

    /**
     * Components are named x and y but hold the width and height read by decode; format writes
     * them in that same order.
     */
    public record Rectangle(double x, double y) implements Shape {

        @Override
        public void format(final StringBuilder sb) {
            sb.append("[\"rectangle\", ").append(Strings.gFastDoubleToString(x)).append(", ").
                    append(Strings.gFastDoubleToString(y)).append("]");
        }

        @Override
        public void update(final Checksum cksum) {
            // Tag 0x00 keeps a rectangle's checksum apart from a circle's, which uses 0x01, even
            // when the numbers match.
            cksum.update(0x00);
            cksum.updateDouble(x);
            cksum.updateDouble(y);
        }
    }

    /**
     * @param diameter diameter of the circle
     */
    public record Circle(double diameter) implements Shape {

        @Override
        public void format(final StringBuilder sb) {
            sb.append("[\"circle\", ").append(Strings.gFastDoubleToString(diameter)).append("]");
        }

        @Override
        public void update(final Checksum cksum) {
            cksum.update(0x01);
            cksum.updateDouble(diameter);
        }
    }

    private final String m_leoPartName;
    private final Vector3 m_position;
    private final Vector3 m_rotation;
    private final Shape m_shape;
    private final String m_emitterId;
    private final String m_leoOfmlObj;
    /**
     * Empty when the encoded value was null, so callers can iterate without a null check.
     */
    private final ImmutableList<String> m_lesOfmlObjs;

    /**
     * Fields are read in the exact order they appear in the list; reading them in another order
     * would misread every following value.
     */
    private LightEmittingObject(final OFMLObjectIterator iter) throws OFMLObjectIteratorException {
        iter.beginOfList();

        m_leoPartName = iter.nextString();
        m_position = Vector3.decode(iter);
        m_rotation = Vector3.decode(iter);
        m_shape = Shape.decode(iter);
        m_emitterId = iter.nextString();
        m_leoOfmlObj = iter.nextString();
        m_lesOfmlObjs = decodeOptStringList(iter);

        iter.endOfList();
    }

    public static LightEmittingObject decode(final OFMLObjectIterator iter) throws OFMLObjectIteratorException {
        return new LightEmittingObject(iter);
    }

    /**
     * Returns the part name, the first element of the decoded list.
     */
    public String getEmitterObjectExternalName() {
        return m_leoPartName;
    }

    public Vector3 getPosition() {
        return m_position;
    }

    public Vector3 getRotation() {
        return m_rotation;
    }

    public Shape getShape() {
        return m_shape;
    }

    public String getLEOObjectName() {
        return m_leoOfmlObj;
    }

    public List<String> getLESObjectNames() {
        return m_lesOfmlObjs;
    }

    public String getEmitterId() {
        return m_emitterId;
    }

    public void update(final Checksum cksum) {
        cksum.updateUTF8(m_leoPartName);
        m_position.update(cksum);
        m_rotation.update(cksum);
        m_shape.update(cksum);
        cksum.updateUTF8(m_emitterId);
        cksum.updateUTF8(m_leoOfmlObj);
        cksum.update(m_lesOfmlObjs, (_cksum, _element) -> _cksum.updateUTF8(_element));
    }

    // Utility /////////////////////////////////////////////////

    // A null value decodes to an empty list, otherwise a list of strings is read.
    private static ImmutableList<String> decodeOptStringList(final OFMLObjectIterator iter) throws OFMLObjectIteratorException {
        if (iter.consumeNull()) {
            return Immutable.emptyList();
        }

        // Starts with room for three names and grows to (2n+1) when full, giving capacities 3, 7,
        // 15; four names cause one copy.
        String[] buf = new String[3];
        int cnt = 0;

        iter.beginOfList();
        while (!iter.consumeEndOfList()) {
            final String str = iter.nextString();

            if (buf.length == cnt) {
                buf = Arrays.copyOf(buf, (cnt << 1) | 1);
            }
            buf[cnt++] = str;
        }
        // Only the first cnt slots are filled, and the count is passed so the unused trailing
        // slots are not part of the list.
        return Immutable.wrap(buf, cnt);
    }
}
