/*
 * Direct DataRegistrationException subtype outside the package group and profile branches;
 * constructors forward a message or format with arguments, optionally with a cause.
 */
package egr.eai.dsr;

public class PackageDependencyException extends DataRegistrationException
{

	public PackageDependencyException(String m) {super(m);}

	public PackageDependencyException(String m, Object... v) {super(m,v);}

	public PackageDependencyException(Throwable x, String m) {super(x,m);}

	public PackageDependencyException(Throwable x, String m, Object... v)
	{
		super(x,m,v);
	}

	private static final long serialVersionUID = -6646465962663861693L;
}
