/*
 * Final PackageGroupException subtype carrying no state of its own; constructors pass the message,
 * format arguments and optional cause straight to the base class.
 */
package egr.eai.dsr;

/**
 * Exception class reporting package group conflicts.
 */
public final class PackageGroupConflictException extends PackageGroupException
{

	public PackageGroupConflictException(String m) {super(m);}

	public PackageGroupConflictException(String m, Object... v) {super(m,v);}

	public PackageGroupConflictException(Throwable x, String m) {super(x,m);}

	public PackageGroupConflictException(Throwable x, String m, Object... v)
	{
		super(x,m,v);
	}

	private static final long serialVersionUID = 1119069709819003862L;

}
