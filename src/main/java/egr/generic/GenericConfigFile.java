package egr.generic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A generic <code>ConfigFile</code> without interpretations of keys.
 */
public class GenericConfigFile extends ConfigFile {
	/**
	 * Default global entries.
	 * <p>
	 * This is a <code>LinkedHashMap</code> implementation of <code>Map</code> because order
	 * of elements is important within this class. Be also aware this data structure is not
	 * thread-safe.
	 */
	private final LinkedHashMap<String, String> m_entries = new LinkedHashMap<String, String>();
	
	/**
	 * Defined sections of a file.
	 * <p>
	 * This <code>ArrayList</code> implementation of <code>List</code> is not thread-safe.
	 */
	private final ArrayList<Section> m_sections = new ArrayList<Section>();
	
	/**
	 * Provides an override for the <code>equals(Object)</code> method.
	 * <p>
	 * @param obj the object to compare with the config file instance
	 * @return <code>true</code> if and only if this configuration file and the argument
	 * <code>obj</code> contain the same entries
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GenericConfigFile)) {
			return false;
		}
		GenericConfigFile file = (GenericConfigFile)obj;
		
		// Global entries must match in insertion order. Sections are compared in list order
		// through Section.equals.
		return equalSequences(m_entries.entrySet(), file.m_entries.entrySet())
			&& m_sections.equals(file.m_sections);
	}
	
	/**
	 * Provides an override for the <code>hashCode()</code> method.
	 * <p>
	 * The hash code for a configuration file is computed by the sequence of zero or more
	 * defined entries and the sequence of zero or more defined sections.
	 * <p>
	 * @return the hash code value for this object
	 */
	@Override
	public int hashCode() {
		int hash = 77;
		
		// The entry hash depends on order, matching the ordered comparison in equals.
		hash = hash + sequenceHashCode(m_entries.entrySet());
		// Int overflow simply wraps; the result only has to stay consistent with equals.
		hash = hash * 11 + m_sections.hashCode();
		
		return hash;
	}
	
	/**
	 * Returns the value associated with the given global entry key.  
	 * <p>
	 * @param key the key indicating a global entry of the config file
	 * @return the corresponding value of the given entry key or null, if there is none
	 */
	public String getValue(String key) {
		return m_entries.get(key);
	}
	
	/**
	 * Returns the section whose name matches with the given name.
	 * <p>
	 * @param name the name of a section
	 * @return the corresponding section for the given name or null, if there is none
	 */
	@Override
	public Section getSection(String name) {
		// The cast relies on the base class returning sections created by newSection, which always
		// builds this class's Section.
		return (Section)super.getSection(name);
	}
	
	@Override
	protected Section newSection(String name) {
		Section section = new Section(name);
		// A repeated name adds another section, and earlier sections with that name stay in the
		// list.
		m_sections.add(section);
		return section;
	}
	
	@Override
	protected void newEntry(String key, String value) {
		// A repeated key replaces the value but keeps the key's original position in insertion
		// order.
		m_entries.put(key, value);
	}
	
	/**
	 * Utility method that checks if the corresponding entries of two collections of entries are equal.
	 * <p>
	 * @param lhs first collection of zero or more entry objects
	 * @param rhs second collection of zero or more entry objects
	 * @return <code>true</code> if and only if both collections contain the same elements in the same order
	 */
	private static boolean equalSequences(
		Collection<Map.Entry<String, String>> lhs,
		Collection<Map.Entry<String, String>> rhs) {
		// Equal sizes guarantee that iterRhs has an element for every step of iterLhs.
		if (lhs.size() != rhs.size()) {
			return false;
		}
		Iterator<Map.Entry<String, String>> iterLhs = lhs.iterator();
		Iterator<Map.Entry<String, String>> iterRhs = rhs.iterator();
		
		while (iterLhs.hasNext()) {
			Map.Entry<String, String> entryLhs = iterLhs.next();
			Map.Entry<String, String> entryRhs = iterRhs.next();
			
			// Map.Entry equality compares both the key and the value.
			if (!entryLhs.equals(entryRhs)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Utility method that computes a combined hash code of the entries in the collection.
	 * <p>
	 * @param c a collection of entry objects
	 * @return combined hash code value for the collection argument
	 */
	private static int sequenceHashCode(Collection<Map.Entry<String, String>> c) {
		// Same formula as List.hashCode. An empty collection gives 1, and each entry contributes
		// its key hash XOR its value hash.
		int hash = 1;
		
		for (Map.Entry<String, String> elem: c) {
			int eHash = elem.hashCode();
			
			hash = 31 * hash + eHash;
		}
		return hash;
	}
	
	/**
	 * A <code>ConfigFile</code> section including entries and values.
	 */
	public final class Section extends ConfigFile.Section {
		/**
		 * Initializes a new section of the config file.
		 * <p>
		 * @param name the name of the section
		 */
		Section(String name) {
			super(name);
		}
		
		/**
		 * Defined entries of the section.
		 * <p>
		 * This <code>LinkedHashMap</code> implementation of <code>Map</code> is not thread-safe.
		 */
		private final LinkedHashMap<String, String> m_entries = new LinkedHashMap<String, String>();
		
		/**
		 * Provides an override for the section's <code>equals(Object)</code> method.
		 * <p>
		 * @param obj the object to compare with the section instance
		 * @return <code>true</code> if and only if this section and the argument <code>obj</code> contain
		 * the same entries
		 */
		@Override
		public boolean equals(Object obj) {
			if ((obj instanceof Section) == false) {
				return false;
			}
			Section section = (Section)obj;
			
			// Map equality ignores entry order. The section name held by the base class is not
			// compared.
			return m_entries.equals(section.m_entries);
		}
		
		/**
		 * Provides an override for the section's <code>hashCode()</code> method.
		 * <p>
		 * The hash code for a configuration file section is computed by the zero or more entry
		 * objects the section defines, independent of their order.
		 * <p>
		 * @return the hash code value for this section
		 */
		@Override
		public int hashCode() {
			int hash = 679;
			
			hash = hash + m_entries.hashCode();
			
			return hash;
		}
		
		/**
		 * Returns the value associated with the given entry key.  
		 * <p>
		 * @param key the key indicating a section entry of the config file
		 * @return the corresponding value of the given entry key or null, if there is none
		 */
		public String getValue(String key) {
			return m_entries.get(key);
		}
		
		@Override
		protected void newEntry(String key, String value) {
			// A repeated key overwrites the value and keeps its first position.
			m_entries.put(key, value);
		}
	}
}
