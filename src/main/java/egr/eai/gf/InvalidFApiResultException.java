/*
 * Builds the exception for a bad result from a named native function. Both constructors build the
 * message the same way: it names the function and a shortened text form of the result, with an
 * optional cause.
 */
package egr.eai.gf;

import egr.eai.ofml.InvalidResultException;

import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Objects;

/**
 * Indicates an error that was reported by a native procedure.
 * 
 */
public class InvalidFApiResultException extends InvalidResultException {
    private static final long serialVersionUID = -7457461374939715857L;

    public InvalidFApiResultException(String function, Object result) {
        super(formatMessage(function, result));
    } /* InvalidFApiResultException() */
    
    public InvalidFApiResultException(Throwable cause, String function, Object result) {
        super(cause, formatMessage(function, result));
    } /* InvalidFApiResultException() */

    private static String formatMessage(String function, Object result) {
        // Objects.toString turns a null result into "null" before it is cropped.
        String r = crop(Objects.toString(result));
        try {
            return String.format(Locale.ROOT, "invalid result from %s: %s", function, r);
        } catch (IllegalFormatException ex) {
            return r;
        } /* try */
    } /* formatMessage() */
    
    /**
     * Caps the text at 40 characters. For example, a 50-character string keeps its first 37 and
     * gains "...", 40 in all; strings of 40 or fewer pass unchanged.
     */
    private static String crop(String msg) {
        if (msg.length() <= 40)
            return msg;
        else
            return msg.substring(0, 37) + "...";
    } /* crop() */
    
} /* InvalidFApiResultException */
