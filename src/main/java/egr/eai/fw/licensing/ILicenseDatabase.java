/*
 * Declares license database operations: creating the schema, turning a customer number into an
 * address key and an address key into a licensee key, and enabling or disabling a license by its
 * enabler code.
 */
package egr.eai.fw.licensing;

import egr.eai.exceptions.EAIException;

//======================================================================================================================
// license database interface.
public interface ILicenseDatabase // checkstyle: resume
{
	void createSchema() throws EAIException;

	int customerNumberToAddressKey(String customerNumber_) throws EAIException;

	int addressKeyToLicenseeKey(int addressKey_, boolean create_) throws EAIException;

	void enableLicense(String enablerCode_, String applicationKey_, String vendorKey_, int srvcPartnerKey_, boolean enabled_)
		throws EAIException;
}
