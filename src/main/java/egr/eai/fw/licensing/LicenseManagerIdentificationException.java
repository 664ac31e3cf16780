/*
 * Licensing exception under LicenseManagerInitializationException, so it is caught wherever
 * initialization failures are. Each constructor forwards its arguments unchanged.
 */
package egr.eai.fw.licensing;

public class LicenseManagerIdentificationException extends LicenseManagerInitializationException {
	//======================================================================
	// Constructor Defintions
	//======================================================================
	public LicenseManagerIdentificationException(String message) {
		super(message);
	}
	
	public LicenseManagerIdentificationException(String format, Object... args) {
		super(format, args);
	}
	
	/**
	 * The cause comes first, ahead of the message.
	 */
	public LicenseManagerIdentificationException(Throwable ex, String message) {
		super(ex, message);
	}
	
	public LicenseManagerIdentificationException(Throwable ex, String format, Object... args) {
		super(ex, format, args);
	}

	//======================================================================
	// Serialization Utilities
	//======================================================================
	private static final long serialVersionUID = -8540458002668249361L;
}
