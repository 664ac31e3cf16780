/*
 * Passes the inherited NO_DONGLE_HID code and the given dongle name to the base exception.
 */
package egr.epr;

public class NoDongleHostIdException extends EPRException {

    public NoDongleHostIdException(String dongleName) {
        super(NO_DONGLE_HID, dongleName);
    }

    private static final long serialVersionUID = -1106655144089663939L;

}
