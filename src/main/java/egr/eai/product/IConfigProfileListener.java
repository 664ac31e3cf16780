package egr.eai.product;

import java.util.UUID;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 * <p>
 * This is the event interface for configuration profiles, which enables notifications when
 * configuration profile events occur.
 * </p>
 **/
//-------------------------------------------------------------------------------------------------
public interface IConfigProfileListener
{
   /**
    * Pairs with IConfigProfileManager.setKeepActiveProfiles.
    */
   void keepProfilesActiveChanged();

   void profileOrderChanged();

   void addEntriesEnabledChanged();

   void profileAdded(IConfigProfile profile);

   /**
    * Only the id is delivered here, unlike the other profile events. Match it against
    * IConfigProfile.getId.
    */
   void profileRemoved(UUID profileId);

   void profileChanged(IConfigProfile profile);

   void profileStatusChanged(IConfigProfile profile);
}
