package egr.generic.gdr;

import java.nio.CharBuffer;

/**
 * A {@link Source} of data decoded from character {@link CharBuffer}s.
 */
public interface TextSource extends Source {

    /**
     * Narrows the return types to CharBuffer; the declared exceptions are the same as in Source.
     */
    @Override
    CharBuffer beginDecoding() throws GDRInputException, GDREndOfDataException, GDRFragmentationException;

    @Override
    CharBuffer underflow() throws GDRInputException, GDRRecordAbortedException, GDREndOfDataException, GDRFragmentationException;

}
