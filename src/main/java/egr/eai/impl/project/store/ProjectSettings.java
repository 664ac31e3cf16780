/*
 * Read-only view of a project's stored settings, addresses and contacts, built once from database
 * rows. The constructor first creates one Contact per contact id across all contact sets. It then
 * creates one Address per address type, each holding the shared contact objects of its contact
 * set. Scalar getters pass straight through to SettingsData, Address or Contact data fields.
 */
package egr.eai.impl.project.store;

import egr.eai.impl.project.db.AddressData;
import egr.eai.impl.project.db.ContactData;
import egr.eai.impl.project.db.SettingsData;
import egr.eai.project.AbstractProjectSettings;
import egr.eai.project.addr.AbstractAddress;
import egr.eai.project.addr.AbstractContact;
import egr.eai.project.addr.AddressId;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.CommAddress;
import egr.eai.project.addr.ContactType;
import egr.eai.project.addr.IAddress;
import egr.eai.project.addr.IContact;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class ProjectSettings extends AbstractProjectSettings
{
    /**
     * True when the project group has a project number scheme, which makes the project number
     * non-editable.
     */
    private final boolean m_groupHasPNS;
    private final SettingsData m_settings;
    /**
     * An EnumMap keyed by type holds at most one address per type; a later row of the same type
     * replaces an earlier one.
     */
    private final Map<AddressType, Address> m_addresses = new EnumMap<>( AddressType.class );
    /**
     * Keyed by contact id, so a contact listed in several contact sets appears here only once.
     */
    private final Map<Integer, IContact> m_contacts = new HashMap<>();

    ProjectSettings( boolean groupHasPNS, SettingsData settings,
            Collection<AddressData> addressDataSet,
            Map<Integer, Collection<ContactData>> contactDataSet )
    {
        assert settings != null;

        m_groupHasPNS = groupHasPNS;
        m_settings = settings;

        // Create all contacts
        final var contactsPerSet = new HashMap<Integer, ImmutableList<IContact>>();
        for( var entry : contactDataSet.entrySet() )
        {
            // computeIfAbsent reuses the object for an id already seen. If contact 7 appears in
            // sets 1 and 2, both lists hold the same Contact, built from the first ContactData
            // met.
            var contacts = Immutable.map( entry.getValue(),
                    cdata -> m_contacts.computeIfAbsent( cdata.id, id -> new Contact(cdata) ) );
            contactsPerSet.put( entry.getKey(), contacts );
        }

        // Create all addresses from the contacts created above
        for( var adata : addressDataSet )
        {
            // A non-null contact_set_id must name a key of contactDataSet, or requireNonNull
            // throws. A null set id gives an empty contact list.
            final var contacts = ( adata.contact_set_id != null )
                    ? Objects.requireNonNull( contactsPerSet.get( adata.contact_set_id ) )
                    : Immutable.<IContact>emptyList();

            m_addresses.put( adata.addr_type, new Address( adata, contacts ) );
        }
    }

    public boolean isProjectNumberEditable()
    {
        return !m_groupHasPNS;
    }

    @Override
    public String getProjectName()
    {
        return m_settings.proj_name;
    }

    @Override
    public String getProjectNumber()
    {
        return m_settings.proj_number;
    }

    @Override
    public String getDescription()
    {
        return m_settings.description;
    }

    public String getPersonInCharge()
    {
        // Always empty; nothing in SettingsData is used for it.
        return "";
    }

    @Override
    public String getExternalReferenceNumber()
    {
        return m_settings.ext_ref_number;
    }

    @Override
    public String getExternalReferenceText()
    {
        return m_settings.ext_ref_text;
    }

    @Override
    public String getCustomerNumber()
    {
        return m_settings.cust_number;
    }

    @Override
    public String getExternalCustomerId()
    {
        return m_settings.ext_cust_id;
    }

    @Override
    public String getCustomerRelatedRemarks()
    {
        return m_settings.cust_remarks;
    }

    @Override
    public String getCompany()
    {
        return m_settings.company;
    }

    @Override
    public String getGeneralAgreementNumber()
    {
        return m_settings.gen_agrmt_no;
    }

    @Override
    public List<String> getKeywords()
    {
        // Returns Immutable.copy of the keyword list, not the SettingsData list itself.
        return Immutable.copy( m_settings.keywords );
    }

    @Override
    public LocalDate getProjectDate()
    {
        return m_settings.proj_date;
    }

    @Override
    public LocalDate getValidToDate()
    {
        return m_settings.valid_to;
    }

    @Override
    public IAddress getAddress( AddressType type )
    {
        return m_addresses.get( type );
    }

    @Override
    public Collection<IAddress> getAddresses()
    {
        // An unmodifiable view whose order follows the AddressType enum order, as EnumMap
        // iterates.
        return Collections.unmodifiableCollection( m_addresses.values() );
    }

    public Collection<IContact> getContacts()
    {
        // An unmodifiable view in HashMap order, which is unspecified.
        return Collections.unmodifiableCollection( m_contacts.values() );
    }

    @Override
    public IContact getContact( int id )
    {
        // Null when no contact with that id was loaded.
        return m_contacts.get( id );
    }

    private static final class Contact extends AbstractContact
    {
        private final ContactData m_data;

        Contact( ContactData data )
        {
            assert data != null;
            m_data = data;
        }

        @Override
        public int getId()
        {
            return m_data.id;
        }

        @Override
        public ContactType getContactType()
        {
            return m_data.contact_type;
        }

        @Override
        public String getContactNumber()
        {
            return m_data.contact_number;
        }

        @Override
        public String getTitle()
        {
            return m_data.title;
        }

        @Override
        public String getFirstName()
        {
            return m_data.first_name;
        }

        @Override
        public String getLastName()
        {
            return m_data.last_name;
        }

        @Override
        public List<CommAddress> getCommAddresses()
        {
            // An unmodifiable view over the data's list, so it reflects later changes to that
            // list.
            return Collections.unmodifiableList( m_data.comm_addrs );
        }
    }

    private static final class Address extends AbstractAddress
    {
        private final AddressData m_data;
        private final ImmutableList<IContact> m_contacts;

        Address( AddressData data, ImmutableList<IContact> contacts )
        {
            assert data != null;
            // Every entry must be non-null; the constructor passes either a list built from
            // contact sets or an empty list.
            assert contacts != null && !contacts.stream().anyMatch( Objects::isNull );

            m_data = data;
            m_contacts = contacts;
        }

        public AddressType getAddressType()
        {
            return m_data.addr_type;
        }

        public String getAddressNumber()
        {
            return m_data.addr_number;
        }

        public AddressId getAddressId()
        {
            return m_data.addr_id;
        }

        public String getTitle()
        {
            return m_data.title;
        }

        public String getName1()
        {
            return m_data.name1;
        }

        public String getName2()
        {
            return m_data.name2;
        }

        public String getName3()
        {
            return m_data.name3;
        }

        public String getName4()
        {
            return m_data.name4;
        }

        public String getStreet()
        {
            return m_data.street;
        }

        public String getStreet2()
        {
            return m_data.street2;
        }

        public String getCountryCode()
        {
            return m_data.country_code;
        }

        public String getPostalCode()
        {
            return m_data.postal_code;
        }

        public String getLocation()
        {
            return m_data.location;
        }

        public String getDistrict()
        {
            return m_data.district;
        }

        public String getRegionCode()
        {
            return m_data.region_code;
        }

        public String getPOBox()
        {
            return m_data.po_box;
        }

        public String getTaxCode()
        {
            return m_data.tax_code;
        }

        public String getTaxCodeEU()
        {
            return m_data.tax_code_eu;
        }

        public String getTaxCodeUSA()
        {
            return m_data.tax_code_usa;
        }

        public List<CommAddress> getCommAddresses()
        {
            return Collections.unmodifiableList( m_data.comm_addrs );
        }

        public List<IContact> getContacts()
        {
            // The ImmutableList built for the contact set, shared by every address that refers to
            // the same set.
            return m_contacts;
        }
    }
}
