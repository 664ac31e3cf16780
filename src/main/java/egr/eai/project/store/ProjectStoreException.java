/*
 * Abstract base of the project store exceptions, built on EAIException; its four constructors pass
 * message, optional extra arguments and cause straight to the superclass.
 */
package egr.eai.project.store;

import egr.eai.exceptions.EAIException;

public abstract class ProjectStoreException extends EAIException {
    public ProjectStoreException(String msg) {super(msg);}

    public ProjectStoreException(String msg, Object...args) {super(msg, args);}

    public ProjectStoreException(Throwable cause, String msg) {super(cause, msg);}

    public ProjectStoreException(Throwable cause, String msg, Object...args) {super(cause, msg, args);}

    private static final long serialVersionUID = -2619659318147353947L;
}
