/*
 * Creates read-only lists, sets, sorted sets and maps, and holds the classes that implement them.
 * The static factories pick a form by element count: a shared empty instance, a one-element
 * holder, or an array-backed form, which is a plain or head-limited array for lists, an open hash
 * table for sets and maps, and a sorted array slice for sorted sets. Several factories return an
 * input that already implements the matching immutable interface unchanged. Hash tables are probed
 * through Util.gHashLookup, which the code reads as giving a found slot when the result is
 * non-negative and the bitwise complement of a free slot when it is negative. Because a null slot
 * marks an empty slot, the shared NilObject stands in for null set elements. The hash-based
 * classes re-place their elements after deserialization, and a stream collector buffers elements
 * before choosing a set form.
 */
package egr.generic;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Collector;

public final class Immutable {
	/**
	 * Only the static factories and the nested types are used, so no instance of this class is
	 * ever created.
	 */
	private Immutable() {}


	/**
	 * One instance serves every emptyList() call for every T, which works because it holds no
	 * elements.
	 */
	private static final EmptyImmutableList<?> s_emptyList= new EmptyImmutableList<>();
	/**
	 * Stored in hash-set tables in place of a null element, because a null slot there means empty.
	 * It is compared by identity, and NilObject.readResolve keeps that identity after
	 * deserialization.
	 */
	private static final Object s_nil= new NilObject();

	public static <T> ImmutableList<T> emptyList() {
		return (ImmutableList<T>) s_emptyList;
	}

	/**
	 * Creates a new holder on each call, and the element may be null.
	 */
	public static <T> ImmutableList<T> singletonList(T elem) {
		return new ImmutableSingletonList<T>(elem);
	}

	@SafeVarargs
	public static <T> ImmutableList<T> asList(T... elems) {
		return wrap(elems);
	}

	/**
	 * For two or more elements the caller's array itself is kept, so later writes to it show
	 * through the list. Lengths 0 and 1 give the shared empty list or a singleton that holds the
	 * element and no longer depends on the array.
	 */
	public static <T> ImmutableList<T> wrap(T[] array) {
		switch (array.length) {
		case 0:
			return emptyList();
		case 1:
			return singletonList(array[0]);
		default:
			return new ImmutableArrayList<T>(array);
		}
	}

	/**
	 * Views the first size slots of array without copying. The checks run in this order: 0 and 1
	 * first, so size 0 never reads array, then full length, then negative
	 * (NegativeArraySizeException), then too large (IllegalArgumentException). For example, size 3
	 * of a length-5 array gives a head list that reports 3 elements and ignores slots 3 and 4.
	 */
	public static <T> ImmutableList<T> wrap(T[] array, int size) throws NullPointerException {
		if (size == 0)
			return emptyList();
		else if (size == 1)
			return singletonList(array[0]);
		else if (size == array.length)
			return new ImmutableArrayList<T>(array);
		else if (size<0)
			throw new NegativeArraySizeException();
		else if (size>array.length)
			throw new IllegalArgumentException("size: exceeds actual array size");
		else
			return new ImmutableArrayHeadList<T>(array, size);
	}

	/**
	 * Clones the array for two or more elements, so later writes to the caller's array do not
	 * reach the list. The clone is shallow, so the element objects are shared.
	 */
	public static <T> ImmutableList<T> copy(T[] array) {
		switch (array.length) {
		case 0:
			return emptyList();
		case 1:
			return singletonList(array[0]);
		default:
			return new ImmutableArrayList<>(array.clone());
		}
	}

	/**
	 * An ImmutableList is returned as is. Any other list is wrapped without copying, so changes
	 * made through the original list stay visible. The RandomAccess marker is carried over, so
	 * callers that test for it still choose indexed loops.
	 */
	public static <T, L extends List<T> & Serializable> ImmutableList<T> wrap(L list) {
		if (list instanceof ImmutableList)
			return ((ImmutableList<T>) list);
		else if (list instanceof RandomAccess)
			return new ImmutableRandomAccessListWrapper<T>(list);
		else
			return new ImmutableListWrapper<T>(list);
	}

	public static <T> ImmutableList<T> wrap(ImmutableList<T> list) {
		// Null is rejected here, because the identity return would otherwise pass it through.
		if (list == null)
			throw new NullPointerException();
		return list;
	}

	/**
	 * An ImmutableList source is returned itself. Otherwise the cast to T[] only affects compile
	 * time: at runtime the array from toArray keeps its own type, and ImmutableArrayList stores it
	 * as Object[].
	 */
	public static <T> ImmutableList<T> copy(List<? extends T> list) {
		if (list instanceof ImmutableList)
			return (ImmutableList<T>) list;
		else
			switch (list.size()) {
			case 0:
				return emptyList();
			case 1:
				return singletonList(list.get(0));
			default: {
				Object[] array= list.toArray();
				return new ImmutableArrayList<T>((T[]) array);
			}
			}
	}

	/**
	 * Unlike copy(List), even a one-element or already immutable collection gives a new
	 * ImmutableArrayList, in the order of the collection's toArray.
	 */
	public static <T> ImmutableList<T> copy(Collection<? extends T> col) {
		if (col.isEmpty())
			return emptyList();
		else {
			Object[] array= col.toArray();
			return new ImmutableArrayList<T>((T[]) array);
		}
	}

	/**
	 * Both sizes are read first, so neither collection may change during the call. Because the
	 * presized array is longer than src1, the Collection contract has toArray write null at index
	 * src1.size(), and the loop over src2 then overwrites it. Example: [a,b] and [c] give size 3
	 * and the array [a,b,null], which becomes [a,b,c].
	 */
	public static <T> ImmutableList<T> concat(Collection<? extends T> src1, Collection<? extends T> src2) {
		int i= src1.size();
		int size= i+src2.size();
		if (size==0)
			return emptyList();
		Object[] array= src1.toArray(new Object[size]);
		for (T elem : src2)
			array[i++]= elem;
		return new ImmutableArrayList<T>((T[]) array);
	}

	/**
	 * Reuses the array returned by col.toArray as the output. transf runs from the last element to
	 * the first, so a transf with side effects sees the elements in reverse order. Unlike
	 * map(T[]), a single element still gives an ImmutableArrayList.
	 */
	public static <T, R> ImmutableList<R> map(Collection<T> col, Function<? super T, ? extends R> transf) {
		if (col.isEmpty())
			return emptyList();
		else {
			Object[] array= col.toArray();
			for (int i= array.length; --i >= 0; )
				array[i]= transf.apply((T) array[i]);
			return new ImmutableArrayList<R>((R[]) array);
		}
	}

	/**
	 * Writes into a new array, so the caller's array is left untouched. transf runs in index
	 * order.
	 */
	public static <T, R> ImmutableList<R> map(T[] array, Function<? super T, ? extends R> transf) {
		int size= array.length;
		switch (size) {
		case 0:
			return emptyList();
		case 1:
			return singletonList(transf.apply(array[0]));
		default: {
			Object[] out= new Object[size];
			for (int i= 0; i<size; i++)
				out[i]= transf.apply(array[i]);
			return new ImmutableArrayList<R>((R[]) out);
		}
		}
	}

	public static <T, R> ImmutableList<R> mapNullable(T[] array, Function<? super T, ? extends R> transf) {
		// A null element is never passed to transf; it maps to null.
		return mapNullable(array, transf, null);
	}

	/**
	 * Example: [x, null, y] becomes [f(x), nullValue, f(y)], and transf is called only twice.
	 */
	public static <T, R> ImmutableList<R> mapNullable(T[] array, Function<? super T, ? extends R> transf, R nullValue) {
		int size= array.length;
		switch (size) {
		case 0:
			return emptyList();
		case 1: {
			T elem= array[0];
			return singletonList(elem!=null ? transf.apply(elem) : nullValue);
		}
		default: {
			Object[] out= new Object[size];
			for (int i= 0; i<size; i++) {
				T elem= array[i];
				out[i]= elem!=null ? transf.apply(elem) : nullValue;
			}
			return new ImmutableArrayList<R>((R[]) out);
		}
		}
	}

	public static <T, R> ImmutableList<R> mapNullable(Collection<T> col, Function<? super T, ? extends R> transf) {
		return mapNullable(col, transf, null);
	}

	/**
	 * A null collection gives null rather than an exception. As in map(Collection), the elements
	 * are visited from last to first.
	 */
	public static <T, R> ImmutableList<R> mapNullable(Collection<T> col, Function<? super T, ? extends R> transf, R nullValue) {
		if (col==null) {
			return null;
		} else if (col.isEmpty()) {
			return emptyList();
		} else {
			Object[] array= col.toArray();
			for (int i= array.length; --i >= 0; ) {
				T item= (T) array[i];
				array[i]= (item!=null ? transf.apply(item) : nullValue);
			}
			return new ImmutableArrayList<R>((R[]) array);
		}
	}

	/**
	 * The array is presized to one more than src, so toArray leaves slot i free for the new
	 * element. Example: [a,b] plus c gives [a,b,c].
	 */
	public static <T> ImmutableList<T> addTo(Collection<T> src, T newElem) {
		int i= src.size();
		if (i==0)
			return singletonList(newElem);
		Object[] array= src.toArray(new Object[i+1]);
		array[i]= newElem;
		return new ImmutableArrayList<T>((T[]) array);
	}

	/**
	 * Removes only the first element equal to elem under Objects.equals. Example: [a,b,c] without
	 * b gives j=1 and i=2, and shifting one element left leaves [a,c,c], exposed as a head list of
	 * size 2. With no match, the full array becomes an ImmutableArrayList.
	 */
	public static <T> ImmutableList<T> removeFrom(Collection<T> src, T elem) {
		int i= src.size();
		if (i==0)
			return emptyList();
		else {
			Object[] array= src.toArray();
			for (int j= 0; j<i; j++)
				if (Objects.equals(array[j], elem)) {
					i--;
					System.arraycopy(array, j+1, array, j, i-j);
					return new ImmutableArrayHeadList<T>(array, i);
				}
			return new ImmutableArrayList<T>((T[]) array);
		}
	}

	/**
	 * Sizes 1 and 2 are decided by direct comparison, without building an array. Larger lists find
	 * the first matching index and hand it to removeFrom(List, int). With no match the result is
	 * copy(src), which returns src itself when it is already an ImmutableList.
	 */
	public static <T> ImmutableList<T> removeFrom(List<T> src, T elem) {
		int i= src.size();
		switch (i) {
		case 0:
			return emptyList();
		case 1:
			return Objects.equals(src.get(0), elem) ? emptyList() : copy(src);
		case 2: {
			T elem1= src.get(0);
			T elem2= src.get(1);
			if (Objects.equals(elem1, elem))
				return singletonList(elem2);
			else if (Objects.equals(elem2, elem))
				return singletonList(elem1);
			else
				return copy(src);
		}
		default:
			for (int j= 0; j<i; j++)
				if (Objects.equals(src.get(j), elem))
					return removeFrom(src, j);
			return copy(src);
		}
	}

	/**
	 * src itself is returned when elem is absent, with no copy made. A size of 0 falls to the
	 * default branch, whose loop does not run, so the empty source comes back unchanged.
	 */
	public static <T> ImmutableList<T> removeFrom(ImmutableList<T> src, T elem) {
		int i= src.size();
		switch (i) {
		case 1:
			return Objects.equals(src.get(0), elem) ? emptyList() : src;
		case 2: {
			T elem1= src.get(0);
			T elem2= src.get(1);
			if (Objects.equals(elem1, elem))
				return singletonList(elem2);
			else if (Objects.equals(elem2, elem))
				return singletonList(elem1);
			else
				return src;
		}
		default:
			for (int j= 0; j<i; j++)
				if (Objects.equals(src.get(j), elem))
					return removeFrom(src, j);
			return src;
		}
	}

	/**
	 * A pos outside 0..size-1 makes System.arraycopy throw an ArrayIndexOutOfBoundsException,
	 * which is an IndexOutOfBoundsException. Example: [a,b,c,d] with pos 1 copies two elements
	 * from index 2 to index 1, giving [a,c,d,d] exposed with size 3.
	 */
	public static <T> ImmutableList<T> removeFrom(List<T> src, int pos) throws IndexOutOfBoundsException {
		Object[] array= src.toArray();
		int i= array.length - 1;
		System.arraycopy(array, pos+1, array, pos, i-pos);
		return new ImmutableArrayHeadList<T>((T[]) array, i);
	}


	/**
	 * Base of the list forms. set, add and remove are not overridden, so calls that would change
	 * the list reach AbstractList's defaults, which throw UnsupportedOperationException.
	 */
	private abstract static class AbstractImmutableList<T> extends AbstractList<T> implements ImmutableList<T> {
		private static final long serialVersionUID= -5721135355116379611L;


		/**
		 * Routes through each subclass's indexOf, so a search is written once per form.
		 */
		@Override
		public final boolean contains(Object obj) {
			return indexOf(obj)!=-1;
		}

		/**
		 * Scans only elems[0..to), so a head list never matches its stale tail slots. A null
		 * target is matched with ==; otherwise target.equals decides, called on the target and not
		 * on the stored element.
		 */
		protected static int indexOf(Object[] elems, int to, Object target) {
			if (target == null) {
				for (int i= 0; i<to; i++) {
					if (elems[i]==null)
						return i;
				}
			}
			else {
				for (int i= 0; i<to; i++) {
					if (target.equals(elems[i]))
						return i;
				}
			}
			return -1;
		}

		protected static int lastIndexOf(Object[] elems, int from, Object target) {
			// Starts one below from and walks down. When nothing matches, i stops at -1, which is
			// the not-found result. Example: [a,b,a] with from 3 and target a matches at 2 at
			// once.
			int i= from;
			if (target == null) {
				while (--i>=0 && elems[i]!=null) {}
			}
			else {
				while (--i>=0 && !target.equals(elems[i])) {}
			}
			return i;
		}

	}

	/**
	 * One instance serves all empty lists. hashCode 1 is the List hash of an empty list, the
	 * starting value of the 31-based formula, and equals accepts any empty List, so it matches
	 * other list implementations both ways.
	 */
	private static final class EmptyImmutableList<T> extends AbstractImmutableList<T> implements RandomAccess {
		private static final long serialVersionUID= 7111186077767720030L;


		@Override
		public boolean equals(Object other) {
			return other instanceof List && ((List<?>) other).isEmpty();
		}

		@Override
		public int hashCode() {
			return 1;
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public Iterator<T> iterator() {
			// Returns the shared stateless iterator, which never yields an element.
			return (Iterator<T>) s_iter;
		}

		@Override
		public Object[] toArray() {
			return new Object[0];
		}

		@Override
		public <U> U[] toArray(U[] a) {
			// Nothing is copied. When the caller's array has room, slot 0 is set to null to mark
			// the end, as the Collection contract requires.
			if (a.length>0)
				a[0]= null;
			return a;
		}

		@Override
		public <U> U[] toArray(IntFunction<U[]> intFunction) {
			return intFunction.apply(0);
		}

		@Override
		public boolean containsAll(Collection<?> col) {
			return col.isEmpty();
		}

		@Override
		public void clear() {}

		@Override
		public T get(int index) {
			throw new IndexOutOfBoundsException();
		}

		@Override
		public int indexOf(Object o) {
			return -1;
		}

		@Override
		public int lastIndexOf(Object o) {
			return -1;
		}


		private static final Iterator<Object> s_iter= new Iterator<Object>() {
			@Override
			public boolean hasNext() {
				return false;
			}

			@Override
			public Object next() {
				throw new NoSuchElementException();
			}
		};
	}

	/**
	 * Holds one element, which may be null. hashCode 31+h equals the List formula 31*1+h for a
	 * single element, so it agrees with any other one-element List.
	 */
	private static final class ImmutableSingletonList<T> extends AbstractImmutableList<T> implements RandomAccess {
		private static final long serialVersionUID= -3058867804361764415L;


		@Override
		public boolean equals(Object other) {
			if (!(other instanceof List))
				return false;
			List<?> list= (List<?>) other;
			return list.size()==1 && Objects.equals(m_elem, list.get(0));
		}

		@Override
		public int hashCode() {
			return 31+Objects.hashCode(m_elem);
		}

		@Override
		public T get(int index) {
			if (index!=0)
				throw new IndexOutOfBoundsException();
			return m_elem;
		}

		@Override
		public int size() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public Object[] toArray() {
			return new Object[] { m_elem };
		}

		@Override
		public <U> U[] toArray(U[] a) {
			// Arrays.copyOf keeps the runtime component type of a when it must grow to length 1.
			// When a is longer than 1, slot 1 is set to null to mark the end.
			int size= a.length;
			if (size<1)
				a= Arrays.copyOf(a, 1);
			a[0]= (U) m_elem;
			if (size>1)
				a[1]= null;
			return a;
		}

		@Override
		public <U> U[] toArray(IntFunction<U[]> intFunction) {
			U[] array= intFunction.apply(1);
			array[0]= (U) m_elem;
			return array;
		}

		@Override
		public int indexOf(Object o) {
			return Objects.equals(m_elem, o) ? 0 : -1;
		}

		@Override
		public int lastIndexOf(Object o) {
			return Objects.equals(m_elem, o) ? 0 : -1;
		}

		@Override
		public T getFirst() {
			return m_elem;
		}

		@Override
		public T getLast() {
			return m_elem;
		}


		private final T m_elem;

		ImmutableSingletonList(T elem) {
			m_elem= elem;
		}
	}

	/**
	 * Exposes all of m_array. The array may be the caller's own array, as passed by wrap.
	 */
	private static final class ImmutableArrayList<T> extends AbstractImmutableList<T> implements RandomAccess {
		private static final long serialVersionUID= 8314177100001722285L;


		@Override
		public boolean equals(Object other) {
			if (!(other instanceof List))
				return false;
			Object[] elems= m_array;
			List<?> list= (List<?>) other;
			// Comparing sizes first means the other list's iterator cannot run out inside the
			// loop.
			if (elems.length!=list.size())
				return false;
			Iterator<?> it= list.iterator();
			for (T elem : (T[]) elems) {
				if (!Objects.equals(elem, it.next()))
					return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Standard List hash: for [x,y] it is (31+h(x))*31+h(y), the same as the Singleton and
			// head-list forms give for equal contents.
			int hash= 1;
			Object[] elems= m_array;
			for (int i= 0, size= elems.length; i<size; i++)
				hash= hash*31+Objects.hashCode(elems[i]);
			return hash;
		}

		@Override
		public T get(int index) {
			// The index is not checked here; the array access throws
			// ArrayIndexOutOfBoundsException outside 0..length-1.
			return (T) m_array[index];
		}

		@Override
		public int size() {
			return m_array.length;
		}

		@Override
		public boolean isEmpty() {
			return m_array.length==0;
		}

		@Override
		public Object[] toArray() {
			// Always returns an Object[]-typed array, even when m_array is, for example, a
			// String[] kept by wrap, so callers may store any object into the result.
			Object[] array= m_array;
			int i= array.length;
			if (array.getClass()==Object[].class)
				return array.clone();
			Object[] out= new Object[i];
			System.arraycopy(array, 0, out, 0, i);
			return out;
		}

		@Override
		public <U> U[] toArray(U[] a) {
			Object[] elems= m_array;
			int size= elems.length;
			int aSize= a.length;
			// Arrays.copyOf keeps a's component type when a is too small. A null is written after
			// the last element only when a has spare room.
			a= (aSize>=size ? a : Arrays.copyOf(a, size));
			System.arraycopy(elems, 0, a, 0, size);
			if (aSize>size)
				a[size]= null;
			return a;
		}

		@Override
		public <U> U[] toArray(IntFunction<U[]> intFunction) {
			Object[] elems= m_array;
			int size= elems.length;
			U[] newArray= intFunction.apply(size);
			System.arraycopy(elems, 0, newArray, 0, size);
			return newArray;
		}

		@Override
		public int indexOf(Object obj) {
			Object[] elems= m_array;
			return indexOf(elems, elems.length, obj);
		}

		@Override
		public int lastIndexOf(Object obj) {
			Object[] elems= m_array;
			return lastIndexOf(elems, elems.length, obj);
		}

		@Override
		public T getFirst() {
			Object[] elems= m_array;
			if (elems.length==0)
				throw new NoSuchElementException();
			return (T) elems[0];
		}

		@Override
		public T getLast() {
			Object[] elems= m_array;
			int size= elems.length;
			if (size==0)
				throw new NoSuchElementException();
			return (T) elems[size-1];
		}


		private final Object[] m_array;

		ImmutableArrayList(T[] array) {
			m_array= array;
		}
	}

	/**
	 * Exposes only the first m_size slots of a longer array. The slots past m_size may hold stale
	 * values, such as the duplicated last element left by the removal shift, and are never
	 * exposed.
	 */
	private static final class ImmutableArrayHeadList<T> extends AbstractImmutableList<T> implements RandomAccess {
		private static final long serialVersionUID= 7557771386210974150L;


		@Override
		public boolean equals(Object other) {
			if (!(other instanceof List))
				return false;
			int size= m_size;
			List<?> list= (List<?>) other;
			if (size!=list.size())
				return false;
			Object[] elems= m_array;
			Iterator<?> it= list.iterator();
			for (int i= 0; i<size; i++) {
				if (!Objects.equals(elems[i], it.next()))
					return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			Object[] elems= m_array;
			int hash= 1;
			for (int i= 0, size= m_size; i<size; i++)
				hash= hash*31+Objects.hashCode(elems[i]);
			return hash;
		}

		@Override
		public T get(int index) {
			int size= m_size;
			// An explicit upper check is needed because the array is longer than the list; a
			// negative index still fails at the array access.
			if (index>=size)
				throw new IndexOutOfBoundsException();
			return (T) m_array[index];
		}

		@Override
		public int size() {
			return m_size;
		}

		@Override
		public boolean isEmpty() {
			return m_size==0;
		}

		@Override
		public Object[] toArray() {
			Object[] elems= m_array;
			int size= m_size;
			// Cloning is allowed only when the array is Object[] and exactly size long; otherwise
			// the first m_size slots are copied into a new Object[].
			if (elems.getClass()==Object[].class && elems.length==size)
				return elems.clone();
			Object[] out= new Object[size];
			System.arraycopy(elems, 0, out, 0, size);
			return out;
		}

		@Override
		public <U> U[] toArray(U[] a) {
			int size= m_size;
			int aSize= a.length;
			a= (aSize>=size ? a : Arrays.copyOf(a, size));
			System.arraycopy(m_array, 0, a, 0, size);
			if (aSize>size)
				a[size]= null;
			return a;
		}

		@Override
		public <U> U[] toArray(IntFunction<U[]> intFunction) {
			int size= m_size;
			U[] newArray= intFunction.apply(size);
			System.arraycopy(m_array, 0, newArray, 0, size);
			return newArray;
		}

		@Override
		public int indexOf(Object obj) {
			return indexOf(m_array, m_size, obj);
		}

		@Override
		public int lastIndexOf(Object obj) {
			return lastIndexOf(m_array, m_size, obj);
		}

		@Override
		public T getFirst() {
			Object[] elems= m_array;
			if (m_size==0)
				throw new NoSuchElementException();
			return (T) elems[0];
		}

		@Override
		public T getLast() {
			int size= m_size;
			if (size==0)
				throw new NoSuchElementException();
			return (T) m_array[size-1];
		}


		private final Object[] m_array;
		private final int m_size;

		ImmutableArrayHeadList(Object[] array, int size) {
			// The range is checked only when assertions are enabled.
			assert size>=0 && size<=array.length;

			m_array= array;
			m_size= size;
		}
	}

	/**
	 * Forwards reads, equals and hashCode to the wrapped list, so the result equals and hashes
	 * exactly like it. Nothing is copied, so later changes to the wrapped list show through.
	 */
	private static class ImmutableListWrapper<T> extends AbstractImmutableList<T> {
		private static final long serialVersionUID= 1502222116193456628L;


		@Override
		public boolean equals(Object other) {
			return m_list.equals(other);
		}

		@Override
		public int hashCode() {
			return m_list.hashCode();
		}

		@Override
		public T get(int index) {
			return m_list.get(index);
		}

		@Override
		public int size() {
			return m_list.size();
		}

		@Override
		public int indexOf(Object o) {
			return m_list.indexOf(o);
		}

		@Override
		public int lastIndexOf(Object o) {
			return m_list.lastIndexOf(o);
		}


		private final List<T> m_list;

		ImmutableListWrapper(List<T> list) {
			if (list == null)
				throw new NullPointerException();
			// Checked only with assertions enabled; the generic bound on wrap(L) already requires
			// Serializable at compile time.
			assert list instanceof Serializable;
			m_list= list;
		}
	}

	/**
	 * Differs from its parent only by the RandomAccess marker, which wrap(L) carries over from the
	 * source list.
	 */
	private static final class ImmutableRandomAccessListWrapper<T> extends ImmutableListWrapper<T> implements RandomAccess {
		private static final long serialVersionUID= -7244122290582825777L;

		ImmutableRandomAccessListWrapper(List<T> list) { super(list); }
	}

	/**
	 * Stands in for null elements in ImmutableHashSet tables. hashCode 0 matches
	 * Objects.hashCode(null), so set hashes sum as if null were stored.
	 */
	private static final class NilObject implements Serializable {
		private static final long serialVersionUID= 1L;


		@Override
		public boolean equals(Object other) {
			return this==other;
		}

		@Override
		public int hashCode() {
			return 0;
		}


		/**
		 * Deserialization yields the shared s_nil, so identity comparisons against it keep
		 * working.
		 */
		private Object readResolve() {
			return s_nil;
		}
	}

	/**
	 * Shared empty collection used as values() of the empty map. Mutating methods inherited from
	 * AbstractCollection throw UnsupportedOperationException.
	 */
	private static class ImmutableEmptyCollection<T> extends AbstractCollection<T> implements ImmutableCollection<T> {
		private static final long serialVersionUID= -6666297572268146552L;


		@Override
		public Iterator<T> iterator() {
			return (Iterator<T>) s_iter;
		}

		@Override
		public void forEach(Consumer<? super T> consumer) {}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public boolean contains(Object o) {
			return false;
		}

		@Override
		public Object[] toArray() {
			return new Object[0];
		}

		@Override
		public <U> U[] toArray(U[] a) {
			// Writes the end-marking null into slot 0 when the caller's array has room.
			if (a.length!=0)
				a[0]= null;
			return a;
		}

		@Override
		public boolean containsAll(Collection<?> col) {
			return col.isEmpty();
		}


		private static final Iterator<?> s_iter= new Iterator<Object>() {
			@Override
			public boolean hasNext() {
				return false;
			}

			@Override
			public Object next() {
				throw new NoSuchElementException();
			}
		};


		/**
		 * Deserialization returns the shared instance instead of a new empty copy.
		 */
		private Object readResolve() {
			return s_emptyCollection;
		}

		protected ImmutableEmptyCollection() {}
	}

	/**
	 * Holds one element, which may be null. Each iterator is single-use: a flag flips after the
	 * first next(), and a later next() throws NoSuchElementException.
	 */
	private static class ImmutableSingletonCollection<T> extends AbstractCollection<T> implements ImmutableCollection<T> {
		private static final long serialVersionUID= 3908971129122921446L;


		@Override
		public Iterator<T> iterator() {
			return new Iterator<T>() {
				@Override
				public boolean hasNext() {
					return m_hasNext;
				}

				@Override
				public T next() {
					if (!m_hasNext)
						throw new NoSuchElementException();
					m_hasNext= false;
					return m_element;
				}

				private boolean m_hasNext= true;
			};
		}

		@Override
		public void forEach(Consumer<? super T> consumer) {
			consumer.accept(m_element);
		}

		@Override
		public int size() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public boolean contains(Object o) {
			return Objects.equals(m_element, o);
		}

		@Override
		public Object[] toArray() {
			return new Object[] { m_element };
		}

		@Override
		public <S> S[] toArray(S[] array) {
			// When a is empty, Array.newInstance creates a length-1 array with a's component type.
			// When a is longer than 1, slot 1 gets the end-marking null.
			int size= array.length;
			if (size==0)
				array= (S[]) Array.newInstance(array.getClass().getComponentType(), 1);
			array[0]= (S) m_element;
			if (size>1)
				array[1]= null;
			return array;
		}


		/**
		 * Package-private so ImmutableSingletonSet can read it for equals and hashCode.
		 */
		final T m_element;

		ImmutableSingletonCollection(T elem) {
			m_element= elem;
		}
	}

	/**
	 * hashCode 0 is the Set hash of an empty set, and equals accepts any empty Set.
	 */
	private static final class ImmutableEmptySet<T> extends ImmutableEmptyCollection<T> implements ImmutableSet<T> {
		private static final long serialVersionUID= -1576002147267862721L;


		@Override
		public boolean equals(Object other) {
			if (this==other)
				return true;
			if (!(other instanceof Set<?>))
				return false;
			return ((Set<?>) other).isEmpty();
		}

		@Override
		public int hashCode() {
			return 0;
		}
	}

	/**
	 * Initialized before ImmutableEmptyMap uses it in values(); s_emptySet also serves the empty
	 * map's keySet and entrySet.
	 */
	private static final ImmutableEmptyCollection<?> s_emptyCollection= new ImmutableEmptyCollection<>();
	private static final ImmutableSet<?> s_emptySet= new ImmutableEmptySet<>();

	/**
	 * hashCode is the element's hash alone, the Set hash of one element. equals needs a size of 1
	 * and the other set containing m_element.
	 */
	private static final class ImmutableSingletonSet<T> extends ImmutableSingletonCollection<T> implements ImmutableSet<T> {
		private static final long serialVersionUID= 3476548687842037672L;


		@Override
		public boolean equals(Object other) {
			if (this==other)
				return true;
			if (!(other instanceof Set<?>))
				return false;
			Set<?> set= (Set<?>) other;
			return set.size()==1 && set.contains(m_element);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(m_element);
		}

		ImmutableSingletonSet(T elem) {
			super(elem);
		}
	}

	/**
	 * Holds distinct elements in an open hash table, m_table, probed by Util.gHashLookup. m_size
	 * counts the filled slots.
	 */
	private static final class ImmutableHashSet<T> extends AbstractSet<T> implements ImmutableSet<T> {
		private static final long serialVersionUID= -8416489396750296366L;


		// null elements are stored as s_nil, empty slots are null
		ImmutableHashSet(Collection<T> col) {
			// A non-negative lookup means an equal element is already stored, so duplicates are
			// stored and counted once. A negative result is the complement of a free slot: -4
			// means slot 3.
			int numElems= col.size();
			assert numElems!=0;

			Object[] table= new Object[Util.gHashTableSize(numElems)];
			numElems= 0;
			Object filler= s_nil;
			for (T elem : col) {
				if (elem==null)
					elem= (T) filler;
				int index= Util.gHashLookup(table, elem);
				if (index<0) {
					table[~index]= elem;
					numElems++;
				}
			}
			m_table= (T[]) table;
			m_size= numElems;
		}

		ImmutableHashSet(T[] elems, int from, int to) {
			// Same as the collection constructor, over the half-open range elems[from..to).
			assert 0<=from && from<=to && to<=elems.length;

			Object[] table= new Object[Util.gHashTableSize(to-from)];
			int elemCount= 0;
			Object filler= s_nil;
			for (int i= from; i<to; i++) {
				T elem= elems[i];
				if (elem==null)
					elem= (T) filler;
				int index= Util.gHashLookup(table, elem);
				if (index<0) {
					table[~index]= elem;
					elemCount++;
				}
			}
			m_table= (T[]) table;
			m_size= elemCount;
		}


		// Object

		@Override
		public boolean equals(Object other) {
			// After the size check, each stored element is turned back from s_nil to null before
			// asking the other set whether it contains it.
			if (this==other)
				return true;
			if (!(other instanceof Set<?>))
				return false;
			Collection<?> set= (Set<?>) other;
			if (m_size!=set.size())
				return false;
			Object filler= s_nil;
			for (T elem : m_table) {
				if (elem!=null && !set.contains(elem!=filler ? elem : null))
					return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// s_nil contributes 0, like null would, so the sum meets the Set hash contract.
			int hash= 0;
			for (T elem : m_table) {
				if (elem!=null)
					hash+= elem.hashCode();
			}
			return hash;
		}


		// AbstractCollection

		@Override
		public Iterator<T> iterator() {
			// Visits slots in table order, which is not insertion order. The first filled slot is
			// found when the iterator is created; -1 means the iterator is used up. s_nil is
			// turned back into null.
			return new Iterator<T>() {
				@Override
				public boolean hasNext() {
					return m_nextIdx>=0;
				}

				@Override
				public T next() {
					int index= m_nextIdx;
					if (index<0)
						throw new NoSuchElementException();
					Object elem= m_table[index];
					m_nextIdx= findNext(index+1);
					return elem!=s_nil ? (T) elem : null;
				}

				private int m_nextIdx= findNext(0);

				private int findNext(int index) {
					Object[] table= m_table;
					for (int i= index, size= table.length; i<size; i++) {
						if (table[i]!=null)
							return i;
					}
					return -1;
				}
			};
		}

		@Override
		public void forEach(Consumer<? super T> consumer) {
			Object filler= s_nil;
			for (T elem : m_table) {
				if (elem!=null)
					consumer.accept(elem!=filler ? elem : null);
			}
		}

		@Override
		public int size() {
			return m_size;
		}

		@Override
		public boolean isEmpty() {
			// m_size is at least 1: every caller passes a non-empty source, and the first
			// insertion always finds a free slot.
			int size= m_size;
			assert size!=0;
			return false;
		}

		@Override
		public boolean contains(Object obj) {
			// A null query is looked up as s_nil, which matches only itself through NilObject's
			// identity equals.
			return Util.gHashLookup(m_table, obj!=null ? obj : s_nil)>=0;
		}

		@Override
		public Object[] toArray() {
			Object[] array= new Object[m_size];
			int offset= 0;
			Object filler= s_nil;
			for (T elem : m_table) {
				if (elem!=null)
					array[offset++]= (elem!=filler ? elem : null);
			}
			assert offset==array.length;
			return array;
		}

		@Override
		public <U> U[] toArray(U[] a) {
			int size= m_size;
			// A new array of a's component type is made when a is too small. A null after the last
			// element marks the end only when there is room.
			if (a.length<size)
				a= (U[]) Array.newInstance(a.getClass().getComponentType(), size);
			int offset= 0;
			Object filler= s_nil;
			for (T elem : m_table) {
				if (elem!=null)
					a[offset++]= (U) (elem!=filler ? elem : null);
			}
			if (offset<a.length)
				a[offset]= null;
			return a;
		}


		private final T[] m_table;
		private final int m_size;

		/**
		 * Hash codes may differ after deserialization, for example when they are based on
		 * identity, so every element is placed again. This works in place because only the
		 * reference m_table is final, not its contents. The s_nil placeholders have already been
		 * resolved to the shared instance by NilObject.readResolve.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			Object[] table= m_table;
			Object[] oldTable= table.clone();
			Arrays.fill(table, null);
			for (Object elem : oldTable) {
				if (elem!=null) {
					int index= Util.gHashLookup(table, elem);
					table[~index]= elem;
				}
			}
		}
	}

	/**
	 * Holds the sorted slice m_data[m_begin..m_end) with no two elements equal under m_cmp; the
	 * comparator, not equals, decides equality. Subsets share m_data and only narrow the bounds,
	 * so nothing is copied.
	 */
	private static class ImmutableSortedArraySet<T> extends AbstractSet<T> implements ImmutableSortedSet<T> {
		private static final long serialVersionUID= 4102929438086617316L;


		// Object

		public final boolean equals(Object other) {
			// When both sets use equal comparators and have equal sizes, they are compared element
			// by element in sorted order; otherwise containsAll decides.
			if (other==this)
				return true;
			if (!(other instanceof Set))
				return false;
			Set<?> col= (Set<?>) other;
			if (size()!=col.size())
				return false;
			try {
				if (col instanceof ImmutableSortedArraySet) {
					ImmutableSortedArraySet<?> arraySet= (ImmutableSortedArraySet<?>) col;
					if (m_cmp.equals(arraySet.m_cmp)) {
						T[] elems1= m_data;
						Object[] elems2= arraySet.m_data;
						int offset1= m_begin;
						int end= m_end;
						for (int offset2= arraySet.m_begin; offset1<end; offset1++, offset2++) {
							if (m_cmp.compare(elems1[offset1], (T) elems2[offset2])!=0)
								return false;
						}
						return true;
					}
				}
				return containsAll(col);
			}
			catch (ClassCastException | NullPointerException ex) {
				return false;
			}
		}

		public final int hashCode() {
			// The sum of element hashes meets the Set contract, so equal sets of other types hash
			// the same.
			int hash= 0;
			T[] elems= m_data;
			for (int offset= m_begin, end= m_end; offset<end; offset++)
				hash+= Objects.hashCode(elems[offset]);
			return hash;
		}


		// AbstractCollection

		public final int size() {
			return m_end-m_begin;
		}

		public final boolean isEmpty() {
			return m_begin==m_end;
		}

		public final boolean contains(Object obj) {
			// A binary search with m_cmp over the slice. An obj the comparator cannot handle
			// raises ClassCastException from the comparator.
			return Arrays.binarySearch(m_data, m_begin, m_end, (T) obj, m_cmp)>=0;
		}

		public final Iterator<T> iterator() {
			// Yields the slice in ascending comparator order.
			return new Iterator<T>() {
				@Override
				public boolean hasNext() {
					return m_nextIdx<m_end;
				}

				@Override
				public T next() {
					if (m_nextIdx==m_end)
						throw new NoSuchElementException();
					return m_data[m_nextIdx++];
				}

				private int m_nextIdx= m_begin;
			};
		}

		public final Object[] toArray() {
			T[] elems= m_data;
			int begin= m_begin;
			int end= m_end;
			// The whole array is cloned only when the slice covers it. Example: a root built from
			// [3,1,3] keeps [1,3] in a length-3 array, so copyOfRange returns [1,3].
			if (begin==0 && end==elems.length)
				return elems.clone();
			else
				return Arrays.copyOfRange(elems, begin, end);
		}

		public final <U> U[] toArray(U[] a) {
			int begin= m_begin;
			int size= m_end - begin;
			int aSize= a.length;
			if (aSize<size)
				a= (U[]) Array.newInstance(a.getClass().getComponentType(), aSize= size);
			System.arraycopy(m_data, begin, a, 0, size);
			if (aSize>size)
				a[size]= null;
			return a;
		}


		// SortedSet

		public final Comparator<? super T> comparator() {
			return m_cmp;
		}

		public final T first() {
			int begin= m_begin;
			if (begin==m_end)
				throw new NoSuchElementException();
			return m_data[begin];
		}

		public final T last() {
			int end= m_end;
			if (m_begin==end)
				throw new NoSuchElementException();
			return m_data[end-1];
		}

		public SortedSet<T> subSet(T from, T to) {
			// The from index is the insertion point of from, or its found position, so from is
			// included. The to search starts at that index, so j is never below i, and a found to
			// is excluded by the half-open end. Example: [10,20,30] with from 15 returns -2, and
			// ^-1 gives 1.
			Comparator<? super T> cmp= m_cmp;
			int i= cmp.compare(from, to);
			if (i>0)
				throw new IllegalArgumentException("fromElement > toElement");
			T[] elems= m_data;
			i= m_begin;
			int j= m_end;
			i= Arrays.binarySearch(elems, i, j, from, cmp);
			if (i<0)
				i^= -1;
			j= Arrays.binarySearch(elems, i, j, to, cmp);
			if (j<0)
				j^= -1;
			return new SubSet<T>(elems, i, j, cmp, Opt.ofNullable(from), Opt.ofNullable(to));
		}

		public SortedSet<T> headSet(T to) {
			// The root set has no lower bound, which is passed as a null Opt.
			return headSet0(m_begin, null, to);
		}

		public SortedSet<T> tailSet(T from) {
			// The root set has no upper bound, which is passed as a null Opt.
			return tailSet0(from, m_end, null);
		}


		ImmutableSortedArraySet(Collection<T> col, Comparator<? super T> cmp) {
			// A null comparator is rejected at once, before col.toArray runs.
			if (cmp==null)
				throw new NullArgumentException("cmp");

			Object[] elems= col.toArray();

			int n= elems.length;
			// After sorting, only the first element of each run that compares equal is kept.
			// Example: [3,1,3,2] sorts to [1,2,3,3], i ends at 3, and m_end is 3, so the last slot
			// is unused.
			if (n>1) {
				Arrays.sort((T[]) elems, cmp);
				int i= 0;
				T last= (T) elems[i++];
				for (int j= i; j<n; j++) {
					T elem= (T) elems[j];
					if (cmp.compare(last, elem)!=0)
						elems[i++]= last= elem;
				}
				n= i;
			}
			else if (n==1)
				cmp.compare((T) elems[0], (T) elems[0]);    // XXX Force type checking

			m_data= (T[]) elems;
			m_begin= 0;
			m_end= n;
			m_cmp= cmp;
		}

		/**
		 * Searches only within [begin, m_end), so a headSet of a subset never reaches past the
		 * subset's end. The new upper bound is recorded as an Opt, and from passes on the caller's
		 * lower bound.
		 */
		protected final SortedSet<T> headSet0(int begin, Opt<T> from, T to) {
			T[] elems= m_data;
			Comparator<? super T> cmp= m_cmp;
			int i= Arrays.binarySearch(elems, begin, m_end, to, cmp);
			if (i<0)
				i^= -1;
			return new SubSet<T>(elems, begin, i, cmp, from, Opt.ofNullable(to));
		}

		/**
		 * Mirrors headSet0: searches within [m_begin, end), records the new lower bound, and
		 * passes on the caller's upper bound.
		 */
		protected final SortedSet<T> tailSet0(T from, int end, Opt<T> to) {
			T[] elems= m_data;
			Comparator<? super T> cmp= m_cmp;
			int i= Arrays.binarySearch(elems, m_begin, end, from, cmp);
			if (i<0)
				i^= -1;
			return new SubSet<T>(elems, i, end, cmp, Opt.ofNullable(from), to);
		}


		/**
		 * These fields are shared by the root set and all its subsets, which differ only in begin
		 * and end.
		 */
		protected final T[] m_data;
		protected final int m_begin;
		protected final int m_end;
		protected final Comparator<? super T> m_cmp;

		/**
		 * No sorting or copying happens here; SubSet passes bounds that already lie inside a
		 * sorted, deduplicated array.
		 */
		private ImmutableSortedArraySet(T[] data, int begin, int end, Comparator<? super T> cmp) {
			m_data= data;
			m_begin= begin;
			m_end= end;
			m_cmp= cmp;
		}

		/**
		 * Remembers the bounds it was created with, so any further narrowing must stay inside
		 * them. A null Opt field means that side is unbounded, while an Opt holding null is a real
		 * bound equal to null.
		 */
		private static final class SubSet<T> extends ImmutableSortedArraySet<T> {
			private static final long serialVersionUID= 4694056511174450800L;


			// ImmutableSortedArraySet

			@Override
			public SortedSet<T> subSet(T from, T to) {
				// Both new bounds are checked before the parent computes the slice indexes.
				checkRange(from, 0);
				checkRange(to, 1);
				return super.subSet(from, to);
			}

			@Override
			public SortedSet<T> headSet(T to) {
				checkRange(to, 1);
				return headSet0(m_begin, m_fromElement, to);
			}

			@Override
			public SortedSet<T> tailSet(T from) {
				checkRange(from, 0);
				return tailSet0(from, m_end, m_toElement);
			}


			private final Opt<T> m_fromElement;
			private final Opt<T> m_toElement;

			SubSet(T[] data, int begin, int end, Comparator<? super T> cmp, Opt<T> fromElement, Opt<T> toElement) {
				super(data, begin, end, cmp);
				m_fromElement= fromElement;
				m_toElement= toElement;
			}

			private void checkRange(T elem, int toOffset) {
				// Both bounds are inclusive here: a subset made with to=30 accepts headSet(30) but
				// rejects headSet(40). toOffset only chooses whether the message starts with
				// "from" or "to".
				Opt<T> from= m_fromElement;
				if (from!=null && m_cmp.compare(elem, from.orNull())<0) throw new IllegalArgumentException((toOffset==0 ? "from" : "to")+"Element out of range");
				Opt<T> to= m_toElement;
				if (to!=null && m_cmp.compare(elem, to.orNull())>0) throw new IllegalArgumentException((toOffset==0 ? "from" : "to")+"Element out of range");
			}
		}

		/**
		 * Boxes a bound that may itself be null, so that "no bound" (a null Opt reference) stays
		 * distinct from "bound is null".
		 */
		private static final class Opt<T> implements Serializable {
			private static final long serialVersionUID= 4694056511174450800L;


			static <T> Opt<T> ofNullable(T obj) {
				return new Opt<T>(obj);
			}

			T orNull() {
				return m_value;
			}


			private final T m_value;

			private Opt(T value) {
				m_value= value;
			}
		}
	}

	/**
	 * One collector serves all element types. UNORDERED lets the combiner append the two buffers
	 * in either order, because ImmutableHashSet does not keep insertion order anyway.
	 */
	private static final Collector<Object, ?, ImmutableSet<Object>> s_setCollector= Collector.of(
			SetAccumulator::new,
			SetAccumulator::add,
			SetAccumulator::addAll,
			SetAccumulator::asSet,
			Collector.Characteristics.UNORDERED
	);


	public static <T> ImmutableSet<T> emptySet() {
		return (ImmutableSet<T>) s_emptySet;
	}

	public static <T> ImmutableSet<T> singletonSet(T elem) {
		return new ImmutableSingletonSet<T>(elem);
	}

	/**
	 * Duplicates are removed by the hash table, so asSet(a, a) gives an ImmutableHashSet of size
	 * 1, not the singleton form.
	 */
	@SafeVarargs
	public static <T> ImmutableSet<T> asSet(T... elems) {
		ImmutableSet<T> set;
		switch (elems.length) {
		case 0:
			set= emptySet();
			break;
		case 1:
			set= singletonSet(elems[0]);
			break;
		default: {
			set= new ImmutableHashSet<>(elems, 0, elems.length);
			break;
		}
		}
		return set;
	}

	public static <T> ImmutableSet<T> asSet(T[] elems, int from, int to) {
		// Checks the half-open range [from, to) before any element is read.
		if (from<0 || from>to || to>elems.length)
			throw new IndexOutOfBoundsException();
		ImmutableSet<T> set;
		switch (to-from) {
		case 0:
			set= emptySet();
			break;
		case 1:
			set= singletonSet(elems[from]);
			break;
		default: {
			set= new ImmutableHashSet<>(elems, from, to);
			break;
		}
		}
		return set;
	}

	public static <T> ImmutableSet<T> asSet(Collection<T> col) {
		// An ImmutableSet is returned as is. Any other non-empty collection, even one with a
		// single element, becomes an ImmutableHashSet.
		return col instanceof ImmutableSet ? (ImmutableSet<T>) col
				: col.isEmpty() ? emptySet() : new ImmutableHashSet<T>(col);
	}

	public static <T, C extends Comparator<? super T> & Serializable>
	ImmutableSortedSet<T> asSortedSet(Collection<T> col, C cmp) {
		// An existing sorted set is reused only when its comparator equals cmp; otherwise the
		// elements are sorted again under cmp.
		if (col instanceof ImmutableSortedSet) {
			ImmutableSortedSet<T> sortedSet= (ImmutableSortedSet<T>) col;
			if (cmp.equals(sortedSet.comparator()))
				return sortedSet;
		}
		return new ImmutableSortedArraySet<>(col, cmp);
	}

	public static <T> ImmutableSet<T> copySet(Set<T> src) {
		// For two or more elements the result has hash-table order, so the source set's iteration
		// order is not kept.
		if (src instanceof ImmutableSet)
			return (ImmutableSet<T>) src;
		switch (src.size()) {
		case 0:
			return emptySet();
		case 1:
			return singletonSet(src.iterator().next());
		default:
			return new ImmutableHashSet<>(src);
		}
	}

	public static <T> Collector<T, ?, ImmutableSet<T>> setCollector() {
		// The double cast through a wildcard lets the one Object-typed collector serve any T,
		// because the accumulator stores plain Objects.
		return (Collector<T, ?, ImmutableSet<T>>) (Collector<?, ?, ?>) s_setCollector;
	}


	/**
	 * Buffers stream elements, duplicates included; they are removed only when asSet builds the
	 * final set.
	 */
	private static final class SetAccumulator {
		ImmutableSet<Object> asSet() {
			ImmutableSet<Object> set;
			switch (m_numElems) {
			case 0:
				set= emptySet();
				break;
			case 1:
				set= singletonSet(m_elems[0]);
				break;
			default:
				set= new ImmutableHashSet<Object>(m_elems, 0, m_numElems);
				break;
			}
			return set;
		}

		void add(Object obj) {
			Object[] elems= m_elems;
			int n= m_numElems;
			// When full, the buffer grows to (n<<1)|1, keeping sizes of the form 2^k-1: 7 becomes
			// 15, then 31.
			if (n==elems.length)
				elems= m_elems= Arrays.copyOf(elems, (n<<1)|1);
			elems[n++]= obj;
			m_numElems= n;
		}

		SetAccumulator addAll(SetAccumulator other) {
			Object[] elems1= m_elems;
			Object[] elems2= other.m_elems;
			int n1= m_numElems;
			int n2= other.m_numElems;
			// When either side is empty, the other side is returned unchanged and no array is
			// touched.
			if (n1==0 || n2==0)
				return n1!=0 ? this : other;
			int n= n1+n2;
			if (n>elems1.length) {
				// When this buffer is too small but other's has room, this side's elements go
				// after other's and other is returned. Otherwise this buffer is enlarged by the
				// helper sizing and other's elements are appended.
				if (n<=elems2.length) {
					System.arraycopy(elems1, 0, elems2, n2, n1);
					other.m_numElems= n;
					return other;
				}
				elems1= m_elems= Arrays.copyOf(elems1, (Algorithm.gRoundDownToPowerOf2(n)<<1)-1);
			}
			System.arraycopy(elems2, 0, elems1, n1, n2);
			m_numElems= n;
			return this;
		}


		/**
		 * The starting capacity of 7 fits the 2^k-1 growth pattern used by add.
		 */
		private Object[] m_elems= new Object[7];
		private int m_numElems;
	}

	/**
	 * The views share the empty-set and empty-collection instances. hashCode 0 is the Map hash of
	 * an empty map, and equals accepts any empty Map.
	 */
	private static final class ImmutableEmptyMap<K, V> extends AbstractMap<K, V> implements ImmutableMap<K, V> {
		private static final long serialVersionUID= -7580746295785784346L;


		// Object

		@Override
		public boolean equals(Object other) {
			if (this==other)
				return true;
			if (!(other instanceof Map<?, ?>))
				return false;
			Map<?, ?> map= (Map<?, ?>) other;
			return map.isEmpty();
		}

		@Override
		public int hashCode() { return 0; }


		// Map

		@Override
		public int size() {
			return 0;
		}

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public boolean containsKey(Object key) {
			return false;
		}

		@Override
		public boolean containsValue(Object value) {
			return false;
		}

		@Override
		public V get(Object key) {
			return null;
		}

		@Override
		public ImmutableSet<K> keySet() {
			return (ImmutableSet<K>) s_emptySet;
		}

		@Override
		public ImmutableCollection<V> values() {
			return (ImmutableCollection<V>) s_emptyCollection;
		}

		@Override
		public ImmutableSet<Entry<K, V>> entrySet() {
			return (ImmutableSet<Entry<K, V>>) s_emptySet;
		}

		@Override
		public V getOrDefault(Object key, V dfltValue) {
			// Every key is absent, so the default is always returned.
			return dfltValue;
		}

		@Override
		public void forEach(BiConsumer<? super K, ? super V> consumer) {}
	}

	/**
	 * Holds one key and value pair in a SimpleImmutableEntry. hashCode is the entry's hash, which
	 * meets the Map contract for one mapping. keySet, values and entrySet create a new view on
	 * each call.
	 */
	private static final class ImmutableSingletonMap<K, V> extends AbstractMap<K, V> implements ImmutableMap<K, V> {
		private static final long serialVersionUID= 6908053397528239478L;


		// Object

		@Override
		public boolean equals(Object other) {
			if (this==other)
				return true;
			if (!(other instanceof Map<?, ?>))
				return false;
			Map<?, ?> map= (Map<?, ?>) other;
			if (map.size()!=1)
				return false;
			// With a size of 1 confirmed, comparing the single entry with
			// SimpleImmutableEntry.equals checks the key and the value.
			return m_entry.equals(map.entrySet().iterator().next());
		}

		@Override
		public int hashCode() { return m_entry.hashCode(); }


		// Map

		@Override
		public int size() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public boolean containsKey(Object key) {
			return Objects.equals(m_entry.getKey(), key);
		}

		@Override
		public boolean containsValue(Object value) {
			return Objects.equals(m_entry.getValue(), value);
		}

		@Override
		public V get(Object key) {
			return getOrDefault(key, null);
		}

		@Override
		public V getOrDefault(Object key, V dfltValue) {
			SimpleImmutableEntry<K, V> entry= m_entry;
			// Returns the stored value, even null, whenever the key matches; dfltValue is used
			// only when it does not.
			return Objects.equals(entry.getKey(), key) ? entry.getValue() : dfltValue;
		}

		@Override
		public ImmutableSet<K> keySet() {
			return new ImmutableSingletonSet<>(m_entry.getKey());
		}

		@Override
		public ImmutableCollection<V> values() {
			return new ImmutableSingletonCollection<>(m_entry.getValue());
		}

		@Override
		public ImmutableSet<Entry<K, V>> entrySet() {
			return new ImmutableSingletonSet<Entry<K, V>>(m_entry);
		}

		@Override
		public void forEach(BiConsumer<? super K, ? super V> consumer) {
			SimpleImmutableEntry<K, V> entry= m_entry;
			consumer.accept(entry.getKey(), entry.getValue());
		}


		private final SimpleImmutableEntry<K, V> m_entry;

		ImmutableSingletonMap(K key, V value) {
			m_entry= new SimpleImmutableEntry<K, V>(key, value);
		}
	}

	/**
	 * Keeps key and value pairs in an open table of SimpleImmutableEntry, found through
	 * Util.gHashLookup on the key. Iteration follows table order.
	 */
	private static final class ImmutableHashMap<K, V> extends AbstractMap<K, V> implements ImmutableMap<K, V> {
		private static final long serialVersionUID= 7844480519619877337L;


		ImmutableHashMap(Map<K, V> map) {
			this(map.entrySet(), Entry::getKey, Entry::getValue);
		}

		<E> ImmutableHashMap(Collection<E> srcCol, Function<E, K> keyF, Function<E, V> valueF) {
			// Duplicate keys keep the first occurrence, and valueF is not called for the skipped
			// ones. m_size counts only the stored entries.
			int numElems= srcCol.size();
			assert numElems!=0;
			AbstractMap.SimpleImmutableEntry<K, V>[] entries= new SimpleImmutableEntry[Util.gHashTableSize(numElems)];
			numElems= 0;
			for (E elem : srcCol) {
				K key= keyF.apply(elem);
				int index= Util.gHashLookup(entries, key);
				if (index<0) {
					entries[~index]= new SimpleImmutableEntry<K, V>(key, valueF.apply(elem));
					numElems++;
				}
			}
			assert numElems!=0;
			m_entries= entries;
			m_size= numElems;
		}


		// Object

		@Override
		public boolean equals(Object other) {
			if (this==other)
				return true;
			if (!(other instanceof Map<?, ?>))
				return false;
			Map<?, ?> map= (Map<?, ?>) other;
			// After the size check, each entry of the other map must be found by key here with an
			// equal value.
			if (m_size!=map.size())
				return false;
			AbstractMap.SimpleImmutableEntry<K, V>[] entries= m_entries;
			for (Entry<?, ?> entry : map.entrySet()) {
				int index= Util.gHashLookup(entries, entry.getKey());
				if (!(index>=0 && Objects.equals(entries[index].getValue(), entry.getValue())))
					return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// The sum of entry hashes, each being the key hash XOR the value hash, meets the Map
			// hash contract.
			int hash= 0;
			for (AbstractMap.SimpleImmutableEntry<K, V> entry : m_entries) {
				if (entry!=null)
					hash+= entry.hashCode();
			}
			return hash;
		}


		// Map

		@Override
		public int size() {
			return m_size;
		}

		@Override
		public boolean isEmpty() {
			int size= m_size;
			assert size!=0;
			return false;
		}

		@Override
		public boolean containsKey(Object key) {
			return Util.gHashLookup(m_entries, key)>=0;
		}

		@Override
		public boolean containsValue(Object value) {
			// A linear scan of the table, because values are not indexed.
			for (AbstractMap.SimpleImmutableEntry<K, V> entry : m_entries) {
				if (entry!=null && Objects.equals(entry.getValue(), value))
					return true;
			}
			return false;
		}

		@Override
		public V get(Object key) {
			return getOrDefault(key, null);
		}

		@Override
		public V getOrDefault(Object key, V dfltValue) {
			AbstractMap.SimpleImmutableEntry<K, V>[] entries= m_entries;
			// A key stored with a null value returns null, not dfltValue, since only a failed
			// lookup selects the default.
			int index= Util.gHashLookup(entries, key);
			return index>=0 ? entries[index].getValue() : dfltValue;
		}

		@Override
		public ImmutableSet<K> keySet() {
			// Each call creates a new inner view that reads m_entries directly, so no data is
			// copied.
			return new KeySet();
		}

		@Override
		public ImmutableCollection<V> values() {
			return new ValueCollection();
		}

		@Override
		public ImmutableSet<Entry<K, V>> entrySet() {
			return new EntrySet();
		}

		@Override
		public void forEach(BiConsumer<? super K, ? super V> consumer) {
			for (AbstractMap.SimpleImmutableEntry<K, V> entry : m_entries) {
				if (entry!=null)
					consumer.accept(entry.getKey(), entry.getValue());
			}
		}


		private final AbstractMap.SimpleImmutableEntry<K, V>[] m_entries;
		private final int m_size;

		/**
		 * Shared by the three views: it walks the filled table slots in order and lets
		 * currentValue pick the key, the value or the entry. The first slot is found when the
		 * iterator is created, and -1 means it is used up.
		 */
		private abstract class AbstractIterator<T> implements Iterator<T> {
			// Iterator

			@Override
			public boolean hasNext() {
				return m_nextIdx>=0;
			}

			@Override
			public T next() {
				int index= m_nextIdx;
				if (index<0)
					throw new NoSuchElementException();
				T elem= currentValue(index);
				m_nextIdx= findNext(index+1);
				return elem;
			}


			private int m_nextIdx= findNext(0);

			protected abstract T currentValue(int index);

			private int findNext(int index) {
				AbstractMap.SimpleImmutableEntry<K, V>[] entries= m_entries;
				for (int i= index, size= entries.length; i<size; i++) {
					if (entries[i]!=null)
						return i;
				}
				return -1;
			}
		}

		private final class KeySet extends AbstractSet<K> implements ImmutableSet<K> {
			private static final long serialVersionUID= -6163321393219229745L;


			// Object

			@Override
			public boolean equals(Object other) {
				if (this==other)
					return true;
				if (!(other instanceof Set<?>))
					return false;
				Set<?> set= (Set<?>) other;
				// Equal sizes plus containsAll are enough, because this set has no duplicates.
				return set.size()==m_size && containsAll(set);
			}

			@Override
			public int hashCode() {
				int hash= 0;
				for (AbstractMap.SimpleImmutableEntry<K, V> entry : m_entries) {
					if (entry!=null)
						hash+= Objects.hashCode(entry.getKey());
				}
				return hash;
			}


			// AbstractCollection

			@Override
			public Iterator<K> iterator() {
				return new AbstractIterator<K>() {
					@Override
					protected K currentValue(int index) {
						return m_entries[index].getKey();
					}
				};
			}

			@Override
			public void forEach(Consumer<? super K> consumer) {
				for (AbstractMap.SimpleImmutableEntry<K, V> entry : m_entries) {
					if (entry!=null)
						consumer.accept(entry.getKey());
				}
			}

			@Override
			public int size() {
				return m_size;
			}

			@Override
			public boolean isEmpty() {
				assert m_size!=0;
				return false;
			}

			@Override
			public boolean contains(Object obj) {
				// Keys are found by a hash lookup rather than a scan.
				return Util.gHashLookup(m_entries, obj)>=0;
			}

			@Override
			public boolean containsAll(Collection<?> col) {
				AbstractMap.SimpleImmutableEntry<K, V>[] entries= m_entries;
				for (Object key : col) {
					if (Util.gHashLookup(entries, key)<0)
						return false;
				}
				return true;
			}

			@Override
			public Object[] toArray() {
				Object[] array= new Object[size()];
				int offset= 0;
				for (AbstractMap.SimpleImmutableEntry<K, V> entry : m_entries) {
					if (entry!=null)
						array[offset++]= entry.getKey();
				}
				assert offset==array.length;
				return array;
			}

			@Override
			public <T> T[] toArray(T[] a) {
				int offset= 0;
				int size= size();
				if (a.length<size)
					a= (T[]) Array.newInstance(a.getClass().getComponentType(), size);
				for (int i= 0, n= m_entries.length; i<n; i++) {
					AbstractMap.SimpleImmutableEntry<K, V> entry= m_entries[i];
					if (entry!=null)
						a[offset++]= (T) entry.getKey();
				}
				if (offset<a.length)
					a[offset]= null;
				return a;
			}
		}

		private final class ValueCollection extends AbstractCollection<V> implements ImmutableCollection<V> {
			private static final long serialVersionUID= -7527268493687716483L;


			// AbstractCollection

			@Override
			public Iterator<V> iterator() {
				return new AbstractIterator<V>() {
					@Override
					protected V currentValue(int index) {
						return m_entries[index].getValue();
					}
				};
			}

			@Override
			public void forEach(Consumer<? super V> consumer) {
				for (AbstractMap.SimpleImmutableEntry<K, V> entry : m_entries) {
					if (entry!=null)
						consumer.accept(entry.getValue());
				}
			}

			@Override
			public int size() {
				return m_size;
			}

			@Override
			public boolean isEmpty() {
				assert m_size!=0;
				return false;
			}

			@Override
			public boolean contains(Object obj) {
				// Delegates to the map's linear value scan.
				return containsValue(obj);
			}

			@Override
			public Object[] toArray() {
				Object[] array= new Object[size()];
				int offset= 0;
				for (AbstractMap.SimpleImmutableEntry<K, V> entry : m_entries) {
					if (entry!=null)
						array[offset++]= entry.getValue();
				}
				assert offset==array.length;
				return array;
			}

			@Override
			public <T> T[] toArray(T[] a) {
				int offset= 0;
				int size= size();
				if (a.length<size)
					a= (T[]) Array.newInstance(a.getClass().getComponentType(), size);
				for (AbstractMap.SimpleImmutableEntry<K, V> entry : m_entries) {
					if (entry!=null)
						a[offset++]= (T) entry.getValue();
				}
				if (offset<a.length)
					a[offset]= null;
				return a;
			}
		}

		private final class EntrySet extends AbstractSet<Entry<K, V>> implements ImmutableSet<Entry<K, V>> {
			private static final long serialVersionUID= -6338729410312503994L;


			// Object

			@Override
			public boolean equals(Object other) {
				if (this==other)
					return true;
				if (!(other instanceof Set<?>))
					return false;
				Set<?> set= (Set<?>) other;
				return set.size()==m_size && containsAll(set);
			}

			@Override
			public int hashCode() { return ImmutableHashMap.this.hashCode(); }


			// AbstractCollection

			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				return new AbstractIterator<Entry<K, V>>() {
					@Override
					protected Entry<K, V> currentValue(int index) {
						return m_entries[index];
					}
				};
			}

			@Override
			public void forEach(Consumer<? super Map.Entry<K, V>> consumer) {
				for (AbstractMap.SimpleImmutableEntry<K, V> entry : m_entries) {
					if (entry!=null)
						consumer.accept(entry);
				}
			}

			@Override
			public int size() {
				return m_size;
			}

			@Override
			public boolean isEmpty() {
				assert m_size!=0;
				return false;
			}

			@Override
			public boolean contains(Object obj) {
				// Anything that is not a Map.Entry is absent. Otherwise the key must be found and
				// the stored value must equal the entry's value.
				if (!(obj instanceof Entry<?, ?>))
					return false;
				Entry<?, ?> entry= (Entry<?, ?>) obj;
				AbstractMap.SimpleImmutableEntry<K, V>[] entries= m_entries;
				int index= Util.gHashLookup(entries, entry.getKey());
				return index>=0 && Objects.equals(entries[index].getValue(), entry.getValue());
			}

			@Override
			public boolean containsAll(Collection<?> col) {
				AbstractMap.SimpleImmutableEntry<K, V>[] entries= m_entries;
				for (Object obj : col) {
					// A single element that is not an entry makes the whole check false.
					if (!(obj instanceof Entry<?, ?>))
						return false;
					Entry<?, ?> entry= (Entry<?, ?>) obj;
					int index= Util.gHashLookup(entries, entry.getKey());
					if (!(index>=0 && Objects.equals(entries[index].getValue(), entry.getValue())))
						return false;
				}
				return true;
			}

			@Override
			public Object[] toArray() {
				Object[] array= new Object[size()];
				int offset= 0;
				for (AbstractMap.SimpleImmutableEntry<K, V> entry : m_entries) {
					if (entry!=null)
						array[offset++]= entry;
				}
				assert offset==array.length;
				return array;
			}

			@Override
			public <T> T[] toArray(T[] a) {
				int offset= 0;
				int size= size();
				if (a.length<size)
					a= (T[]) Array.newInstance(a.getClass().getComponentType(), size);
				for (int i= 0, n= m_entries.length; i<n; i++) {
					AbstractMap.SimpleImmutableEntry<K, V> entry= m_entries[i];
					if (entry!=null)
						a[offset++]= (T) entry;
				}
				if (offset<a.length)
					a[offset]= null;
				return a;
			}
		}

		/**
		 * Keys may hash differently after deserialization, so checkRehash places the entries again
		 * when needed. m_entries is final, so the new table is written through reflection.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			AbstractMap.SimpleImmutableEntry<K, V>[] oldEntries= m_entries;
			AbstractMap.SimpleImmutableEntry<K, V>[] newEntries= checkRehash(oldEntries);
			if (newEntries!=null)
				EntriesField.set(this, newEntries);
		}

		/**
		 * Holder class: the Field is looked up and made accessible the first time set runs. A
		 * missing field is an internal error and is reported as AssertionError.
		 */
		private static final class EntriesField {
			static <K, V> void set(ImmutableHashMap<K, V> map_, SimpleImmutableEntry<K, V>[] entries) {
				try { s_field.set(map_, entries); } catch(IllegalAccessException ex) { throw new AssertionError(ex); }
			}


			private static final Field s_field= init();

			private static Field init() {
				try {
					Field field= ImmutableHashMap.class.getDeclaredField("m_entries");
					field.setAccessible(true);
					return field;
				}
				catch (NoSuchFieldException ex) {
					throw new AssertionError(ex);
				}
			}
		}
	}

	/**
	 * Combines a hash table for lookups with a chain of LinkedEntry objects, from m_first through
	 * next, that keeps the source's iteration order for all traversal.
	 */
	private static final class ImmutableLinkedHashMap<K, V> extends AbstractMap<K, V> implements ImmutableMap<K, V> {
		private static final long serialVersionUID= 920238627569757544L;


		ImmutableLinkedHashMap(Map<K, V> map) {
			this(map.entrySet(), Entry::getKey, Entry::getValue);
		}

		<E> ImmutableLinkedHashMap(Collection<E> srcCol, Function<E, K> keyF, Function<E, V> valueF) {
			// The first element is placed directly, because a lookup in the empty table always
			// gives a free slot.
			int numElems= srcCol.size();
			assert numElems!=0;
			LinkedEntry<K, V>[] entries= new LinkedEntry[Util.gHashTableSize(numElems)];
			Iterator<E> it= srcCol.iterator();
			E elem= it.next();
			K key= keyF.apply(elem);
			LinkedEntry<K, V> first= new LinkedEntry<K, V>(key, valueF.apply(elem));
			entries[~Util.gHashLookup(entries, key)]= first;
			numElems= 1;

			// entries are chained in insertion order; duplicate keys keep the first occurrence
			LinkedEntry<K, V> entry= first;
			while (it.hasNext()) {
				elem= it.next();
				key= keyF.apply(elem);
				int index= Util.gHashLookup(entries, key);
				if (index<0) {
					entries[~index]= entry= entry.next= new LinkedEntry<K, V>(key, valueF.apply(elem));
					numElems++;
				}
			}
			m_entries= entries;
			m_first= first;
			m_size= numElems;
		}


		// Object

		@Override
		public boolean equals(Object other) {
			if (this==other)
				return true;
			if (!(other instanceof Map<?, ?>))
				return false;
			Map<?, ?> map= (Map<?, ?>) other;
			if (m_size!=map.size())
				return false;
			AbstractMap.SimpleImmutableEntry<K, V>[] entries= m_entries;
			for (Entry<?, ?> entry : map.entrySet()) {
				int index= Util.gHashLookup(entries, entry.getKey());
				if (!(index>=0 && Objects.equals(entries[index].getValue(), entry.getValue())))
					return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// The do-while runs at least once because m_first is never null: every constructor
			// call has at least one element.
			int hash= 0;
			LinkedEntry<K, V> entry= m_first;
			do {
				hash+= entry.hashCode();
			}
			while ((entry= entry.next)!=null);
			return hash;
		}


		// Map

		@Override
		public int size() {
			return m_size;
		}

		@Override
		public boolean isEmpty() {
			int size= m_size;
			assert size!=0;
			return false;
		}

		@Override
		public boolean containsKey(Object key) {
			return Util.gHashLookup(m_entries, key)>=0;
		}

		@Override
		public boolean containsValue(Object value) {
			LinkedEntry<K, V> entry= m_first;
			// Walks the chain in order and stops at the first equal value.
			do {
				if (Objects.equals(entry.getValue(), value))
					return true;
			}
			while ((entry= entry.next)!=null);
			return false;
		}

		@Override
		public V get(Object key) {
			return getOrDefault(key, null);
		}

		@Override
		public V getOrDefault(Object key, V dfltValue) {
			LinkedEntry<K, V>[] entries= m_entries;
			int index= Util.gHashLookup(entries, key);
			return index>=0 ? entries[index].getValue() : dfltValue;
		}

		@Override
		public ImmutableSet<K> keySet() {
			return new KeySet();
		}

		@Override
		public ImmutableCollection<V> values() {
			return new ValueCollection();
		}

		@Override
		public ImmutableSet<Entry<K, V>> entrySet() {
			return new EntrySet();
		}

		@Override
		public void forEach(BiConsumer<? super K, ? super V> consumer) {
			LinkedEntry<K, V> entry= m_first;
			do {
				consumer.accept(entry.getKey(), entry.getValue());
			}
			while ((entry= entry.next)!=null);
		}


		private final LinkedEntry<K, V>[] m_entries;
		private final LinkedEntry<K, V> m_first;
		private final int m_size;

		/**
		 * Adds the next link to an ordinary entry. next is set only while the constructor builds
		 * the chain, and default serialization carries it along.
		 */
		private static final class LinkedEntry<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> {
			private static final long serialVersionUID= -8622743040665430422L;


			LinkedEntry<K, V> next;

			LinkedEntry(K key, V value) {
				super(key, value);
			}
		}

		/**
		 * Follows the chain from a given start; subclasses choose whether to return the key, the
		 * value or the entry.
		 */
		private abstract class AbstractIterator<T> implements Iterator<T> {
			// Iterator

			@Override
			public boolean hasNext() {
				return m_next!=null;
			}

			@Override
			public T next() {
				LinkedEntry<K, V> entry= m_next;
				if (entry==null)
					throw new NoSuchElementException();
				T elem= currentValue(entry);
				m_next= entry.next;
				return elem;
			}


			private LinkedEntry<K, V> m_next;

			protected AbstractIterator(LinkedEntry<K, V> first) {
				m_next= first;
			}

			protected abstract T currentValue(LinkedEntry<K, V> entry);
		}

		private final class KeySet extends AbstractSet<K> implements ImmutableSet<K> {
			private static final long serialVersionUID= 8656671947574683084L;


			// Object

			@Override
			public boolean equals(Object other) {
				if (this==other)
					return true;
				if (!(other instanceof Set<?>))
					return false;
				Set<?> set= (Set<?>) other;
				return set.size()==m_size && containsAll(set);
			}

			@Override
			public int hashCode() {
				int hash= 0;
				LinkedEntry<K, V> entry= m_first;
				do {
					hash+= Objects.hashCode(entry.getKey());
				}
				while ((entry= entry.next)!=null);
				return hash;
			}


			// AbstractCollection

			@Override
			public Iterator<K> iterator() {
				return new AbstractIterator<K>(m_first) {
					@Override
					protected K currentValue(LinkedEntry<K, V> entry) {
						return entry.getKey();
					}
				};
			}

			@Override
			public void forEach(Consumer<? super K> consumer) {
				LinkedEntry<K, V> entry= m_first;
				do {
					consumer.accept(entry.getKey());
				}
				while ((entry= entry.next)!=null);
			}

			@Override
			public int size() {
				return m_size;
			}

			@Override
			public boolean isEmpty() {
				assert m_size!=0;
				return false;
			}

			@Override
			public boolean contains(Object obj) {
				return Util.gHashLookup(m_entries, obj)>=0;
			}

			@Override
			public boolean containsAll(Collection<?> col) {
				LinkedEntry<K, V>[] entries= m_entries;
				for (Object key : col) {
					if (Util.gHashLookup(entries, key)<0)
						return false;
				}
				return true;
			}

			@Override
			public Object[] toArray() {
				Object[] array= new Object[size()];
				int offset= 0;
				LinkedEntry<K, V> entry= m_first;
				do {
					array[offset++]= entry.getKey();
				}
				while ((entry= entry.next)!=null);
				assert offset==array.length;
				return array;
			}

			@Override
			public <T> T[] toArray(T[] a) {
				int offset= 0;
				int size= size();
				if (a.length<size)
					a= (T[]) Array.newInstance(a.getClass().getComponentType(), size);
				LinkedEntry<K, V> entry= m_first;
				do {
					a[offset++]= (T) entry.getKey();
				}
				while ((entry= entry.next)!=null);
				if (offset<a.length)
					a[offset]= null;
				return a;
			}
		}

		private final class ValueCollection extends AbstractCollection<V> implements ImmutableCollection<V> {
			private static final long serialVersionUID= -6549325052262097374L;


			// AbstractCollection

			@Override
			public Iterator<V> iterator() {
				return new AbstractIterator<V>(m_first) {
					@Override
					protected V currentValue(LinkedEntry<K, V> entry) {
						return entry.getValue();
					}
				};
			}

			@Override
			public void forEach(Consumer<? super V> consumer) {
				LinkedEntry<K, V> entry= m_first;
				do {
					consumer.accept(entry.getValue());
				}
				while ((entry= entry.next)!=null);
			}

			@Override
			public int size() {
				return m_size;
			}

			@Override
			public boolean isEmpty() {
				assert m_size!=0;
				return false;
			}

			@Override
			public boolean contains(Object obj) {
				return containsValue(obj);
			}

			@Override
			public Object[] toArray() {
				Object[] array= new Object[size()];
				int offset= 0;
				LinkedEntry<K, V> entry= m_first;
				do {
					array[offset++]= entry.getValue();
				}
				while ((entry= entry.next)!=null);
				assert offset==array.length;
				return array;
			}

			@Override
			public <T> T[] toArray(T[] a) {
				int offset= 0;
				int size= size();
				if (a.length<size)
					a= (T[]) Array.newInstance(a.getClass().getComponentType(), size);
				LinkedEntry<K, V> entry= m_first;
				do {
					a[offset++]= (T) entry.getValue();
				}
				while ((entry= entry.next)!=null);
				if (offset<a.length)
					a[offset]= null;
				return a;
			}
		}

		private final class EntrySet extends AbstractSet<Entry<K, V>> implements ImmutableSet<Entry<K, V>> {
			private static final long serialVersionUID= -3233485274714657812L;


			// Object

			@Override
			public boolean equals(Object other) {
				if (this==other)
					return true;
				if (!(other instanceof Set<?>))
					return false;
				Set<?> set= (Set<?>) other;
				return set.size()==m_size && containsAll(set);
			}

			@Override
			public int hashCode() { return ImmutableLinkedHashMap.this.hashCode(); }


			// AbstractCollection

			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				return new AbstractIterator<Entry<K, V>>(m_first) {
					@Override
					protected Entry<K, V> currentValue(LinkedEntry<K, V> entry) {
						return entry;
					}
				};
			}

			@Override
			public void forEach(Consumer<? super Map.Entry<K, V>> consumer) {
				LinkedEntry<K, V> entry= m_first;
				do {
					consumer.accept(entry);
				}
				while ((entry= entry.next)!=null);
			}

			@Override
			public int size() {
				return m_size;
			}

			@Override
			public boolean isEmpty() {
				assert m_size!=0;
				return false;
			}

			@Override
			public boolean contains(Object obj) {
				if (!(obj instanceof Entry<?, ?>))
					return false;
				Entry<?, ?> entry= (Entry<?, ?>) obj;
				LinkedEntry<K, V>[] entries= m_entries;
				int index= Util.gHashLookup(entries, entry.getKey());
				// The key is found by hash lookup, then the values are compared with
				// Objects.equals.
				return index>=0 && Objects.equals(entries[index].getValue(), entry.getValue());
			}

			@Override
			public boolean containsAll(Collection<?> col) {
				LinkedEntry<K, V>[] entries= m_entries;
				for (Object obj : col) {
					if (!(obj instanceof Entry<?, ?>))
						return false;
					Entry<?, ?> entry= (Entry<?, ?>) obj;
					int index= Util.gHashLookup(entries, entry.getKey());
					if (!(index>=0 && Objects.equals(entries[index].getValue(), entry.getValue())))
						return false;
				}
				return true;
			}

			@Override
			public Object[] toArray() {
				Object[] array= new Object[size()];
				int offset= 0;
				LinkedEntry<K, V> entry= m_first;
				do {
					array[offset++]= entry;
				}
				while ((entry= entry.next)!=null);
				assert offset==array.length;
				return array;
			}

			@Override
			public <T> T[] toArray(T[] a) {
				int offset= 0;
				int size= size();
				if (a.length<size)
					a= (T[]) Array.newInstance(a.getClass().getComponentType(), size);
				LinkedEntry<K, V> entry= m_first;
				do {
					a[offset++]= (T) entry;
				}
				while ((entry= entry.next)!=null);
				if (offset<a.length)
					a[offset]= null;
				return a;
			}
		}

		/**
		 * Default deserialization restores the chain through each entry's next field. checkRehash
		 * reuses the same entry objects, so only table positions change and the order is kept.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			LinkedEntry<K, V>[] oldEntries= m_entries;
			LinkedEntry<K, V>[] newEntries= checkRehash(oldEntries);
			if (newEntries!=null)
				EntriesField.set(this, newEntries);
		}

		/**
		 * Same holder as in ImmutableHashMap, bound to this class's m_entries field.
		 */
		private static final class EntriesField {
			static <K, V> void set(ImmutableLinkedHashMap<K, V> map_, LinkedEntry<K, V>[] entries) {
				try { s_field.set(map_, entries); } catch(IllegalAccessException ex) { throw new AssertionError(ex); }
			}


			private static final Field s_field= init();
			private static Field init() {
				try {
					Field field= ImmutableLinkedHashMap.class.getDeclaredField("m_entries");
					field.setAccessible(true);
					return field;
				}
				catch (NoSuchFieldException ex) {
					throw new AssertionError(ex);
				}
			}
		}
	}

	public static <K, V> ImmutableMap<K, V> emptyMap() {
		// The shared instance works for every K and V because it holds no mappings.
		return (ImmutableMap<K, V>) s_emptyMap;
	}

	public static <K, V> ImmutableMap<K, V> singletonMap(K key, V value) {
		return new ImmutableSingletonMap<>(key, value);
	}

	public static <K, V> ImmutableMap<K, V> copyMap(Map<K, V> src) {
		// An ImmutableMap is returned as is.
		if (src instanceof ImmutableMap)
			return (ImmutableMap<K, V>) src;
		assert src!=null;
		switch (src.size()) {
		case 0:
			return emptyMap();
		case 1: {
			Map.Entry<K, V> entry= src.entrySet().iterator().next();
			return singletonMap(entry.getKey(), entry.getValue());
		}
		default:
			// Sources with a defined order get the linked form, which keeps that order; others get
			// the plain hash form.
			return isOrderedMap(src) ? new ImmutableLinkedHashMap<>(src) : new ImmutableHashMap<>(src);
		}
	}

	public static <E, K, V> ImmutableMap<K, V> asMap(Collection<E> srcCol, Function<E, K> keyF, Function<E, V> valueF) {
		return asMap(srcCol, keyF, valueF, false);
	}

	/**
	 * valueF and keyF are called once per element here, except that valueF is skipped for a
	 * duplicate key, which keeps its first value. With ordered set, iteration follows srcCol's
	 * order.
	 */
	public static <E, K, V> ImmutableMap<K, V> asMap(Collection<E> srcCol, Function<E, K> keyF,
													 Function<E, V> valueF, boolean ordered) {
		switch (srcCol.size()) {
			case 0:
				return emptyMap();
			case 1: {
				E elem= srcCol.iterator().next();
				return singletonMap(keyF.apply(elem), valueF.apply(elem));
			}
			default: {
				return ordered ? new ImmutableLinkedHashMap<>(srcCol, keyF, valueF)
						: new ImmutableHashMap<>(srcCol, keyF, valueF);
			}
		}
	}


	private static boolean isOrderedMap(Map<?, ?> map) {
		// Only these three types, and their subclasses, count as ordered; any other map goes to
		// the unordered hash form.
		return map instanceof SortedMap || map instanceof LinkedHashMap || map instanceof EnumMap;
	}

	// Returns null if every key is still found by a hash lookup, otherwise a rebuilt table
	private static <K, V, E extends AbstractMap.SimpleImmutableEntry<K, V>> E[] checkRehash(E[] entries) {
		// Stops at the first entry whose key its own lookup cannot find. When none fails, null
		// tells the caller to keep the table. Otherwise a new array of the same component type and
		// length is filled by placing each entry at the free slot its key finds.
		int index= 0;
		for (int size= entries.length; index<size; index++) {
			E entry= entries[index];
			if (entry!=null && Util.gHashLookup(entries, entry.getKey())<0)
				break;
		}
		if (index==entries.length)
			return null;
		E[] out= (E[]) Array.newInstance(entries.getClass().getComponentType(), entries.length);
		for (int i= 0, size= entries.length; i<size; i++) {
			E entry= entries[i];
			if (entry!=null) {
				K key= entry.getKey();
				index= Util.gHashLookup(out, key);
				out[~index]= entry;
			}
		}
		return out;
	}

	/**
	 * Assigned last in the file's static initialization order, so no earlier static initializer
	 * may call emptyMap().
	 */
	private static final ImmutableMap<?, ?> s_emptyMap= new ImmutableEmptyMap<>();
}
