package egr.eai.fw.app;

import egr.eai.fw.IAppProfile;

/**
 * The base of the application profiles, the read-only information of an application's profile
 * file, as {@link Application#getProfile()} returns it. An application without a profile file,
 * such as the server, creates none.
 */
public abstract class AppProfile implements IAppProfile
{
}
