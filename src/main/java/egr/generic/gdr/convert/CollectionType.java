/*
 * Implements the Datatype for the plain collection descriptor that CollectionTypeInfo builds. At
 * construction it decides how instances are created. The Collection interface itself decodes into
 * a mutable ArrayList, and ImmutableCollection takes the decoder's immutable list as is. Any other
 * class is created through its no-argument constructor and filled by the element loop in
 * CollectionTypeBase.
 */
package egr.generic.gdr.convert;

import egr.generic.Immutable;
import egr.generic.ImmutableCollection;
import egr.generic.ImmutableList;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gidl.TypeDefinition;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

final class CollectionType<E> extends CollectionTypeBase<E,Collection<E>> {
	private final Class<? extends Collection<E>> m_collClass;
	private final Constructor<? extends Collection<E>> m_ctor;
	private final boolean m_immutable;
	
	CollectionType(CollectionTypeInfo<E> tinfo) throws GDCException {
		super(tinfo);

		Type paramType = tinfo.getType();
		Type[] ifaceArgs = Util.resolveTypeVars(Immutable.emptyMap(),paramType,Collection.class);
		// Cross-checks that the declared type's Collection type argument resolves to the same type
		// the element descriptor holds; a mismatch is an internal inconsistency, not a user error.
		if(ifaceArgs == null || ifaceArgs.length != 1 || !ifaceArgs[0].equals(getElementTypeInfo().getType())) {
			throw new AssertionError(paramType);
		}
		@SuppressWarnings("unchecked") Class<? extends Collection<E>> collClass = (Class<? extends Collection<E>>)Util.getRawType(paramType);
		m_collClass = collClass;

		Constructor<? extends Collection<E>> ctor;
		boolean immut;
		if((Class<?>)collClass == java.util.Collection.class) {
			ctor = null;
			immut = false;
		} else if((Class<?>)collClass == ImmutableCollection.class) {
			ctor = null;
			immut = true;
		} else {
			try {
				ctor = collClass.getDeclaredConstructor();
			} catch(ReflectiveOperationException ex) {
				throw new GDCException(ex,"class %s has no default constructor",collClass.getName());
			}
			// Lets newInstance use constructors that are not public.
			ctor.setAccessible(true);
			immut = false;
		}
		m_ctor = ctor;
		m_immutable = immut;
	}
	
	@Override public Collection<E> cast(Object rawValue) {
		return m_collClass.cast(rawValue);
	}
	@Override public String getSignature(Predicate<TypeDefinition> mkref) {
		// The signature always names Collection, whatever the concrete class.
		return "Collection<" + getElementType().getSignature(mkref) + ">";
	}
	@Override public Collection<E> decode(GDRDecoder decoder) throws GDRDecodingException {
		if(m_ctor == null) {
			ImmutableList<E> result = decoder.decodeArray(getElementType());
			// The decoder's list is immutable; for the plain Collection interface it is copied
			// into an ArrayList so callers receive a mutable collection.
			return m_immutable ? result : new ArrayList<>(result);
		}
		return super.decode(decoder);
	}
	@Override Collection<E> copyDefaultValue(Collection<E> dval) throws GDCInstantiationException {
		// Only an empty, non-null default is accepted. Each call returns a fresh instance, or the
		// shared immutable empty list, so no mutable default is shared between objects.
		if(dval == null || !dval.isEmpty()) {
			throw new IllegalArgumentException("invalid default value");
		}
		return m_immutable ? Immutable.emptyList() : newInstance();
	}
	@Override protected Collection<E> newInstance() throws GDCInstantiationException {
		if(m_ctor == null) {
			// Reached for the plain Collection interface, where there is no constructor to call.
			return new ArrayList<>();
		} else {
			try {
				return m_ctor.newInstance();
			} catch(ReflectiveOperationException ex) {
				throw new GDCInstantiationException(ex,"failed to instantiate %s",m_collClass.getName());
			}
		}
	}
}
