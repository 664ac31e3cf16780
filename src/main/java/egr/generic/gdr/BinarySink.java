/*
 * Narrows Sink's beginEncoding and overflow so they return ByteBuffers for binary output.
 */
package egr.generic.gdr;

import java.nio.ByteBuffer;

public interface BinarySink extends Sink {
    @Override
    ByteBuffer beginEncoding() throws GDRBufferOverflowException;

    @Override
    ByteBuffer overflow() throws GDROutputException, GDRBufferOverflowException;
}
