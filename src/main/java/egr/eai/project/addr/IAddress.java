package egr.eai.project.addr;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;

import java.util.List;

/**
 * Represents an address. The entity is managed by the server.
 */
public interface IAddress {
	/**
	 * Returns the address type.
	 */
	AddressType getAddressType();
	
	/**
	 * Sets the address number.
	 * 
	 * @param addressNumber
	 * 		Address number.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setAddressNumber(String addressNumber)
			throws	ReadOnlyPropertyException;
	
	/**
	 * Returns the address number.
	 */
	String getAddressNumber();
	
	/**
	 * Sets the address ID.
	 * 
	 * @param addressId
	 * 		Address ID.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setAddressId(AddressId addressId)
			throws	ReadOnlyPropertyException;
	
	/**
	 * Returns the address ID.
	 */
	AddressId getAddressId();
	
	/**
	 * Set the title.
	 * 
	 * @param title
	 * 		Title or <code>null</code>.
	 */
	void setTitle(String title)
			throws	ReadOnlyPropertyException;
	
	/**
	 * Returns the title or <code>null</code>.
	 */
	String getTitle();

	/**
	 * Sets the name.
	 * 
	 * @param name
	 * 		First line of the name.
	 * @throws NullValueException
	 * 		<code>name</code> is <code>null</code>.
	 * @throws EmptyStringException
	 * 		The name is empty.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setName1(String name)
			throws 	ReadOnlyPropertyException,
					ArgumentException;
	
	/**
	 * Returns the first line of the name.
	 */
	String getName1();
	
	/**
	 * Sets the second line of the name.
	 * 
	 * @param name2
	 * 		Second line of the name or <code>null</code>.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setName2(String name2)
			throws  ReadOnlyPropertyException;
	
	/**
	 * Returns the second line of the name or <code>null</code>.
	 */
	String getName2();
	
	/**
	 * Sets the third line of the name.
	 * 
	 * @param name3
	 * 		Third line of the name or <code>null</code>.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setName3(String name3)
			throws	ReadOnlyPropertyException;
	
	/**
	 * Returns the third line of the name or <code>null</code>.
	 */
	String getName3();
	
	/**
	 * Sets the fourth line of the name.
	 * 
	 * @param name4
	 * 		Fourth line of the name or <code>null</code>.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setName4(String name4)
			throws 	ReadOnlyPropertyException;
	
	/**
	 * Returns the fourth line of the name or <code>null</code>.
	 */
	String getName4();

	/**
	 * Sets the street.
	 * 
	 * @param street
	 * 		Street name.
	 * @throws NullValueException
	 * 		<code>street</code> is <code>null</code>.
	 * @throws EmptyStringException
	 * 		<code>street</code> is empty.
	 * @exception ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setStreet(String street)
			throws 	ReadOnlyPropertyException,
					ArgumentException;
	/**
	 * Returns the street name.
	 */
	String getStreet();
	
	/**
	 * Sets the second street.
	 * 
	 * @param street2
	 * 		Second street.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setStreet2(String street2)
			throws  ReadOnlyPropertyException;
	
	/**
	 * Returns the second street or <code>null</code>.
	 */
	String getStreet2();
	
	/**
	 * Sets the country code.
	 * 
	 * @param code
	 * 		Country code.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 * @throws NullValueException
	 * 		<code>code</code> is <code>null</code>.
	 * @throws EmptyStringException
	 * 		<code>code</code> is empty.
	 */
	void setCountryCode(String code)
			throws 	ReadOnlyPropertyException,
					ArgumentException;
	
	/**
	 * Returns the country code.
	 */
	String getCountryCode();
	
	/**
	 * Sets the zip code.
	 * 
	 * @param code
	 * 		Zip code.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 * @throws NullValueException
	 * 		<code>code</code> is <code>null</code>.
	 * @throws EmptyStringException
	 * 		<code>code</code> is empty.
	 */
	void setPostalCode(String code)
			throws 	ReadOnlyPropertyException,
					ArgumentException;
	
	/**
	 * Returns the zip code.
	 */
	String getPostalCode();
	
	

	/**
	 * Sets the city.
	 * 
	 * @param location
	 * 		City.
	 * @exception NullValueException
	 * 		<code>location</code> is <code>null</code>.
	 * @exception EmptyStringException
	 * 		<code>location</code> is empty.
	 * @throws ReadOnlyPropertyException
  	 *		The property is read-only.
	 */
	void setLocation(String location)
			throws  ReadOnlyPropertyException,
					ArgumentException;

	/**
	 * Returns the city.
	 */
	String getLocation();
	
	/**
	 * Sets the district.
	 * 
	 * @param district
	 * 		District or <code>null</code>.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setDistrict(String district)
			throws  ReadOnlyPropertyException;
	
	/**
	 * Returns the district or <code>null</code>.
	 */
	String getDistrict();
	
	/**
	 * Sets the region.
	 * 
	 * @param regionCode
	 * 		Region code or <code>null</code>.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setRegionCode(String regionCode)
			throws  ReadOnlyPropertyException,
					ArgumentException;
	
	/**
	 * Returns the region code or <code>null</code>.
	 */
	String getRegionCode();
	
	/**
	 * Sets the post office box.
	 * 
	 * @param poBox
	 * 		Post office box.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setPOBox(String poBox)
			throws  ReadOnlyPropertyException;
	
	/**
	 * Returns the post office box.
	 */
	String getPOBox();
	
	/**
	 * Sets the tax code.
	 * 
	 * @param taxCode
	 * 		The tax code of the respective country.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setTaxCode(String taxCode)
			throws	ReadOnlyPropertyException;
 
	/**
	 * Returns the tax code of the respective country.
	 */
	String getTaxCode();
	
	/**
	 * Sets the European tax code.
	 * 
	 * @param taxCode
	 * 		VAT identification number or <code>null</code>.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setTaxCodeEU(String taxCode)
			throws	ReadOnlyPropertyException;
	
	/**
	 * Returns the European tax code or <code>null</code>.
	 */
	String getTaxCodeEU();
	
	/**
	 * Sets the American tax code.
	 * 
	 * @param taxCode
	 * 		Taxpayer identification number or <code>null</code>.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setTaxCodeUSA(String taxCode)
			throws	ReadOnlyPropertyException;
	
	/**
	 * Returns the American tax code or <code>null</code>.
	 */
	String getTaxCodeUSA();
	
	/**
	 * Sets the communication addresses
	 * 
	 * @param commAddresses
	 * 		List of <code>CommAddress</code> objects.
	 * @throws ReadOnlyPropertyException
	 * 		The property is read-only.
	 */
	void setCommAddresses(List<CommAddress> commAddresses)
			throws	ReadOnlyPropertyException;
 
	/**
	 * Returns the contact communications addresses.
	 */
	List<CommAddress> getCommAddresses();
	
	/**
	 * Returns an unmodifiable list of persons that belong to an address.
	 */
	List<IContact> getContacts();
	
	/**
	 * Adds a person. If the person is already part of the address the
	 * server ignores the call.
	 * 
	 * @param contact
	 * 		Contact.
	 */
	void addContact(IContact contact)
			throws	ReadOnlyPropertyException,
					ArgumentException;
	
	/**
	 * Removes a contact of the address.
	 * 
	 * @param contactId
	 * 		contact ID.
	 * @return <code>false</code>
	 * 		The contact was not found.
	 */
	boolean removeContact(int contactId)
			throws	ReadOnlyPropertyException;
}
