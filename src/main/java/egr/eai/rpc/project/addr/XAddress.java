/*
 * Carries an address across the RPC layer as a set of public, annotated fields that the GDC
 * converter reads and writes. convert takes a snapshot of any IAddress and maps its contacts
 * through XContact.convert. copyTo goes the other way and pushes the received values into an
 * existing IAddress. The getters meet the AbstractAddress contract by passing each nullable field
 * through Strings.gEnsureNonNull or Util.gEnsureNonNull instead of returning it directly, so the
 * fields themselves can stay null.
 */
package egr.eai.rpc.project.addr;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.project.addr.AbstractAddress;
import egr.eai.project.addr.AddressId;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.CommAddress;
import egr.eai.project.addr.IAddress;
import egr.eai.project.addr.IContact;
import egr.generic.Immutable;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.List;

@GDCType(extensible = true, uuid = "b7f88129-bb38-4fbd-9a26-846e8fcb02af", name = "Address")
public final class XAddress extends AbstractAddress
{
	@GDCElement(id = 1)
	public AddressType addressType;
	
	@GDCElement(id = 2)
	@GDCNullable
	public String addressNumber;
	
	@GDCElement(id = 3)
	@GDCNullable
	public AddressId addressId;
	
	@GDCElement(id = 4)
	@GDCNullable
	public String title;
	
	@GDCElement(id = 5)
	@GDCNullable
	public String name1;
	
	@GDCElement(id = 6)
	@GDCNullable
	public String name2;
	
	@GDCElement(id = 7)
	@GDCNullable
	public String name3;
	
	@GDCElement(id = 8)
	@GDCNullable
	public String name4;
	
	@GDCElement(id = 9)
	@GDCNullable
	public String street;
	
	@GDCElement(id = 10)
	@GDCNullable
	public String street2;
	
	@GDCElement(id = 11)
	@GDCNullable
	public String countryCode;
	
	@GDCElement(id = 12)
	@GDCNullable
	public String postalCode;
	
	@GDCElement(id = 13)
	@GDCNullable
	public String location;
	
	@GDCElement(id = 14)
	@GDCNullable
	public String district;
	
	@GDCElement(id = 15)
	@GDCNullable
	public String regionCode;
	
	@GDCElement(id = 16)
	@GDCNullable
	public String poBox;
	
	@GDCElement(id = 17)
	@GDCNullable
	public String taxCode;
	
	@GDCElement(id = 18)
	@GDCNullable
	public String taxCodeEU;
	
	@GDCElement(id = 19)
	@GDCNullable
	public String taxCodeUSA;
	
	@GDCElement(id = 20)
	@GDCNullable
	public List<CommAddress> commAddresses;
	
	/**
	 * Filled from the source's contacts through XContact.convert; copyTo does not write this list
	 * back.
	 */
	@GDCElement(id = 21)
	@GDCNullable
	public List<XContact> contacts;
	
	/**
	 * Leaves every field null, to be filled by direct assignment of the public fields.
	 */
	public XAddress()
	{
	}
	
	/**
	 * Reads each getter of addr once. Because this constructor is private, instances are built
	 * from live objects only through convert, which handles a null source.
	 */
	private XAddress(IAddress addr)
	{
		this.addressType = addr.getAddressType();
		this.addressNumber = addr.getAddressNumber();
		this.addressId = addr.getAddressId();
		this.title = addr.getTitle();
		this.name1 = addr.getName1();
		this.name2 = addr.getName2();
		this.name3 = addr.getName3();
		this.name4 = addr.getName4();
		this.street = addr.getStreet();
		this.street2 = addr.getStreet2();
		this.countryCode = addr.getCountryCode();
		this.postalCode = addr.getPostalCode();
		this.location = addr.getLocation();
		this.district = addr.getDistrict();
		this.regionCode = addr.getRegionCode();
		this.poBox = addr.getPOBox();
		this.taxCode = addr.getTaxCode();
		this.taxCodeEU = addr.getTaxCodeEU();
		this.taxCodeUSA = addr.getTaxCodeUSA();
		// Immutable.copy and Immutable.map fill the two lists, and the map applies
		// XContact.convert to each contact, so every element becomes an XContact.
		this.commAddresses = Immutable.copy(addr.getCommAddresses());
		this.contacts = Immutable.map(addr.getContacts(), XContact::convert);
	}
	
	/**
	 * Merges into addr, where a null field means the target is left unchanged, so a partly filled
	 * XAddress updates only the values it carries. For example, with only street = "Main St" set,
	 * the single call made is addr.setStreet("Main St"). Any setter may throw
	 * ReadOnlyPropertyException or ArgumentException, and the fields before the failing one stay
	 * written because nothing is rolled back.
	 */
	public void copyTo(IAddress addr) throws ReadOnlyPropertyException, ArgumentException
	{
		if (this.addressNumber != null)
			addr.setAddressNumber(this.addressNumber);
		if (this.addressId != null)
			addr.setAddressId(this.addressId);
		if (this.title != null)
			addr.setTitle(this.title);
		if (this.name1 != null)
			addr.setName1(this.name1);
		if (this.name2 != null)
			addr.setName2(this.name2);
		if (this.name3 != null)
			addr.setName3(this.name3);
		if (this.name4 != null)
			addr.setName4(this.name4);
		if (this.street != null)
			addr.setStreet(this.street);
		if (this.street2 != null)
			addr.setStreet2(this.street2);
		if (this.countryCode != null)
			addr.setCountryCode(this.countryCode);
		if (this.postalCode != null)
			addr.setPostalCode(this.postalCode);
		if (this.location != null)
			addr.setLocation(this.location);
		if (this.district != null)
			addr.setDistrict(this.district);
		if (this.regionCode != null)
			addr.setRegionCode(this.regionCode);
		if (this.poBox != null)
			addr.setPOBox(this.poBox);
		if (this.taxCode != null)
			addr.setTaxCode(this.taxCode);
		if (this.taxCodeEU != null)
			addr.setTaxCodeEU(this.taxCodeEU);
		if (this.taxCodeUSA != null)
			addr.setTaxCodeUSA(this.taxCodeUSA);
		if (this.commAddresses != null)
			addr.setCommAddresses(this.commAddresses);
	}
	
	@Override
	public AddressType getAddressType()
	{
		return this.addressType;
	}
	
	/**
	 * Each string getter passes its raw field through Strings.gEnsureNonNull and never returns the
	 * field directly. The same pattern repeats down to getTaxCodeUSA.
	 */
	@Override
	public String getAddressNumber()
	{
		return Strings.gEnsureNonNull(this.addressNumber);
	}
	
	@Override
	public AddressId getAddressId()
	{
		return this.addressId;
	}
	
	@Override
	public String getTitle()
	{
		return Strings.gEnsureNonNull(this.title);
	}
	
	@Override
	public String getName1()
	{
		return Strings.gEnsureNonNull(this.name1);
	}
	
	@Override
	public String getName2()
	{
		return Strings.gEnsureNonNull(this.name2);
	}
	
	@Override
	public String getName3()
	{
		return Strings.gEnsureNonNull(this.name3);
	}
	
	@Override
	public String getName4()
	{
		return Strings.gEnsureNonNull(this.name4);
	}
	
	@Override
	public String getStreet()
	{
		return Strings.gEnsureNonNull(this.street);
	}
	
	@Override
	public String getStreet2()
	{
		return Strings.gEnsureNonNull(this.street2);
	}
	
	@Override
	public String getCountryCode()
	{
		return Strings.gEnsureNonNull(this.countryCode);
	}
	
	@Override
	public String getPostalCode()
	{
		return Strings.gEnsureNonNull(this.postalCode);
	}
	
	@Override
	public String getLocation()
	{
		return Strings.gEnsureNonNull(this.location);
	}
	
	@Override
	public String getDistrict()
	{
		return Strings.gEnsureNonNull(this.district);
	}
	
	@Override
	public String getRegionCode()
	{
		return Strings.gEnsureNonNull(this.regionCode);
	}
	
	@Override
	public String getPOBox()
	{
		return Strings.gEnsureNonNull(this.poBox);
	}
	
	@Override
	public String getTaxCode()
	{
		return Strings.gEnsureNonNull(this.taxCode);
	}
	
	@Override
	public String getTaxCodeEU()
	{
		return Strings.gEnsureNonNull(this.taxCodeEU);
	}
	
	@Override
	public String getTaxCodeUSA()
	{
		return Strings.gEnsureNonNull(this.taxCodeUSA);
	}
	
	/**
	 * Both list getters pass the field through Util.gEnsureNonNull before Immutable.copy, so a
	 * field left null is not handed straight to the copy.
	 */
	@Override
	public List<CommAddress> getCommAddresses()
	{
		return Immutable.copy(Util.gEnsureNonNull(this.commAddresses));
	}
	
	@Override
	public List<IContact> getContacts()
	{
		return Immutable.copy(Util.gEnsureNonNull(this.contacts));
	}
	
	/**
	 * Gives null for a null input and otherwise a field-by-field snapshot of addr.
	 */
	public static XAddress convert(IAddress addr)
	{
		return addr != null ? new XAddress(addr) : null;
	}
}
