/*
 * DataRegistrationException subtype built only from a message format and arguments.
 */
package egr.eai.dsr;

public class PackageNotFoundException extends DataRegistrationException
{

	public PackageNotFoundException(String m, Object... v)
	{
		super(m,v);
	}

	private static final long serialVersionUID = -1474163678726297722L;
}
