package egr.generic.gdr;

import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Represents a GDR array of {@link GDRValue} objects.<br>
 * <br>
 * A GDR array is an immutable list of values, so an array object can be treated as a Java {@code List} with the same
 * methods, except that no modification is allowed.<br>
 * <br>
 * When expecting arrays of known contents, it's useful to use the type casting methods {@link #getGDRArray},
 * {@link #getGDRMap}, {@link #getGDRString}, {@link #getGDRNumber}, and {@link #getBoolean}, depending on the
 * expected item.
 *
 */
public final class GDRArray extends GDRComposite implements ImmutableList<GDRValue> {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = -6206407841480154074L;

	/**
	 * Every element is a GDRValue. A GDR null is a value whose isNull() is true, never a Java
	 * null.
	 */
	private final ImmutableList<GDRValue> m_value;

	/**
	 * Creates a new immutable {@code GDRArray} object maintaining a shallow copy of a {@link List} of
	 * {@link GDRValue}. The new object does not maintain a reference to the argument list.
	 *
	 * @param list The array contents.
	 */
	public GDRArray(List<GDRValue> list) {
		// Checked only when assertions are enabled. A Java null element would break encode() and
		// isNull().
		assert list.stream().allMatch(item -> item != null);
		m_value = Immutable.copy(list);
	}

	@Override
	public boolean equals(Object obj) {
		// Two GDRArrays compare by their element lists.
		if (obj instanceof GDRArray) {
			GDRArray array = (GDRArray) obj;
			return m_value.equals(array.m_value);
		} else {
			// A GDRArray also equals any other List with the same elements, per the List contract.
			// hashCode delegates, so equal lists hash alike.
			return m_value.equals(obj);
		}
	}

	@Override
	public int hashCode() {
		return m_value.hashCode();
	}

	@Override
	public Type getType() {
		return Type.Array;
	}

	@Override
	public boolean isArray() {
		return true;
	}

	@Override
	public GDRArray asArray() {
		return this;
	}

	@Override
	public int size() {
		return m_value.size();
	}

	@Override
	public boolean isEmpty() {
		return m_value.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return m_value.contains(o);
	}

	@Override
	public Iterator<GDRValue> iterator() {
		return m_value.iterator();
	}

	@Override
	public Object[] toArray() {
		return m_value.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return m_value.toArray(a);
	}

	@Override
	public boolean add(GDRValue e) {
		// This and every other mutator throws, so the array stays immutable even through the List
		// interface.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return m_value.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends GDRValue> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(int index, Collection<? extends GDRValue> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public GDRValue get(int index) {
		return m_value.get(index);
	}

	@Override
	public GDRValue set(int index, GDRValue e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(int index, GDRValue element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public GDRValue remove(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int indexOf(Object o) {
		return m_value.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return m_value.lastIndexOf(o);
	}

	@Override
	public ListIterator<GDRValue> listIterator() {
		return m_value.listIterator();
	}

	@Override
	public ListIterator<GDRValue> listIterator(int index) {
		return m_value.listIterator(index);
	}

	@Override
	public List<GDRValue> subList(int fromIndex, int toIndex) {
		return m_value.subList(fromIndex, toIndex);
	}

	/**
	 * Gets a particular element as a map, throwing a run-time exception if that item is not a map.
	 *
	 * @param index The index of the map in the parent data array.
	 * @return The identified map; never {@code null}
	 * @throws IndexOutOfBoundsException if {@code index} is out of range
	 * @throws ClassCastException specified index refers to an element that isn't a {@link GDRMap}
	 */
	public GDRMap getGDRMap(int index) throws IndexOutOfBoundsException, ClassCastException {
		// get() throws IndexOutOfBoundsException, and the cast throws ClassCastException for any
		// other element type.
		return (GDRMap) get(index);
	};

	/**
	 * Gets a particular element as an array, throwing a run-time exception if that item is not an array.
	 *
	 * @param index The index of the array in the parent data array.
	 * @return The identified array; never {@code null}
	 * @throws IndexOutOfBoundsException if {@code index} is out of range
	 * @throws ClassCastException specified index refers to an element that isn't a {@link GDRArray}
	 */
	public GDRArray getGDRArray(int index) throws IndexOutOfBoundsException, ClassCastException {
		return (GDRArray) get(index);
	};

	/**
	 * Gets a particular element as a number, throwing a run-time exception if that item is not a number.
	 *
	 * @param index The index of the number in the parent data array.
	 * @return The identified number; never {@code null}
	 * @throws IndexOutOfBoundsException if {@code index} is out of range
	 * @throws ClassCastException specified index refers to an element that isn't a {@link GDRNumber}
	 */
	public GDRNumber getGDRNumber(int index) throws IndexOutOfBoundsException, ClassCastException {
		return (GDRNumber) get(index);
	};

	/**
	 * Gets a particular element as a string, throwing a run-time exception if that item is not a string.
	 *
	 * @param index The index of the string in the parent data array.
	 * @return The identified string; never {@code null}
	 * @throws IndexOutOfBoundsException if {@code index} is out of range
	 * @throws ClassCastException specified index refers to an element that isn't a {@link GDRString}
	 */
	public GDRString getGDRString(int index) throws IndexOutOfBoundsException, ClassCastException {
		return (GDRString) get(index);
	};

	/**
	 * Gets a particular element as a string, throwing a run-time exception if that item is not a string.
	 *
	 * @param index The index of the string in the parent data array.
	 * @return The identified string.
	 * @throws IndexOutOfBoundsException if {@code index} is out of range
	 * @throws ClassCastException specified index refers to an element that isn't a {@link GDRString}
	 */
	public String getString(int index) throws IndexOutOfBoundsException, ClassCastException {
		return getGDRString(index).getString();
	}

	/**
	 * Gets a particular item as a string, with an optional default value if that item is not a string.
	 *
	 * @param index The index of the string in the parent data array.
	 * @param notAString A placeholder value to return if the identified element is not a string or {@code index} is
	 * out of range; null allowed.
	 * @return The identified string, or {@code notAString} whenever the specified item is not a string.
	 */
	public String getString(int index, String notAString) {
		// tryGet yields null when out of range, and instanceof is false on null. The default is
		// then returned without any exception.
		GDRValue value = tryGet(index);
		if (value instanceof GDRString) {
			return ((GDRString) value).getString();
		}
		return notAString;
	}

	/**
	 * Gets a particular element as an integer, throwing a run-time exception if that item is not a number.
	 *
	 * @param index The index of the number in the parent data array.
	 * @return The identified number as an integer.
	 * @throws IndexOutOfBoundsException if {@code index} is out of range
	 * @throws ClassCastException if the specified index refers to an element that isn't a {@link GDRNumber}
	 */
	public int getInt(int index) throws IndexOutOfBoundsException, ClassCastException {
		// The conversion is GDRNumber.intValue(). No range check happens here.
		return getGDRNumber(index).intValue();
	}

	/**
	 * Gets a particular item as an integer, with an optional default value if that element is not a number.<br>
	 *
	 * @param index The index of the number in the parent data array.
	 * @param notAnInt A placeholder value to return if the identified element is not a number or {@code index} is out
	 * of range.
	 * @return The identified element as an integer, or {@code notAnInt} whenever the specified item is not a number.
	 */
	public int getInt(int index, int notAnInt) {
		GDRValue value = tryGet(index);
		if (value instanceof GDRNumber) {
			GDRNumber number = (GDRNumber) value;
			return number.intValue();
		}
		return notAnInt;
	}
	
	/**
	 * Gets a particular element as a boolean value, throwing a run-time exception if that item is not boolean.<br>
	 * <br>
	 *
	 * @param index The index of the data item in the parent data array.
	 * @return The identified boolean.
	 * @throws IndexOutOfBoundsException if {@code index} is out of range
	 * @throws ClassCastException if the specified index refers to an element that isn't a {@link GDRBoolean}
	 */
	public boolean getBoolean(int index) throws IndexOutOfBoundsException, ClassCastException {
		// A GDR null element is not a GDRBoolean, so it throws ClassCastException here.
		return ((GDRBoolean) get(index)).getValue();
	}

	/**
	 * Gets a particular item as a boolean value, with an optional default value if the item is not a boolean.<br>
	 *
	 * @param index The index of the data item in the parent array.
	 * @param notABoolean A placeholder value to return if the identified element is not a boolean value or
	 * {@code index} is out of range.
	 * @return The identified element as a boolean, or {@code notABoolean} whenever the specified item is not a boolean.
	 */
	public boolean getBoolean(int index, boolean notABoolean) {
		GDRValue value = tryGet(index);
		if (value instanceof GDRBoolean) {
			GDRBoolean b = (GDRBoolean) value;
			return b.getValue();
		}
		return notABoolean;
	}

	/**
	 * Examines a particular element to see if it is a {@code null} or not.<br>
	 * <br>
	 *
	 * @param index The index of the data item in the parent data array.
	 * @return {@code true} if the identified element exists and is {@code null}.
	 * @throws IndexOutOfBoundsException if {@code index} is out of range
	 */
	public boolean isNull(int index) throws IndexOutOfBoundsException {
		// Out of range throws rather than returning false.
		return get(index).isNull();
	}

	/**
	 * Encodes the contents of this array using a given encoder.
	 *
	 * @param encoder The encoder.
	 * @throws GDREncodingException if the encoder fails.
	 */
	@Override
	void encode(GDREncoder encoder) throws GDREncodingException {
		List<GDRValue> list = m_value;
		// The size is written before the elements, so the array is always encoded with a definite
		// length.
		encoder.beginOfArray(list.size());
		for (GDRValue x : list) {
			// Nested composites encode recursively. Encoding depth follows nesting depth.
			x.encode(encoder);
		}
		encoder.endOfArray();
	}

	/**
	 * Lenient lookup for the defaulting getters. Returns null instead of throwing for a negative
	 * or too-large index.
	 */
	GDRValue tryGet(int index) {
		List<GDRValue> list = m_value;
		return (index >= 0 && index < list.size()) ? list.get(index) : null;
	}
}
