/*
 * Licensing exception that extends LicenseManagementException directly. Its constructors add no
 * state and forward their arguments unchanged.
 */
package egr.eai.fw.licensing;

public class LicenseTemplateDirectoryException extends LicenseManagementException {
	//======================================================================
	// Constructor Defintions
	//======================================================================
	public LicenseTemplateDirectoryException(String message) {
		super(message);
	}
	
	public LicenseTemplateDirectoryException(String format, Object... args) {
		super(format, args);
	}
	
	/**
	 * The cause comes first, ahead of the message.
	 */
	public LicenseTemplateDirectoryException(Throwable ex, String message) {
		super(ex, message);
	}
	
	public LicenseTemplateDirectoryException(Throwable ex, String format, Object... args) {
		super(ex, format, args);
	}

	//======================================================================
	// Serialization Utilities
	//======================================================================
	private static final long serialVersionUID = -2689337280627936954L;
}
