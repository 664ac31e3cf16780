/*
 * Carries a project address across the SOAP boundary as a flat, JAXB-bound record. The private
 * constructor, reached through convert, snapshots every property of an IAddress, including its
 * communication addresses and contacts. copyTo goes the other way and writes only the non-null
 * fields into an existing address, so a client can send a partial update. The address ID travels
 * as text: one convertAddressId overload turns an AddressId into its string form, with an empty
 * string standing for no ID, and the other parses it back and rejects trailing characters.
 */
package egr.eai.impl.ws.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.project.addr.AddressId;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.IAddress;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.Util;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple data structure representing a project address.
 * @see IAddress
 */
@XmlType(name = "AddressData", propOrder = {
	"addressNumber", "addressId", "title", "name1", "name2", "name3", "name4", "street", "street2",
	"countryCode", "postalCode", "location", "district", "regionCode", "poBox", "taxCode", "taxCodeEU", "taxCodeUSA",
	"commAddresses", "contacts"})
public final class WSAddress {
	// Set only when converting from an IAddress; copyTo never writes it back, so the address type
	// cannot be changed through this object.
	@XmlAttribute(required = true)
	public AddressType addressType;
	public String addressNumber;
	// Textual form of the address ID; an empty string means the address has no ID, and copyTo
	// turns it into a null ID.
	public String addressId;
	public String title;
	public String name1;
	public String name2;
	public String name3;
	public String name4;
	public String street;
	public String street2;
	public String countryCode;
	public String postalCode;
	public String location;
	public String district;
	public String regionCode;
	public String poBox;
	public String taxCode;
	public String taxCodeEU;
	public String taxCodeUSA;
	// A null list in a request leaves the destination's communication addresses untouched, while a
	// non-null list replaces them.
	@XmlElementWrapper(name = "commAddresses")
	@XmlElement(name = "commAddress")
	public List<WSCommAddress> commAddresses;
	// Filled when reading an address but ignored by copyTo.
	@XmlElementWrapper(name = "contacts")
	@XmlElement(name = "contact")
	public List<WSContact> contacts;

	/**
	 * Constructs a new instance.
	 */
	public WSAddress() {}

	private WSAddress(IAddress src) {
		this.addressType = src.getAddressType();
		this.addressNumber = src.getAddressNumber();
		this.addressId = convertAddressId(src.getAddressId());
		this.title = src.getTitle();
		this.name1 = src.getName1();
		this.name2 = src.getName2();
		this.name3 = src.getName3();
		this.name4 = src.getName4();
		this.street = src.getStreet();
		this.street2 = src.getStreet2();
		this.countryCode = src.getCountryCode();
		this.postalCode = src.getPostalCode();
		this.location = src.getLocation();
		this.district = src.getDistrict();
		this.regionCode =src.getRegionCode();
		this.poBox = src.getPOBox();
		this.taxCode = src.getTaxCode();
		this.taxCodeEU = src.getTaxCodeEU();
		this.taxCodeUSA = src.getTaxCodeUSA();
		// Each element goes through WSCommAddress.convert, so a null element in the source list
		// maps to null.
		this.commAddresses = Immutable.map(src.getCommAddresses(), WSCommAddress::convert);
		this.contacts = Immutable.map(src.getContacts(), WSContact::convert);
	}

	/**
	 * Copy member values to a project address instance, but ignore properties with {@code null} values.
	 * Contacts are not copied.
	 * @param dest destination project address
	 * @throws ReadOnlyPropertyException if a property for which a new (i.e. non-{@code null}) value is provided
	 *		cannot be modified
	 * @throws ArgumentException if the address ID cannot be parsed or the communication addresses are invalid
	 */
	void copyTo(IAddress dest) throws ReadOnlyPropertyException, ArgumentException {
		// Each property is written only when non-null, so null means keep the current value.
		// Setters run in this order, so a ReadOnlyPropertyException part way through leaves the
		// earlier properties already changed.
		if (this.addressNumber != null) dest.setAddressNumber(this.addressNumber);
		if (this.addressId != null) {
			try {
				// An empty string parses to a null ID and clears it, whereas a null field skips
				// this call entirely.
				dest.setAddressId(convertAddressId(this.addressId));
			} catch (ParseException e) {
				throw new ArgumentException("addressId", e, "inalid address ID");
			}
		}
		if (this.title != null) dest.setTitle(this.title);
		if (this.name1 != null) dest.setName1(this.name1);
		if (this.name2 != null) dest.setName2(this.name2);
		if (this.name3 != null) dest.setName3(this.name3);
		if (this.name4 != null) dest.setName4(this.name4);
		if (this.street != null) dest.setStreet(this.street);
		if (this.street2 != null) dest.setStreet2(this.street2);
		if (this.countryCode != null) dest.setCountryCode(this.countryCode);
		if (this.postalCode != null) dest.setPostalCode(this.postalCode);
		if (this.location != null) dest.setLocation(this.location);
		if (this.district != null) dest.setDistrict(this.district);
		if (this.regionCode != null) dest.setRegionCode(this.regionCode);
		if (this.poBox != null) dest.setPOBox(this.poBox);
		if (this.taxCode != null) dest.setTaxCode(this.taxCode);
		if (this.taxCodeEU != null) dest.setTaxCodeEU(this.taxCodeEU);
		if (this.taxCodeUSA != null) dest.setTaxCodeUSA(this.taxCodeUSA);
		if (this.commAddresses != null) {
			try {
				// A CommAddress is built per element. A NullArgumentException or
				// IllegalArgumentException from that step or from the setter is reported as an
				// ArgumentException on commAddresses.
				dest.setCommAddresses(Immutable.map(this.commAddresses, WSCommAddress::convert));
			} catch (NullArgumentException | IllegalArgumentException e) {
				throw new ArgumentException("commAddresses", e, "invalid communication addresses");
			}
		}
	}

	// Returns null for a null source, so callers can map optional addresses without their own
	// checks.
	static WSAddress convert(IAddress src) {
		return (src != null) ? new WSAddress(src) : null;
	}

	// A missing ID becomes the empty string, which the String overload maps back to null.
	private static String convertAddressId(AddressId value) {
		if (value == null) return "";
		return value.toString();
	}

	private static AddressId convertAddressId(String addressId) throws ParseException {
		if (addressId.isEmpty()) return null;
		CharacterIterator it = new StringCharacterIterator(addressId);
		AddressId result = AddressId.parse(it);
		// AddressId.parse may stop before the end of the text; anything left over is reported as a
		// ParseException at the iterator's current position.
		if (it.current() != CharacterIterator.DONE) {
			throw Util.gNewParseException(it, "unexpected characters following address ID");
		}
		return result;
	}
}
