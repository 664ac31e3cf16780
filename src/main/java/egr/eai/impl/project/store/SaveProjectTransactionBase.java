package egr.eai.impl.project.store;

import egr.eai.fw.ISession;
import egr.eai.impl.project.db.AddressData;
import egr.eai.impl.project.db.ContactData;
import egr.eai.impl.project.db.FilterTermSet;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.SearchTermSet;
import egr.eai.impl.project.db.SettingsData;
import egr.eai.project.IProjectSettings;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.IAddress;
import egr.eai.project.addr.IContact;
import egr.eai.project.store.ProjectDatabaseException;
import egr.generic.SortedArrayMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base class for transactions that create a project (with a new ID) or update an already existing project. It contains the logic
 * shared by the extending classes.
 */
abstract class SaveProjectTransactionBase extends Transaction
{
  /**
   * Constructs the shared base part of an extending class of this class.
   *
   * @param session the (current) session
   * @param ddomId the DDOM ID
   */
  protected SaveProjectTransactionBase(final ISession session, final short ddomId)
  { super(session, ddomId); }
  /**
   * Saves a set of settings data. Reuses an already existing identical set of settings if available in the projects
   * database. Adds the saved settings data to given filter/search term list buffers.
   *
   * @param projectId the ID of the saved project to associate the settings data to
   * @param filterTerms the buffer to append the filter terms extracted from the settings data
   * @param searchTerms the buffer to append the search terms extracted from the settings data
   * @param settings the settings data to save
   * @return the ID of the saved settings
   * @throws egr.eai.project.store.ProjectDatabaseException if some error occurred during retrieving data from the projects
   *                                                        database or saving data
   */
  protected final int saveSettings(final ProjectSchema schema, final int projectId,
                                   final FilterTermSet filterTerms, final SearchTermSet searchTerms,
                                   final IProjectSettings settings) throws ProjectDatabaseException
  {
    // Terms are added before the reuse lookup, so both buffers receive the settings data whether
    // the stored row is reused or a new one is inserted.
    final SettingsData newSET_DATA = new SettingsData(projectId, settings);
    filterTerms.add(newSET_DATA);
    searchTerms.add(newSET_DATA);
    // Only settings already stored for this project ID are candidates, and the first one equal to
    // the new data is reused.
    for (final SettingsData oldSET_DATA: schema.lookupAllSettings(projectId))
    { if (oldSET_DATA.equals(newSET_DATA)) return oldSET_DATA.id; }
    // Reached only when no stored settings of the project are equal to the new data.
    return schema.insertSettings(newSET_DATA);
  }
  /**
   * Saves a set of address data. Reuses any already existing addresses available in the projects database if they match.
   * Adds the saved, respectively reused, address data to given filter/search term list buffers.
   *
   * @param projectId the ID of the saved project to associate the address data to
   * @param filterTerms the buffer to append the filter terms extracted from the address data
   * @param searchTerms the buffer to append the search terms extracted from the address data
   * @param settings the settings to save the addresses (from)
   * @return the ID of the newly saved set of addresses, respectively the ID of the already existing identical set of
   *         addresses, if such a set already exists in the database
   * @throws egr.eai.project.store.ProjectDatabaseException if some error occurred during retrieving data from the projects
   *                                                        database or saving data
   */
  protected final Integer saveAddresses(final ProjectSchema schema, final int projectId,
                                        final FilterTermSet filterTerms, final SearchTermSet searchTerms,
                                        final IProjectSettings settings) throws ProjectDatabaseException
  {
    final Collection <IAddress> addresses = settings.getAddresses();
    final Collection <AddressData> oldADDRESS_DATA = schema.lookupAddresses(projectId);
    // This is a mutable copy because saveContacts appends each contact it inserts. A contact
    // inserted for an earlier address can then be reused by later addresses of the same call.
    final ArrayList <ContactData> cache = new ArrayList <>(schema.lookupContacts(projectId));
    // Maps address ID to address type and is sized for one entry per given address.
    final SortedArrayMap newADDRESS_SET = new SortedArrayMap(addresses.size());
    for (final IAddress address: addresses)
    {
      final AddressData newADDRESS_DATA = new AddressData(projectId, address);
      // The contact set ID is assigned before the comparison and insertion below, so both see the
      // data with its contact set in place. It stays null for an address without contacts.
      newADDRESS_DATA.contact_set_id = saveContacts(schema, projectId, filterTerms, searchTerms, address, cache);
      Integer addr_id = null;
      // Linear search over the addresses stored for this project, where the first equal one
      // supplies the ID.
      for (final AddressData oldADDR_DATA: oldADDRESS_DATA)
      {
        if (oldADDR_DATA.equals(newADDRESS_DATA))
        {
          addr_id = oldADDR_DATA.id;
          break;
        }
      }
      if (addr_id == null) addr_id = schema.insertAddress(newADDRESS_DATA);
      // The key is the address ID. The set lookup below matches on these IDs only and ignores the
      // address types.
      newADDRESS_SET.put(addr_id, newADDRESS_DATA.addr_type);
      filterTerms.add(newADDRESS_DATA);
      searchTerms.add(newADDRESS_DATA);
    }
    // An existing address set is reused when its IDs match, and a new set is inserted only if none
    // does.
    Integer addrSetId = schema.lookupAddressSet(projectId, newADDRESS_SET.keySet());
    if (addrSetId == null) addrSetId = schema.insertAddressSet(projectId, newADDRESS_SET);
    return addrSetId;
  }
  /**
   * Saves the contacts of given address. Reuses any already existing contacts available in the cache (‘cachedContacts’) if
   * they match. Adds the saved contact data to given filter/search term list buffers.
   *
   * @param projectId the ID of the saved project to associate the contact data to
   * @param filterTerms the buffer to append the filter terms extracted from the contact data
   * @param searchTerms the buffer to append the search terms extracted from the contact data
   * @param address the address data holding the contacts to save
   * @param cachedContacts the interim cache of contact data, containing the contacts retrieved from the database and the ones
   *                       that get saved when used the first time
   * @return the ID of the newly saved set of contacts of the address, respectively the ID of the already existing identical
   *         set of contacts, if such a set already exists in the database; <tt>null</tt> if there are no contacts in the
   *         contact set of given address data
   * @throws egr.eai.project.store.ProjectDatabaseException if some error occurred during retrieving data from the projects
   *                                                        database or saving data
   */
  protected final Integer saveContacts(final ProjectSchema schema, final int projectId,
                                       final FilterTermSet filterTerms, final SearchTermSet searchTerms,
                                       final IAddress address, final ArrayList <ContactData> cachedContacts)
                                       throws ProjectDatabaseException
  {
    final AddressType addrType = address.getAddressType();
    final List <IContact> contacts = address.getContacts();
    final int size = contacts.size();
    // An address without contacts gets no contact set, and no contact terms are added for it.
    if (size == 0) return null;
    final SortedArrayMap newCONTACTS = new SortedArrayMap(size);
    // Same reuse scheme as for addresses, except that newly inserted contacts are added to the
    // cache.
    for (IContact contact: contacts)
    {
      final ContactData newCONTACT_DATA = new ContactData(projectId, contact);
      Integer contactId = null;
      for (ContactData oldCONTACT_DATA: cachedContacts)
      {
        if (oldCONTACT_DATA.equals(newCONTACT_DATA))
        {
          contactId = oldCONTACT_DATA.id;
          break;
        }
      }
      if (contactId == null)
      {
        contactId = schema.insertContact(newCONTACT_DATA);
        // Later contacts of this address and of later addresses in the same call compare against
        // this entry too.
        cachedContacts.add(newCONTACT_DATA);
      }
      newCONTACTS.put(contactId, newCONTACT_DATA.contact_type);
      // Terms carry the type of the owning address and are added for reused and inserted contacts
      // alike.
      filterTerms.add(newCONTACT_DATA, addrType);
      searchTerms.add(newCONTACT_DATA, addrType);
    }
    // The contact set is found by its contact IDs alone, and a new one is inserted only if none
    // matches.
    Integer cntctSetId = schema.lookupContactSet(projectId, newCONTACTS.keySet());
    if (cntctSetId == null) cntctSetId = schema.insertContactSet(projectId, newCONTACTS);
    return cntctSetId;
  }
}
