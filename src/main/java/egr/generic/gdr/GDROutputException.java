package egr.generic.gdr;

import java.io.IOException;

/**
 * This {@link GDRException} type is thrown on a destination I/O error.
 */
public class GDROutputException extends GDREncodingException {

    private static final long serialVersionUID = 1043278154750721307L;


    /**
     * Instantiates a new exception.
     * 
     * @param ex the {@link IOException} that is the actual cause.
     */
    public GDROutputException(IOException ex) {
        // Delegates so that this constructor also marks the exception not recoverable.
        this(ex, "output stream write error");
    }


    /**
     * Instantiates a new exception, which is not recoverable.
     * 
     * @param ex the {@link IOException} that is the actual cause.
     * @param message the exception message.
     */
    public GDROutputException(IOException ex, String message) {
        super(ex, message);
        // Both constructors end here, so every instance is marked not recoverable.
        setNotRecoverable();
    }


    @Override
    public IOException getCause() {
        // The cast holds because each constructor passes its IOException up as the cause.
        return (IOException) super.getCause();
    }

}
