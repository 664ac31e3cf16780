/*
 * Exception raised for license database errors, for example by loadLicenseFromDB. Its constructors
 * forward to LicenseManagementException, and the cause-and-arguments form passes all three values
 * up.
 */
package egr.eai.fw.licensing;

public class LicenseDatabaseException extends LicenseManagementException
{
	// Public constructors.
	public LicenseDatabaseException(String msg_)
	{
		super(msg_);
	}

	public LicenseDatabaseException(String msg_, Object... args_)
	{
		super(msg_);
	}

	public LicenseDatabaseException(Throwable cause_, String msg_)
	{
		super(cause_, msg_);
	}

	public LicenseDatabaseException(Throwable cause_, String msg_, Object... args_)
	{
		super(cause_, msg_, args_);
	}

	// Private constants.
	private static final long serialVersionUID = 2898329170586589398L;
}
