/*
 * Provides the common descriptor for collection types: the raw implementation class plus the
 * element descriptor, which must not be primitive. Equality and hash combine both, so two
 * declarations with the same class and element type compare equal. Closeability is taken from the
 * element type. The only default text accepted is an empty list, which becomes the subclass's
 * empty value.
 */
package egr.generic.gdr.convert;

import java.lang.reflect.Type;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Collection;

abstract class CollectionTypeInfoBase<E,T extends Collection<E>> extends TypeInfo<T> {
	private final Class<?> m_implClass;
	private final TypeInfo<E> m_elemTypeInfo;
	
	protected CollectionTypeInfoBase(Type type, Class<T> nativeType, TypeInfo<E> elemTypeInfo) {
		super(type,nativeType);
		assert !elemTypeInfo.isPrimitive();
		
		m_implClass = Util.getRawType(type);
		m_elemTypeInfo = elemTypeInfo;
	}
	
	@Override public final boolean equals(Object other) {
		// Requires the same descriptor subclass, so a list descriptor and a set descriptor with
		// the same element type are never equal.
		if(other != null && other.getClass() == getClass()) {
			CollectionTypeInfoBase<?,?> otherTInfo = (CollectionTypeInfoBase<?,?>)other;
			return
				m_implClass == otherTInfo.m_implClass && 
				m_elemTypeInfo.equals(otherTInfo.m_elemTypeInfo);
		}
		return false;
	}
	@Override public final int hashCode() {
		return (213 + m_implClass.hashCode())*71 + m_elemTypeInfo.hashCode();
	}
	@Override public final boolean isAutoCloseable() {
		return m_elemTypeInfo.isAutoCloseable();
	}

	final TypeInfo<E> getElementTypeInfo() {
		return m_elemTypeInfo;
	}
	
	@Override final T parseDefaultValue(String text) throws GDCException {
		CharacterIterator iter = new StringCharacterIterator(text);
		// Accepts only a bracket pair, with whitespace as skipped by Util.skipWhitespace before,
		// between and after; " [ ] " passes, while "[1]" or "[] x" fails.
		if(Util.skipWhitespace(iter) != '[' || Util.skipWhitespace(iter,iter.next()) != ']' || Util.skipWhitespace(iter,iter.next()) != CharacterIterator.DONE) {
			throw new GDCException("'%s' is not a valid default value for type %s", text, getTypeName());
		}
		return getEmptyDefaultValue();
	}
	
	abstract protected T getEmptyDefaultValue();
}
