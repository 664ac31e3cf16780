package egr.eai.project.addr;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;

import java.util.List;

/**
 * Represents a contact person for an address. The entity is managed
 * by the server.
 */
public interface IContact {
	/**
	 * Returns the person ID. The person ID is only unique within the
	 * object that keeps references to persons, e.g. the address, the
	 * employee database.
	 */
	int getId();
	
	/**
	 * Sets the contact type.
	 * 
	 * @param type
	 * 		Contact type.
	 * @throws NullValueException
	 * 		The type is <code>null</code>. 
	 * @throws ReadOnlyPropertyException
	 * 	  	The property is read-only.
	 */
	void setContactType(ContactType type)
			throws	ReadOnlyPropertyException;
	
	/**
	 * Returns the contact type.
	 */
	ContactType getContactType();
	
	/**
	 * Sets the human readable identification for the contact person.
	 * 
	 * @param id
	 * 		A unique human readable identifier. The ID uniquely identifies a
	 * 		person within the list of persons kept at the person database.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 * @throws NullValueException
	 * 		<code>id</code> is <code>null</code>.
	 * @throws UniqueViolationException
	 * 		The contact ID is not unique.
	 */
	void setContactNumber(String id)
			throws	ReadOnlyPropertyException;
	
	/**
	 * Returns the contact ID
	 */
	String getContactNumber();

	/**
	 * Set the title.
	 * 
	 * @param title
	 * 		Title or <code>null</code>.
	 */
	void setTitle(String title)
			throws	ReadOnlyPropertyException;
	
	/**
	 * Returns a title or <code>null</code>.
	 */
	String getTitle();
	
	/**
	 * Sets the first name.
	 * 
	 * @param name
	 * 		First name or <code>null</code>.
	 * @throws ReadOnlyPropertyException
	 * 		The name could not be set.
	 */	
	void setFirstName(String name)
			throws ReadOnlyPropertyException;
	
	/**
	 * Returns the first name or <code>null</code>.
	 */
	String getFirstName();
	
	/**
	 * Sets the last name.
	 * 
	 * @param name
	 * 		Last name.
	 * @throws ReadOnlyPropertyException
	 * 		The name could not be set.
	 * @exception FieldEmptyException
	 * 		<code>name</code> is empty.
	 * @exception NullValueException
	 * 		<code>name</code> is <code>null</code>.
	 */
	void setLastName(String name)
			throws	ReadOnlyPropertyException,
					ArgumentException;
	
	/**
	 * Returns the last name.
	 */
	String getLastName();

	/**
	 * Sets the communication addresses.
	 * 
	 * @param addresses
	 * 		List of <code>CommAddress</code> objects.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setCommAddresses(List<CommAddress> addresses)
			throws	ReadOnlyPropertyException;
 
	/**
	 * Returns the communication addresses.
	 */
	List<CommAddress> getCommAddresses();
}
