/*
 * Declares the manager of all configuration profiles: set up with the application, graphic engine
 * manager, a property edit model and a product string, it creates, looks up, imports and exports
 * profiles, applies them to string entries and notifies IConfigProfileListener objects.
 */
package egr.eai.product;

import egr.eai.fw.IApplication;
import egr.eai.gf.IGFManager;

import java.util.List;
import java.util.UUID;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 * <p>
 * Configuration profile manager. Represents the module interface for managing config profiles.
 * </p>
 **/
//-------------------------------------------------------------------------------------------------
public interface IConfigProfileManager
{
   // Interface Definition

   void initialize(IApplication application, IGFManager gfManager, IPropEditModel propEditModel,
      String product);

   void addListener(IConfigProfileListener listener);

   void removeListener(IConfigProfileListener listener);

   void setActive(boolean active);

   boolean isActive();

   IConfigProfile getProfile(UUID profileId);

   List<? extends IConfigProfile> getProfiles();

   IConfigProfile newProfile(String name, String comment);

   /**
    * Export selects profiles by UUID, while import returns the resulting profile objects; both
    * take the product string and an int flags value.
    */
   void exportProfiles(List<UUID> profileIds, String product, int flags);

   List<? extends IConfigProfile> importProfiles(String product, int flags);

   List<String> applyProfile(List<String> entries);

   void setKeepActiveProfiles(boolean active);

   boolean getKeepActiveProfiles();
}
