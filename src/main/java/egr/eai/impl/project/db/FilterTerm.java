/*
 * Represents one attribute value used to filter projects, identified by a Key of attribute,
 * address type and contact type. The static get factories reject a null value, build the Key,
 * which validates which qualifiers the attribute needs, and check that the attribute's type
 * matches the value's class. Each factory then returns an anonymous subclass. String values report
 * themselves through hasStringValue, while project states, instants and dates expose a long
 * through hasNumericValue, so callers test the flag before asking for the matching value.
 */
package egr.eai.impl.project.db;

import egr.eai.project.ProjectState;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.eai.project.store.ProjectAttribute;
import egr.generic.NullArgumentException;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Objects;

public abstract class FilterTerm<T> {

	public static final class Key {

		/**
		 * An address type is required exactly when the attribute is an address-or-contact
		 * attribute, and a contact type exactly when it is a contact attribute; a missing
		 * qualifier gives NullArgumentException, a superfluous one IllegalArgumentException.
		 */
		public Key(ProjectAttribute attr, AddressType addrType, ContactType contactType) {
			if (attr == null) {
				throw new NullArgumentException("attr");
			}
			if ((addrType != null) != attr.isAddressOrContactAttribute()) {
				if (addrType == null) {
					throw new NullArgumentException("addrType");
				}
				throw new IllegalArgumentException("addrType: must be null for given attribute");
			}
			if ((contactType != null) != attr.isContactAttribute()) {
				if (contactType == null) {
					throw new NullArgumentException("contactType");
				}
				throw new IllegalArgumentException("contactType: must be null for given attribute");
			}
			m_attr = attr;
			m_addrType = addrType;
			m_contactType = contactType;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Key)) {
				return false;
			}
			Key other = (Key) obj;
			// Parts are compared by identity; the qualifiers may be null for attributes that take
			// none, and hashCode handles them through Objects.hashCode.
			return m_attr == other.m_attr && m_addrType == other.m_addrType
				&& m_contactType == other.m_contactType;
		}

		@Override
		public int hashCode() {
			int hc = 3;
			hc = 47 * hc + m_attr.hashCode();
			hc = 47 * hc + Objects.hashCode(m_addrType);
			hc = 47 * hc + Objects.hashCode(m_contactType);
			return hc;
		}

		public ProjectAttribute getAttribute() {
			return m_attr;
		}

		public AddressType getAddressType() {
			return m_addrType;
		}

		public ContactType getContactType() {
			return m_contactType;
		}

		private final ProjectAttribute m_attr;
		private final AddressType m_addrType;
		private final ContactType m_contactType;
	}

	protected FilterTerm(Class<T> type, ProjectAttribute attr, AddressType addrType,
		ContactType contactType) {
		// Building the Key first rejects a null attr with NullArgumentException before
		// attr.getType() would dereference it.
		Key key = new Key(attr, addrType, contactType);
		if (attr.getType() != type) {
			throw new IllegalArgumentException("attr: not a " + type.getSimpleName() + " attribute");
		}
		m_key = key;
	}

	public final Key getKey() {
		return m_key;
	}

	public final ProjectAttribute getAttribute() {
		return m_key.getAttribute();
	}

	public final AddressType getAddressType() {
		return m_key.getAddressType();
	}

	public final ContactType getContactType() {
		return m_key.getContactType();
	}

	public abstract T getFilterValue();

	/**
	 * Both flags default to false and both getters throw UnsupportedOperationException; each
	 * factory overrides one flag together with its getter.
	 */
	public boolean hasStringValue() {
		return false;
	}

	public boolean hasNumericValue() {
		return false;
	}

	public String getStringValue() {
		throw new UnsupportedOperationException();
	}

	public long getNumericValue() {
		throw new UnsupportedOperationException();
	}

	public static FilterTerm<String> get(ProjectAttribute attr, String value) {
		return get(attr, null, null, value);
	}

	public static FilterTerm<String> get(ProjectAttribute attr, AddressType addrType, String value) {
		return get(attr, addrType, null, value);
	}

	public static FilterTerm<String> get(ProjectAttribute attr, AddressType addrType,
		ContactType contactType, String value) {
		if (value == null) {
			throw new NullArgumentException("value");
		}
		return new FilterTerm<String>(String.class, attr, addrType, contactType) {
			@Override
			public String getFilterValue() {
				return value;
			}

			@Override
			public boolean hasStringValue() {
				return true;
			}

			@Override
			public String getStringValue() {
				return value;
			}
		};
	}

	public static FilterTerm<ProjectState> get(ProjectAttribute attr, ProjectState value) {
		if (value == null) {
			throw new NullArgumentException("value");
		}
		// Passes no address or contact type, so this factory and the Instant and LocalDate ones
		// accept only attributes that are neither address nor contact attributes; the Key
		// constructor rejects the others.
		return new FilterTerm<ProjectState>(ProjectState.class, attr, null, null) {
			@Override
			public ProjectState getFilterValue() {
				return value;
			}

			@Override
			public boolean hasNumericValue() {
				return true;
			}

			@Override
			public long getNumericValue() {
				return value.getDBValue();
			}
		};
	}

	public static FilterTerm<Instant> get(ProjectAttribute attr, Instant value) {
		if (value == null) {
			throw new NullArgumentException("value");
		}
		return new FilterTerm<Instant>(Instant.class, attr, null, null) {
			@Override
			public Instant getFilterValue() {
				return value;
			}

			@Override
			public boolean hasNumericValue() {
				return true;
			}

			@Override
			public long getNumericValue() {
				// Milliseconds since the epoch; an instant one second after the epoch yields 1000.
				return value.toEpochMilli();
			}
		};
	}

	public static FilterTerm<LocalDate> get(ProjectAttribute attr, LocalDate value) {
		if (value == null) {
			throw new NullArgumentException("value");
		}
		return new FilterTerm<LocalDate>(LocalDate.class, attr, null, null) {
			@Override
			public LocalDate getFilterValue() {
				return value;
			}

			@Override
			public boolean hasNumericValue() {
				return true;
			}

			@Override
			public long getNumericValue() {
				// Days since the epoch day; the following day yields 1, and earlier dates yield
				// negative numbers.
				return value.toEpochDay();
			}
		};
	}

	private final Key m_key;
}
