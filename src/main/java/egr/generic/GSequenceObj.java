package egr.generic;

import java.util.Collections;
import java.util.List;

/**
 * Abstract base class for generic sequences of data objects.
 * <p>
 * GSequenceObj provides implementations for testing two sequences for
 * equality and obtaining a hash code of a sequence. Subclasses provide the sequence
 * length and get and set the data object at a given index position. Data objects can
 * also be pushed back and popped back from the sequence.
 */
public abstract class GSequenceObj extends GObject {
	/**
	 * Constructs a generic sequence of data objects.
	 */
	protected GSequenceObj() {}
	
	/**
	 * Provides an override for the <code>Object.equals(Object)</code> method.
	 * <p>
	 * The argument <code>obj</code> must be a generic sequence and the lists of
	 * data objects must be equal according to the <code>equals</code> contract of
	 * the <code>java.util.List</code> interface in order that <code>equals</code> returns
	 * <code>true</code>.
	 * <p>
	 * @param obj the object to compare with the current instance
	 * @return <code>true</code> if and only if this object and the argument <code>obj</code>,
	 * which may be a different kind of sequence, contain the same value
	 */
	@Override
	public boolean equals(Object obj) {
		// Sequences of any kind are compared by content, so a vector and a list with the same
		// elements in the same order are equal.
		if (obj instanceof GSequenceObj) {
			List<GObject> list = ((GSequenceObj)obj).getList();
			
			// List equality compares element by element with equals and treats two null entries as
			// equal.
			return getList().equals(list);
		}
		return false;
	}
	
	/**
	 * Provides an override for the <code>Object.hashCode()</code> method.
	 * <p>
	 * The hash code for a generic sequence is derived from the hash code of the data objects
	 * a sequence contains.
	 * <p>
	 * @return the hash code value for this object
	 */
	@Override
	public int hashCode() {
		// Uses the List hash of the elements, which keeps it consistent with equals across vectors
		// and lists.
		return getList().hashCode();
	}
	
	/**
	 * The narrowed return type lets a clone of any sequence be used as a sequence without a cast.
	 */
	@Override
	public abstract GSequenceObj clone();
	
	/**
	 * Provides an unmodifiable view of the sequence object.
	 * <p>
	 * The returned list is backed by the current instance. Any attempts to modify the list by
	 * using one of the collection methods will result in a <code>UnsupportedOperationException</code>.
	 * <p>
	 * @return an unmodifiable view of the current instance
	 */
	public List<GObject> getValue() {
		// The view is live: later pushBack, set or popBack calls on this sequence show through it.
		return Collections.unmodifiableList(getList());
	}
	
	/**
	 * Tests if this sequence has no components.
	 * <p>
	 * @return <code>true</code> if the sequence contains no items;
	 * <code>false</code> otherwise
	 */
	public abstract boolean isEmpty();
	
	/**
	 * Returns the number of generic data objects in this sequence.
	 * <p>
	 * @return the number of components in this sequence
	 */
	public abstract int size();
	
	/**
	 * Returns the data object at the specified position in this sequence.
	 * <p>
	 * @param index index of the data object to return
	 * @return the data object at the specified position
	 */
	public abstract GObject get(int index);
	
	/**
	 * Replaces the data object at the specified position in the sequence with a new data object.
	 * <p>
	 * @param index index of the data object to replace
	 * @param obj the new data object to be stored at the specified position
	 */
	public abstract void set(int index, GObject obj);
	
	/**
	 * Adds a data object to the end of the sequence.
	 * <p>
	 * @param obj the data object to be appended to this sequence
	 */
	public abstract void pushBack(GObject obj);
	
	/**
	 * Removes the data object at the end of the sequence and returns the removed component.
	 * <p>
	 * @return the generic data object that was removed from the sequence
	 */
	public abstract GObject popBack();
	
	/**
	 * Returns a reference to the <code>java.util.List</code> implementation of this sequence.
	 * <p>
	 * @return contains the stored data objects as an instance of <code>List</code>
	 */
	abstract List<GObject> getList();
}
