/*
 * Holds one editable address record of the project settings and maps it to and from an XML
 * "address" element. The record covers type, number, optional id, names, street, country, postal
 * and region codes, tax codes, communication addresses and linked contacts. Each setter first asks
 * the owning ProjectSettings whether the named property may change, then stores the value and
 * reports to the settings only when the value really differs. Reading fills the fields directly,
 * without those checks, and resolves contact references by id against contacts the settings
 * already hold. Writing leaves out empty text fields and emits contacts as id-only references.
 */
package egr.eai.impl.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.project.addr.AddressId;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.CommAddress;
import egr.eai.project.addr.IAddress;
import egr.eai.project.addr.IContact;
import egr.eai.util.IDCheck;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.iana.LanguageSubtagRegistry;
import egr.epr.iso3166.ISO3166;
import egr.generic.Algorithm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

//--------------------------------------------------------------------------
/**
 * Address element of the project settings.
 */

final class Address implements IAddress
{
     /**
      * Owning settings; every permission check, change notification and contact lookup goes
      * through it.
      */
     private final ProjectSettings m_settings;
     /**
      * Fixed at construction; written as the "type" attribute and read back before the element
      * body.
      */
     private final AddressType     m_addrType;
     /**
      * Text fields default to "" rather than null; write leaves out "" values and read keeps ""
      * when an element is absent, so the empty string round-trips as "not set".
      */
     private String                m_addrNumber   = "";
     /**
      * May be null: the setter accepts null, and write then emits no addressId element.
      */
     private AddressId             m_addrId;
     private String                m_title        = "";
     private String                m_name1        = "";
     private String                m_name2        = "";
     private String                m_name3        = "";
     private String                m_name4        = "";
     private String                m_street       = "";
     private String                m_street2      = "";
     private String                m_countryCode  = "";
     private String                m_postalCode   = "";
     private String                m_location     = "";
     private String                m_district     = "";
     /**
      * Only meaningful together with m_countryCode: setRegionCode checks it against the current
      * country, and any real country change resets it to "".
      */
     private String                m_regionCode   = "";
     private String                m_poBox        = "";
     private String                m_taxCode      = "";
     private String                m_taxCodeEU    = "";
     private String                m_taxCodeUSA   = "";
     
     /**
      * Kept in a private list; getters expose read-only views and setCommAddresses is the only
      * public way to change the contents.
      */
     private final ArrayList<CommAddress> m_commAddrs    = new ArrayList<>();
     /**
      * Holds the Contact instances obtained from the settings, not copies; addContact ignores
      * duplicates.
      */
     private final ArrayList<Contact>     m_contacts     = new ArrayList<>();


/**
 * The assertions only fire when assertions are enabled, so callers must pass non-null settings and
 * type themselves.
 */
Address (final ProjectSettings settings, final AddressType addrType)
{
    assert settings != null;
    assert addrType != null;

    m_settings = settings;
    m_addrType = addrType;
}

//--------------------------------------------------------------------------
// IAddress implementation

@Override
public AddressType getAddressType()
{
    return m_addrType;
}

public void setAddressNumber(final String addressNumber) throws ReadOnlyPropertyException
{
    // The permission check runs first, so a read-only property throws even when the value would
    // not change. A null argument passes the check and then fails on equals with
    // NullPointerException, leaving the field untouched.
    checkCanSetProperty("address.number");
    if (!addressNumber.equals(m_addrNumber))
    {
        m_addrNumber = addressNumber;
        notifyChanged();
    }
}

@Override
public String getAddressNumber()
{
    return m_addrNumber;
}

public void setAddressId(final AddressId addressId) throws ReadOnlyPropertyException
{
    checkCanSetProperty("address.id");
    // Objects.equals lets the id be cleared with null, unlike the string setters, which reject
    // null.
    if (!Objects.equals(m_addrId, addressId))
    {
        m_addrId = addressId;
        notifyChanged();
    }
}

@Override
public AddressId getAddressId()
{
    return m_addrId;
}

public void setTitle(final String title) throws ReadOnlyPropertyException
{
    checkCanSetProperty("address.title");
    if (!title.equals(m_title))
    {
        m_title = title;
        notifyChanged();
    }
}

@Override
public String getTitle()
{
    return m_title;
}

public void setName1(final String name1) throws ReadOnlyPropertyException, ArgumentException
{
    checkCanSetProperty("address.name1");
    if (!name1.equals(m_name1))
    {
        m_name1 = name1;
        notifyChanged();
    }
}

@Override
public String getName1()
{
    return m_name1;
}

public void setName2(final String name2) throws ReadOnlyPropertyException
{
    checkCanSetProperty("address.name2");
    if (!name2.equals(m_name2))
    {
        m_name2 = name2;
        notifyChanged();
    }
}

@Override
public String getName2()
{
    return m_name2;
}

public void setName3(final String name3) throws ReadOnlyPropertyException
{
    checkCanSetProperty("address.name3");
    if (!name3.equals(m_name3))
    {
        m_name3 = name3;
        notifyChanged();
    }
}

@Override
public String getName3()
{
    return m_name3;
}

public void setName4(final String name4) throws ReadOnlyPropertyException
{
    checkCanSetProperty("address.name4");
    if (!name4.equals(m_name4))
    {
        m_name4 = name4;
        notifyChanged();
    }
}

@Override
public String getName4()
{
    return m_name4;
}

public void setStreet(final String street) throws ReadOnlyPropertyException, ArgumentException
{
    checkCanSetProperty("address.street");
    if (!street.equals(m_street))
    {
        m_street = street;
        notifyChanged();
    }
}

@Override
public String getStreet()
{
    return m_street;
}

public void setStreet2(final String street2) throws ReadOnlyPropertyException
{
    checkCanSetProperty("address.street2");
    if (!street2.equals(m_street2))
    {
        m_street2 = street2;
        notifyChanged();
    }
}

@Override
public String getStreet2()
{
    return m_street2;
}

/**
 * Validates and normalises a non-empty code in three steps: a syntax check, replacement by the
 * registry's canonical region subtag when the registry knows the code, then a membership test in
 * the ISO 3166 code set on the canonical form. A syntactically valid code that fails the last test
 * is rejected. An empty string skips all checks and clears the country.
 */
public void setCountryCode(String countryCode) throws ReadOnlyPropertyException, ArgumentException
{
    checkCanSetProperty("address.countryCode");
    if (!countryCode.isEmpty())
    {
        if (!IDCheck.isValidISOCountryCode(countryCode))
            throw new ArgumentException("countryCode", "invalid country code '%s'", countryCode);
        // store the canonical form of the region subtag
        final LanguageSubtagRegistry.RegionRecord region = LanguageSubtagRegistry.getInstance().getRegion(countryCode);
        if (region != null)
            countryCode = region.getCanonicalSubtag();
        if (!ISO3166.getCountryCodes().contains(countryCode))
            throw new ArgumentException("countryCode", "unknown country code '%s'", countryCode);
    }
    if (!countryCode.equals(m_countryCode))
    {
        m_countryCode = countryCode;
        // Region codes belong to one country, so any real country change drops the region. For
        // example, with country A and region R, calling setCountryCode(A) again keeps R, while
        // setCountryCode(B) leaves the region "" until one valid for B is set.
        m_regionCode = "";
        notifyChanged();
    }
}

@Override
public String getCountryCode()
{
    return m_countryCode;
}

public void setPostalCode(final String postalCode) throws ReadOnlyPropertyException, ArgumentException
{
    checkCanSetProperty("address.postalCode");
    if (!postalCode.isEmpty())
    {
        // Only non-empty codes are checked; "" clears the postal code without validation.
        if (!IDCheck.isValidOEX3PostalCode(postalCode))
            throw new ArgumentException("postalCode", "invalid postal code '%s'", postalCode);
    }
    if (!postalCode.equals(m_postalCode))
    {
        m_postalCode = postalCode;
        notifyChanged();
    }
}

@Override
public String getPostalCode()
{
    return m_postalCode;
}

public void setLocation(final String location) throws ReadOnlyPropertyException, ArgumentException
{
    checkCanSetProperty("address.location");
    if (!location.equals(m_location))
    {
        m_location = location;
        notifyChanged();
    }
}

@Override
public String getLocation()
{
    return m_location;
}

public void setDistrict(final String district) throws ReadOnlyPropertyException
{
    checkCanSetProperty("address.district");
    if (!district.equals(m_district))
    {
        m_district = district;
        notifyChanged();
    }
}

@Override
public String getDistrict()
{
    return m_district;
}

/**
 * The country must be set first. A non-empty region is checked for syntax, then rejected if
 * m_countryCode is "", then looked up as a subdivision of the current country. Setting "" skips
 * these checks.
 */
public void setRegionCode(final String regionCode) throws ReadOnlyPropertyException, ArgumentException
{
    checkCanSetProperty("address.regionCode");
    if (!regionCode.isEmpty())
    {
        if (!IDCheck.isValidRegionCode(regionCode))
            throw new ArgumentException("regionCode", "invalid region code '%s'", regionCode);
        final String cc = m_countryCode;
        if (cc.isEmpty())
            throw new ArgumentException("regionCode", "cannot set non-empty region code with empty country code");
        if (ISO3166.getSubdivision(cc, regionCode) == null)
            throw new ArgumentException("regionCode", "not a known region for current country");
    }
    if (!regionCode.equals(m_regionCode))
    {
        m_regionCode = regionCode;
        notifyChanged();
    }
}

@Override
public String getRegionCode()
{
    return m_regionCode;
}

public void setPOBox(final String poBox) throws ReadOnlyPropertyException
{
    checkCanSetProperty("address.poBox");
    if (!poBox.equals(m_poBox))
    {
        m_poBox = poBox;
        notifyChanged();
    }
}

@Override
public String getPOBox()
{
    return m_poBox;
}

public void setTaxCode(final String taxCode) throws ReadOnlyPropertyException
{
    checkCanSetProperty("address.taxCode");
    if (!taxCode.equals(m_taxCode))
    {
        m_taxCode = taxCode;
        notifyChanged();
    }
}

@Override
public String getTaxCode()
{
    return m_taxCode;
}

public void setTaxCodeEU(final String taxCodeEU) throws ReadOnlyPropertyException
{
    checkCanSetProperty("address.taxCodeEU");
    if (!taxCodeEU.equals(m_taxCodeEU))
    {
        m_taxCodeEU = taxCodeEU;
        notifyChanged();
    }
}

@Override
public String getTaxCodeEU()
{
    return m_taxCodeEU;
}

public void setTaxCodeUSA(final String taxCodeUSA) throws ReadOnlyPropertyException
{
    checkCanSetProperty("address.taxCodeUSA");
    if (!taxCodeUSA.equals(m_taxCodeUSA))
    {
        m_taxCodeUSA = taxCodeUSA;
        notifyChanged();
    }
}

@Override
public String getTaxCodeUSA()
{
    return m_taxCodeUSA;
}

public void setCommAddresses(final List<CommAddress> list) throws ReadOnlyPropertyException
{
    checkCanSetProperty("address.commAddresses");
    // Rejects null elements before comparing or storing, so a list containing null throws
    // NullPointerException and the current list stays as it was.
    list.stream().forEach(Objects::requireNonNull);
    // List equality is element-wise and order-sensitive, so the same entries in a new order count
    // as a change.
    if (!m_commAddrs.equals(list))
    {
        Algorithm.gCopy(m_commAddrs, list);
        notifyChanged();
    }
}

@Override
public List<CommAddress> getCommAddresses()
{
    // Read-only view backed by the live list, so later setter calls show through it.
    return Collections.unmodifiableList(m_commAddrs);
}

@Override
public List<IContact> getContacts()
{
    return Collections.unmodifiableList(m_contacts);
}

public void addContact(final IContact contact) throws ReadOnlyPropertyException, ArgumentException
{
    checkCanSetProperty("address.contacts");
    // The settings turn the given IContact into their own Contact or throw ArgumentException, so
    // only contacts known to these settings can be linked.
    final Contact c = m_settings.checkContact(contact);
    // Adding a contact that is already linked does nothing and sends no change notification.
    if (!m_contacts.contains(c))
    {
        m_contacts.add(c);
        notifyChanged();
    }
}

public boolean removeContact(final int id) throws ReadOnlyPropertyException
{
    checkCanSetProperty("address.contacts");
    // Removes every linked contact with this id; returns false without notifying when none
    // matched.
    if (!m_contacts.removeIf(c -> c.getId() == id))
        return false;
    notifyChanged();
    return true;
}

//--------------------------------------------------------------------------

ProjectSettings getSettings()
{
    return m_settings;
}

/**
 * Returns the mutable internal list, unlike getContacts, so package code that changes it bypasses
 * the permission check and the change notification.
 */
List<Contact> _getContacts()
{
    return m_contacts;
}

void write(final IXMLWriter xml) throws IOException
{
    xml.startElement("address", ElementFormat.MultiLine);
    xml.attribute("type", m_addrType.getXMLValue());

    writeTextOnlyElement(xml, "addressNumber", m_addrNumber);
    if (m_addrId != null)
        m_addrId.write(xml, "addressId");
    writeTextOnlyElement(xml, "title", m_title);
    writeTextOnlyElement(xml, "name1", m_name1);
    writeTextOnlyElement(xml, "name2", m_name2);
    writeTextOnlyElement(xml, "name3", m_name3);
    writeTextOnlyElement(xml, "name4", m_name4);
    writeTextOnlyElement(xml, "street", m_street);
    writeTextOnlyElement(xml, "street2", m_street2);
    writeTextOnlyElement(xml, "countryCode", m_countryCode);
    writeTextOnlyElement(xml, "postalCode", m_postalCode);
    writeTextOnlyElement(xml, "location", m_location);
    writeTextOnlyElement(xml, "district", m_district);
    writeTextOnlyElement(xml, "regionCode", m_regionCode);
    writeTextOnlyElement(xml, "poBox", m_poBox);
    writeTextOnlyElement(xml, "taxCode", m_taxCode);
    writeTextOnlyElement(xml, "taxCodeEU", m_taxCodeEU);
    writeTextOnlyElement(xml, "taxCodeUSA", m_taxCodeUSA);
    
    for (CommAddress addr : m_commAddrs)
        addr.write(xml);
    // With withDetails false only the contact id is written; readContact resolves that id back to
    // a contact held by the settings.
    for (Contact c : m_contacts)
        c.write(xml, false);

    xml.endElement();
}

static Address read(final XMLStreamReader xml, final ProjectSettings settings)
    throws XMLStreamException, XMLSchemaException
{
    // The type attribute is read while the reader is still on the start tag, before readElements
    // moves into the children.
    final AddressType addrType = XML.getAttribute(xml, "type", AddressType.parser());
    final Address addr = new Address(settings, addrType);
    addr.readElements(xml);
    return addr;
}

//--------------------------------------------------------------------------

private void checkCanSetProperty(final String propertyName) throws ReadOnlyPropertyException
{
    m_settings.checkCanSetProperty(propertyName);
}

private void notifyChanged()
{
    // Passes this address so the settings learn which element changed.
    m_settings.notifyChanged(this);
}

private void readElements(final XMLStreamReader xml) throws XMLStreamException, XMLSchemaException
{
    String name;
    // Loops over child start tags until readNextStartElementTag returns null. Values are assigned
    // directly, so loading does no permission check, no validation (for example of country or
    // region codes) and no change notification. Unknown elements are skipped. A repeated element
    // overwrites the earlier value, except commAddress and contact, which accumulate.
    while ((name = XML.readNextStartElementTag(xml)) != null)
    {
        switch (name)
        {
            case "addressNumber": m_addrNumber = XML.readElementText(xml); break;
            case "addressId": m_addrId = AddressId.read(xml); break;
            case "title": m_title = XML.readElementText(xml); break;
            case "name1": m_name1 = XML.readElementText(xml); break;
            case "name2": m_name2 = XML.readElementText(xml); break;
            case "name3": m_name3 = XML.readElementText(xml); break;
            case "name4": m_name4 = XML.readElementText(xml); break;
            case "street": m_street = XML.readElementText(xml); break;
            case "street2": m_street2 = XML.readElementText(xml); break;
            case "countryCode": m_countryCode = XML.readElementText(xml); break;
            case "postalCode": m_postalCode = XML.readElementText(xml); break;
            case "location": m_location = XML.readElementText(xml); break;
            case "district": m_district = XML.readElementText(xml); break;
            case "regionCode": m_regionCode = XML.readElementText(xml); break;
            case "poBox": m_poBox = XML.readElementText(xml); break;
            case "taxCode": m_taxCode = XML.readElementText(xml); break;
            case "taxCodeEU": m_taxCodeEU = XML.readElementText(xml); break;
            case "taxCodeUSA": m_taxCodeUSA = XML.readElementText(xml); break;
            case "commAddress": m_commAddrs.add(CommAddress.read(xml)); break;
            case "contact": readContact(xml); break;
            default: XML.skipElement(xml); break;
        }
    }
}

private void readContact(final XMLStreamReader xml) throws XMLStreamException, XMLSchemaException
{
    // Contact.readId consumes the whole contact element, including any children, and returns its
    // positive id.
    final int id = Contact.readId(xml);
    final Contact contact = m_settings.getContact(id);
    // The read fails when the settings hold no contact with this id, so the settings must already
    // hold every contact an address refers to when the address is read.
    if (contact == null)
        throw XML.newSchemaException(xml, "unknown contact ID");
    // Unlike addContact, there is no duplicate check here, so a repeated reference is linked
    // twice.
    m_contacts.add(contact);
}

private static void writeTextOnlyElement(final IXMLWriter xml, final String name, final String text)
    throws IOException
{
    // Empty text produces no element at all, which matches the "" defaults used when reading.
    if (!text.isEmpty())
    {
        xml.startElement(name, ElementFormat.SingleLine);
        xml.characters(text);
        xml.endElement();
    }
}

//--------------------------------------------------------------------------

}
