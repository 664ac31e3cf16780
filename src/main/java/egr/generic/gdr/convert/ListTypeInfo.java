/*
 * Type info for List types that reports List as the raw class, creates a ListType datatype and
 * uses an empty immutable list as the default.
 */
package egr.generic.gdr.convert;

import egr.generic.Immutable;

import java.lang.reflect.Type;
import java.util.List;

final class ListTypeInfo<E> extends CollectionTypeInfoBase<E,List<E>>
{

  ListTypeInfo(Type type, TypeInfo<E> elemType) {
    super(type, getListType(), elemType);
  }

  @Override
  Datatype<List<E>> newDatatype(GDCContext.Builder builder) throws GDCException {
    return new ListType<>(this);
  }

  @Override
  protected List<E> getEmptyDefaultValue() {
    return Immutable.emptyList();
  }

  private static <E> Class<List<E>> getListType() {
    @SuppressWarnings("unchecked")
    Class<List<E>> cls = (Class<List<E>>)(Class<?>)List.class;
    return cls;
  }
  
}
