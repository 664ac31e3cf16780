/*
 * Non-final PackageGroupException subtype; its four constructors forward a message or a format
 * with arguments, each optionally with a cause, unchanged to the base class.
 */
package egr.eai.dsr;

public class NoPackageGroupManagerException extends PackageGroupException
{

	public NoPackageGroupManagerException(String m) {super(m);}

	public NoPackageGroupManagerException(String m, Object... v) {super(m,v);}

	public NoPackageGroupManagerException(Throwable x, String m) {super(x,m);}

	public NoPackageGroupManagerException(Throwable x, String m, Object... v)
	{
		super(x,m,v);
	}

	private static final long serialVersionUID = -183258676308897409L;
}
