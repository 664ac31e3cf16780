/*
 * Non-final PackageGroupException subtype; its constructors forward a message or a format with
 * arguments, each optionally with a cause, to the base class unchanged.
 */
package egr.eai.dsr;

public class PackageGroupNotFoundException extends PackageGroupException
{

	public PackageGroupNotFoundException(String m) {super(m);}

	public PackageGroupNotFoundException(String m, Object... v)
	{
		super(m,v);
	}

	public PackageGroupNotFoundException(Throwable x, String m)
	{
		super(x,m);
	}

	public PackageGroupNotFoundException(Throwable x, String m, Object... v)
	{
		super(x,m,v);
	}

	private static final long serialVersionUID = -8190316669948461067L;
}
