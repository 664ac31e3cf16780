/*
 * Carries a contact across RPC the same way XAddress carries an address. It has public annotated
 * fields, a private snapshot constructor reached through convert, getters that pass nullable
 * fields through ensure-non-null helpers, and a copyTo that writes non-null fields into an
 * existing IContact. XAddress uses convert to fill its contact list.
 */
package egr.eai.rpc.project.addr;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.project.addr.AbstractContact;
import egr.eai.project.addr.CommAddress;
import egr.eai.project.addr.ContactType;
import egr.eai.project.addr.IContact;
import egr.generic.Immutable;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.List;

@GDCType(extensible = false, name = "Contact")
public final class XContact extends AbstractContact
{
	@GDCElement(id = 1)
	public int id;
	
	@GDCElement(id = 2)
	@GDCNullable
	public ContactType contactType;
	
	@GDCElement(id = 3)
	@GDCNullable
	public String contactNumber;
	
	@GDCElement(id = 4)
	@GDCNullable
	public String title;
	
	@GDCElement(id = 5)
	@GDCNullable
	public String firstName;
	
	@GDCElement(id = 6)
	@GDCNullable
	public String lastName;
	
	@GDCElement(id = 7)
	@GDCNullable
	public List<CommAddress> commAddresses;
	
	public XContact()
	{
	}
	
	private XContact(IContact contact)
	{
		this.id = contact.getId();
		this.contactType = contact.getContactType();
		this.contactNumber = contact.getContactNumber();
		this.title = contact.getTitle();
		this.firstName = contact.getFirstName();
		this.lastName = contact.getLastName();
		this.commAddresses = Immutable.copy(contact.getCommAddresses());
	}
	
	@Override
	public int getId()
	{
		return this.id;
	}
	
	@Override
	public ContactType getContactType()
	{
		return this.contactType;
	}
	
	@Override
	public String getContactNumber()
	{
		return Strings.gEnsureNonNull(this.contactNumber);
	}
	
	@Override
	public String getTitle()
	{
		return Strings.gEnsureNonNull(this.title);
	}
	
	@Override
	public String getFirstName()
	{
		return Strings.gEnsureNonNull(this.firstName);
	}
	
	@Override
	public String getLastName()
	{
		return Strings.gEnsureNonNull(this.lastName);
	}
	
	@Override
	public List<CommAddress> getCommAddresses()
	{
		return Immutable.copy(Util.gEnsureNonNull(this.commAddresses));
	}
	
	/**
	 * Package-private, so only this package can call it. It follows the same rule as
	 * XAddress.copyTo, where a null field leaves the target unchanged, and a setter that throws
	 * leaves the fields before it already written.
	 */
	void copyTo(IContact contact) throws ReadOnlyPropertyException, ArgumentException
	{
		if (this.contactType != null)
			contact.setContactType(this.contactType);
		if (this.contactNumber != null)
			contact.setContactNumber(this.contactNumber);
		if (this.title != null)
			contact.setTitle(this.title);
		if (this.firstName != null)
			contact.setFirstName(this.firstName);
		if (this.lastName != null)
			contact.setLastName(this.lastName);
		if (this.commAddresses != null)
			contact.setCommAddresses(this.commAddresses);
	}
	
	/**
	 * Returns null for a null contact; XAddress uses it as the mapping function for its contact
	 * list.
	 */
	public static XContact convert(IContact contact)
	{
		return contact != null ? new XContact(contact) : null;
	}
}
