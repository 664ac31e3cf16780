/*
 * Holds one contact of a project as public mutable fields, either empty with non-null defaults or
 * copied from an IContact along with the owning project's database id; equality and hashing cover
 * every field except the generated id.
 */
package egr.eai.impl.project.db;

import egr.eai.project.addr.CommAddress;
import egr.eai.project.addr.ContactType;
import egr.eai.project.addr.IContact;
import egr.generic.Immutable;

import java.util.List;

public final class ContactData {

	/**
	 * Defaults keep non-null every field that equals and hashCode dereference; id stays null and
	 * proj_dbid stays 0.
	 */
	public ContactData() {
		contact_type = ContactType.Sale;
		contact_number = "";
		title = first_name = last_name = "";
		comm_addrs = Immutable.emptyList();
	}

	public ContactData(int project_dbid, IContact contact) {
		proj_dbid = project_dbid;
		contact_type = contact.getContactType();
		contact_number = contact.getContactNumber();
		title = contact.getTitle();
		first_name = contact.getFirstName();
		last_name = contact.getLastName();
		comm_addrs = contact.getCommAddresses();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ContactData other)) {
			return false;
		}
		if (proj_dbid != other.proj_dbid) {
			return false;
		}
		if (contact_type != other.contact_type) {
			return false;
		}
		if (!contact_number.equals(other.contact_number)) {
			return false;
		}
		if (!title.equals(other.title)) {
			return false;
		}
		if (!first_name.equals(other.first_name)) {
			return false;
		}
		if (!last_name.equals(other.last_name)) {
			return false;
		}
		if (!comm_addrs.equals(other.comm_addrs)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Seed 7 and multiplier 59 over exactly the fields equals compares, so equal instances
		// hash alike; comm_addrs contributes its list hash.
		int hc = 7;
		hc = 59 * hc + proj_dbid;
		hc = 59 * hc + contact_type.hashCode();
		hc = 59 * hc + contact_number.hashCode();
		hc = 59 * hc + title.hashCode();
		hc = 59 * hc + first_name.hashCode();
		hc = 59 * hc + last_name.hashCode();
		hc = 59 * hc + comm_addrs.hashCode();
		return hc;
	}

	public Integer id;
	public int proj_dbid;
	public ContactType contact_type;
	public String contact_number;
	public String title, first_name, last_name;
	public List<CommAddress> comm_addrs;
}
