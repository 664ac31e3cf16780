/*
 * Keeps a registry of datatypes for Java types and uses it to encode and decode values through GDR
 * encoders and decoders. Readers look types up in a Data snapshot held in a volatile field,
 * without taking the lock. Changes go through a Builder. It takes the context's lock, copies the
 * current Data, adds types, resolves the types they reference and publishes the copy with one
 * field write in updateContext; close releases the lock. Structured types are also indexed by Java
 * class, type ID and qualified name, which the package-private lookups and subtype checks use.
 */
package egr.generic.gdr.convert;

import static egr.generic.Util.gHashLookup;
import static egr.generic.Util.gHashTableSize;

import egr.generic.gdr.DecodingFunction;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;

import java.lang.reflect.AnnotatedType;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public final class GDCContext
{
  /**
   * Taken in the Builder constructor and released in its close, so only one thread at a time can
   * hold an open builder.
   */
  private final ReentrantLock m_lock;
  /**
   * Replaced as a whole by Builder.updateContext; volatile so lock-free readers see the complete
   * copy rather than a half-filled one.
   */
  private volatile Data m_data;
  /**
   * Root structured type for Object, created once here; each later Data copy still contains it.
   */
  private final StructuredType<Object> m_objType;
  
  private GDCContext() {
    m_lock = new ReentrantLock();
    // The Object type is put only into the types map here, not into the class, type-ID or name
    // indexes.
    m_data = new Data();
    StructuredType<Object> cls = StructuredType.newObjectType(this);
    m_data.types.add(cls);
    m_objType = cls;
  }
  
  /**
   * The result holds only the Object type; further types must be added through prepareUpdate.
   */
  public static GDCContext newEmptyContext() {
    return new GDCContext();
  }
  
  public Datatype<?> getType(AnnotatedType type) throws GDCException
  {
    return getType(TypeInfo.get(type));
  }
  
  /**
   * Basic types carry their own datatype and are never stored in the maps; any other type must
   * already be registered, or GDCException is thrown, because this method never adds types.
   */
  public <T> Datatype<T> getType(TypeInfo<T> ti) throws GDCException
  {
    BasicTypeInfo<T> bti = ti.asBasicTypeInfo();
    if( bti != null ) {
      return bti.getDatatype();
    }
    Datatype<T> dt = m_data.types.get(ti);
    if( dt == null ) {
      throw new GDCException("GDC context does not support %s", ti.getTypeName());
    }
    return dt;
  }

  public <T> Datatype<T> getReferenceType(Class<T> cls) throws GDCException {
    return getReferenceType(TypeInfo.getReferenceTypeInfo(cls));
  }
  
  /**
   * The assert only runs with assertions enabled; otherwise a primitive TypeInfo is looked up like
   * any other.
   */
  public <T> Datatype<T> getReferenceType(TypeInfo<T> ti) throws GDCException {
    assert !ti.isPrimitive();
    return getType(ti);
  }
  
  /**
   * Walks the types map of the snapshot read at this call, in table slot order rather than
   * insertion order.
   */
  public Iterable<Datatype<?>> getTypes() {
    return m_data.types.iterable();
  }
  
  /**
   * Fails with GDCException before touching the encoder when the type is not registered; decode
   * behaves the same way.
   */
  public <T> void encode(GDREncoder encoder, TypeInfo<T> ti, T item) throws GDCException, GDREncodingException
  {
    getReferenceType(ti).encode(encoder, item);
  }
  
  public <T> T decode(GDRDecoder decoder, TypeInfo<T> ti) throws GDCException, GDRDecodingException
  {
    return getReferenceType(ti).decode(decoder);
  }
  
  /**
   * The builder holds the context lock until it is closed, so use it in try-with-resources; its
   * changes stay invisible to readers until updateContext.
   */
  public GDCContextBuilder prepareUpdate() {
    return new Builder(this);
  }
  
  /**
   * If adding any class fails, the exception propagates, close still releases the lock and no
   * context is returned.
   */
  public static GDCContext newInstance(Class<?>... cls) throws GDCException
  {
    GDCContext c = new GDCContext();
    try( Builder b = new Builder(c) ) {
      b.addClasses(cls);
      b.updateContext();
      return c;
    }
  }
  
  void lock() {
    m_lock.lock();
  }
  
  void unlock() {
    m_lock.unlock();
  }
  
  /**
   * Unlike getType(TypeInfo), these package-private lookups return null when nothing matches
   * instead of throwing.
   */
  StructuredType<?> getType(UUID typeId) {
    return m_data.byTypeId.get(typeId);
  }
  
  StructuredType<?> getType(String qname) {
    return m_data.byTypeName.get(qname);
  }
  
  StructuredType<Object> getObjectType() {
    return m_objType;
  }
  
  <T> StructuredType<? extends T> getAssignableType(StructuredType<T> enclosing, Class<?> actualClass) {
    // Returns the registered type for the actual class only if enclosing is that type or one of
    // its bases; unregistered classes and unrelated types give null. The other two overloads work
    // the same way by type ID and by name.
    StructuredType<?> type = m_data.byClass.get(actualClass);
    return cast(enclosing, type);
  }
  
  <T> StructuredType<? extends T> getAssignableType(StructuredType<T> enclosing, UUID actualTypeId) {
    StructuredType<?> type = m_data.byTypeId.get(actualTypeId);
    return cast(enclosing, type);
  }
  
  <T> StructuredType<? extends T> getAssignableType(StructuredType<T> enclosing, String actualQname) {
    StructuredType<?> type = m_data.byTypeName.get(actualQname);
    return cast(enclosing, type);
  }
  
  private static <T> StructuredType<? extends T> cast(StructuredType<T> enclosing, StructuredType<?> actual)
  {
    // Walks up the base-type chain from actual, comparing by identity. With C extending B
    // extending A, cast(A, C) meets A on the third step and returns C, while cast(C, A) runs off
    // the chain and returns null. A null actual skips the loop.
    for( StructuredType<?> curr = actual; curr != null; curr = curr.getBaseType() ) {
      if( curr == enclosing ) {
        @SuppressWarnings("unchecked")
        StructuredType<? extends T> x = (StructuredType<? extends T>)actual;
        return x;
      }
    }
    return null;
  }
  
  /**
   * Open-addressing hash set whose values carry their own keys through getKey, with no removal.
   * The code treats gHashLookup's result as the slot of a match, or, when negative, as the
   * complement of the empty slot to fill.
   */
  private static abstract class BasicMap<K, V> {
    private V[] m_table;
    /**
     * Maximum number of entries before the table grows; the slot array is gHashTableSize(capacity)
     * long.
     */
    private int m_capacity;
    private int m_size;
    
    /**
     * Capacity starts at 7 and rehash turns it into 15, 31 and so on.
     */
    private static final int DEFAULT_CAPACITY = 7;
    private static final int DEFAULT_SIZE = gHashTableSize(DEFAULT_CAPACITY);
    
    protected BasicMap() {
      m_table = newTable(DEFAULT_SIZE);
      m_capacity = DEFAULT_CAPACITY;
    }
    
    /**
     * Cloning the array means inserts into the copy never write into the original's slots; the
     * stored values themselves are shared.
     */
    protected BasicMap(BasicMap<K, V> orig) {
      m_table = orig.m_table.clone();
      m_capacity = orig.m_capacity;
      m_size = orig.m_size;
    }
    
    V get(K key) {
      int idx = gHashLookup(m_table, key, this::equals);
      return idx >= 0 ? m_table[idx] : null;
    }
    
    /**
     * Returns the value already stored under the same key and leaves the table unchanged, or
     * stores value and returns null.
     */
    final V putIfAbsent(V value) {
      K key = getKey(value);
      V[] table = m_table;
      int idx = gHashLookup(table, key, this::equals);
      if( idx >= 0 ) {
        return table[idx];
      }
      
      // Grows before inserting once capacity entries are stored; the lookup is repeated because
      // slot positions differ in the larger table.
      if( m_size == m_capacity ) {
        table = rehash();
        idx = gHashLookup(table, key, this::equals);
        assert idx < 0;
      }
       
      // Turns the negative lookup result into the free slot index; for example, -4 gives slot 3.
      idx = ~idx;
      assert table[idx] == null;
      table[idx] = value;
      ++ m_size;
      return null;
    }
    
    /**
     * True only when no value with the same key was present.
     */
    final boolean add(V value) {
      return putIfAbsent(value) == null;
    }
    
    Iterable<V> iterable() {
      return new Iterable<V>() {
        @Override
        public Iterator<V> iterator() {
          return new Iterator<V>() {
           
            // Captures the slot array when iterator() is called; remove is not supported.
            private V[] table = m_table;
            // start before slot 0 so that the first slot is visited too
            private int idx = findNext(table, -1);
            
            @Override
            public boolean hasNext() { return idx < table.length; }
            
            @Override
            public V next() {
              if( idx == table.length ) {
                throw new NoSuchElementException();
              }
              
              V value = table[idx];
              idx = findNext(table, idx);
              return value;
            }
            
            // Returns the next index after idx holding a value, or array.length when none is left.
            private static int findNext(Object[] array, int idx) {
              do { ++ idx; } while( idx < array.length && array[idx] == null );
              return idx;
            }
            
          };
        }
      };
    }
    
    /**
     * newTable supplies a typed array because a generic V[] cannot be created here; equals
     * compares a stored value's key with a lookup key.
     */
    protected abstract V[] newTable(int size);
    protected abstract K getKey(V value);
    protected abstract boolean equals(V value, K key);
    
    /**
     * Capacity becomes twice plus one, e.g. 7 to 15, and every entry is reinserted into a fresh
     * table. m_size is unchanged because entries are only moved, and each key must land in an
     * empty slot, as the assertion checks.
     */
    private V[] rehash() {
      int newCapacity = (m_capacity << 1) | 1;
      V[] newTable = newTable(gHashTableSize(newCapacity));
      for( V value : m_table ) {
        if( value == null ) continue;
        
        K key = getKey(value);
        int idx = gHashLookup(newTable, key, this::equals);
        assert newTable[~idx] == null;
        newTable[~idx] = value;
      }
      
      m_table    = newTable;
      m_capacity = newCapacity;
      return m_table;
    }
        
  }
  
  /**
   * Holds every non-basic registered datatype, keyed by TypeInfo equality.
   */
  private static final class TypeMap extends BasicMap<TypeInfo<?>, Datatype<?>> {
    
    TypeMap() { }
    
    TypeMap(TypeMap orig) { super(orig); }
    
    <T> Datatype<T> get(TypeInfo<T> ti) {
      @SuppressWarnings("unchecked")
      Datatype<T> dt = (Datatype<T>)super.get(ti); 
      return dt;
    }
    
    @Override
    protected Datatype<?>[] newTable(int size) {
      return new Datatype<?>[size];
    }
    
    @Override
    protected TypeInfo<?> getKey(Datatype<?> value) { return value.getTypeInfo(); }

    @Override
    protected boolean equals(Datatype<?> value, TypeInfo<?> key) { return value.getTypeInfo().equals(key); }
  }
  
  /**
   * Indexes structured types by their Java class, compared with ==.
   */
  private static final class ClassMap extends BasicMap<Class<?>,StructuredType<?>>
  {
    ClassMap() { }
    
    ClassMap(ClassMap orig) { super(orig); }
    
    <T> StructuredType<T> get(Class<T> cls) {
      @SuppressWarnings("unchecked")
      StructuredType<T> dt = (StructuredType<T>)super.get(cls); 
      return dt;
    }
    
    @Override
    protected StructuredType<?>[] newTable(int size) {
      return new StructuredType<?>[size];
    }
    
    @Override
    protected Class<?> getKey(StructuredType<?> value) { return value.getJavaClass(); }

    @Override
    protected boolean equals(StructuredType<?> value, Class<?> key) { return value.getJavaClass() == key; }
  }
  
  /**
   * Indexes structured types by type ID; the builder rejects a second type with the same ID.
   */
  private static final class TypeIdMap extends BasicMap<UUID, StructuredType<?>> {
    
    TypeIdMap() { }
    
    TypeIdMap(TypeIdMap orig) { super(orig); }
    
    @Override
    protected StructuredType<?>[] newTable(int size) {
      return new StructuredType<?>[size];
    }
    
    @Override
    protected UUID getKey(StructuredType<?> value) { return value.getTypeId(); }

    @Override
    protected boolean equals(StructuredType<?> value, UUID key) { return value.getTypeId().equals(key); }
  }
  
  /**
   * Indexes structured types by the qualified name from getQName.
   */
  private static final class TypeNameMap extends BasicMap<String, StructuredType<?>> {
    
    TypeNameMap() { }
    
    TypeNameMap(TypeNameMap orig) { super(orig); }
    
    @Override
    protected StructuredType<?>[] newTable(int size) {
      return new StructuredType<?>[size];
    }
    
    @Override
    protected String getKey(StructuredType<?> value) { return value.getQName(); }

    @Override
    protected boolean equals(StructuredType<?> value, String key) { return value.getQName().equals(key); }
  }
  
  /**
   * One snapshot of all four indexes plus the cached Object decoder; the context swaps whole
   * snapshots, so readers see the maps of one update together.
   */
  private static final class Data {
    final TypeMap types;
    final ClassMap byClass;
    final TypeIdMap byTypeId;
    final TypeNameMap byTypeName;
    /**
     * Set lazily by Builder.getObjectDecoder and carried into every later copy.
     */
    DecodingFunction<Object> objectDecoder;
    
    private Data() {
      types = new TypeMap();
      byClass = new ClassMap();
      byTypeId = new TypeIdMap();
      byTypeName = new TypeNameMap();
    }
    
    private Data(Data orig) {
      types = new TypeMap(orig.types);
      byClass = new ClassMap(orig.byClass);
      byTypeId = new TypeIdMap(orig.byTypeId);
      byTypeName = new TypeNameMap(orig.byTypeName);
      objectDecoder = orig.objectDecoder;
    }
  }
   
  static final class Builder implements GDCContextBuilder {

    private final GDCContext m_context;
    private final Data m_data;
    /**
     * Types already registered whose referenced types are not yet resolved; drained first in,
     * first out.
     */
    private final ArrayDeque<Datatype<?>> m_pending = new ArrayDeque<>();
    /**
     * Guards against re-entering resolveReferencedTypes from inside a type's own resolution.
     */
    private boolean m_inResolvePending;
    /**
     * Set when addClasses fails, so a half-built Data can no longer be published.
     */
    private boolean m_failed;
    /**
     * Set by close so that the lock is released only once.
     */
    private boolean m_done;
    
    private Builder(GDCContext context)
    {
      // Locks before copying so the copy starts from the latest published Data; if copying throws,
      // the lock is released here because no builder exists to close.
      context.lock();
      boolean success = false;
      try {
        m_context = context;
        m_data = new Data(context.m_data);
        success = true;
      }
      finally {
        if( !success ) {
          context.unlock();
        }
      }
    }
    
    @Override
    public void close() {
      if( !m_done ) {
        m_done = true;
        m_context.unlock();
      }
    }
    
    @Override
    public void addClasses(Class<?>[] classes) throws GDCException
    {
      if( m_done || m_failed ) {
        throw new IllegalStateException();
      }
      
      try {
        for( Class<?> cls : classes ) {
           getOrAddTypeImpl(TypeInfo.get(cls));    
        }
        resolveReferencedTypes();
      }
      catch( Throwable ex ) {
        m_failed = true;
        throw ex;
      }
    }

    @Override
    public Datatype<?> getOrAddType(Class<?> cls) throws GDCException {
      // Each public add resolves references at once, so it must not be called from inside a type's
      // resolveReferencedTypes; the reentry guard throws AssertionError there.
      Datatype<?> type = getOrAddTypeImpl(TypeInfo.get(cls));
      resolveReferencedTypes();
      return type;
    }

    @Override
    public Datatype<?> getOrAddType(AnnotatedType at) throws GDCException {
      Datatype<?> type = getOrAddTypeImpl(TypeInfo.get(at));
      resolveReferencedTypes();
      return type;
    }
    
    @Override
    public <T> Datatype<T> getOrAddReferenceType(Class<T> cls) throws GDCException {
      Datatype<T> type = getOrAddTypeImpl(TypeInfo.getReferenceTypeInfo(cls));
      resolveReferencedTypes();
      return type;
    }
    
    @Override
    public DecodingFunction<Object> getObjectDecoder() throws GDCException {
      // The method reference is cached in the builder's copy and reaches the context only through
      // updateContext.
      DecodingFunction<Object> decoder = m_data.objectDecoder;
      if( decoder == null ) {
        Datatype<Object> objType = getOrAddReferenceType(Object.class);
        decoder = objType::decodeStreaming;
        m_data.objectDecoder = decoder;
      }
       
      return decoder;
    }
    
    @Override
    public void updateContext() {
      if( m_done || m_failed ) {
        throw new IllegalStateException();
      }
      
      // One volatile write publishes every change made so far; the lock stays held until close,
      // and the builder keeps the same Data afterwards.
      m_context.m_data = m_data;
    }
    
    GDCContext getContext() { return m_context; }

    @SuppressWarnings("unchecked")
    <T> Datatype<T> getOrAddTypeImpl(TypeInfo<T> ti) throws GDCException
    {
      // Basic types are never registered or queued.
      BasicTypeInfo<T> bti = ti.asBasicTypeInfo();
      if( bti != null ) {
        return bti.getDatatype();
      }
      
      Data data = m_data;
      Datatype<T> newType = data.types.get(ti);
      if( newType != null ) {
        return newType;
      }
      
      // The new type is registered before its references are resolved, so a type that refers back
      // to itself finds this entry instead of being created again.
      newType = ti.newDatatype(this);
      assert newType != null;
      // The lookup above missed, so a failed add is treated as an internal error rather than a
      // user error.
      if( !data.types.add(newType) ) {
        throw new AssertionError(ti);
      }
      
      if( newType instanceof StructuredType ) {
        StructuredType<T> strType = (StructuredType<T>)newType;
        if( !data.byClass.add(strType) ) {
          throw new AssertionError(strType.getJavaClass());
        }
        // ID and qualified-name clashes are user errors, reported as GDCException naming both
        // types; class clashes are treated as internal errors.
        StructuredType<?> conflictingType = data.byTypeId.putIfAbsent(strType);
        if( conflictingType != null ) {
          throw new GDCException("types %s and %s use same type ID %s",
              conflictingType.getQName(), strType.getQName(), strType.getTypeId());
        }
        
        conflictingType = data.byTypeName.putIfAbsent(strType);
        if( conflictingType != null ) {
          throw new GDCException("Java types %s and %s have same qualified name %s",
              conflictingType.getTypeInfo(), ti, strType.getQName());
        }
      }
      
      // Callers outside resolution must drain this queue afterwards, as the public methods do.
      m_pending.add(newType);
      return newType;
    }
    
    private void resolveReferencedTypes() throws GDCException
    {
      if( m_inResolvePending ) {
        throw new AssertionError();
      }
      
      m_inResolvePending = true;
      try {
        Datatype<?> type;
        // Types added while resolving a type are appended to the queue and drained by this same
        // loop, so it ends only when no unresolved type remains.
        while( (type = m_pending.poll()) != null ) {
          type.resolveReferencedTypes(this);
        }
      }
      finally {
        // Cleared even on failure so later calls are not rejected by the guard.
        m_inResolvePending = false;
      }
    }
    
  }
  
}
