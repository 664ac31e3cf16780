/*
 * Wraps an ImmutableList of ObjectPath and passes every read call straight to it, while every
 * method that would modify the list throws UnsupportedOperationException. Collection and List
 * inputs go through Immutable.copy; an ImmutableList input is kept as given.
 */
package egr.eai.ofml;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A (shallow) read-only list of object paths.
 */
public class ObjectPaths implements ImmutableList<ObjectPath>
{
    private static final long serialVersionUID = 259990265883060797L;

    /**
     * Set once by each constructor, and every read method delegates to it; nothing in this class
     * ever replaces it.
     */
    private final ImmutableList<ObjectPath> m_objs;

    public ObjectPaths()
    {
        m_objs = Immutable.emptyList();
    }

    public ObjectPaths(Collection<ObjectPath> objs)
    {
        m_objs = Immutable.copy(objs);
    }

    public ObjectPaths(List<ObjectPath> objs)
    {
        m_objs = Immutable.copy(objs);
    }

    /**
     * Unlike the other constructors, stores the given list itself instead of passing it through
     * Immutable.copy, so this wrapper shares that instance; null is rejected with
     * NullArgumentException.
     */
    public ObjectPaths(ImmutableList<ObjectPath> objs)
    {
        if (objs == null) throw new NullArgumentException("objs");
        m_objs = objs;
    }

    /**
     * Equality and the hash both come from m_objs, so the two stay consistent with each other.
     */
    @Override
    public boolean equals(Object other) { return m_objs.equals(other); }

    @Override
    public int hashCode() { return m_objs.hashCode(); }

    @Override
    public int size() { return m_objs.size(); }

    @Override
    public boolean isEmpty() { return m_objs.isEmpty(); }

    @Override
    public boolean contains(Object o) { return m_objs.contains(o); }

    @Override
    public Iterator<ObjectPath> iterator() { return m_objs.iterator(); }

    @Override
    public Object[] toArray() { return m_objs.toArray(); }

    @Override
    public <T> T[] toArray(T[] a) { return m_objs.toArray(a); }

    /**
     * This and every other modifying method below throw UnsupportedOperationException, so the
     * contents cannot change through this wrapper.
     */
    @Override
    public boolean add(ObjectPath e) { throw new UnsupportedOperationException(); }

    @Override
    public boolean remove(Object o) { throw new UnsupportedOperationException(); }

    @Override
    public boolean containsAll(Collection<?> c) { return m_objs.containsAll(c); }

    @Override
    public boolean addAll(Collection<? extends ObjectPath> c) { throw new UnsupportedOperationException(); }

    @Override
    public boolean addAll(int index, Collection<? extends ObjectPath> c) { throw new UnsupportedOperationException(); }

    @Override
    public boolean removeAll(Collection<?> c) { throw new UnsupportedOperationException(); }

    @Override
    public boolean retainAll(Collection<?> c) { throw new UnsupportedOperationException(); }

    @Override
    public void clear() { throw new UnsupportedOperationException(); }

    @Override
    public ObjectPath get(int index) { return m_objs.get(index); }

    @Override
    public ObjectPath set(int index, ObjectPath element) { throw new UnsupportedOperationException(); }

    @Override
    public void add(int index, ObjectPath element) { throw new UnsupportedOperationException(); }

    @Override
    public ObjectPath remove(int index) { throw new UnsupportedOperationException(); }

    @Override
    public int indexOf(Object o) { return m_objs.indexOf(o); }

    @Override
    public int lastIndexOf(Object o) { return m_objs.lastIndexOf(o); }

    @Override
    public ListIterator<ObjectPath> listIterator() { return m_objs.listIterator(); }

    @Override
    public ListIterator<ObjectPath> listIterator(int index) { return m_objs.listIterator(index); }

    /**
     * Returns the wrapped list's own subList result, not a new ObjectPaths.
     */
    @Override
    public List<ObjectPath> subList(int fromIndex, int toIndex) { return m_objs.subList(fromIndex, toIndex); }
}
