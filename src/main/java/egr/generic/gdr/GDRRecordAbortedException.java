package egr.generic.gdr;

/**
 * This {@link GDRDataSourceException} is thrown on a record abort that is caught while decoding.
 */
public class GDRRecordAbortedException extends GDRDataSourceException {

    private static final long serialVersionUID = -3867053782284647619L;


    /**
     * Instantiates a new record aborted exception.
     */
    public GDRRecordAbortedException() {
        // Fixed message with no cause; nothing else identifies the aborted record.
        super("record aborted");
    }

}
