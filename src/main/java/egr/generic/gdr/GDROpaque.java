/*
 * Holds an opaque run of bytes as a ByteBuffer, either wrapping a caller's array or keeping the
 * caller's buffer itself. Length, equality and hash cover only the bytes between the buffer's
 * position and limit.
 */
package egr.generic.gdr;

import egr.generic.NullArgumentException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * GDR representation of an opaque value.
 */
public final class GDROpaque extends GDRValue {
    private GDROpaque(ByteBuffer data) {
        m_data = data;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof GDROpaque thatOpaque) && m_data.equals(thatOpaque.m_data);
    }

    @Override
    public int hashCode() {
        return m_data.hashCode();
    }

    @Override
    public Type getType() {
        return Type.Opaque;
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    @Override
    public GDROpaque asOpaque() {
        return this;
    }

    public int getLength() {
        return m_data.remaining();
    }

    public ByteBuffer getData() {
        // The returned view shares content but has its own position and limit, so reading it
        // leaves m_data's position unchanged; its order is set to big-endian whatever the source's
        // order.
        final ByteBuffer result = m_data.asReadOnlyBuffer();
        result.order(ByteOrder.BIG_ENDIAN);
        return result;
    }

    public static GDROpaque of(byte[] data) {
        return new GDROpaque(ByteBuffer.wrap(data));
    }

    public static GDROpaque of(ByteBuffer data) {
        if (data == null) {
            throw new NullArgumentException("data");
        }

        return new GDROpaque(data);
    }

    @Override
    void encode(GDREncoder encoder) throws GDREncodingException {
        ByteBuffer data = m_data;

        // hasArray is false for read-only and direct buffers; those are copied through a duplicate
        // so m_data's position doesn't move, while heap buffers pass their backing array with an
        // offset of arrayOffset plus position.
        if (data.hasArray()) {
            encoder.encodeBytes(data.array(), data.arrayOffset() + data.position(), data.remaining());
        }
        else {
            final byte[] arr = new byte[data.remaining()];
            data.duplicate().get(arr);
            encoder.encodeBytes(arr);
        }
    }

    private final ByteBuffer m_data;
}
