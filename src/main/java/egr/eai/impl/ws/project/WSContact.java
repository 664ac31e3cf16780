package egr.eai.impl.ws.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.project.addr.ContactType;
import egr.eai.project.addr.IContact;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple data structure representing a contact.
 * @see IContact
 */
@XmlType(name = "ContactData", propOrder = {
	"contactNumber", "title", "firstName", "lastName", "commAddresses"})
public final class WSContact {
	// id is a primitive, so it is always written, as 0 if unset. copyTo never copies it, so it
	// cannot be changed through this type.
	@XmlAttribute(required = true)
	public int id;
	@XmlAttribute
	public ContactType contactType;
	public String contactNumber;
	public String title;
	public String firstName;
	public String lastName;
	@XmlElementWrapper(name = "commAddresses")
	@XmlElement(name = "commAddress")
	public List<WSCommAddress> commAddresses;

	/**
	 * Constructs a new instance.
	 */
	public WSContact() {}

	// Each communication address is converted one by one. A null entry stays null.
	private WSContact(IContact src) {
		this.id = src.getId();
		this.contactType = src.getContactType();
		this.contactNumber = src.getContactNumber();
		this.title = src.getTitle();
		this.firstName = src.getFirstName();
		this.lastName = src.getLastName();
		this.commAddresses = Immutable.map(src.getCommAddresses(), WSCommAddress::convert);
	}

	/**
	 * Copy member values to a contact instance, but ignore properties with {@code null} values.
	 * @param dest destination contact
	 * @throws ReadOnlyPropertyException if a property for which a new (i.e. non-{@code null}) value is provided
	 *		cannot be modified
	 * @throws ArgumentException if the communication addresses are invalid
	 */
	void copyTo(IContact dest) throws ReadOnlyPropertyException, ArgumentException {
		// A null field means "leave unchanged", so a property cannot be cleared by sending null.
		// id is not copied.
		if (this.contactType != null) dest.setContactType(this.contactType);
		if (this.contactNumber != null) dest.setContactNumber(this.contactNumber);
		if (this.title != null) dest.setTitle(this.title);
		if (this.firstName != null) dest.setFirstName(this.firstName);
		if (this.lastName != null) dest.setLastName(this.lastName);
		// A non-null list replaces the destination's whole list, and an empty list clears it.
		// Invalid entries are reported as an ArgumentException against "commAddresses".
		if (this.commAddresses != null) {
			try {
				dest.setCommAddresses(Immutable.map(this.commAddresses, WSCommAddress::convert));
			} catch (NullArgumentException | IllegalArgumentException e) {
				throw new ArgumentException("commAddresses", e, "invalid communication addresses");
			}
		}
	}

	// Null in, null out.
	static WSContact convert(IContact src) {
		return (src != null) ? new WSContact(src) : null;
	}
}
