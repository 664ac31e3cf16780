/*
 * Narrows Source's beginDecoding and underflow so they return ByteBuffers, declaring the checked
 * exceptions each may throw while decoding binary input.
 */
package egr.generic.gdr;

import java.nio.ByteBuffer;

public interface BinarySource extends Source {
    @Override
    ByteBuffer beginDecoding() throws GDRInputException, GDREndOfDataException, GDRFragmentationException;

    @Override
    ByteBuffer underflow() throws GDRInputException, GDRRecordAbortedException, GDREndOfDataException, GDRFragmentationException;
}
