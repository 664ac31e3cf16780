/*
 * Abstract root of the licensing exceptions. It adds no state and passes each constructor's
 * arguments on to FrameworkException unchanged, so the subclasses differ only in type and can all
 * be caught here.
 */
package egr.eai.fw.licensing;

import egr.eai.fw.FrameworkException;

///////////////////////////////////////////////////////////////////////////////
/** Base class for all licensing related exceptions
 *
 */
public
abstract class LicenseManagementException extends FrameworkException {
	//======================================================================
	// Constructor Defintions
	//======================================================================
	public LicenseManagementException(String message) {
		super(message);
	}
	
	public LicenseManagementException(String format, Object... args) {
		// The format and its arguments are passed on as a pair; FrameworkException decides how
		// they make up the message.
		super(format, args);
	}
	
	public LicenseManagementException(Throwable ex, String message) {
		// The cause comes first, ahead of the message.
		super(ex, message);
	}
	
	public LicenseManagementException(Throwable ex, String format, Object... args) {
		super(ex, format, args);
	}
	
	//======================================================================
	// Serialization Utilities
	//======================================================================
	private static final long serialVersionUID = -175524978103863719L;
}
