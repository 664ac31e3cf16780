package egr.generic.gdr.convert;

import egr.generic.Algorithm;
import egr.generic.CType;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LongHolder;
import egr.generic.Strings;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCSeeAlso;
import egr.generic.gdr.convert.annotation.GDCType;
import egr.generic.gidl.ElementDefinition;
import egr.generic.gidl.StructuredTypeDefinition;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

/**
 * Instances of this class represent GDC structured types implemented by Java
 * classes, or {@link Object} (in case of the class hierarchy's top-most class).
 *
 * @param <T>
 *            The Java type represented by this type.
 */
final class StructuredType<T> extends ConstructedType<T>
                              implements StructuredTypeDefinition
{
    /** The type context to which this type belongs. */
    private final GDCContext m_context;
    /** The Java class implementing this type. */
    private final Class<T> m_javaClass;
    /** The base type, or {@code null} if the type has no base type. */
    private final StructuredType<? super T> m_baseType;
    /** The structured type's qualified name. */
    private final String m_qname;
    /** Whether the type is extensible. */
    private final boolean m_extensible;
    /** The type's unique type ID. */
    private final UUID m_typeId;
    /** The elements declared by this type, sorted by element ID. */
    private final ImmutableList<Element<?>> m_declElems;
    /** <em>All</em> elements of the structured type in the order as encoded. */
    private final ImmutableList<Element<?>> m_elements;
    /** The GDC factory determined for the type (if any). */
    private final Factory<T> m_factory;
    /**  The default constructor (may be {@code null} for abstract classes). */
    private final Constructor<T> m_ctor;
    /** Elements of this type indexed by element name. */
    private final ElemByNameMap m_elemByName;
    /** Elements of this type indexed by element ID. */
    private final ElemByIdMap m_elemById;


/*
 * Structured type constructors
 */

    /** Constructs an instance of this class. */
    private StructuredType(GDCContext context, StructuredTypeInfo<T> typeInfo,
                           Class<T> javaClass, StructuredType<? super T> baseType,
                           String qname, boolean extensible, UUID typeId,
                           ImmutableList<Element<?>> declElems,
                           ImmutableList<Element<?>> elems,
                           Factory<T> factory, Constructor<T> ctor)
    {
        super(typeInfo);
        assert context != null;
        assert javaClass != null;
        assert qname != null && !qname.isEmpty();
        assert typeId != null;

        // Only declared elements are made accessible here. Inherited elements belong to the base
        // type and were handled when that type was constructed.
        setAccessible(declElems, ctor);

        m_context   = context;
        m_javaClass = javaClass;
        m_baseType  = baseType;
        m_qname     = qname;
        m_extensible= extensible;
        m_typeId    = typeId;
        m_declElems = declElems;
        m_elements  = elems;
        m_factory   = factory;
        m_ctor      = ctor;

        // The lookup maps cover all elements, inherited ones included, because encoded maps
        // contain inherited entries as well.
        m_elemByName= ElemByNameMap.newInstance(elems);
        m_elemById  = ElemByIdMap.newInstance(elems);
    }

/*
 * ConstructedType<T> method implementations
 */

    @Override
    public T cast(Object obj)
    {
        // Class.cast throws ClassCastException for an object of another class and passes null
        // through.
        return m_javaClass.cast(obj);
    }

/*
 * Datatype<T> method implementations
 */

    /**
     * Calls the {@link AutoCloseable#close close} method on the given value, if
     * the value's type implements {@link AutoCloseable}. This is a no-op if
     * the value's type does not implement {@link AutoCloseable}.
     */
    @Override
    public void autoClose(T value) throws Exception
    {
        if (value instanceof AutoCloseable ac)
            ac.close();
    }

    /*
     * Datatype<T> public method implementations
     */

    /**
     * Encodes the given object.
     *
     * @throws GDREncodingException
     *             in case an error occurs during encoding.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void encode(GDREncoder encoder, T obj) throws GDREncodingException
    {
        encoder.beginOfMap();
        if (m_extensible)
        {
            // Find the nearest registered extension type of the object's class.
            StructuredType<? extends T> extType = null;
            // Walks from the runtime class up towards this type's class and takes the first class
            // the context maps to an assignable type. An unregistered subclass is therefore
            // encoded as its nearest registered ancestor. When the runtime class equals this
            // type's class, the loop does not run and extType stays null. The walk relies on obj
            // being an instance of T, so that it reaches m_javaClass.
            for (Class<?> cls = obj.getClass(); cls != m_javaClass;
                                                cls = cls.getSuperclass())
            {
                extType = (StructuredType<? extends T>)
                                        m_context.getAssignableType(this, cls);
                if (extType != null)
                    break;
            }

            // The type entry is always written as the first map entry, under key -1 in binary form
            // and "@type" in text form. The decoder can then pick the type without rewinding.
            final boolean binaryEncoding = encoder.isBinaryEncoding();
            if (binaryEncoding)
                encoder.encodeInteger(-1);
            else
                encoder.encodeString("@type");
            // A null type value means the object is encoded as exactly this type.
            if (extType == null)
            {
                encoder.encodeNull();
                encodeObject0(encoder, obj);
            }
            else
            {
                // Binary form names the subtype by its type ID and text form by its qualified
                // name. decodeTypeId and decodeTypeName expect the same choice.
                if (binaryEncoding)
                    encoder.encodeUUID(extType.getTypeId());
                else
                    encoder.encodeString(extType.getQName());
                // The subtype encodes all of its elements, including those inherited from this
                // type, into the same map.
                extType.encodeExtObject0(encoder, obj);
            }
        }
        else
            encodeObject0(encoder, obj);
        encoder.endOfMap();
    }

    /**
     * Decodes an object.
     *
     * @throws GDRDecodingException
     *             in case an error occurs during decoding.
     */
    @Override
    public T decode(GDRDecoder decoder) throws GDRDecodingException
    {
        return (m_extensible ? decodeExtensibleObject(decoder) :
                               decodeObject(decoder));
    }

    /** {@inheritDoc} */
    @Override
    public String getQName()
    {
        return m_qname;
    }

    /** {@inheritDoc} */
    @Override
    public String getModuleName()
    {
        final String     qname = m_qname;
        final int        idx   = qname.lastIndexOf('.');
        // "a.b.Point" gives "a.b"; a name without a dot, such as "Object", gives the empty string.
        return (idx != -1) ? qname.substring(0, idx) : "";
    }

    /** {@inheritDoc} */
    @Override
    public String getSimpleName()
    {
        final String     qname = m_qname;
        final int        idx   = qname.lastIndexOf('.');
        // "a.b.Point" gives "Point"; a name without a dot is returned whole.
        return (idx != -1) ? qname.substring(idx+1) : qname;
    }

    /** {@inheritDoc} */
    @Override
    public UUID getTypeId()
    {
        return m_typeId;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isExtensible()
    {
        return m_extensible;
    }

    /** {@inheritDoc} */
    @Override
    public StructuredTypeDefinition getBaseTypeDefinition()
    {
        return m_baseType;
    }

    /** {@inheritDoc} */
    @Override
    public List<ElementDefinition<?>> getElementDefinitions()
    {
        // Returns only the declared elements; inherited ones are reached through
        // getBaseTypeDefinition.
        return Immutable.copy(m_declElems);
    }

    /*
     * Internal methods
     */

    @Override
    public T copyDefaultValue(T obj)
    {
        // Never called for structured types.
        throw new AssertionError();
    }

    /** Resolves the implementation types of referenced/dependent types. */
    @Override
    void resolveReferencedTypes(GDCContext.Builder tbuilder) throws GDCException
    {
        // Resolve types of declared elements.
        for (Element elem : m_declElems)
            elem.resolveType(tbuilder);

        /*
         * If the type is annotated with an @GDCSeeAlso annotation, ensure that
         * all specified types are added to the type context.
         */
        final GDCSeeAlso anno = getJavaClass().getAnnotation(GDCSeeAlso.class);
        // Classes listed in @GDCSeeAlso are added to the context even when no element refers to
        // them.
        if (anno != null)
            for (Class<?> seeAlsoType : anno.value())
                tbuilder.getOrAddTypeImpl(TypeInfo.get(seeAlsoType));
    }

    /** Returns the Java class implementing this type. */
    Class<T> getJavaClass()
    {
        return m_javaClass;
    }

    /** Returns this type's base type or {@code null} if there is none. */
    StructuredType<? super T> getBaseType()
    {
        return m_baseType;
    }

    /** Returns a new structured type instance for the given type information. */
    static <T> Datatype<T> newInstance(GDCContext.Builder tbuilder,
                                       StructuredTypeInfo<T> typeInfo)
                                                            throws GDCException
    {
        /*
         * Ensure that the type is annotated with @GDCType annotation. If not,
         * we fail with an exception.
         */
        final Class<T> javaClass = typeInfo.getRawType();
        final GDCType anno       = javaClass.getAnnotation(GDCType.class);
        if (anno == null)
            throw new GDCException("@%s annotation missing on class %s",
                                   GDCType.class.getSimpleName(),
                                   javaClass.getName());

        /*
         * Determine qualified name, extensiveness and type UUID.
         */
        final String qname      = getQualifiedName(javaClass, anno);
        final boolean extensible= anno.extensible();
        UUID typeId             = null;
        final String identStr   = anno.uuid();
        try
        {
            // An empty uuid attribute means there is no explicit ID. A non-empty one must parse as
            // a UUID, or building fails.
            if (!identStr.isEmpty())
                typeId = UUID.fromString(identStr);
        }
        catch (IllegalArgumentException e)
        {
            throw new GDCException("invalid type ID '%s'", identStr);
        }
        // Without an explicit uuid, the ID is a name-based UUID built from the UTF-8 bytes of
        // "TYPEID " plus the qualified name, for example "TYPEID a.b.Point". Renaming the type or
        // its module therefore changes its binary type ID.
        if (typeId == null)
        {
            // Derive the type ID from the qualified name.
            final StringBuilder builder = new StringBuilder();
            builder.append("TYPEID ").append(qname);
            final String signature   = builder.toString();
            final byte[] signBytes   =
                                     signature.getBytes(StandardCharsets.UTF_8);
            typeId = UUID.nameUUIDFromBytes(signBytes);
        }

        /*
         * Create (optional) GDCFactory.
         */
        final Factory<T> factory = getFactory(javaClass, anno);

        /*
         * Collect all declaring classes up to the nearest GDC base type.
         */
        StructuredType<? super T> baseType = null;
        ArrayDeque<Class<?>> classes       = new ArrayDeque<Class<?>>(4);
        // push adds at the front, so after the loop the deque lists the top-most non-annotated
        // class first and javaClass last. For example, C extends B extends A with only C annotated
        // yields A, B, C.
        classes.push(javaClass);
        for (Class<?> base = javaClass.getSuperclass(); base != Object.class;
                                                    base = base.getSuperclass())
        {
            // Every class between this class and its nearest annotated ancestor (or Object) must
            // qualify as a GDC base class. Their annotated members become elements of this type.
            if (!Util.isGDCBaseClassType(base))
                throw new GDCException("%s is not a valid GDC base type",
                                       base.getName());
            if (base.isAnnotationPresent(GDCType.class))
            {
                // Only the nearest annotated base class is used as GDC base type.
                TypeInfo<?> baseTypeInfo = TypeInfo.getReferenceTypeInfo(base);
                // Builds or fetches the base type first, so its element list is complete before
                // getAllElements merges it in.
                if (!   (tbuilder.getOrAddTypeImpl(baseTypeInfo)
                        instanceof StructuredType<?> baseStructType))
                    throw new GDCException("%s is not a structured type",
                                           base.getName());
                @SuppressWarnings("unchecked")
                final StructuredType<? super T> structType =
                                    (StructuredType<? super T>)baseStructType;
                baseType = structType;
                break;
            }
            classes.push(base);
        }

        /*
         * Collect elements of this type sorted by element ID.
         */
        final ImmutableList<Element<?>> declElems = collectElements(classes);

        /*
         * Get the type's elements and validate that they have unique names and
         * IDs with respect to the base type's elements.
         */
        final ImmutableList<Element<?>> elems =
                                        getAllElements(baseType, qname, declElems);

        /*
         * If this type has a factory, the factory must be initialized.
         * Otherwise, we check that the type has a default constructor and that
         * no element is read-only.
         */
        Constructor<T> ctor = null;
        // With a factory, read-only elements are allowed, because decoding fills the factory's
        // fields instead of calling element setters.
        if (factory != null)
            factory.initialize(elems);
        else
        {
            // Without a factory, decoding creates the object itself and writes each element
            // through its field or setter. That requires a default constructor and writable
            // elements.
            ctor = getDefaultConstructor(javaClass);
            if (ctor == null)
            {
                // No factory and no default ctor => type must be abstract.
                if (!Modifier.isAbstract(javaClass.getModifiers()))
                    throw new GDCException("%s: GDC factory or " +
                                           "default constructor required",
                                           javaClass.getName());
            }
            else
            {
                // Since no factory has been specified, all elements must be
                // writable.
                for (Element elem : elems)
                    if (elem.isReadOnly())
                        throw new GDCException
                            ("%s: GDC factory required " +
                             "(element '%s' is read-only)",
                             javaClass.getName(), elem.name);
            }
        }

        /*
         * Fall back to the Object type if there is no GDC base type.
         */
        StructuredType<? super T> base = baseType;
        // Every type except Object itself ends up with a base type. getAllElements was called with
        // the null base, which gives the same list, since the Object type declares no elements.
        if (base == null)
            base = tbuilder.getContext().getObjectType();

        return new StructuredType<T>(tbuilder.getContext(), typeInfo, javaClass,
                        base, qname, extensible, typeId, declElems, elems,
                        factory, ctor);
    }

    /**
     * Returns the type object for the built-in {@link Object} type.
     *
     * @param tctx
     *            the type context.
     *
     * @return the type instance created.
     */
    static StructuredType<Object> newObjectType(GDCContext tctx)
    {
        // The Object type is extensible and has no elements, so a value encoded as Object carries
        // a type entry naming its registered type.
        return new StructuredType<Object>(
                        tctx, StructuredTypeInfo.OBJECT_INSTANCE,
                        Object.class, null, "Object", true,
                        StructuredTypeInfo.OBJECT_TYPE_ID,
                        Immutable.emptyList(), Immutable.emptyList(), null,
                        getDefaultConstructor(Object.class));
    }

    /** The type's elements in the order as encoded. */
    private List<Element<?>> getElements()
    {
        return m_elements;
    }

    /**
     * Encodes the elements of the given object after casting it to this type.
     *
     * @param encoder
     *            the encoder to which to encode.
     * @param obj
     *            the object to encode.
     *
     * @throws GDREncodingException
     *             in case an error occurs during encoding.
     */
    private void encodeExtObject0(GDREncoder encoder, Object obj) throws GDREncodingException
    {
        encodeObject0(encoder, cast(obj));
    }

    /** Workhorse method for encoding. */
    private void encodeObject0(GDREncoder encoder, T obj) throws GDREncodingException
    {
        for (Element elem : m_elements)
            elem.encodeMapElement(encoder, obj);
    }

    /**
     * Attempts to decode the value of the reserved type key from binary
     * format.
     *
     * @param decoder
     *            the decoder from which to decode.
     *
     * @return the mapped type if the decoded type ID denotes a type that is
     *         assignable to this type and differs from it; otherwise
     *         {@code null} is returned.
     *
     * @throws GDCUnknownTypeIdException
     *             if the encoded type is unknown (not added to the type
     *             context).
     * @throws GDCTypeMismatchException
     *             if the type is known but not assignable to this type.
     * @throws GDRDecodingException
     *             if the decoded value isn't a valid encoded type ID.
     */
    private StructuredType<? extends T> decodeTypeId(GDRDecoder decoder)
                                                    throws GDRDecodingException
    {
        final UUID typeId = decoder.decodeNullable(GDRDecoder::decodeUUID);
        // A missing (null) ID and this type's own ID both mean "decode as this type" and yield
        // null.
        if (typeId != null && !typeId.equals(m_typeId))
        {
            // Null value => no type ID set, sub-type == this.
            @SuppressWarnings("unchecked")
            final StructuredType<? extends T> extType = (StructuredType<? extends T>)
                                                m_context.getAssignableType(this, typeId);
            if (extType == null)
            {
                // Separates an ID the context doesn't know from a known but unrelated type, so the
                // caller gets the specific exception.
                final StructuredType<?> type = m_context.getType(typeId);
                if (type == null)
                     // Type ID is unknown within this context
                    throw new GDCUnknownTypeIdException("unknown type %s", typeId);

                // Type is known but not assignable to this type.
                throw new GDCTypeMismatchException
                    ("type %s (%s) is not assignable to %s", type.getQName(),
                                                             typeId, m_qname);
            }

            return extType;
        }

        return null;
    }

    /**
     * Attempts to decode the value of the {@code "@type"} reserved key from
     * text format.
     *
     * @param decoder
     *            the decoder from which to decode.
     *
     * @return the mapped type if the decoded type name denotes a type that is
     *         assignable to this type and differs from it; otherwise
     *         {@code null} is returned.
     *
     * @throws GDCUnknownTypeIdException
     *             if the encoded type is unknown (not added to the type
     *             context).
     * @throws GDCTypeMismatchException
     *             if the type is known but not assignable to this type.
     * @throws GDRDecodingException
     *             if the decoded value isn't a valid encoded type name.
     */
    private StructuredType<? extends T> decodeTypeName(GDRDecoder decoder)
                                                    throws GDRDecodingException
    {
        final String typeName = decoder.decodeNullable(GDRDecoder::decodeString);
        // As with IDs, a null name and this type's own qualified name both yield null.
        if (typeName != null && !typeName.equals(m_qname))
        {
            // Null value => no type name set, sub-type == this.
            @SuppressWarnings("unchecked")
            final StructuredType<? extends T> extType = (StructuredType<? extends T>)
                                    m_context.getAssignableType(this, typeName);
            if (extType == null)
            {
                if (m_context.getType(typeName) == null)
                     // Type name is unknown within this context
                    throw new GDCUnknownTypeIdException("unknown type %s",
                                                        typeName);
                // Type is known but not assignable to this type.
                throw new GDCTypeMismatchException("type %s is not assignable to %s",
                                                   typeName, m_qname);
            }

            return extType;
        }

        return null;
    }

    /**
     * Decodes an object of an extensible type.
     *
     * @param decoder
     *            the decoder from which to decode.
     *
     * @return the decoded object.
     *
     * @throws GDRDecodingException
     *             if there's an error decoding the object.
     */
    @SuppressWarnings("unchecked")
    private T decodeExtensibleObject(GDRDecoder decoder) throws GDRDecodingException
    {
        decoder.beginOfMap();
        // The mark lets the decoder return to the first map entry when other entries come before
        // the type entry.
        decoder.setMark();
        try
        {
            boolean reset = false;
            StructuredType<? extends T> type = null;
            final boolean binaryEncoding = decoder.isBinaryEncoding();
            for (;;)
            {
                // An empty map, or one with no type entry, leaves type null, and the object is
                // decoded as this type.
                if (decoder.tryEndOfMap())
                    break;

                if (binaryEncoding)
                {
                    // Entries before the type entry are skipped here but recorded through reset,
                    // so they are decoded after rewinding.
                    if (decoder.decodeInt() != -1)
                    {
                        decoder.skipItem();
                        reset = true;
                        continue;
                    }
                    type = decodeTypeId(decoder);
                }
                else
                {   // String encoding
                    if (!decoder.decodeString().equals("@type"))
                    {
                        decoder.skipItem();
                        reset = true;
                        continue;
                    }
                    type = decodeTypeName(decoder);
                }

                // Only the first type entry found is used; scanning stops here.
                break;
            }

            if (reset)
                // The type key is not the first item in the map. Reset the
                // decoder to the mark set at the beginning of the map in order
                // to decode all items.
                decoder.resetToMark(true);
            else
                decoder.clearMark();

            // After a rewind, decodeObject0 reads the type entry again and skips it like an
            // unknown key, as long as no element uses the reserved key. Without a rewind, decoding
            // continues right after the type value.
            return (type == null ?
                    decodeObject0(decoder) : (T)type.decodeObject0(decoder));
        }
        catch (Throwable e)
        {
            // Drops the mark before propagating, so a failed decode leaves no mark pending on the
            // decoder. Rethrowing e compiles because the try block throws only
            // GDRDecodingException and unchecked exceptions.
            decoder.clearMark();
            throw e;
        }
    }

    /**
     * Decodes an object of a non-extensible struct type.
     *
     * @param decoder
     *            the decoder from which to decode.
     *
     * @return the decoded object.
     *
     * @throws GDRDecodingException
     *             if there's an error decoding the object.
     */
    private T decodeObject(GDRDecoder decoder) throws GDRDecodingException
    {
        // Non-extensible types never carry a type entry, so the map's entries are all elements or
        // unknown keys.
        decoder.beginOfMap();

        return decodeObject0(decoder);
    }

    /** Workhorse method for decoding. */
    @SuppressWarnings("unchecked")
    private T decodeObject0(GDRDecoder decoder) throws GDRDecodingException
    {
        final Factory<T> factory = m_factory;
        if (factory != null)
            return decodeObject0(decoder, factory);

        final boolean       binaryEncoding = decoder.isBinaryEncoding();

        // elemCount drops once per distinct element received. Unknown keys leave it unchanged and
        // a repeated element throws, so zero at the end means every element was present.
        int                 elemCount = m_elements.size();
        final int           initSize  = egr.generic.Util.gHashTableSize(elemCount);
        // Open-addressing table of the elements seen so far. It is used only to detect repeats and
        // to find missing elements afterwards.
        Element<?>[]        elems     = new Element[initSize];
        Element<?>          elem;
        // The instance is created before any entry is read. An abstract type whose map has no type
        // entry therefore fails here, even for an empty map.
        Object              value     = newInstance();
        while (!decoder.tryEndOfMap())
        {
            elem = (binaryEncoding ?
                        decodeIdKey(decoder) : decodeNameKey(decoder));
            if (elem == null)
            {   // Skip unknown field
                decoder.skipItem();
                continue;
            }

            // The value is written before the repeat check. On a repeat the object already holds
            // the second value, but it is discarded along with the exception.
            elem.decode(decoder, value);

            final int idx = egr.generic.Util.gHashLookup(elems, elem);
            if (idx >= 0)
                throw new GDCDuplicateElementException(
                        "received two elements '%s' (ID %d) for type %s",
                        elem.name, elem.id, getSignature());
            elems[~idx] = elem;

            elemCount--;
        }

        // Only elements never received get their default; received ones keep the decoded value.
        if (elemCount != 0)
        {
            // Set defaults for missing elements.
            for (Element<?> e : m_elements)
                if (egr.generic.Util.gHashLookup(elems, e) < 0)
                    e.setDefaultValue(value);
        }

        return (T)value;
    }

    /**
     * Workhorse method for decoding. Uses a GDCFactory created at build time.
     *
     * @param decoder
     *            the decoder from which to decode.
     * @param factory
     *            the factory used to create the object.
     *
     * @throws GDRDecodingException
     *             if there's an error decoding the object.
     */
    @SuppressWarnings("unchecked")
    private T decodeObject0(GDRDecoder decoder, Factory<T> factory)
                                                    throws GDRDecodingException
    {
        final boolean       binaryEncoding = decoder.isBinaryEncoding();

        int                 elemCount = m_elements.size();
        final int           initSize  = egr.generic.Util.gHashTableSize(elemCount);
        Element<?>[]        elems     = new Element[initSize];
        Element<?>          elem;

        final Object        value;
        try
        {
            // Each decoded object gets a fresh factory instance whose fields collect the element
            // values. The object itself is produced only at the end, by the factory method.
            value = factory.getConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new GDCInstantiationException(e, "instantiation of GDC factory %s failed",
                                                factory.getFactoryClass().getName());
        }

        while (!decoder.tryEndOfMap())
        {
            elem = (binaryEncoding ?
                        decodeIdKey(decoder)
                      : decodeNameKey(decoder));

            if (elem == null)
            {   // Skip unknown field
                decoder.skipItem();
                continue;
            }
            // The value goes into the factory's field for this element, not into the target
            // object.
            final Field field = factory.getField(elem);
            ((Datatype<Object>)elem.getType()).decodeField(decoder, value, field);

            final int idx = egr.generic.Util.gHashLookup(elems, elem);
            if (idx >= 0)
                throw new GDCDuplicateElementException(
                        "received two elements '%s' (ID %d) for type %s",
                        elem.name, elem.id, getSignature());
            elems[~idx] = elem;

            elemCount--;
        }

        if (elemCount != 0)
        {
            // Set defaults for missing elements.
            for (Element<?> e : m_elements)
                if (egr.generic.Util.gHashLookup(elems, e) < 0)
                {
                    // Missing elements get their default written straight into the factory field.
                    final Object  defValue = e.getAssignableDefaultValue();
                    final Field   field    = factory.getField(e);
                    try
                    {
                        field.set(value, defValue);
                    }
                    catch (ReflectiveOperationException ex)
                    {
                        throw new GDCElementWriteException(ex,
                            "failed to set default value of "
                            + "field '%s' of type %s",
                            field.getName(),
                            field.getDeclaringClass().getName());
                    }
                }
        }
        try
        {
            // The create method takes no arguments and is invoked on the filled factory instance.
            // Its result is cast to this type's class.
            return cast(factory.getCreateMethod().invoke(value));
        }
        catch (ReflectiveOperationException e)
        {
            throw new GDCInstantiationException(e,
                "instantiation of %s from GDC factory failed",
                m_javaClass.getName());
        }
    }

    private T newInstance() throws GDCInstantiationException
    {
        final Constructor<T> ctor = m_ctor;
        // This is reached only without a factory. The type builder leaves m_ctor null in that case
        // only for abstract classes and rejects concrete classes lacking a default constructor.
        if (ctor == null)
        {
            // Only abstract class types do not define a default constructor.
            assert Modifier.isAbstract(m_javaClass.getModifiers());

            throw new GDCInstantiationException(null,
                                                "cannot instantiate abstract class %s",
                                                 m_javaClass.getName());
        }

        try
        {
            return ctor.newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new GDCInstantiationException(e,
                "instantiation of %s failed",
                m_javaClass.getName());
        }
    }

    /** Decodes an element ID key and returns the matching element. */
    private Element<?> decodeIdKey(GDRDecoder decoder) throws GDRDecodingException
    {
        return m_elemById.get(decoder.decodeInt());
    }

    /** Decodes an element name key and returns the matching element. */
    private Element<?> decodeNameKey(GDRDecoder decoder) throws GDRDecodingException
    {
        return m_elemByName.get(decoder.decodeString());
    }

    /**
     * Returns the qualified GDC type name of the Java type implemented by the
     * given class.
     *
     * @param cls
     *            the class of which to return the GDC qualified type name.
     * @param anno
     *            the type's {@code @GDCType} annotation.
     *
     * @return the qualified GDC type name of the Java type implemented by the
     *         given class.
     */
    private static String getQualifiedName(Class<?> cls, GDCType anno)
                                                            throws GDCException
    {
        String     module  = anno.module();
        String     simple  = anno.name();
        if (module.isEmpty())
            module = cls.getPackage().getName();
        if (simple.isEmpty())
            simple = cls.getSimpleName();
        Util.checkModuleName(module);
        Util.checkTypeName(simple);
        // When the module resolves to an empty string, the qualified name is just the simple name,
        // with no leading dot.
        String     qualified = simple;
        if (!module.isEmpty())
            qualified = module + '.' + qualified;

        return qualified;
    }

    /**
     * Retrieve the GDC factory for the type represented by the given class if
     * the type defines one.
     *
     * @param valClass
     *            the Java class for which to retrieve the factory
     * @param anno
     *            the type's {@code @GDCType} annotation.
     *
     * @return the factory of the type, or {@code null} if the type does not
     *         define a factory.
     */
    private static <T> Factory<T> getFactory(Class<T> valClass, GDCType anno)
                                                            throws GDCException
    {
        final Class<?>  factClass = anno.factoryClass();
        // GDCType.NoFactory is the annotation's marker for "no factory".
        if (factClass == GDCType.NoFactory.class)
            return null;
        if (factClass.isAnonymousClass() || factClass.isSynthetic())
            throw new AssertionError(factClass);

        if (factClass.isPrimitive())
            throw new GDCException("'%s' is not a valid GDC factory class",
                                   factClass.getName());
        if (  factClass.isArray()
           || factClass.isEnum()      || factClass.isInterface()
           || factClass.isLocalClass())
            throw new GDCException("%s is not a valid GDC factory class",
                                   factClass.getName());

        final int factMod = factClass.getModifiers();
        if (Modifier.isAbstract(factMod))
            throw new GDCException("%s: GDC factory class must not be abstract",
                                   factClass.getName());
        // A non-static member class needs an enclosing instance, so it can't be created through a
        // no-argument constructor.
        if (factClass.isMemberClass() && !Modifier.isStatic(factMod))
            throw new GDCException("%s: GDC factory member class must be static",
                                   factClass.getName());

        Constructor<?> ctor;
        try
        {
            // Note: getConstructor() requires the default ctor to be public.
            ctor = factClass.getDeclaredConstructor();
        }
        catch (NoSuchMethodException e)
        {
            throw new GDCException("%s: GDC factory class must have default constructor",
                                    factClass.getName());
        }

        final String methodName    = anno.factoryMethod();
        final Method factoryMethod;
        try
        {
            // Only a no-parameter method declared by the factory class itself is found; inherited
            // methods are not.
            factoryMethod = factClass.getDeclaredMethod(methodName);
        }
        catch (NoSuchMethodException e)
        {
            throw new GDCException("%s: factory method %s() not found",
                                   factClass.getName(), methodName,
                                   valClass.getName());
        }
        if (  factoryMethod.isBridge()
           || factoryMethod.isDefault() || factoryMethod.isSynthetic())
            throw new GDCException("%s: suspicious factory method %s",
                                factClass.getName(), factoryMethod.toString());
        if (Modifier.isStatic(factoryMethod.getModifiers()))
            throw new GDCException("%s: factory method (%s) must not be static",
                    factClass.getName(), factoryMethod.toString());
        // The return type must equal the structured class exactly; a subclass or supertype is
        // rejected.
        if (!factoryMethod.getReturnType().equals(valClass))
            throw new GDCException
                ("%s: factory method (%s) has wrong return type (expected: %s)",
                 factClass.getName(), factoryMethod.toString(), valClass.getName());

        return new Factory<T>(valClass, factClass, ctor, factoryMethod);
    }

    /**
     * Collects the elements of this structured type, checks for duplicate
     * element IDs and sorts them by element ID.
     *
     * @return the elements of this type, sorted by ID.
     */
    private static ImmutableList<Element<?>>
                collectElements(Deque<Class<?>> classes) throws GDCException
    {
        // Elements of this class and of its non-annotated superclasses share one name map, so
        // conflicts between those classes are reported too.
        HashMap<String,Element<?>> elemMap = new HashMap<String,Element<?>>();
        for (Class<?> cls : classes)
            collectElements(elemMap, cls);
        final int size = elemMap.size();
        // With no elements, the empty list is returned and the neighbour scan below never sees an
        // empty array.
        if (size == 0)
            return Immutable.emptyList();

        Element<?>[] elems =
                     (Element<?>[])elemMap.values().toArray(new Element[size]);
        // After sorting, equal IDs are adjacent, so comparing neighbours finds every repeated ID.
        Arrays.sort(elems, (a,b) -> a.id - b.id);

        // Ensure that no duplicate IDs exist.
        Element<?> last = elems[0];
        for (int i = 1; i < size; i++)
        {
            final Element<?> curr = elems[i];
            if (last.id == curr.id)
            {
                final Class<?> lastCls = last.getDeclaringClass();
                final Class<?> currCls = curr.getDeclaringClass();
                if (lastCls == currCls)
                    throw new GDCException(
                            "element '%s' of class %s has same ID (%d) as element '%s'",
                            curr.name, currCls.getName(), curr.id, last.name);
                else
                    throw new GDCException(
                            "element '%s' of class %s has same ID (%d) as element '%s' of class %s",
                            curr.name, currCls.getName(), curr.id, last.name, lastCls.getName());
            }

            last = curr;
        }

        return Immutable.wrap(elems);
    }

    /**
     * Collects the elements declared by the given class and checks for
     * duplicate element names.
     *
     * @param elemMap
     *            the map of elements to which the elements of this specific
     *            structured type are to be added.
     * @param cls
     *            the class declaring the elements of this structured type.
     */
    private static void collectElements(HashMap<String,Element<?>> elemMap,
                                        Class<?> cls) throws GDCException
    {
        for (Field f : cls.getDeclaredFields())
        {
            final GDCElement elemAnno = f.getAnnotation(GDCElement.class);
            if (elemAnno != null)
            {
                if (f.isSynthetic())
                    throw new GDCException("@%s annotation on synthetic field %s",
                                           GDCElement.class.getSimpleName(), f);
                // Static fields are rejected because elements are read from and written to
                // instances.
                if (Modifier.isStatic(f.getModifiers()))
                    throw new GDCException("@%s annotation on static field %s",
                                           GDCElement.class.getSimpleName(), f);
                TypeInfo<?> elemTypeInfo= TypeInfo.get(f.getAnnotatedType());
                putElement(elemMap,
                        new FieldElement<>(cls, elemTypeInfo, elemAnno, f));
            }
        }

        for (Method m : cls.getDeclaredMethods())
        {
            final GDCElement elemAnno = m.getAnnotation(GDCElement.class);
            // Synthetic methods such as bridges can carry a copy of the annotation. They are
            // skipped so that the element isn't collected twice.
            if (elemAnno == null || m.isSynthetic())
                continue;

            if (Modifier.isStatic(m.getModifiers()))
                throw new GDCException("@%s annotation on static method %s",
                                       GDCElement.class.getSimpleName(), m);

            final Class<?> ret = m.getReturnType();
            // An element method must look like a getter: no parameters and a non-void result.
            if (  m.getParameterCount() != 0
               || Util.isVoidType(ret))
                throw new GDCException
                    ("@%s annotation on non-getter method %s",
                     GDCElement.class.getSimpleName(), m);
            final Method getter = m;

            /*
             * Determine setter from getter. If the @GDCElement.setter element
             * is set, the setter name has been overridden with a non-default
             * name. In that case we *must* have a correspondingly named
             * setter method and we *must* have it accept the getter's return
             * value type as parameter type.
             */
            final String name = elemAnno.setter();
            final String setterName = (name.isEmpty() ?
                                       getSetterNameFromGetter(getter) : name);
            Method setter = null;

            try
            {
                // The setter must be declared in the same class and take exactly the getter's
                // return type; for example, int getCount() pairs only with setCount(int).
                setter = cls.getDeclaredMethod(setterName, ret);
            }
            catch (NoSuchMethodException e)
            {
                // If the setter name has been defined explicitly and no
                // setter method has been found, we fail.
                if (!elemAnno.setter().isEmpty())
                    throw new GDCException
                        ("setter '%s' declared for %s not found",
                                setterName, m);
            }

            // A null setter makes the element read-only, which building accepts only together with
            // a factory.
            TypeInfo<?> elemTypeInfo = TypeInfo.get(getter.getAnnotatedReturnType());
            putElement(elemMap,
                    new PropertyElement<>(cls, elemTypeInfo, elemAnno, getter, setter));
        }
    }

    /**
     * Adds the given element to the given map (keyed by lower case name),
     * failing if an element with the same name (ignoring case) already exists.
     *
     * @param elemMap
     *            the map of elements.
     * @param elem
     *            the element to add.
     *
     * @throws GDCException
     *             if the element's name conflicts with an existing element.
     */
    private static void putElement(HashMap<String,Element<?>> elemMap,
                                   Element<?> elem) throws GDCException
    {
        final String name = elem.name;
        // Keyed by lower-case name, so names that differ only in case collide. The element added
        // first stays in the map.
        final Element<?> prev = elemMap.putIfAbsent(Strings.gToLower(name), elem);
        if (prev != null)
        {
            final Class<?> prevCls = prev.getDeclaringClass();
            final Class<?> currCls = elem.getDeclaringClass();
            if (name.equals(prev.name))
            {
                if (prevCls == currCls)
                    throw new GDCException("class %s has multiple elements named '%s'",
                                           currCls.getName(), name);
                throw new GDCException
                    ("class %s redeclares element named '%s' alreadydeclared in base class %s",
                     currCls.getName(), name, prevCls.getName());
            }
            if (prevCls == currCls)
                throw new GDCException
                    ("elements '%s' and '%s' of class %s have conflicting names (elements names must not just differ in case)",
                     name, prev.name, currCls.getName());
            throw new GDCException
                ("elements '%s' of class %s and '%s' of base class %s have conflicting names (element names must not just differ in case)",
                 name, currCls.getName(), prev.name, prevCls.getName());
        }
    }

    /**
     * Returns the element name derived from the given method getter
     * implementation. The method MUST be a getter method, otherwise this method
     * has undefined behavior.
     *
     * @param meth
     *            the getter method.
     *
     * @return the element name derived from the given getter method.
     */
    private static String getElementNameFromGetter(Method meth)
    {
        // Extract element name from getter method name. The getter method name
        // is required to start with "get" or "is" followed by either:
        //  * by an uppercase character or
        //  * by an underscore "_" and a subsequent alphabetic character.
        // While the former situation is converted to lower case at the first
        // character, the latter case keeps all characters except for the
        // leading underscore.
        String       name    = meth.getName();
        final int    len     = name.length();
        final int    prefLen;
        // Examples: getFooBar gives fooBar, getURL stays URL, getX gives x, and get_value gives
        // value. isActive gives active only if it returns boolean, Boolean or Optional<Boolean>.
        // Names matching no rule, such as "get" alone, size or get1st, are returned unchanged.
        if (len > 3 && name.startsWith("get"))
             prefLen = 3;
        else if (len > 2 && name.startsWith("is") && isBooleanGetter(meth))
             prefLen = 2;
        else
            return name;
        char         first   = name.charAt(prefLen);
        if (first == '_')
        {
            // Element name is the rest of the getter name after the
            // underscore, but only if it starts with a letter.
            if (prefLen + 1 < len && CType.isAsciiAlpha(name.charAt(prefLen+1)))
                name = name.substring(prefLen+1);
        }
        else if (CType.isAsciiUpper(first))
        {
            // Skip the prefix "get" or "is".
            name = name.substring(prefLen);
            // Names starting with two uppercase characters (e.g. acronyms)
            // are kept as is.
            if (name.length() < 2 || !Character.isUpperCase(name.charAt(1)))
            {
                // Conversion to lower case.
                char[] chars = name.toCharArray();
                chars[0] = Character.toLowerCase(chars[0]);
                name     = new String(chars);
            }
        }

        return name;
    }

    /**
     * Returns the setter method name derived from the given method getter
     * implementation. The method MUST be a getter method, otherwise this method
     * has undefined behavior.
     *
     * @param getter
     *            the getter method.
     *
     * @return the setter method name derived from the given getter method.
     */
    private static String getSetterNameFromGetter(Method getter)
    {
        // Extract setter method name from getter method implementation.
        // The getter method name is required to start with "get" or "is"
        // followed by either:
        //  * by an uppercase character or
        //  * by an underscore "_" and a subsequent alphabetic character.
        String       name    = getter.getName();
        final int    len     = name.length();
        final int    prefLen;
        if (len > 3 && name.startsWith("get"))
            prefLen = 3;
        else if (len > 2 && name.startsWith("is") && isBooleanGetter(getter))
            prefLen = 2;
        else
            return name;

        // Setter method is composed of prefix "set" followed by the rest of the
        // getter name after the prefix "get" or "is".
        char first = name.charAt(prefLen);
        // getFooBar gives setFooBar, get_value gives set_value and isActive gives setActive. When
        // no rule applies, the getter's own name is returned, and the lookup then searches for an
        // overload of that name taking the return type.
        if (CType.isAsciiUpper(first) ||
            first =='_' && len > prefLen + 1 && CType.isAsciiAlpha(name.charAt(prefLen+1)))
            name = "set" + name.substring(prefLen);

        return name;
    }

    private static boolean isBooleanGetter(Method getter)
    {
        final Type type = getter.getGenericReturnType();
        assert getter.getParameterCount() == 0 &&
                                                    !Util.isVoidType(type);

        // Check whether getter method returns "boolean", "Boolean" or
        // "Optional<Boolean>".
        if (type == boolean.class || type == Boolean.class)
        {
            return true;
        }
        // Only Optional<Boolean> with the type argument exactly Boolean counts; wildcards and
        // other arguments do not.
        if (type instanceof ParameterizedType ptype
            &&  ptype.getRawType() == Optional.class)
        {
            Type[] targs = ptype.getActualTypeArguments();
            if (targs.length == 1 && targs[0] == Boolean.class)
                return true;
        }
        return false;
    }

    /**
     * Returns the default constructor of the given class.
     *
     * @param javaClass the Java class for which to inspect the default ctor.
     *
     * @return the default constructor of the given Java class or {@code null}
     *         if the class is abstract or has no default constructor.
     */
    private static <T> Constructor<T> getDefaultConstructor(Class<T> javaClass)
    {
        final int mods = javaClass.getModifiers();
        if (Modifier.isAbstract(mods))
            // Abstract classes have no default ctor.
            return null;

        try
        {
            // getDeclaredConstructor also finds non-public constructors; the type's constructor
            // makes them accessible.
            return javaClass.getDeclaredConstructor();
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }


    /**
     * Collects all elements of this type and its base type and checks that
     * declared elements don't conflict with base type elements.
     *
     * @param baseType
     *            the next base type.
     * @param qname
     *            the type's qualified name.
     * @param declElems
     *            the list of all declared elements of the type's declaring
     *            class.
     *
     * @return the list of all elements of the type, checked for uniqueness of
     *         names and IDs.
     *
     * @throws GDCException
     *             in case a declared element has the same name (ignoring case)
     *             or the same ID as an element of the base type.
     */
    private static ImmutableList<Element<?>>
                    getAllElements(StructuredType<?> baseType,
                                   String qname,
                                   ImmutableList<Element<?>> declElems) throws GDCException
    {
        if (baseType == null)
            return declElems;

        final List<Element<?>> baseElems = baseType.getElements();
        final int elemsCount             = baseElems.size() + declElems.size();
        int i                            = 0;
        HashMap<String,Element<?>> elemsByName =
                    new HashMap<String,Element<?>>(elemsCount);
        HashMap<Integer,Element<?>> elemsById =
                    new HashMap<Integer,Element<?>>(elemsCount);
        // This is the encoded order: base type elements first, in their own encoded order, then
        // declared elements sorted by ID.
        Element<?>[] allElems            = new Element[elemsCount];
        // Add all base type elements
        for (Element<?> elem : baseElems)
        {
            elemsByName.put(Strings.gToLower(elem.name), elem);
            elemsById.put(elem.id, elem);
            allElems[i++] = elem;
        }

        // Add all elements and check basic uniqueness constraints.
        for (Element<?> elem : declElems)
        {
            // Names are compared in lower case, so an element "Size" conflicts with an inherited
            // "size".
            Element<?> inh = elemsByName.put(Strings.gToLower(elem.name), elem);
            if (inh != null)
            {
                final String inhSign = baseType.getSignature();
                if (elem.name.equals(inh.name))
                    throw new GDCException
                        ("element '%s' of type %s has same " +
                                             "name as element" +
                                "from base type %s",
                                  elem.name, qname, inhSign);
                throw new GDCException
                    ("element '%s' of type %s differs only in case from element '%s' of base type %s",
                     elem.name, qname, inh.name, inhSign);
            }

            // IDs must be unique across the whole hierarchy, not only within one class.
            inh = elemsById.put(elem.id, elem);
            if (inh != null)
                throw new GDCException
                    ("element '%s' of type %s " +
                                        "has same ID (%d) as element '%s' " +
                             "from base type %s",
                        elem.name, qname, elem.id, inh.name,
                        baseType.getSignature());

            allElems[i++] = elem;
        }

        return Immutable.wrap(allElems);
    }


    /**
     * Makes the given constructor and all accessors of the given elements
     * accessible.
     *
     * @param elems
     *            the elements whose accessors to make accessible.
     * @param ctor
     *            the constructor to make accessible (may be {@code null}).
     */
    private static void setAccessible(List<Element<?>> elems, Constructor<?> ctor)
    {
        int length = 0;
        if (ctor != null)
            length = 1;
        for (Element<?> elem : elems)
            length += elem.countAccessors();

        final AccessibleObject[] objs = new AccessibleObject[length];

        int i = 0;
        if (ctor != null)
            objs[i++] = ctor;

        for (Element<?> elem : elems)
            i = elem.addAccessors(objs, i);
        assert i == length;

        // A single batch call covers the constructor and all accessors.
        AccessibleObject.setAccessible(objs, true);
    }

    /*
     * Auxiliary low-level methods.
     */

    /**
     * Returns the slot index of the element with the given name, or the bitwise
     * complement of the free slot where it would be stored.
     */
    private static int hashLookup(Element<?>[] ht, String hashStr)
    {
        assert Algorithm.gIsPowerOf2(ht.length);

        final int mask   = ht.length - 1;
        int disp = 0;
        int h    = hashStr.hashCode() & mask;
        Element<?> valueH;
        // Probing advances by 1, 2, 3, and so on, so the offsets from the start slot are 1, 3, 6,
        // 10. In a power-of-two table this visits every slot once: with 8 slots starting at 5 the
        // order is 5, 6, 0, 3, 7, 4, 2, 1. The loop ends only at the matching element or at a null
        // slot, so the table must always keep at least one free slot.
        while ((valueH = ht[h]) == null ? false : !valueH.name.equals(hashStr))
            h = (h + ++disp) & mask;
        // A hit returns the slot index, which is 0 or more. A miss returns the bitwise complement
        // of the free slot, which is always negative, so callers store the new element at ~idx.
        return (valueH != null) ? h : ~h;
    }

    /**
     * Returns the slot index of the element with the given ID, or the bitwise
     * complement of the free slot where it would be stored.
     */
    private static int hashLookup(Element<?>[] ht, int hashInt)
    {
        assert Algorithm.gIsPowerOf2(ht.length);

        final int mask   = ht.length - 1;
        int disp = 0;
        // Integer.hashCode returns the value itself, so IDs start at the slot given by their low
        // bits. With 8 slots, IDs 1 to 8 each get their own start slot, while IDs 0, 8 and 16 all
        // start at slot 0.
        int h    = Integer.hashCode(hashInt) & mask;
        Element<?> valueH;
        while ((valueH = ht[h]) == null ? false : (valueH.id != hashInt))
            h = (h + ++disp) & mask;
        return (valueH != null) ? h : ~h;
    }

    /**
     * Like {@link #hashLookup(Element[], int)}, but counts the number of
     * collisions in the given holder.
     */
    private static int hashLookup(Element<?>[] ht, int hashInt, LongHolder opCount)
    {
        assert Algorithm.gIsPowerOf2(ht.length);

        final int mask   = ht.length - 1;
        int disp = 0;
        int h    = Integer.hashCode(hashInt) & mask;
        Element<?> valueH;
        while ((valueH = ht[h]) == null ? false : (valueH.id != hashInt))
        {
            h = (h + ++disp) & mask;
            opCount.value++;
        }
        return (valueH != null) ? h : ~h;
    }


/*
 * Auxiliary classes
 */

    /**
     * Member/element of a structured type backed by a field, optionally
     * declared {@code final}.
     *
     * @param <T>
     *            the Java class representing the member.
     */
    private static final class FieldElement<T> extends Element<T>
    {
        final Field field;
        final boolean readOnly;

        FieldElement(Class<?> cls, TypeInfo<T> elementTypeInfo, GDCElement anno,
                     Field field) throws GDCException
        {
            super(cls, elementTypeInfo, anno, field.getName());
            this.field =  field;
            // A final field counts as read-only. Reflection with setAccessible could still write
            // it, so the set methods check this flag themselves.
            this.readOnly = Modifier.isFinal(field.getModifiers());
        }

        @Override
        final Class<?> getDeclaringClass()
        {
            return field.getDeclaringClass();
        }

        /**
         * Returns whether the backing field is declared as immutable (declared
         * {@code final}).
         *
         * @return {@code true} if the backing field is declared as immutable
         *         (readonly) or {@code false} if it's declared mutable.
         */
        @Override
        final boolean isReadOnly()
        {
            return readOnly;
        }

        @Override
        final int countAccessors()
        {
            return 1;
        }

        @Override
        final int addAccessors(AccessibleObject[] objs, int i)
        {
            objs[i++] = field;

            return i;
        }

        /*
         * Element method implementations.
         */

        @Override
        final boolean getBoolean(Object obj) throws GDCElementReadException
        {
            try
            {
                return field.getBoolean(obj);
            }
            catch (ReflectiveOperationException e)
            {
                throw new GDCElementReadException(e,
                        "failed to fetch element '%s' of type %s",
                        name, getDeclaringClassName());
            }
        }

        @Override
        final short getShort(Object obj) throws GDCElementReadException
        {
            try
            {
                return field.getShort(obj);
            }
            catch (ReflectiveOperationException e)
            {
                throw new GDCElementReadException(e,
                        "failed to fetch element '%s' of type %s",
                        name, getDeclaringClassName());
            }
        }

        @Override
        final int getInt(Object obj) throws GDCElementReadException
        {
            try
            {
                return field.getInt(obj);
            }
            catch (ReflectiveOperationException e)
            {
                throw new GDCElementReadException(e,
                        "failed to fetch element '%s' of type %s",
                        name, getDeclaringClassName());
            }
        }

        @Override
        final long getLong(Object obj) throws GDCElementReadException
        {
            try
            {
                return field.getLong(obj);
            }
            catch (ReflectiveOperationException e)
            {
                throw new GDCElementReadException(e,
                        "failed to fetch element '%s' of type %s",
                        name, getDeclaringClassName());
            }
        }

        @Override
        final float getFloat(Object obj) throws GDCElementReadException
        {
            try
            {
                return field.getFloat(obj);
            }
            catch (ReflectiveOperationException e)
            {
                throw new GDCElementReadException(e,
                        "failed to fetch element '%s' of type %s",
                        name, getDeclaringClassName());
            }
        }

        @Override
        final double getDouble(Object obj) throws GDCElementReadException
        {
            try
            {
                return field.getDouble(obj);
            }
            catch (ReflectiveOperationException e)
            {
                throw new GDCElementReadException(e,
                        "failed to fetch element '%s' of type %s",
                        name, getDeclaringClassName());
            }
        }

        /**
         * Sets a new {@code boolean} value for this type's element of the
         * given object.
         *
         * @param obj
         *            the object for which to set the element's new value.
         * @param val
         *            the new value of the element.
         *
         * @throws GDCReadOnlyElementException
         *             if the element is read-only.
         * @throws GDCElementWriteException
         *             if the element cannot be stored.
         */
        @Override
        final void setBoolean(Object obj, boolean val)
                                    throws GDCReadOnlyElementException,
                                           GDCElementWriteException
        {
            checkReadOnly();
            try
            {
                field.setBoolean(obj, val);
            }
            catch (ReflectiveOperationException e)
            {
                throw new GDCElementWriteException(e,
                        "failed to store element '%s' of type %s",
                        name, getDeclaringClassName());
            }
        }

        /**
         * Sets a new {@code short} value for this type's element of the
         * given object.
         *
         * @param obj
         *            the object for which to set the element's new value.
         * @param val
         *            the new value of the element.
         *
         * @throws GDCReadOnlyElementException
         *             if the element is read-only.
         * @throws GDCElementWriteException
         *             if the element cannot be stored.
         */
        @Override
        final void setShort(Object obj, short val)
                                    throws GDCReadOnlyElementException,
                                           GDCElementWriteException
        {
            checkReadOnly();
            try
            {
                field.setShort(obj, val);
            }
            catch (ReflectiveOperationException e)
            {
                throw new GDCElementWriteException(e,
                        "failed to store element '%s' of type %s",
                        name, getDeclaringClassName());
            }
        }

        /**
         * Sets a new {@code int} value for this type's element of the
         * given object.
         *
         * @param obj
         *            the object for which to set the element's new value.
         * @param val
         *            the new value of the element.
         *
         * @throws GDCReadOnlyElementException
         *             if the element is read-only.
         * @throws GDCElementWriteException
         *             if the element cannot be stored.
         */
        @Override
        final void setInt(Object obj, int val)
                            throws GDCReadOnlyElementException,
                                   GDCElementWriteException
        {
            checkReadOnly();
            try
            {
                field.setInt(obj, val);
            }
            catch (ReflectiveOperationException e)
            {
                throw new GDCElementWriteException(e,
                        "failed to store element '%s' of type %s",
                        name, getDeclaringClassName());
            }
        }

        /**
         * Sets a new {@code long} value for this type's element of the
         * given object.
         *
         * @param obj
         *            the object for which to set the element's new value.
         * @param val
         *            the new value of the element.
         *
         * @throws GDCReadOnlyElementException
         *             if the element is read-only.
         * @throws GDCElementWriteException
         *             if the element cannot be stored.
         */
        @Override
        final void setLong(Object obj, long val)
                            throws GDCReadOnlyElementException,
                                   GDCElementWriteException
        {
            checkReadOnly();
            try
            {
                field.setLong(obj, val);
            }
            catch (ReflectiveOperationException e)
            {
                throw new GDCElementWriteException(e,
                        "failed to store element '%s' of type %s",
                        name, getDeclaringClassName());
            }
        }

        /**
         * Sets a new {@code float} value for this type's element of the
         * given object.
         *
         * @param obj
         *            the object for which to set the element's new value.
         * @param val
         *            the new value of the element.
         *
         * @throws GDCReadOnlyElementException
         *             if the element is read-only.
         * @throws GDCElementWriteException
         *             if the element cannot be stored.
         */
        @Override
        final void setFloat(Object obj, float val)
                                    throws GDCReadOnlyElementException,
                                           GDCElementWriteException
        {
            checkReadOnly();
            try
            {
                field.setFloat(obj, val);
            }
            catch (ReflectiveOperationException e)
            {
                throw new GDCElementWriteException(e,
                        "failed to store element '%s' of type %s",
                        name, getDeclaringClassName());
            }
        }

        /**
         * Sets a new {@code double} value for this type's element of the
         * given object.
         *
         * @param obj
         *            the object for which to set the element's new value.
         * @param val
         *            the new value of the element.
         *
         * @throws GDCReadOnlyElementException
         *             if the element is read-only.
         * @throws GDCElementWriteException
         *             if the element cannot be stored.
         */
        @Override
        final void setDouble(Object obj, double val)
                                    throws GDCReadOnlyElementException,
                                           GDCElementWriteException
        {
            checkReadOnly();
            try
            {
                field.setDouble(obj, val);
            }
            catch (ReflectiveOperationException e)
            {
                throw new GDCElementWriteException(e,
                        "failed to store element '%s' of type %s",
                        name, getDeclaringClassName());
            }
        }

        /**
         * Returns the value of this element for the given object. If the type
         * is a primitive type, the value will be wrapped in an {@code Object}
         * instance.
         *
         * @param obj
         *            the object for which to return the element's value.
         *
         * @return the element's Object value.
         *
         * @throws GDCElementReadException
         *             In case the element cannot be accessed.
         */
        @Override
        protected final Object getObject(Object obj) throws GDCElementReadException
        {
            try
            {
                return field.get(obj);
            }
            catch (ReflectiveOperationException e)
            {
                throw new GDCElementReadException(e,
                        "failed to fetch element '%s' of type %s",
                        name, getDeclaringClassName());
            }
        }

        @Override
        protected final void setObject(Object obj, Object val)
                                    throws GDCReadOnlyElementException,
                                           GDCElementWriteException
        {
            checkReadOnly();
            try
            {
                field.set(obj, val);
            }
            catch (ReflectiveOperationException e)
            {
                throw new GDCElementWriteException(e,
                        "failed to store element '%s' of type %s",
                        name, getDeclaringClassName());
            }
        }

        /**
         * Checks whether this element is accessible for write operations.
         *
         * @throws GDCReadOnlyElementException
         *             if this element is declared with the attribute/modifier
         *             "read-only".
         */
        private void checkReadOnly() throws GDCReadOnlyElementException
        {
            if (readOnly)
                throw new GDCReadOnlyElementException(
                            "element '%s' of type %s is read-only",
                            name, getDeclaringClassName());
        }
    }

    /**
     * Structured type element backed by a getter method and an optional setter
     * method declared in the structured type itself.
     *
     * @param <T>
     *            the declared/actual implementation type of the member/element
     *            represented by this instance of the {@code Element} class.
     */
    private static final class PropertyElement<T> extends Element<T>
    {
        final Method getter;
        final Method setter;

        PropertyElement(Class<?> cls, TypeInfo<T> elementTypeInfo, GDCElement anno,
                        Method getter, Method setter) throws GDCException
        {
            super(cls, elementTypeInfo, anno, getElementNameFromGetter(getter));
            this.getter = getter;
            this.setter = setter;
        }

        @Override
        final Class<?> getDeclaringClass()
        {
            return getter.getDeclaringClass();
        }

        /**
         * Returns whether the element is read-only (has no setter method).
         *
         * @return {@code true} if the element has no setter method or
         *         {@code false} if it's mutable.
         */
        @Override
        final boolean isReadOnly()
        {
            return setter == null;
        }

        @Override
        final int countAccessors()
        {
            // This count must match what addAccessors writes, because setAccessible sizes its
            // array from it and asserts the final index.
            return (setter == null) ? 1 : 2;
        }

        @Override
        final int addAccessors(AccessibleObject[] objs, int i)
        {
            objs[i++] = getter;
            if (setter != null)
                objs[i++] = setter;

            return i;
        }

        @Override
        protected final Object getObject(Object obj) throws GDCElementReadException
        {
            try
            {
                // An exception thrown by the getter arrives wrapped in InvocationTargetException,
                // a ReflectiveOperationException, and is rethrown as GDCElementReadException.
                return getter.invoke(obj);
            }
            catch (ReflectiveOperationException e)
            {
                throw new GDCElementReadException(e,
                        "failed to fetch element '%s' of type %s",
                        name, getDeclaringClassName());
            }
        }

        @Override
        protected final void setObject(Object obj, Object val)
                                    throws GDCReadOnlyElementException,
                                           GDCElementWriteException
        {
            final Method setter = this.setter;
            if (setter == null)
                throw new GDCReadOnlyElementException(
                                "element '%s' of type %s is read-only",
                                name, getDeclaringClassName());
            else
            {
                try
                {
                    // Exceptions from the setter arrive wrapped the same way and become
                    // GDCElementWriteException.
                    setter.invoke(obj, val);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new GDCElementWriteException(e,
                            "failed to store element '%s' of type %s",
                            name, getDeclaringClassName());
                }
            }
        }
    }


    private static final class ElementIterator implements Iterator<Element<?>>
    {
        private final Element<?>[] m_table;
        private int      m_next;

        ElementIterator(Element<?>[] table)
        {
            m_table = table;
            m_next  = findNext(table, 0);
        }


        /** {@inheritDoc} */
        @Override
        public boolean hasNext()
        {
            return m_next >= 0;
        }

        /** {@inheritDoc} */
        @Override
        public Element<?> next()
        {
            final int next = m_next;
            if (next < 0)
                throw new NoSuchElementException();

            final Element<?>[]      table = m_table;
            final Element<?>        value = table[next];

            m_next = findNext(table, next + 1);

            return value;
        }


        private static int findNext(Element<?>[] table, int i)
        {
            final int    length = table.length;

            // Hash and direct tables contain null slots. The iterator skips them and yields
            // elements in slot order, not in ID or encoded order.
            while (i < length && table[i] == null)
                ++i;

            return (i < length ? i : -1);
        }
    }


    /**
     * Maps names to structured elements.
     */
    private static final class ElemByNameMap implements Iterable<Element<?>>
    {
        private final Element<?>[]    m_table;
        private final int             m_size;

        private ElemByNameMap(Element<?>[] table, int size)
        {
            m_table = table;
            m_size  = size;
        }


        /** Returns an {@code Iterator} over all elements of this map. */
        @Override
        public Iterator<Element<?>> iterator()
        {
            return new ElementIterator(m_table);
        }

        /** Returns the number of elements of this map. */
        int size()
        {
            return m_size;
        }

        /**
         * Returns the element of the given name.
         *
         * @param name
         *            the name of the element to return.
         *
         * @return the element with the given name or {@code null} when there
         *         is no such element.
         */
        Element<?> get(String name)
        {
            final Element<?>[] table   = m_table;
            final int          hashPos = hashLookup(table, name);

            return hashPos >= 0 ? table[hashPos] : null;
        }



        private static String getKey(Element<?> elem)
        {
            return elem.name;
        }


        static ElemByNameMap newInstance(List<Element<?>> elements)
        {
            final int    size = elements.size();
            final int    initSize = egr.generic.Util.gHashTableSize(size);
            final Element<?>[] table = new Element[initSize];
            for (Element<?> elem : elements)
            {
                final int idx = hashLookup(table, getKey(elem));

                // Element names are unique at this point, so every lookup misses and ~idx is the
                // free slot.
                table[~idx] = elem;
            }

            return new ElemByNameMap(table, size);
        }
    }


    /**
     * Maps numeric element keys to elements of a structured type.
     */
    private static abstract class ElemByIdMap implements Iterable<Element<?>>
    {

        /** Returns the number of elements of this map. */
        abstract int size();

        /**
         * Returns the element of the given ID.
         *
         * @param id
         *            the ID of the element to return.
         *
         * @return the element with the given ID or {@code null} when there is
         *         no such element.
         */
        abstract Element<?> get(int id);

        static ElemByIdMap newInstance(List<Element<?>> elements)
        {

            final Iterator<Element<?>> iter = elements.iterator();
            final int    size = elements.size();
            if (size == 0)
                return new DirectElemByIdMap(elements, 0, 0);
            int idMin = iter.next().id;
            int idMax = idMin;
            while (iter.hasNext())
            {
                final int id = iter.next().id;
                idMin = Math.min(idMin, id);
                idMax = Math.max(idMax, id);
            }
            final int idRange = idMax - idMin + 1;
            final int initSize = egr.generic.Util.gHashTableSize(size);
            // A direct table is used when the span of IDs fits into the size a hash table would
            // get. For example, IDs 10 to 13 give a range of 4 and a 4-slot table with offset 10,
            // where ID 12 sits at index 2.
            if (idRange <= initSize)
            {
                // Direct access based on (idMin, idMax)
                return new DirectElemByIdMap(elements, idMin, idRange);
            }

            // Fall-back to hash table if direct access is very inefficient.
            Element<?>[] hashTable = new Element[initSize];
            int idx;
            LongHolder   opCount   = new LongHolder();
            for (Element<?> elem : elements)
            {
                idx = hashLookup(hashTable, elem.id, opCount);

                // Element IDs are unique here as well, so ~idx is always a free slot.
                hashTable[~idx] = elem;
            }

            // Too many collisions => use binary search instead.
            if (opCount.value > size)
                return new SortedElemByIdMap(elements);

            return new HashedElemByIdMap(hashTable, size);
        }
    }


    private static final class SortedElemByIdMap extends ElemByIdMap
    {
        private final Element<?>[]    m_table;

        SortedElemByIdMap(List<Element<?>> elements)
        {
            Element<?>[] elems = elements.toArray(Element<?>[]::new);
            Arrays.sort(elems, (a,b)->a.id-b.id);

            m_table = elems;
        }


        /** Returns an {@code Iterator} over all elements of this map. */
        @Override
        public Iterator<Element<?>> iterator()
        {
            return new ElementIterator(m_table);
        }

        /** {@inheritDoc} */
        @Override
        int size()
        {
            return m_table.length;
        }

        /** {@inheritDoc} */
        @Override
        Element<?> get(int id)
        {
            final Element<?>[] table = m_table;

            int l  = 0;
            int h  = table.length;
            int m  = (l + h) >>> 1;
            // Halving over [l, h) in an array sorted by ID; without an exact match null is
            // returned.
            while (l < h)
            {
                Element<?> elem = table[m];
                final int diff = elem.id - id;
                if (diff == 0)
                    return elem;

                if (diff < 0)
                    l = m + 1;
                else
                    h = m;

                m = (l + h) >>> 1;
            }

            return null;
        }
    }


    private static final class HashedElemByIdMap extends ElemByIdMap
    {
        private final Element<?>[]    m_table;
        private final int             m_size;

        HashedElemByIdMap(Element<?>[] table, int size)
        {
            m_table = table;
            m_size  = size;
        }


        /** Returns an {@code Iterator} over all elements of this map. */
        @Override
        public Iterator<Element<?>> iterator()
        {
            return new ElementIterator(m_table);
        }

        /** {@inheritDoc} */
        @Override
        int size()
        {
            return m_size;
        }

        /** {@inheritDoc} */
        @Override
        Element<?> get(int id)
        {
            final Element<?>[] table    = m_table;
            final int          hashPos  = hashLookup(table, id);

            return hashPos >= 0 ? table[hashPos] : null;
        }
    }


    private static final class DirectElemByIdMap extends ElemByIdMap
    {
        private final Element<?>[]    m_table;
        private final int             m_size;
        private final int             m_offs;

        DirectElemByIdMap(List<Element<?>> elements, int offs, int range)
        {
            final Element<?>[] table = new Element[range];
            for (Element<?> elem : elements)
                table[elem.id-offs] = elem;

            m_table = table;
            m_size  = elements.size();
            m_offs  = offs;
        }


        /** Returns an {@code Iterator} over all elements of this map. */
        @Override
        public Iterator<Element<?>> iterator()
        {
            return new ElementIterator(m_table);
        }

        /** {@inheritDoc} */
        @Override
        int size()
        {
            return m_size;
        }

        /** {@inheritDoc} */
        @Override
        Element<?> get(int id)
        {
            // Direct index computation relative to the smallest element ID.
            final int offs = m_offs;
            // IDs below the smallest element ID or past the table have no element; an empty slot
            // inside the range also yields null.
            if (id < offs)
                return null;
            final int idx = id - offs;

            final Element<?>[] table = m_table;
            return idx < table.length ? table[idx] : null;
        }
    }
}

/* vim: set ts=8 sts=4 sw=4 tw=80 et ai: */
