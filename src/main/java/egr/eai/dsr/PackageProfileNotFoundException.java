/*
 * Non-final PackageProfileException subtype without fields; a call with just a message binds to
 * the single-argument constructor rather than the varargs one.
 */
package egr.eai.dsr;

/**
 * Exception class reporting missing package profile files.
 */
public class PackageProfileNotFoundException extends PackageProfileException
{

	public PackageProfileNotFoundException(String m) {super(m);}

	public PackageProfileNotFoundException(String m, Object... v)
	{
		super(m,v);
	}

	public PackageProfileNotFoundException(Throwable x, String m)
	{
		super(x,m);
	}

	public PackageProfileNotFoundException(Throwable x, String m, Object... v)
	{
		super(x,m,v);
	}

	private static final long serialVersionUID = -842440568885942970L;
}
