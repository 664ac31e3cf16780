package egr.generic;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic class for storing an ordered sequence of data objects.
 * <p>
 * A generic vector holds a variable number of entries. The size of
 * the vector can grow or shrink as needed to accommodate adding and
 * removing items after the vector has been created.
 * <p>
 * GVectorObj provides methods to get and set data objects, push new
 * objects to the end of the sequence or pop objects from there.
 */
public final class GVectorObj extends GSequenceObj {
	/**
	 * List of data objects the vector contains.
	 */
	private final ArrayList<GObject> m_value = new ArrayList<GObject>();
	
	/**
	 * Constructs a generic vector, an instance of the <code>GVectorObj</code> class.
	 */
	public GVectorObj() {
		super();
	}
	
	/**
	 * Constructs a generic vector, an instance of the <code>GVectorObj</code> class.
	 * The vector's data objects are copied from the source to the list of this instance.
	 * <p>
	 * @param src list of generic data objects
	 */
	private GVectorObj(ArrayList<GObject> src) {
		super();
		// Only references are copied, so the new vector shares its element objects with the
		// source.
		m_value.addAll(src);
	}
	
	/**
	 * Returns a reference to the vector object with the same value as the current object.
	 * <p>
	 * @return reference to a generic vector object
	 */
	@Override
	public GVectorObj clone() {
		// The copy has its own list, so adding or removing elements in one vector does not affect
		// the other. The elements themselves are not cloned.
		return new GVectorObj(m_value);
	}
	
	/**
	 * Provides an override for the <code>Object.toString()</code> method.
	 * <p>
	 * @return textual representation of the generic vector object
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append('[');
		boolean first = true;
		
		for (GObject obj : m_value) {
			if (first) {
				first = false;
			} else {
				// Elements are separated by ", ", matching the comma-separated "[...]" syntax that
				// parseCb accepts.
				b.append(',');
				b.append(' ');
			}
			// Null entries print as NULL, which parseCb reads back as a null element.
			if (obj == null) {
				b.append("NULL");
			} else {
				b.append(obj.toString());
			}
		}
		b.append(']');
		return b.toString();
	}
	
	/**
	 * Tests if this vector has no components.
	 * <p>
	 * @return <code>true</code> if the sequence contains no items;
	 * <code>false</code> otherwise
	 */
	@Override
	public boolean isEmpty() {
		return m_value.isEmpty();
	}
	
	/**
	 * Returns the number of generic data objects in this sequence.
	 * <p>
	 * @return the number of components in this sequence
	 */
	@Override
	public int size() {
		return m_value.size();
	}
	
	/**
	 * Returns the data object at the specified position in this sequence.
	 * <p>
	 * @param index index of the data object to return
	 * @return the data object at the specified position
	 * @exception IndexOutOfBoundsException
	 * index is negative or not less than the sequence size
	 */
	@Override
	public GObject get(int index) {
		return m_value.get(index);
	}
	
	/**
	 * Replaces the data object at the specified position in the sequence with a new data object.
	 * <p>
	 * @param index index of the data object to replace
	 * @param obj the new data object to be stored at the specified position
	 * @exception IndexOutOfBoundsException
	 * index is negative or not less than the sequence size
	 */
	@Override
	public void set(int index, GObject obj) {
		// Accepts null. set never grows the vector, so the index must already exist.
		m_value.set(index, obj);
	}
	
	/**
	 * Adds a data object to the end of the sequence.
	 * <p>
	 * @param obj the data object to be appended to this sequence
	 */
	@Override
	public void pushBack(GObject obj) {
		// Null is accepted and stored as an entry.
		m_value.add(obj);
	}
	
	/**
	 * Removes the data object at the end of the sequence and returns the removed component.
	 * <p>
	 * @return the generic data object that was removed from the sequence
	 * @exception IndexOutOfBoundsException the sequence is empty
	 */
	@Override
	public GObject popBack() {
		// On an empty vector the index is -1, and ArrayList.remove throws
		// IndexOutOfBoundsException.
		return m_value.remove(m_value.size() - 1);
	}
	
	/**
	 * Returns a reference to the <code>java.util.ArrayList</code> implementation of a <code>List</code>.
	 * <p>
	 * @return contains the stored data objects as an instance of <code>ArrayList</code>
	 */
	@Override
	List<GObject> getList() {
		// Returns the backing list itself, so changes made through it modify this vector.
		return m_value;
	}
}
