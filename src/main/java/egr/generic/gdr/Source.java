package egr.generic.gdr;

import java.nio.Buffer;

/**
 * A {@code Source} is a GDR record provider.
 * 
 * <p>A source provides data to a {@link GDRDecoder} {@link Buffer} in 3 steps:</p>
 * <ol>
 * <li>A call to method {@link #beginDecoding()} to get a first {@code Buffer} to decode from.</li>
 * <li>Zero to some calls to method {@link #underflow()} to get the next {@code Buffer} to decode data from.</li>
 * <li>A call to method {@link #endDecoding()} or {@link #abortDecoding()} to end the decoding.</li>
 * </ol>
 */
public interface Source {

    /**
     * Returns whether this {@code Source} supports record marking.
     * 
     * @return whether this {@code Source} supports record marking.
     */
    boolean supportsRecordMarking();


    /**
     * Gets a buffer for a new GDR record to decode data from.
     * 
     * @return the buffer for a new GDR record to decode data from.
     * @throws GDRInputException if a {@code java.io.IOException} is caught on data input.
     * @throws GDREndOfDataException if there is no more data available to decode.
     * @throws GDRFragmentationException on a fragmentation error.
     */
    Buffer beginDecoding() throws GDRInputException, GDREndOfDataException, GDRFragmentationException;


    /**
     * Processes a buffer underflow.
     * 
     * @return the next {@code Buffer} to continue decoding for the current GDR record.
     * @throws GDRInputException if a {@code java.io.IOException} is caught on data input.
     * @throws GDRRecordAbortedException if the GDR record being decoded is marked as <i>aborted</i>. 
     * @throws GDREndOfDataException if there is no more data available to decode.
     * @throws GDRFragmentationException on a fragmentation error.
     */
    Buffer underflow() throws GDRInputException, GDRRecordAbortedException, GDREndOfDataException, GDRFragmentationException;


    /**
     * Ends a {@code GDR} record decoding.
     *
     * @throws GDRInputException if a {@code java.io.IOException} is caught on data input.
     * @throws GDRRecordAbortedException if the GDR record being decoded is marked as <i>aborted</i>. 
     * @throws GDREndOfDataException if there is no more data available to decode.
     * @throws GDRFragmentationException on a fragmentation error.
     */
    void endDecoding() throws GDRInputException, GDRRecordAbortedException, GDREndOfDataException, GDRFragmentationException;


    /**
     * Aborts a {@code GDR} record decoding; calls {@link #endDecoding()} by default.
     *
     * @throws GDRInputException if a {@code java.io.IOException} is caught on data input.
     * @throws GDRRecordAbortedException if the GDR record being decoded is marked as <i>aborted</i>. 
     * @throws GDREndOfDataException if there is no more data available to decode.
     * @throws GDRFragmentationException on a fragmentation error.
     */
    default void abortDecoding() throws GDRInputException, GDRRecordAbortedException, GDREndOfDataException, GDRFragmentationException {
        // By default aborting is a plain end, so a source without its own abort logic finishes the
        // record the same way as after a full decode. Because it is endDecoding, the same
        // exceptions can arise here, including a record aborted or an end-of-data condition.
        this.endDecoding();
    }

}
