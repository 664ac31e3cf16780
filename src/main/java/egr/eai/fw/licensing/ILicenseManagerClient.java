/*
 * A client license manager type that adds no members to ILicenseManager.
 */
package egr.eai.fw.licensing;

public interface ILicenseManagerClient extends ILicenseManager
{
}
