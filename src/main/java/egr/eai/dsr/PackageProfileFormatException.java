/*
 * Non-final PackageProfileException subtype adding no state; its constructors pass a message or
 * format with arguments, optionally with a cause, to the abstract base.
 */
package egr.eai.dsr;

/**
 * Exception class reporting package profile format violations.
 */
public class PackageProfileFormatException extends PackageProfileException
{

	public PackageProfileFormatException(String m) {super(m);}

	public PackageProfileFormatException(String m, Object... v) {super(m,v);}

	public PackageProfileFormatException(Throwable x, String m) {super(x,m);}

	public PackageProfileFormatException(Throwable x, String m, Object... v)
	{
		super(x,m,v);
	}

	private static final long serialVersionUID = -1482477419028820982L;

}
