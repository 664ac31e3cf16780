package egr.eai.impl.product.ocd;

import java.util.List;

// ///////////////////////////////////////////////////////////////////////////
// StringHashSet

/** A very simple hash set for Strings (open addressing with linear probing). */
final class StringHashSet {

	// ==========
	// object functions
	// ==========

	/** Create a set to hold strings. */
	StringHashSet() {
		// Capacity must stay a power of two, because indexes are masked with cap - 1.
		m_data = new String[16];
	}

	/** Create a set to hold strings. */
	StringHashSet(int minCapacity) {
		int cap = minCapacity * 2;
		// Smallest power of two, at least 16, that is >= 2 * minCapacity. Example: 20 gives 16,
		// then 32, then 64.
		for (cap = 16; cap < minCapacity * 2; ) {
			cap *= 2;
		}
		m_data = new String[cap];
	}

	boolean isEmpty() {
		return m_numEntries == 0;
	}

	int size() {
		return m_numEntries;
	}

	/** Reserve some space and empty the table. */
	void reset(int minCapacity) {
		// Calculate the size needed for the bucket array.
		int cap = minCapacity * 2;
		for (cap = 16; cap < minCapacity * 2; ) {
			cap *= 2;
		}

		// Keeps the array when the size matches, clearing it instead of reallocating.
		if (cap != m_data.length) {
			m_data = new String[cap];
		}
		else {
			// Clear existing entries
			String[] data = m_data;
			for (int i=0; i < cap; ++i) {
				data[i] = null;
			}
		}
		m_numEntries = 0;
	}

	/**
	 * Insert a string value into the set.
	 *	@return True if element was inserted by this call (rather than already existing).
	 */
	boolean insert(String value) {
		assert(value != null);

		String[] data = m_data;
		int cap = data.length;
		int hashValue = value.hashCode();
		// The mask equals hash modulo cap only because cap is a power of two.
		int idx = hashValue & (cap-1);
		String b;
		while ((b = data[idx]) != null) {
			// String hash codes are cached, so compare them first
			if (b.hashCode() == hashValue && b.equals(value)) {
				// Already in there, no need to add
				return false;
			}
			// Use a linear rehash
			idx = (idx + 1) & (cap-1);
		}
		// No equal entry exists in the table: add it in the open spot,
		// growing if necessary
		++m_numEntries;
		// Keeps the table at most half full, so probing always reaches a null slot. Example: the
		// 9th entry in 16 slots doubles the table to 32.
		if (m_numEntries * 2 > cap) {
			// Resize as necessary: increase by a factor of two
			int newCap = cap*2;
			String[] newData = new String[newCap];
			// Rehash entries
			for (int i=0; i < cap; ++i) {
				String e = data[i];
				if (e != null) {
					int eidx = e.hashCode() & (newCap-1);
					while (newData[eidx] != null) {
						eidx = (eidx + 1) & (newCap-1);
					}
					newData[eidx] = e;
				}
			}
			data = newData; // local
			cap = newCap; // local
			m_data = newData; // commit
			// Find the empty spot in the newly grown table and insert it
			idx = hashValue & (cap-1);
			while (data[idx] != null) {
				idx = (idx + 1) & (cap-1);
			}
		}
		// Make the entry
		data[idx] = value;
		return true;
	}

	/** Test whether an element is in the set. */
	boolean contains(String value) {
		assert(value != null);

		String[] data = m_data;
		int cap = data.length;
		int hashValue = value.hashCode();
		int idx = hashValue & (cap-1);
		String b;
		// Ends at the first null slot. There is no removal, so no probe chain is ever broken.
		while ((b = data[idx]) != null) {
			if (b.hashCode() == hashValue && b.equals(value)) {
				// Already in there
				return true;
			}
			// Use a linear rehash
			idx = (idx + 1) & (cap-1);
		}
		return false;
	}

	/** Copy the data into a list (unordered). */
	void copyTo(List<String> vec) {
		// Output follows bucket order, not insertion order.
		for (String b : m_data) {
			if (b != null) {
				vec.add(b);
			}
		}
	}

	// ==========
	// Data
	// ==========

	private String m_data[]; // dynamic array
	private int m_numEntries;
}
