package egr.eai.basket;

import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.gf.IGFContext;

/**
 * Manages the loading, validation, and installation of price profile data to an
 * application context.
 */
public interface IPriceProfileManager 
{
    /**
     * Hands the manager the application, GF context and package manager it works against.
     */
    void initialize(IApplication app, IGFContext gfContext, IPackageManager packageManager);
}
