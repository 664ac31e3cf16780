/*
 * Callback given a context, flags and a name that returns a string or throws ArgumentException.
 */
package egr.eai.gf;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fapi.SystemCBFlag;
import egr.generic.Flags;

public interface ISystemCallback
{
  public String systemCB(IGFContext context, Flags<SystemCBFlag> flags, String name) throws ArgumentException;
}
