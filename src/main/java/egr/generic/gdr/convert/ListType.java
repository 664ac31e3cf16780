/*
 * Datatype for List-typed Java values that decides at construction how lists are created. A plain
 * List becomes a mutable ArrayList, ImmutableList is returned as decoded, and any other class is
 * created through its no-argument constructor. When no constructor is held, decoding uses the
 * decoder's array decoding directly; otherwise it goes through the superclass path.
 */
package egr.generic.gdr.convert;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gidl.TypeDefinition;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class ListType<E> extends CollectionTypeBase<E, List<E>>
{

  private final Class<? extends List<E>> m_listClass;
  private final boolean m_immutable;
  /**
   * Null for List and ImmutableList; set for every other list class.
   */
  private final Constructor<? extends List<E>> m_ctor;
  
  ListType(ListTypeInfo<E> ti) throws GDCException
  {
    super(ti);
    
    Type type = ti.getType();
    Type[] itemTypeMap = Util.resolveTypeVars(Immutable.emptyMap(), type, List.class);
    // The type must have exactly one List type argument, equal to the element type info's type; a
    // mismatch is an internal inconsistency, hence AssertionError.
    if( itemTypeMap == null || itemTypeMap.length != 1 || !itemTypeMap[0].equals(getElementTypeInfo().getType()) ) {
      throw new AssertionError(type);
    }
    
    @SuppressWarnings("unchecked")
    Class<? extends List<E>> cls = (Class<? extends List<E>>)Util.getRawType(type);
    m_listClass = cls;
    Constructor<? extends List<E>> ctor;
    boolean immutable;
    if( (Class<?>)cls == List.class ) {
      ctor = null;
      immutable = false;
    }
    else if( (Class<?>)cls == ImmutableList.class ) {
      ctor = null;
      immutable = true;
    }
    else {
      try {
        ctor = cls.getDeclaredConstructor();
      }
      catch( ReflectiveOperationException ex ) {
        throw new GDCException(ex, "class %s has no default constructor", cls.getName());
      }
      // Lets non-public constructors be called.
      ctor.setAccessible(true);
      immutable = false;
    }
    m_ctor = ctor;
    m_immutable = immutable;
  }

  @Override
  public List<E> cast(Object value) {
    return m_listClass.cast(value);
  }
  
  @Override
  public String getSignature(Predicate<TypeDefinition> map)
  {
    StringBuilder bld = new StringBuilder();
    // An element signature S yields List<S>, whatever the concrete list class.
    bld.append("List<")
       .append(getElementType().getSignature(map))
       .append('>');
    return bld.toString();
  }

  @Override
  public List<E> decode(GDRDecoder decoder) throws GDRDecodingException {
    if( m_ctor == null ) {
      ImmutableList<E> list = decoder.decodeArray(getElementType());
      // The decoder yields an ImmutableList; for a plain List it is copied into an ArrayList so
      // callers can modify it.
      return m_immutable ? list : new ArrayList<>(list);
    }
    
    return super.decode(decoder);
  }

  @Override
  List<E> copyDefaultValue(List<E> defaultValue) throws GDCInstantiationException
  {
    // Only an empty, non-null default is accepted; a fresh list is returned so decoded objects do
    // not share one mutable default.
    if( defaultValue == null || !defaultValue.isEmpty() ) {
      throw new IllegalArgumentException("invalid default value");
    }
    
    return m_immutable ? Immutable.emptyList() : newInstance();
  }
  
  @Override
  protected List<E> newInstance() throws GDCInstantiationException {
    // With no constructor held, a new ArrayList is used.
    if( m_ctor == null ) {
      return new ArrayList<>();
    }
    
    try {
      return m_ctor.newInstance();
    }
    catch( ReflectiveOperationException ex ) {
      throw new GDCInstantiationException(ex, "failed to instantiate %s", m_listClass.getName());
    }
  }

}
