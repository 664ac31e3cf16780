/*
 * Checked GFException for material definitions that cannot be resolved, as thrown by
 * IMaterialManager.getMaterial. All four constructors pass a message format, optional arguments
 * and an optional cause straight to GFException.
 */
package egr.eai.gf.sg;

import egr.eai.gf.GFException;

/**
 * Indicates problems with material definitions that cannot be resolved otherwise.
 * 
 */
public class MaterialDefinitionException extends GFException {
    private static final long serialVersionUID = 9031017145466652573L;

    public MaterialDefinitionException(String format) {
        super(format);
    } /* MaterialDefinitionException() */

    /**
     * A call with only a format string resolves to the one-argument constructor instead of this
     * one.
     */
    public MaterialDefinitionException(String format, Object... args) {
        super(format, args);
    } /* MaterialDefinitionException() */

    public MaterialDefinitionException(Throwable cause, String format) {
        super(cause, format);
    } /* MaterialDefinitionException() */

    public MaterialDefinitionException(Throwable cause, String format, Object... args) {
        super(cause, format, args);
    } /* MaterialDefinitionException() */

} /* class MaterialDefinitionException */
