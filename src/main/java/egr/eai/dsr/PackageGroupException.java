/*
 * Abstract base under DataRegistrationException for the package group exceptions; its constructors
 * are protected, so only subclasses are instantiated, and one catch clause handles them all.
 */
package egr.eai.dsr;

/**
 * Abstract base class for package group exceptions.
 */
public abstract class PackageGroupException extends DataRegistrationException
{

	protected PackageGroupException(String m)			  {super(m);}
	protected PackageGroupException(String m, Object... v){super(m,v);}

	protected PackageGroupException(Throwable x, String m) {super(x,m);}

	protected PackageGroupException(Throwable x, String m, Object... v)
	{
		super(x,m,v);
	}

	private static final long serialVersionUID = -5733971379578416006L;

}
