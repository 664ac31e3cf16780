package egr.generic.gdr;

import java.nio.CharBuffer;

/**
 * A {@link Sink} for data encoded into character {@link CharBuffer}s.
 */
public interface TextSink extends Sink {

    /**
     * Narrows the return type to CharBuffer and drops the overflow exception for beginning a
     * record.
     */
    @Override
    CharBuffer beginEncoding();

    @Override
    CharBuffer overflow() throws GDROutputException, GDRBufferOverflowException;

}
