/*
 * Describes a Collection-typed declaration that is neither a List nor a Set. Its static
 * newInstance routes any collection type by raw class to the list, set or plain-collection
 * descriptor. Its Datatype is a CollectionType, and its empty default is an immutable empty list.
 */
package egr.generic.gdr.convert;

import egr.generic.Immutable;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Set;

final class CollectionTypeInfo<E> extends CollectionTypeInfoBase<E,Collection<E>> {
	CollectionTypeInfo(Type type, TypeInfo<E> elemTypeInfo) {
		super(type,getCollectionType(),elemTypeInfo);
	}
	
	/**
	 * Routing by raw class sends ArrayList to ListTypeInfo, HashSet to SetTypeInfo and ArrayDeque
	 * to this class; a class that implements both List and Set is rejected.
	 */
	static TypeInfo<?> newInstance(Type type, TypeInfo<?> elemTypeInfo) throws GDCException {
		Class<?> cls = Util.getRawType(type);
		boolean isList = List.class.isAssignableFrom(cls);
		boolean isSet = Set.class.isAssignableFrom(cls);
		
		if(isList && isSet) {
			throw new GDCException("type %s not supported (implements both %s and %s)",type.getTypeName(),List.class.getName(),Set.class.getName());
		}
		if(isList) {
			return new ListTypeInfo<>(type,elemTypeInfo);
		} else if(isSet) {
			return new SetTypeInfo<>(type,elemTypeInfo);
		} else {
			return new CollectionTypeInfo<>(type,elemTypeInfo);
		}
	}

	@Override Datatype<Collection<E>> newDatatype(GDCContext.Builder ctx) throws GDCException {
		return new CollectionType<>(this);
	}


	@Override protected Collection<E> getEmptyDefaultValue() {
		return Immutable.emptyList();
	}

	
	@SuppressWarnings({"unchecked","rawtypes"})
	private static <E> Class<Collection<E>> getCollectionType() {
		return (Class<Collection<E>>)(Class)Collection.class;
	}
}
