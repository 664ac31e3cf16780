/*
 * Non-final PackageProfileException subtype; the constructors taking a Throwable keep a
 * lower-level exception as the cause next to the message.
 */
package egr.eai.dsr;

/**
 * Exception class reporting I/O errors accessing package profile files.
 */
public class PackageProfileIOException extends PackageProfileException
{

	public PackageProfileIOException(String m) {super(m);}

	public PackageProfileIOException(String m, Object... v) {super(m,v);}

	public PackageProfileIOException(Throwable x, String m) {super(x,m);}

	public PackageProfileIOException(Throwable x, String m, Object... v)
	{
		super(x,m,v);
	}

	private static final long serialVersionUID = -1108674934655901607L;

}
