package egr.eai.fapi;

import egr.generic.NullArgumentException;

/**
 * Version information.
 */
public final class VersionInfo
{
	/** Version id using conventional notation 'Major.Minor'. */
	public final String version;
	/** Decimal build number. */
	public final String buildNumber;
	/** Build type (ra/d, release, alpha, beta, code, ...). */
	public final String buildType;
	/** Build date in yyyymmdd format. */
	public final String buildDate;
	/** Build information (host made, compiler made, box made, ...). */
	public final String buildInfo;
	/** Comment. */
	public final String comment;

	/**
	 * Constructor.
	 *
	 * @param version Version id using conventional notation 'Major.Minor'.
	 * @param buildNumber Decimal build number.
	 * @param buildType Build type (ra/d, release, alpha, beta, code, ...).
	 * @param buildDate Build date in yyyymmdd format.
	 * @param buildInfo Build information (host made, compiler made, box made, ...).
	 * @param comment Comment.
	 */
	public VersionInfo(String version, String buildNumber, String buildType, String buildDate, String buildInfo, String comment)
	{
		// Each argument is checked in turn and the first null one is named in the exception. Empty
		// strings are accepted, so callers may get "" but never null from any field.
		if(version == null)
			throw new NullArgumentException("version");
		if(buildNumber == null)
			throw new NullArgumentException("buildNumber");
		if(buildType == null)
			throw new NullArgumentException("buildType");
		if(buildDate == null)
			throw new NullArgumentException("buildDate");
		if(buildInfo == null)
			throw new NullArgumentException("buildInfo");
		if(comment == null)
			throw new NullArgumentException("comment");
		// Assigned only after every check has passed; the fields are final and hold immutable
		// strings, so an instance never changes after construction.
		this.version = version;
		this.buildNumber = buildNumber;
		this.buildType = buildType;
		this.buildDate = buildDate;
		this.buildInfo = buildInfo;
		this.comment = comment;
	}
}
