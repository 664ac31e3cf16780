/*
 * Final PackageGroupException subtype; the constructors taking a Throwable let a lower-level
 * exception be kept as the cause while adding a message.
 */
package egr.eai.dsr;

/**
 * Exception class reporting package group I/O failures.
 */
public final class PackageGroupIOException extends PackageGroupException
{

	public PackageGroupIOException(String m) {super(m);}

	public PackageGroupIOException(String m, Object... v) {super(m,v);}

	public PackageGroupIOException(Throwable x, String m) {super(x,m);}

	public PackageGroupIOException(Throwable x, String m, Object... v)
	{
		super(x,m,v);
	}

	private static final long serialVersionUID = -1517876622631065742L;

}
