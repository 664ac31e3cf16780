/*
 * Collects the filter terms taken from a project's data objects, in insertion order, and hands
 * them out again restricted to string-valued or numeric-valued terms. Each public add overload
 * maps the fields of one data object to attributes, skipping empty strings and null optional
 * values. Every term goes through the private add(FilterTerm), which rejects a repeated Key unless
 * its attribute is a list attribute. Iterators walk the live list, so all adds should finish
 * before iterating.
 */
package egr.eai.impl.project.db;

import egr.eai.project.ProjectState;
import egr.eai.project.addr.AddressId;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.eai.project.store.ProjectAttribute;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.function.Function;

public final class FilterTermSet {

	public FilterTermSet() {
		m_keys = new HashMap<>();
		m_values = new ArrayList<>();
	}

	public void add(ProjectData data) {
		add(ProjectAttribute.CreateTime, data.ctime);
		add(ProjectAttribute.CreatedBy, data.created_by);
	}

	public void add(VersionData data) {
		add(ProjectAttribute.ProjectState, data.proj_state);
		add(ProjectAttribute.LastModifiedTime, data.mtime);
		add(ProjectAttribute.LastModifiedBy, data.modified_by);
	}

	public void add(SettingsData data) {
		add(ProjectAttribute.ProjectName, data.proj_name);
		add(ProjectAttribute.ProjectNumber, data.proj_number);
		add(ProjectAttribute.Description, data.description);
		add(ProjectAttribute.ExternalReferenceNumber, data.ext_ref_number);
		add(ProjectAttribute.ExternalReferenceText, data.ext_ref_text);
		add(ProjectAttribute.CustomerNumber, data.cust_number);
		add(ProjectAttribute.ExternalCustomerId, data.ext_cust_id);
		add(ProjectAttribute.CustomerRelatedRemarks, data.cust_remarks);
		add(ProjectAttribute.Company, data.company);
		add(ProjectAttribute.GeneralAgreementNumber, data.gen_agrmt_no);
		// Each keyword produces a term with the same Key, so a second keyword passes the duplicate
		// check only if Keywords is a list attribute.
		for (String s : data.keywords) {
			add(ProjectAttribute.Keywords, s);
		}
		add(ProjectAttribute.ProjectDate, data.proj_date);
		add(ProjectAttribute.ValidToDate, data.valid_to);
	}

	/**
	 * Every term is qualified with this address's own type, so adding two addresses of the same
	 * type that both have a non-empty value for a non-list attribute raises AssertionError;
	 * comm_addrs and contact_set_id produce no terms.
	 */
	public void add(AddressData data) {
		AddressType addrType = data.addr_type;
		add(ProjectAttribute.AddressNumber, addrType, data.addr_number);
		add(ProjectAttribute.AddressId, addrType, data.addr_id);
		add(ProjectAttribute.Title, addrType, data.title);
		add(ProjectAttribute.Name1, addrType, data.name1);
		add(ProjectAttribute.Name2, addrType, data.name2);
		add(ProjectAttribute.Name3, addrType, data.name3);
		add(ProjectAttribute.Name4, addrType, data.name4);
		add(ProjectAttribute.Street, addrType, data.street);
		add(ProjectAttribute.Street2, addrType, data.street2);
		add(ProjectAttribute.CountryCode, addrType, data.country_code);
		add(ProjectAttribute.PostalCode, addrType, data.postal_code);
		add(ProjectAttribute.Location, addrType, data.location);
		add(ProjectAttribute.District, addrType, data.district);
		add(ProjectAttribute.RegionCode, addrType, data.region_code);
		add(ProjectAttribute.PoBox, addrType, data.po_box);
		add(ProjectAttribute.TaxCode, addrType, data.tax_code);
		add(ProjectAttribute.TaxCodeEU, addrType, data.tax_code_eu);
		add(ProjectAttribute.TaxCodeUSA, addrType, data.tax_code_usa);
	}

	/**
	 * The caller supplies the address type, since ContactData carries none; the Key rejects a null
	 * one for address-or-contact attributes.
	 */
	public void add(ContactData data, AddressType addrType) {
		ContactType contactType = data.contact_type;
		add(ProjectAttribute.ContactNumber, addrType, contactType, data.contact_number);
		add(ProjectAttribute.ContactTitle, addrType, contactType, data.title);
		add(ProjectAttribute.ContactFirstName, addrType, contactType, data.first_name);
		add(ProjectAttribute.ContactLastName, addrType, contactType, data.last_name);
	}

	public Iterator<FilterTerm<?>> stringTermIterator() {
		return new SelectiveTermIterator(ft -> ft.hasStringValue());
	}

	public Iterator<FilterTerm<?>> numericTermIterator() {
		return new SelectiveTermIterator(ft -> ft.hasNumericValue());
	}

	/**
	 * Empty strings are skipped, and a null string would fail at isEmpty, so data objects must
	 * hold empty rather than null text.
	 */
	private void add(ProjectAttribute attr, String value) {
		if (!value.isEmpty()) {
			add(FilterTerm.get(attr, value));
		}
	}

	private void add(ProjectAttribute attr, AddressType addrType, String value) {
		if (!value.isEmpty()) {
			add(FilterTerm.get(attr, addrType, value));
		}
	}

	private void add(ProjectAttribute attr, AddressType addrType, ContactType contactType,
		String value) {
		if (!value.isEmpty()) {
			add(FilterTerm.get(attr, addrType, contactType, value));
		}
	}

	/**
	 * Unlike dates and address ids, a null state or instant is not skipped here: FilterTerm.get
	 * throws NullArgumentException for it.
	 */
	private void add(ProjectAttribute attr, ProjectState value) {
		add(FilterTerm.get(attr, value));
	}

	private void add(ProjectAttribute attr, Instant value) {
		add(FilterTerm.get(attr, value));
	}

	private void add(ProjectAttribute attr, LocalDate value) {
		if (value != null) {
			add(FilterTerm.get(attr, value));
		}
	}

	private void add(ProjectAttribute attr, AddressType addrType, AddressId value) {
		if (value != null) {
			// Address ids become string terms, so they take part in string filtering rather than
			// numeric filtering.
			add(FilterTerm.get(attr, addrType, value.toString()));
		}
	}

	private void add(FilterTerm<?> term) {
		FilterTerm.Key key = term.getKey();
		// only list attributes may occur more than once
		boolean unique = m_keys.putIfAbsent(key, m_values.size()) == null;
		if (!unique && !key.getAttribute().isListAttribute()) {
			throw new AssertionError();
		}
		m_values.add(term);
	}

	private final class SelectiveTermIterator implements Iterator<FilterTerm<?>> {
		/**
		 * Looks one matching term ahead: the constructor and each next call advance to the
		 * following term the selector accepts. With terms [string A, instant B, string C] the
		 * string iterator starts at A; next returns A and moves to C, then returns C and finds
		 * none, so hasNext turns false.
		 */
		SelectiveTermIterator(Function<FilterTerm<?>, Boolean> selector) {
			assert selector != null;
			Iterator<FilterTerm<?>> iter = m_values.iterator();
			m_selector = selector;
			m_iter = iter;
			m_next = advance(iter);
		}

		@Override
		public boolean hasNext() {
			return m_next != null;
		}

		@Override
		public FilterTerm<?> next() {
			FilterTerm<?> value = m_next;
			m_next = advance(m_iter);
			return value;
		}

		private FilterTerm<?> advance(Iterator<FilterTerm<?>> iter) {
			while (iter.hasNext()) {
				FilterTerm<?> ft = iter.next();
				if (m_selector.apply(ft)) {
					return ft;
				}
			}
			return null;
		}

		private final Function<FilterTerm<?>, Boolean> m_selector;
		private final Iterator<FilterTerm<?>> m_iter;
		private FilterTerm<?> m_next;
	}

	private final HashMap<FilterTerm.Key, Integer> m_keys;
	private final ArrayList<FilterTerm<?>> m_values;
}
