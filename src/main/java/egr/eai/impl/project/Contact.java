/*
 * Holds one contact of the project settings and maps it to and from an XML "contact" element. The
 * contact has a positive id fixed at construction, plus a type, number, names and communication
 * addresses. Setters ask the owning ProjectSettings for permission first and notify it only when a
 * value really changes. write emits either the full element or, with withDetails false, an id-only
 * reference; readId reads just the id back from such a reference.
 */
package egr.eai.impl.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.project.addr.CommAddress;
import egr.eai.project.addr.ContactType;
import egr.eai.project.addr.IContact;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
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
 * Contact element of the project settings.
 */

final class Contact implements IContact
{
     /**
      * Owning settings, used for permission checks and change notifications.
      */
     private final ProjectSettings m_settings;
     /**
      * Positive and immutable; addresses refer to this contact by this id.
      */
     private final int             m_id;
     private ContactType           m_type;
     private String                m_number    = "";
     private String                m_title     = "";
     private String                m_firstName = "";
     private String                m_lastName  = "";
     
     private final ArrayList<CommAddress> m_commAddrs = new ArrayList<>();


/**
 * The assertions only fire when assertions are enabled; read enforces id > 0 with a schema
 * exception.
 */
Contact (final ProjectSettings settings, final int id, final ContactType type)
{
    assert settings != null;
    assert id > 0;
    assert type != null;
    m_settings = settings;
    m_id = id;
    m_type = type;
}

//--------------------------------------------------------------------------
// IContact implementation

@Override
public int getId()
{
    return m_id;
}

public void setContactType(final ContactType type) throws ReadOnlyPropertyException
{
    checkCanSetProperty("contact.type");
    // Types are compared by reference. A null argument differs from the non-null current type and
    // so reaches requireNonNull, which throws before the field changes.
    if (m_type != type)
    {
        m_type = Objects.requireNonNull(type);
        notifyChanged();
    }
}

@Override
public ContactType getContactType()
{
    return m_type;
}

public void setContactNumber(final String contactNumber) throws ReadOnlyPropertyException
{
    checkCanSetProperty("contact.number");
    // A null argument throws NullPointerException here, after the permission check has passed.
    if (!contactNumber.equals(m_number))
    {
        m_number = contactNumber;
        notifyChanged();
    }
}

@Override
public String getContactNumber()
{
    return m_number;
}

public void setTitle(final String title) throws ReadOnlyPropertyException
{
    checkCanSetProperty("contact.title");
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

public void setFirstName(final String firstName) throws ReadOnlyPropertyException
{
    checkCanSetProperty("contact.firstName");
    if (!firstName.equals(m_firstName))
    {
        m_firstName = firstName;
        notifyChanged();
    }
}

@Override
public String getFirstName()
{
    return m_firstName;
}

public void setLastName(final String lastName) throws ReadOnlyPropertyException, ArgumentException
{
    checkCanSetProperty("contact.lastName");
    if (!lastName.equals(m_lastName))
    {
        m_lastName = lastName;
        notifyChanged();
    }
}

@Override
public String getLastName()
{
    return m_lastName;
}

public void setCommAddresses(final List<CommAddress> list) throws ReadOnlyPropertyException
{
    checkCanSetProperty("contact.commAddresses");
    // Null elements are rejected before anything is compared or stored.
    list.stream().forEach(Objects::requireNonNull);
    if (!m_commAddrs.equals(list))
    {
        Algorithm.gCopy(m_commAddrs, list);
        notifyChanged();
    }
}

@Override
public List<CommAddress> getCommAddresses()
{
    // Read-only view backed by the live list.
    return Collections.unmodifiableList(m_commAddrs);
}

//--------------------------------------------------------------------------

void write(final IXMLWriter xml, final boolean withDetails) throws IOException
{
    xml.startElement("contact", ElementFormat.MultiLine);
    // The id attribute is written in both forms, so a reference written without details can still
    // be read back by readId.
    xml.attribute("id", m_id);
    if (withDetails)
    {
        // The type attribute and the child elements appear only in the detailed form, which is the
        // form read parses.
        xml.attribute("type", m_type.getXMLValue());
        writeTextOnlyElement(xml, "contactNumber", m_number);
        writeTextOnlyElement(xml, "title", m_title);
        writeTextOnlyElement(xml, "firstName", m_firstName);
        writeTextOnlyElement(xml, "lastName", m_lastName);
        for (CommAddress addr : m_commAddrs)
            addr.write(xml);
    }
    xml.endElement();
}

static Contact read(final XMLStreamReader xml, final ProjectSettings settings) throws XMLStreamException, XMLSchemaException
{
    final int id = XML.getIntegerAttribute(xml, "id");
    // An id of zero or less is a schema error, which keeps the id > 0 rule the constructor
    // asserts.
    if (id <= 0)
        throw XML.newSchemaException(xml, "invalid contact ID (postive integer value expected)");
    final ContactType type = XML.getAttribute(xml, "type", ContactType.parser());
    final Contact contact = new Contact(settings, id, type);
    contact.readElements(xml);
    return contact;
}

static int readId(final XMLStreamReader xml) throws XMLStreamException, XMLSchemaException
{
    final int id = XML.getIntegerAttribute(xml, "id");
    if (id <= 0)
        throw XML.newSchemaException(xml, "invalid contact ID (postive integer value expected)");
    // Skips the rest of the element, so any details inside a reference are ignored and the reader
    // ends up past the element.
    XML.skipElement(xml);
    return id;
}

//--------------------------------------------------------------------------

private void checkCanSetProperty(final String propertyName) throws ReadOnlyPropertyException
{
    m_settings.checkCanSetProperty(propertyName);
}

private void notifyChanged()
{
    m_settings.notifyChanged(this);
}

private void readElements(final XMLStreamReader xml) throws XMLStreamException, XMLSchemaException
{
    String name;
    // Loops over child elements and assigns values directly, with no permission checks or
    // notifications; unknown elements are skipped and commAddress entries accumulate.
    while ((name = XML.readNextStartElementTag(xml)) != null)
    {
        switch (name)
        {
            case "contactNumber": m_number = XML.readElementText(xml); break;
            case "title": m_title = XML.readElementText(xml); break;
            case "firstName": m_firstName = XML.readElementText(xml); break;
            case "lastName": m_lastName = XML.readElementText(xml); break;
            case "commAddress": m_commAddrs.add(CommAddress.read(xml)); break;
            default: XML.skipElement(xml); break;
        }
    }
}

private static void writeTextOnlyElement(final IXMLWriter xml, final String name, final String text)
    throws IOException
{
    // Empty strings are not written, so they read back as the "" defaults.
    if (!text.isEmpty())
    {
        xml.startElement(name, ElementFormat.SingleLine);
        xml.characters(text);
        xml.endElement();
    }
}

//--------------------------------------------------------------------------

}
