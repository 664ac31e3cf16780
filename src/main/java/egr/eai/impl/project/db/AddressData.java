/*
 * Holds one address of a project as public mutable fields. An instance is built either empty, with
 * non-null defaults, or copied from an IAddress together with the owning project's database id.
 * Equality and hashing cover every field except id, so two rows that differ only in their
 * generated id compare equal. FilterTermSet reads the type, number, id and text fields to produce
 * filter terms.
 */
package egr.eai.impl.project.db;

import egr.eai.project.addr.AddressId;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.CommAddress;
import egr.eai.project.addr.IAddress;
import egr.generic.Immutable;

import java.util.List;
import java.util.Objects;

public final class AddressData {

	/**
	 * Sets every String field to empty, the type to SoldTo and the list to an empty one, because
	 * equals and hashCode dereference these fields directly; id, addr_id and contact_set_id stay
	 * null and proj_dbid stays 0.
	 */
	public AddressData() {
		addr_type = AddressType.SoldTo;
		addr_number = "";
		title = name1 = name2 = name3 = name4 = street = street2 = country_code = "";
		postal_code = location = district = region_code = po_box = "";
		tax_code = tax_code_eu = tax_code_usa = "";
		comm_addrs = Immutable.emptyList();
	}

	/**
	 * Stores each getter's result as returned, including the list reference from getCommAddresses;
	 * id and contact_set_id are left null and must be assigned separately, and the string fields
	 * are non-null only if the getters return non-null.
	 */
	public AddressData(int project_dbid, IAddress addr) {
		proj_dbid = project_dbid;
		addr_type = addr.getAddressType();
		addr_number = addr.getAddressNumber();
		addr_id = addr.getAddressId();
		title = addr.getTitle();
		name1 = addr.getName1();
		name2 = addr.getName2();
		name3 = addr.getName3();
		name4 = addr.getName4();
		street = addr.getStreet();
		street2 = addr.getStreet2();
		country_code = addr.getCountryCode();
		postal_code = addr.getPostalCode();
		location = addr.getLocation();
		district = addr.getDistrict();
		region_code = addr.getRegionCode();
		po_box = addr.getPOBox();
		tax_code = addr.getTaxCode();
		tax_code_eu = addr.getTaxCodeEU();
		tax_code_usa = addr.getTaxCodeUSA();
		comm_addrs = addr.getCommAddresses();
	}

	@Override
	public boolean equals(Object obj) {
		// Checks fields in declaration order and stops at the first difference; addr_id and
		// contact_set_id go through Objects.equals because they may be null, while the other
		// reference fields must be non-null.
		if (!(obj instanceof AddressData other)) {
			return false;
		}
		if (proj_dbid != other.proj_dbid) {
			return false;
		}
		if (addr_type != other.addr_type) {
			return false;
		}
		if (!addr_number.equals(other.addr_number)) {
			return false;
		}
		if (!Objects.equals(addr_id, other.addr_id)) {
			return false;
		}
		if (!title.equals(other.title)) {
			return false;
		}
		if (!name1.equals(other.name1)) {
			return false;
		}
		if (!name2.equals(other.name2)) {
			return false;
		}
		if (!name3.equals(other.name3)) {
			return false;
		}
		if (!name4.equals(other.name4)) {
			return false;
		}
		if (!street.equals(other.street)) {
			return false;
		}
		if (!street2.equals(other.street2)) {
			return false;
		}
		if (!country_code.equals(other.country_code)) {
			return false;
		}
		if (!postal_code.equals(other.postal_code)) {
			return false;
		}
		if (!location.equals(other.location)) {
			return false;
		}
		if (!district.equals(other.district)) {
			return false;
		}
		if (!region_code.equals(other.region_code)) {
			return false;
		}
		if (!po_box.equals(other.po_box)) {
			return false;
		}
		if (!tax_code.equals(other.tax_code)) {
			return false;
		}
		if (!tax_code_eu.equals(other.tax_code_eu)) {
			return false;
		}
		if (!tax_code_usa.equals(other.tax_code_usa)) {
			return false;
		}
		if (!comm_addrs.equals(other.comm_addrs)) {
			return false;
		}
		if (!Objects.equals(contact_set_id, other.contact_set_id)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Folds each field in with seed 7 and multiplier 11 over the same fields equals compares;
		// for example proj_dbid 5 gives 7*11+5 = 82 before addr_type is added, and int overflow
		// simply wraps.
		int hc = 7;
		hc = 11 * hc + proj_dbid;
		hc = 11 * hc + addr_type.hashCode();
		hc = 11 * hc + addr_number.hashCode();
		hc = 11 * hc + Objects.hashCode(addr_id);
		hc = 11 * hc + title.hashCode();
		hc = 11 * hc + name1.hashCode();
		hc = 11 * hc + name2.hashCode();
		hc = 11 * hc + name3.hashCode();
		hc = 11 * hc + name4.hashCode();
		hc = 11 * hc + street.hashCode();
		hc = 11 * hc + street2.hashCode();
		hc = 11 * hc + country_code.hashCode();
		hc = 11 * hc + postal_code.hashCode();
		hc = 11 * hc + location.hashCode();
		hc = 11 * hc + district.hashCode();
		hc = 11 * hc + region_code.hashCode();
		hc = 11 * hc + po_box.hashCode();
		hc = 11 * hc + tax_code.hashCode();
		hc = 11 * hc + tax_code_eu.hashCode();
		hc = 11 * hc + tax_code_usa.hashCode();
		hc = 11 * hc + comm_addrs.hashCode();
		hc = 11 * hc + Objects.hashCode(contact_set_id);
		return hc;
	}

	public Integer id;
	public int proj_dbid;
	public AddressType addr_type;
	public String addr_number;
	public AddressId addr_id;
	public String title, name1, name2, name3, name4, street, street2, country_code;
	public String postal_code, location, district, region_code, po_box;
	public String tax_code, tax_code_eu, tax_code_usa;
	public List<CommAddress> comm_addrs;
	public Integer contact_set_id;
}
