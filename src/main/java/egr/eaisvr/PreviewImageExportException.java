/*
 * Gives preview image export failures their own EAIException subtype, built from a plain message
 * or from a format string with arguments.
 */
package egr.eaisvr;

import egr.eai.exceptions.EAIException;

class PreviewImageExportException extends EAIException {

    private static final long serialVersionUID = 4009637166307012468L;

    PreviewImageExportException (String msg) {
        super(msg);
    }

    PreviewImageExportException (String fmt, Object... args) {
        super(fmt, args);
    }

}
