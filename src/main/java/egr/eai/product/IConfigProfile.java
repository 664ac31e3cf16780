/*
 * Declares one configuration profile: an orderable, activatable, exportable container of
 * CPProperty entries identified by a UUID, browsed by manufacturer and program and filtered by
 * property class and article spec.
 */
package egr.eai.product;

import java.util.List;
import java.util.UUID;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 **/
//-------------------------------------------------------------------------------------------------
public abstract interface IConfigProfile
{
   UUID getId();

   void setName(String name);

   String getName();

   void setComment(String comment);

   String getComment();

   String getImportPath();

   boolean isImportedByReference();

   boolean isReadOnly();

   void setProfileActive(boolean active);

   boolean isProfileActive();

   void deleteProfile();

   void exportProfile(String path, int flags);

   void moveProfileUp();

   void moveProfileDown();

   int getPosition();

   boolean isAddEntriesEnabled();

   void addEntries(int flags);

   List<String> getManufacturers();

   String getManufacturerName(String manu, String langTag);

   List<String> getPrograms(String manu);

   String getProgramName(String manu, String prog, String langTag);

   /**
    * Results are CPProperty objects, the same type that deleteEntries takes back together with a
    * flags value.
    */
   List<CPProperty> getEntries(String manu, String prog, String propClass, String artSpec, String langTag, int flags);

   void deleteEntries(int flags, List<CPProperty> entries);
}
