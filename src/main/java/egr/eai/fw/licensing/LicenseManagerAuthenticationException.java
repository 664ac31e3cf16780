/*
 * Licensing exception that extends LicenseManagerInitializationException, so handlers for
 * initialization failures also catch it. Each constructor forwards its arguments unchanged to the
 * matching parent constructor.
 */
package egr.eai.fw.licensing;

public class LicenseManagerAuthenticationException extends LicenseManagerInitializationException {
	//======================================================================
	// Constructor Defintions
	//======================================================================
	public LicenseManagerAuthenticationException(String message) {
		super(message);
	}
	
	public LicenseManagerAuthenticationException(String format, Object... args) {
		// Takes the same format-and-arguments pair as every other licensing exception.
		super(format, args);
	}
	
	public LicenseManagerAuthenticationException(Throwable ex, String message) {
		super(ex, message);
	}
	
	public LicenseManagerAuthenticationException(Throwable ex, String format, Object... args) {
		super(ex, format, args);
	}

	//======================================================================
	// Serialization Utilities
	//======================================================================
	private static final long serialVersionUID = -214109622623758112L;
}
