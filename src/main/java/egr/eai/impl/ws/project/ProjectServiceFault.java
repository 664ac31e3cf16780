package egr.eai.impl.ws.project;

import egr.eai.ws.WebServiceFault;

/**
 * An exception signalling a project service failure condition.
 */
public class ProjectServiceFault extends WebServiceFault {
	private static final long serialVersionUID = 8912480758434909571L;

	/**
	 * Constructs a new instance.
	 * @param message message string
	 * @param args message arguments
	 */
	public ProjectServiceFault(String message, Object... args) {
		// Message and arguments are passed unchanged to WebServiceFault, which handles any
		// formatting.
		super(message, args);
	}

	/**
	 * Constructs a new instance with a given cause.
	 * @param cause cause exception
	 * @param message message string
	 * @param args message arguments
	 */
	public ProjectServiceFault(Throwable cause, String message, Object... args) {
		// The cause is kept so the underlying failure stays attached to the fault.
		super(cause, message, args);
	}
}
