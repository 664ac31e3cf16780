package egr.generic.gdr.convert;

import java.util.Objects;

/**
 * A wrapper DTO for {@link TypeInfo} holding type information for nullable
 * types.
 * 
 * @param <T> the represented type
 */
final class NullableTypeInfo<T> extends TypeInfo<T> {

	private final TypeInfo<T> m_baseTypeInfo;
	private final T m_defaultValue;

	/**
	 * Initializes a new {@link NullableTypeInfo} DTO.
	 * 
	 * @param baseTypeInfo is the type info of the "base" type of the new instance
	 * @param defaultValue is the default value for new instance, or {@code null}
	 *                     if no default specified
	 */
	NullableTypeInfo(TypeInfo<T> baseTypeInfo, T defaultValue) {
		// Shares the base type and raw type, so those alone cannot tell a nullable info from its
		// base.
		super(baseTypeInfo.getType(), baseTypeInfo.getRawType());
		m_baseTypeInfo = baseTypeInfo;
		m_defaultValue = defaultValue;
	}

	@Override
	public String toString() {
		return super.toString() + '?';
	}

	@Override
	public boolean equals(Object obj) {
		// The default is part of identity: the same base with two different defaults gives two
		// unequal infos.
		return obj instanceof NullableTypeInfo<?> type //
			&& (m_baseTypeInfo.equals(type.m_baseTypeInfo) //
				&& Objects.equals(m_defaultValue, type.m_defaultValue));
	}

	@Override
	public int hashCode() {
		var result = 237 + m_baseTypeInfo.hashCode();
		result = 79 * result + Objects.hashCode(m_defaultValue);
		return result;
	}

	@Override
	public boolean isPrimitive() {
		return m_baseTypeInfo.isPrimitive();
	}

	@Override
	public boolean isNullable() {
		return true;
	}

	@Override
	public boolean isAutoCloseable() {
		return m_baseTypeInfo.isAutoCloseable();
	}

	@Override
	T parseDefaultValue(String defaultValue) throws GDCException {
		// Nullability does not change the literal syntax, so parsing is left to the base info.
		return m_baseTypeInfo.parseDefaultValue(defaultValue);
	}

	@Override
	T getDefaultValue() {
		return m_defaultValue;
	}

	@Override
	Datatype<T> newDatatype(GDCContext.Builder context) throws GDCException {
		// The base datatype comes from the context, which can return an existing datatype for an
		// equal base info.
		var baseType = context.<T>getOrAddTypeImpl(m_baseTypeInfo);
		return new NullableType<T>(this, baseType, m_defaultValue);
	}
}
