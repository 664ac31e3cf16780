/*
 * Final PackageGroupException subtype with no fields of its own; each constructor forwards its
 * message or format, arguments and optional cause to the base unchanged.
 */
package egr.eai.dsr;

/**
 * Exception class reporting package group loading failures.
 */
public final class PackageGroupLoadingException extends PackageGroupException
{

	public PackageGroupLoadingException(String m) {super(m);}

	public PackageGroupLoadingException(String m, Object... v)
	{
		super(m,v);
	}

	public PackageGroupLoadingException(Throwable x, String m)
	{
		super(x,m);
	}

	public PackageGroupLoadingException(Throwable x, String m, Object... v)
	{
		super(x,m,v);
	}

	private static final long serialVersionUID = -535567145683109089L;

}
