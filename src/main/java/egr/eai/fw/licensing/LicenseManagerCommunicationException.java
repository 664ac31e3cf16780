/*
 * Licensing exception that derives directly from LicenseManagementException, outside the
 * initialization branch. Its constructors add nothing and forward their arguments unchanged.
 */
package egr.eai.fw.licensing;

public class LicenseManagerCommunicationException extends LicenseManagementException {
	//======================================================================
	// Constructor Defintions
	//======================================================================
	public LicenseManagerCommunicationException(String message) {
		super(message);
	}
	
	public LicenseManagerCommunicationException(String format, Object... args) {
		super(format, args);
	}
	
	/**
	 * The cause is passed on with the message.
	 */
	public LicenseManagerCommunicationException(Throwable ex, String message) {
		super(ex, message);
	}
	
	public LicenseManagerCommunicationException(Throwable ex, String format, Object... args) {
		super(ex, format, args);
	}

	//======================================================================
	// Serialization Utilities
	//======================================================================
	private static final long serialVersionUID = -2723353575165068021L;
}
