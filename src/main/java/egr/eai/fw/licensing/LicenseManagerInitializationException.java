/*
 * Licensing exception that is the parent of the authentication and identification exceptions.
 * Catching this type handles all three, and its constructors only forward arguments.
 */
package egr.eai.fw.licensing;

public class LicenseManagerInitializationException extends LicenseManagementException {
	//======================================================================
	// Constructor Defintions
	//======================================================================
	public LicenseManagerInitializationException(String message) {
		super(message);
	}
	
	public LicenseManagerInitializationException(String format, Object... args) {
		super(format, args);
	}
	
	/**
	 * The cause is passed on with the message.
	 */
	public LicenseManagerInitializationException(Throwable ex, String message) {
		super(ex, message);
	}
	
	public LicenseManagerInitializationException(Throwable ex, String format, Object... args) {
		super(ex, format, args);
	}
	
	//======================================================================
	// Serialization Utilities
	//======================================================================
	private static final long serialVersionUID = -7382332721134424814L;
}
