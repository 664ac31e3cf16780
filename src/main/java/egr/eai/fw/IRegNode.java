/*
 * Node in a hierarchical registry, closed through AutoCloseable, that opens, creates and deletes
 * child nodes by path and lists, reads, writes and deletes named values. Each value type has a put
 * overload and a get overload, and the get's default argument picks which get applies. Operations
 * other than close, flush and getRegistry declare ClosedRegistryNodeException and
 * RegistryNodeRemovedException. Each write, deletion and create declares
 * ReadOnlyRegistryNodeException.
 */
package egr.eai.fw;

import java.util.List;

public interface IRegNode extends AutoCloseable
{
    public String toString();
    /**
     * With create set, open may make a missing node; it still declares
     * RegistryNodeNotFoundException for the missing case.
     */
    public IRegNode open(final String path, final boolean create) throws ClosedRegistryNodeException, RegistryNodeNotFoundException, RegistryBackingStoreException, RegistryNodeRemovedException;
    public IRegNode create(final String path) throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryBackingStoreException, RegistryNodeRemovedException;
    public void close() throws RegistryBackingStoreException;
    /**
     * Returns a boolean and may throw RegistryNodeNotEmptyException; tolerant is passed alongside
     * the path.
     */
    public boolean deleteNode(final String path, final boolean tolerant) throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryBackingStoreException, RegistryNodeNotEmptyException, RegistryNodeRemovedException;
    /**
     * Value operations (deleteValue, put, get) declare no RegistryBackingStoreException, unlike
     * node listing, creation, deletion and flush.
     */
    public void deleteValue(final String valName) throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException;
    public List<String> listNodes() throws ClosedRegistryNodeException, RegistryBackingStoreException, RegistryNodeRemovedException;
    public List<String> listValues() throws ClosedRegistryNodeException, RegistryBackingStoreException, RegistryNodeRemovedException;
    /**
     * Seven put overloads: boolean, int, long, double, String, string list and byte array.
     */
    public void put (final String valName, final boolean v) throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException;
    public void put (final String valName, final int v) throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException;
    public void put (final String valName, final long v) throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException;
    public void put (final String valName, final double v) throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException;
    public void put (final String valName, final String v) throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException;
    public void put (final String valName, final List<String> v) throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException;
    public void put (final String valName, final byte[] v) throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException;
    /**
     * A literal null default is ambiguous at compile time among the String, List and byte[]
     * overloads unless it is cast.
     */
    public boolean get (final String valName, final boolean defV) throws ClosedRegistryNodeException, RegistryNodeRemovedException;
    public int get (final String valName, final int defV) throws ClosedRegistryNodeException, RegistryNodeRemovedException;
    public long get (final String valName, final long defV) throws ClosedRegistryNodeException, RegistryNodeRemovedException;
    public double get (final String valName, final double defV) throws ClosedRegistryNodeException, RegistryNodeRemovedException;
    public String get (final String valName, final String defV) throws ClosedRegistryNodeException, RegistryNodeRemovedException;
    public List<String> get (final String valName, final List<String> defV) throws ClosedRegistryNodeException, RegistryNodeRemovedException;
    public byte[] get (final String valName, final byte[] defV) throws ClosedRegistryNodeException, RegistryNodeRemovedException;
    /**
     * flush and close both declare RegistryBackingStoreException.
     */
    public void flush() throws RegistryBackingStoreException;
    public IRegistry getRegistry();
}
