/*
 * Registers ISystemCallback instances under a numeric subsystem id and a method name.
 */
package egr.eai.gf;

import egr.eai.fapi.FApiException;
import egr.eai.fapi.FApiShellException;
import egr.generic.NullArgumentException;

public interface ISystemCallbackRegistry
{
  public int getSubsystemId(String systemName) throws IllegalArgumentException, FApiException, FApiShellException;
  public int getKnownSubsystemId(String systemName) throws IllegalArgumentException;

  /**
   * The int returned here has the type that removeSystemCallback expects as callbackId, alongside
   * the same subsystem id and callback.
   */
  public int addSystemCallback(int subsystemId, String method, ISystemCallback callback)
      throws NullArgumentException, IllegalArgumentException;
  public void removeSystemCallback(int subsystemId, int callbackId, ISystemCallback callback)
      throws IllegalArgumentException;
}
