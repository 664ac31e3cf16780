/*
 * Final PackageGroupException subtype without extra state; a call with only a message string binds
 * to the single-argument constructor, since Java prefers non-varargs overloads.
 */
package egr.eai.dsr;

/**
 * Exception class reporting package group construction failures.
 */
public final class PackageGroupConstructionException extends PackageGroupException
{

	public PackageGroupConstructionException(String m) {super(m);}

	public PackageGroupConstructionException(String m, Object... v)
	{
		super(m,v);
	}

	public PackageGroupConstructionException(Throwable x, String m)
	{
		super(x,m);
	}

	public PackageGroupConstructionException(Throwable x, String m, Object... v)
	{
		super(x,m,v);
	}

	private static final long serialVersionUID = -2527788469526628308L;

}
