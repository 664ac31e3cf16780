/*
 * Describes a user-defined class that is a GDC class type and not a basic type. Equality and
 * hashing rest only on the Java type. The datatype is built by StructuredType.newInstance, and the
 * type is auto-closeable exactly when the class implements AutoCloseable.
 */
package egr.generic.gdr.convert;

import java.util.UUID;

final class StructuredTypeInfo<T> extends TypeInfo<T> {
    StructuredTypeInfo(Class<T> cls) {
        super(cls, cls);

        assert Util.isGDCClassType(cls)
                && !BasicTypeInfo.isBasicTypeClass(cls);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StructuredTypeInfo<?>
                && getType().equals(((StructuredTypeInfo<?>) obj).getType());
    }

    @Override
    public int hashCode() {
        return getType().hashCode();
    }

    @Override
    public boolean isAutoCloseable() {
        return AutoCloseable.class.isAssignableFrom(getRawType());
    }

    @Override
    Datatype<T> newDatatype(GDCContext.Builder builder) throws GDCException {
        return StructuredType.newInstance(builder, this);
    }

    /**
     * This instance is entered in the predefined reference map under Object.class.
     */
    static final StructuredTypeInfo<Object> OBJECT_INSTANCE = new StructuredTypeInfo<Object>(Object.class);
    static final UUID OBJECT_TYPE_ID = UUID.fromString("b1735407-f7a2-4791-9db9-db8770546265");
}
