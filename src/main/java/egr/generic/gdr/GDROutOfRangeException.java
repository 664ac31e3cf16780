package egr.generic.gdr;

/**
 * This {@link GDRException} is thrown when a numeric value is out of range for the target data type.
 */
public class GDROutOfRangeException extends GDRDataMismatchException {

    /**
     * Subclassing GDRDataMismatchException lets any handler of data mismatches also catch range
     * failures.
     */
    private static final long serialVersionUID = -1931067307854580288L;


    /**
     * Instantiates a new instance with the provided {@link #getMessage() message}.
     * 
     * @param message the exception message.
     * @param messageArguments the exception message arguments.
     */
    public GDROutOfRangeException(String message, Object... messageArguments) {
        super(message, messageArguments);
    }

}
