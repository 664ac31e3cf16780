package egr.generic.gdr.convert;

import egr.generic.CType;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedParameterizedType;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.AnnotatedTypeVariable;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.text.CharacterIterator;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Static helpers that check names and class shapes and resolve the generic type arguments a class
 * passes to a given supertype.
 */
public final class Util
{
    private Util()
    {
    }

    /**
     * Throws GDCException naming the rejected string when it is not a valid module name.
     */
    public static void checkModuleName(String s) throws GDCException
    {
        if (!egr.generic.gidl.Util.isValidModuleName(s))
            throw new GDCException("'%s' is not a valid module name", s);
    }

    public static void checkTypeName(String s) throws GDCException
    {
        if (!egr.generic.gidl.Util.isIdentifier(s))
            throw new GDCException("'%s' is not a valid type name", s);
    }

    /**
     * Accepts both the primitive void and the boxed Void, since either can appear as a return type
     * or a type argument.
     */
    public static boolean isVoidType(Type t)
    {
        return (t == void.class || t == Void.class);
    }

    /**
     * Only a plain Class can qualify; a ParameterizedType yields false even when its raw class
     * would pass.
     */
    static boolean isGDCClassType(Type t)
    {
        return (t instanceof Class && isGDCClassType((Class<?>) t));
    }

    public static boolean isGDCClassType(Class<?> clazz)
    {
        // Typecheck the class
        if (clazz.isPrimitive() || clazz.isInterface() ||
            clazz.isArray() || clazz.isEnum())
            return false;  // others can't be used

        if (clazz.isAnonymousClass() || clazz.isSynthetic())
            return false;  // automatically generated types can't be used

        return isGDCBaseClassType(clazz);
    }

    /**
     * Precondition: the caller has already excluded primitives, interfaces, arrays, enums,
     * anonymous and synthetic classes, as isGDCClassType does. The asserts check this only when
     * assertions are enabled.
     */
    static boolean isGDCBaseClassType(Class<?> clazz)
    {
        assert (!clazz.isPrimitive() && !clazz.isInterface() &&
                !clazz.isArray() && !clazz.isEnum());
        assert (!clazz.isAnonymousClass() && !clazz.isSynthetic());

        if (clazz.isLocalClass()) // local can't be used
            return false;

        if (clazz.isMemberClass() && !Modifier.isStatic(clazz.getModifiers()))
            return false; // non-static member isn't useful

        // See if any relevant modifiers are set
        if (clazz.getTypeParameters().length != 0 &&
            !Modifier.isAbstract(clazz.getModifiers()))
            return false; // generics must be abstract

        // Reached by non-generic classes and by abstract generic ones.
        return true;
    }

    /**
     * Handles only Class and ParameterizedType; wildcards, type variables and generic arrays fail
     * the cast with ClassCastException.
     */
    static Class<?> getRawType(Type type)
    {
        if (type instanceof ParameterizedType)
            type = ((ParameterizedType) type).getRawType();
        return (Class<?>) type;
    }

    /**
     * Returns the type arguments that superclass receives from anntype, with anntype's own type
     * variables taken from typevars. Returns null when superclass is not a supertype, a variable
     * has no binding, or branches disagree.
     */
    static AnnotatedType[] resolveTypeVars(Map<TypeVariable<?>, AnnotatedType> typevars,
        AnnotatedType anntype, Class<?> superclass)
    {
        Type type = anntype.getType();
        Class<?> clazz;
        AnnotatedType[] typeargs;
        if (anntype instanceof AnnotatedParameterizedType)
        {
            // Instantiate the type variables
            AnnotatedParameterizedType annptype =
                (AnnotatedParameterizedType) anntype;
            clazz = (Class<?>) ((ParameterizedType) type).getRawType();
            typeargs = annptype.getAnnotatedActualTypeArguments();
            // Only arguments that are themselves type variables are replaced; a variable nested in
            // an argument such as List<T> is left as is.
            for (int i = 0, n = typeargs.length; i < n; i++)
            {
                // We are just interested in type variables
                AnnotatedType typearg = typeargs[i];
                if (!(typearg instanceof AnnotatedTypeVariable))
                    continue;
                TypeVariable<?> typevar =
                    (TypeVariable<?>) typearg.getType();
                typearg = typevars.get(typevar);
                if (typearg == null)
                    return null;   // unresolved type variable

                typeargs[i] = typearg;
            }
        }
        else
        {
            // We absolutely need a class
            clazz = (type instanceof Class<?> ? (Class<?>) type : null);
            // A generic class used without arguments gives nothing to bind its parameters to.
            if (clazz == null || clazz.getTypeParameters().length != 0)
                return null; // raw generic types can't be resolved

            typeargs = NO_ANNOT_TYPE_ARGS;
        }

        return resolveTypeVars(clazz, typeargs, superclass);
    }

    private static final AnnotatedType[] NO_ANNOT_TYPE_ARGS =
        new AnnotatedType[0];

    /**
     * Same as the annotated form, without annotations. Example: with class B<X> extends A<X,
     * String>, resolving B<Integer> against A gives [Integer, String].
     */
    static Type[] resolveTypeVars(Map<TypeVariable<?>, Type> typevars,
        Type type, Class<?> superclass)
    {
        Class<?> clazz;
        Type[] typeargs;
        if (type instanceof ParameterizedType)
        {
            // Instantiate the type variables
            ParameterizedType ptype = (ParameterizedType) type;
            clazz = (Class<?>) ptype.getRawType();
            typeargs = ptype.getActualTypeArguments();
            for (int i = 0, n = typeargs.length; i < n; i++)
            {
                // We are just interested in type variables
                Type typearg = typeargs[i];
                if (!(typearg instanceof TypeVariable<?>))
                    continue;
                typearg = typevars.get((TypeVariable<?>) typearg);
                if (typearg == null)
                    return null;   // unresolved type variable

                typeargs[i] = typearg;
            }
        }
        else
        {
            // We absolutely need a class
            clazz = (type instanceof Class<?> ? (Class<?>) type : null);
            if (clazz == null || clazz.getTypeParameters().length != 0)
                return null; // raw generic types can't be resolved

            typeargs = NO_TYPE_ARGS;
        }

        return resolveTypeVars(clazz, typeargs, superclass);
    }

    private static final Type[] NO_TYPE_ARGS = new Type[0];

    /**
     * Walks up from clazz through its superclass and interfaces until it reaches superclass,
     * substituting type arguments at each level.
     */
    private static AnnotatedType[] resolveTypeVars(Class<?> clazz,
        AnnotatedType[] typeargs, Class<?> superclass)
    {
        // We're only interested if the superclass is applicable
        if (!superclass.isAssignableFrom(clazz))
            return null;

        // Use type parameters to initialize the typevars parameter
        TypeVariable<?>[] typeparams = clazz.getTypeParameters();
        if (typeparams.length != typeargs.length)
            return null; // parameter/type mismatch (how did that happen?)

        // Quick return if we have the same type
        if (superclass == clazz)
            return typeargs; // type arguments are resolved

        // Binds clazz's parameters to the given arguments so its supertypes' arguments can be
        // looked up by variable.
        TypeMap<AnnotatedType> typevars =
            new TypeMap<>(typeparams, typeargs);

        // If we have a superclass then process it
        AnnotatedType[] superargs = null;
        // Null for interfaces and Object, so an interface's supertypes come only from
        // getAnnotatedInterfaces.
        AnnotatedType superannot = clazz.getAnnotatedSuperclass();
        if (superannot != null)
            superargs = resolveTypeVars(typevars, superannot, superclass);

        // If we found them on super return it
        // NOTE: it is an error if two super types have different typeargs
        AnnotatedType[] ifaceargs;
        // The first branch that reaches superclass sets the result; every later branch must agree
        // on both types and annotations, or null is returned.
        for (AnnotatedType iface : clazz.getAnnotatedInterfaces())
        {
            ifaceargs = resolveTypeVars(typevars, iface, superclass);
            if (ifaceargs != null)
            {
                if (superargs == null)
                {
                    superargs = ifaceargs; // found one
                    continue;
                }
                int n = superargs.length;
                if (n != ifaceargs.length)
                    return null; // can't solve typevars
                for (int i = 0; i < n; i++)
                {
                    // Type variables are subclasses of Type
                    AnnotatedType type1 = superargs[i], type2 = ifaceargs[i];
                    if (!type1.getType().equals(type2.getType()))
                        return null; // different type variables

                    // Annotations are important so make sure they are
                    // the same.
                    Annotation[] annot1 = type1.getAnnotations(),
                        annot2 = type2.getAnnotations();
                    int count = annot1.length;
                    if (count != annot2.length)
                        return null; // different number of annotations
                    switch (count)
                    {
                    case 0: // they match
                        break;

                    case 1: // we just check two annotations
                        if (!annot1[0].equals(annot2[0]))
                            return null; // different annotations
                        break;

                    // Compares annotations regardless of order. gHashLookup gives a non-negative
                    // index when the annotation is present, otherwise the complement of a free
                    // slot.
                    default: // let's create a set
                        Annotation[] table =
                            new Annotation[egr.generic.Util.
                                gHashTableSize(count)];
                        for (Annotation annot : annot1)
                        {   // simplest method to build sets in Java
                            int pos = egr.generic.Util.
                                gHashLookup(table, annot);
                            // A duplicate in the first list makes the two lists unresolvable.
                            if (pos >= 0)
                                return null;
                            table[~pos] = annot;
                        }
                        for (Annotation annot : annot2)
                        {   // find all the annotations in the set
                            if (egr.generic.Util.
                                gHashLookup(table, annot) < 0)
                                return null;
                        }
                    }
                }
            }
        }
        return superargs;
    }

    /**
     * Unannotated form of the walk above; annotations play no part in deciding whether branches
     * agree.
     */
    private static Type[] resolveTypeVars(Class<?> clazz, Type[] typeargs,
        Class<?> superclass)
    {
        // We're only interested if the superclass is applicable
        if (!superclass.isAssignableFrom(clazz))
            return null;

        // Use type parameters to initialize the typevars parameter.
        // There is one and only type argument per type parameter.
        TypeVariable<?>[] typeparams = clazz.getTypeParameters();
        if (typeparams.length != typeargs.length)
            return null; // parameter/type mismatch (how did that happen?)

        // Quick return if we have the same type
        if (superclass == clazz)
            return typeargs; // type arguments are resolved

        TypeMap<Type> typevars =
            new TypeMap<>(typeparams, typeargs);

        // If we have a superclass then process it
        Type[] superargs = null;
        Type superType = clazz.getGenericSuperclass();
        if (superType != null)
            superargs = resolveTypeVars(typevars, superType, superclass);

        // If we found them on super return it ...
        // NOTE: it is an error if two super types have different type args
        Type[] ifaceargs;
        for (Type iface : clazz.getGenericInterfaces())
        {
            ifaceargs = resolveTypeVars(typevars, iface, superclass);
            if (ifaceargs != null)
            {
                // Arrays.equals compares element by element, so every argument must be equal and
                // in the same order.
                if (superargs == null) // we'll use the first one
                    superargs = ifaceargs;
                else if (!Arrays.equals(superargs, ifaceargs))
                    return null; // can't solve typevars
            }
        }
        return superargs;
    }

    static char skipWhitespace(CharacterIterator iter)
    {
        return skipWhitespace(iter, iter.current());
    }

    /**
     * Returns the first character from ch onward that is not an ASCII space, leaving the iterator
     * on it. ch is expected to be the iterator's current character.
     */
    static char skipWhitespace(CharacterIterator iter, char ch)
    {
        while (true)
        {
            if (!CType.isAsciiSpace(ch))
                return ch;
            ch = iter.next();
        }
    }

    // Read-only map backed by parallel key and value arrays
    @SuppressWarnings("serial")
    private static final class TypeMap<T> extends AbstractMap<TypeVariable<?>, T>
    {
        /**
         * Stored as given, not copied; keys[i] maps to values[i].
         */
        private final TypeVariable<?>[] m_keys;
        private final T[] m_values;

        TypeMap(TypeVariable<?>[] keys, T[] values)
        {
            assert (keys.length == values.length);
            m_keys = keys;
            m_values = values;
        }

        @Override
        public int size()
        {
            return m_keys.length;
        }

        @Override
        @SuppressWarnings("element-type-mismatch")
        public T get(Object key)
        {
            // Linear scan suits the few type parameters of a class. An unknown key yields null,
            // which callers treat as an unresolved variable.
            TypeVariable<?>[] keys = m_keys;
            for (int i = 0, n = keys.length; i < n; i++)
            {
                if (keys[i].equals(key))
                    return m_values[i];
            }

            return null;
        }

        @Override
        public Set<Map.Entry<TypeVariable<?>, T>> entrySet()
        {
            // Entries are immutable and the set has no remove, so the map cannot be modified
            // through it.
            return new AbstractSet<>()
            {
                @Override
                public Iterator<Map.Entry<TypeVariable<?>, T>> iterator()
                {
                    return new Iterator<>()
                    {
                        private int m_idx;

                        @Override
                        public boolean hasNext()
                        {
                            // size() here is the enclosing set's, which equals the number of keys.
                            return (m_idx < size());
                        }

                        @Override
                        public Map.Entry<TypeVariable<?>, T> next()
                        {
                            if (!hasNext())
                                throw new NoSuchElementException();

                            int idx = m_idx++;
                            return new SimpleImmutableEntry<TypeVariable<?>, T>(
                                m_keys[idx], m_values[idx]);
                        }
                    };
                }

                @Override
                public int size()
                {
                    return m_keys.length;
                }
            };
        }
    }
}
