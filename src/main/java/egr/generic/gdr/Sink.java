package egr.generic.gdr;

import java.nio.Buffer;

/**
 * A {@code Sink} is a destination for encoded {@link GDREncoder} data.
 * 
 * <p>A sink receives encoded data in a {@link Buffer} in 3 steps:</p>
 * <ol>
 * <li>A call to method {@link #beginEncoding()} to get a first {@code Buffer} to encode in.</li>
 * <li>Zero to some calls to method {@link #overflow()} to flush an encoded {@code Buffer} and to get the next
 * {@code Buffer} to encode data in.</li>
 * <li>A call to method {@link #endEncoding()} or {@link #abortEncoding()} to end the encoding.</li>
 * </ol>
 */
public interface Sink {

    /**
     * Returns whether this {@code Sink} supports record marking.
     * 
     * @return whether this {@code Sink} supports record marking.
     * @see #supportsAbortEncoding()
     */
    boolean supportsRecordMarking();


    /**
     * Gets a buffer for a new GDR record to encode data in.
     * 
     * @return a buffer for a new GDR record to encode data in.
     * @throws GDRBufferOverflowException if a buffer couldn't be provided because of a buffer overflow. 
     */
    Buffer beginEncoding() throws GDRBufferOverflowException;


    /**
     * Processes a buffer overflow.
     * 
     * @return the next {@code Buffer} to continue the current {@code GDR} encoding.
     * @throws GDROutputException if a {@code java.io.IOException} is caught on data output.
     * @throws GDRBufferOverflowException if a buffer couldn't be provided because of a buffer overflow.
     */
    Buffer overflow() throws GDROutputException, GDRBufferOverflowException;


    /**
     * Ends a GDR record encoding.
     *
     * @throws GDROutputException if a {@code java.io.IOException} is caught on data output.
     * @see #abortEncoding()
     */
    void endEncoding() throws GDROutputException;


    /**
     * Aborts a GDR record encoding.
     *
     * @throws GDROutputException if a {@code java.io.IOException} is caught on data output.
     * @see #endEncoding()
     */
    void abortEncoding() throws GDROutputException;


    /**
     * Returns whether this {@code Sink} supports being aborted through a call to method {@link #abortEncoding()}.
     * 
     * @return {@code this.}{@link #supportsRecordMarking()} by default.
     */
    default boolean supportsAbortEncoding() {
        // Abort support defaults to record-marking support: a sink that cannot mark records is
        // taken as unable to abort one. Sinks where the two differ override this, and callers
        // should check it before calling abortEncoding.
        return this.supportsRecordMarking();
    }


}
