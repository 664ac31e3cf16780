/*
 * Abstract base under DataRegistrationException for the profile exceptions; protected constructors
 * mean only subclasses such as the format, I/O and not-found types are instantiated.
 */
package egr.eai.dsr;

/**
 * Abstract base class for package profile exceptions.
 */
public abstract class PackageProfileException extends DataRegistrationException
{

	protected PackageProfileException(String m) {super(m);}

	protected PackageProfileException(String m, Object... v) {super(m,v);}

	protected PackageProfileException(Throwable x, String m) {super(x,m);}

	protected PackageProfileException(Throwable x, String m, Object... v)
	{
		super(x,m,v);
	}
	
	private static final long serialVersionUID = -4779726955759562394L;

}
