/*
 * Abstract base for the project exceptions, so callers can catch them all at once; its protected
 * constructors forward the message, format arguments and optional cause to EAIException.
 */
package egr.eai.project;

import egr.eai.exceptions.EAIException;

public abstract class ProjectException extends EAIException {
    private static final long serialVersionUID = 3472358810647551908L;

    protected ProjectException(String msg) {
        super(msg);
    }

    protected ProjectException(String msgFormat, Object... objs) {
        super(msgFormat, objs);
    }

    protected ProjectException(Throwable cause, String msg) {
        super(cause, msg);
    }

    protected ProjectException(Throwable cause, String msgFormat, Object... objs) {
        super(cause, msgFormat, objs);
    }
}
