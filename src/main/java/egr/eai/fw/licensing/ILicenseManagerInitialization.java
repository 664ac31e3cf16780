package egr.eai.fw.licensing;

import egr.eai.fw.IApplication;

/**
 * identify takes and returns raw bytes with no format fixed here. initialize reads keys such as
 * the vendor key from the application.
 */
public interface ILicenseManagerInitialization
{
	// Public methods
	/**
	 * Callback to allow app specific processing for creating a packet that will pass to impl side for
	 * identification.
	 *
	 * @param packet_ - data which allows identification of resource on the impl side.
	 */
	byte[] identify(byte[] packet_);

	/**
	 * Initializes the license manager using the application. <code>appContainer_</code> is needed to
	 * retrieve required keys e.g. vendor key.
	 *
	 * @param appContainer_ application used to get keys like vendor key etc..
	 */
	void initialize(IApplication appContainer_)
		throws LicenseManagerAuthenticationException, LicenseManagerInitializationException, LicenseManagerCommunicationException;
}
