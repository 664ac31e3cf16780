/*
 * Holds a factory class with its constructor and create method, and binds each element to the
 * factory's public instance field of the same name. initialize must run once before getField;
 * until then the field map is null. initialize requires every element to have a matching field
 * that is not final and whose TypeInfo equals the element's. It ignores extra fields and static
 * fields, then makes the fields, the constructor and the create method accessible in a single
 * call.
 */
package egr.generic.gdr.convert;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class Factory<T>
{
    private final Class<T> m_objType; // never modify
    private final Class<?> m_factoryClass; // never modify
    private final Constructor<?> m_factoryCtor; // never modify
    private final Method m_createMethod; // never modify
    /**
     * Stays null until initialize succeeds, so getField throws NullPointerException if called
     * earlier.
     */
    private Map<Element<?>, Field> m_factoryFields; // set once in initialize()

    // Constructor
    //=========================================================================
    Factory(
            Class<T> objType,
            Class<?> factoryClass,
            Constructor<?> factoryCtor,
            Method createMethod)
    {
        m_objType = objType;
        m_factoryClass = factoryClass;
        m_factoryCtor = factoryCtor;
        m_createMethod = createMethod;
    }

    // Implementation
    //=========================================================================
    Class<?> getFactoryClass()
    {
        return m_factoryClass;
    }

    Constructor<?> getConstructor()
    {
        return m_factoryCtor;
    }

    Method getCreateMethod()
    {
        return m_createMethod;
    }

    Field getField(Element<?> elem)
    {
        return m_factoryFields.get(elem);
    }

    void initialize(List<Element<?>> elements) throws GDCException
    {
        Class<?> factoryClass = m_factoryClass;
        // An identity map, matching Element's identity-based equals and hashCode.
        Map<Element<?>, Field> factoryFields = new IdentityHashMap<>(elements.size());
        Map<String, Element<?>> elemNames = new HashMap<>(elements.size());

        for(Element<?> elem : elements)
        {
            // If two elements share a name, the later one replaces the earlier here; the earlier
            // one then gets no field and the check below fails with "not found".
            elemNames.put(elem.name, elem);
        }

        // Class.getFields returns only public fields, inherited ones included, so non-public
        // fields never match.
        for(Field f : factoryClass.getFields())
        {
            if(f.isSynthetic()) // skip synthetic fields
            {
                continue;
            }

            // enum fields are always static and final, so only check for static
            assert(!f.isEnumConstant());
            if(Modifier.isStatic(f.getModifiers()))
            {
                continue;
            }

            String name = f.getName();
            Element<?> elem = elemNames.get(name);
            if(elem == null)
            {
                continue; // we do not care about extra fields in factory classes
            }

            TypeInfo<?> realType, expectedType = elem.typeInfo;
            try
            {
                realType = TypeInfo.get(f.getAnnotatedType());
            }
            catch(GDCException ex)
            {
                throw new GDCException(ex, "%s: GDC factory field '%s' has unsupported type",
                        factoryClass.getName(), name);
            }

            // Types are compared through TypeInfo.equals, so the field's declared type must
            // resolve to an equal TypeInfo, not just a compatible one.
            if(!realType.equals(expectedType))
            {
                throw new GDCException("%s: GDC factory field '%s' has wrong type (expected %s,got %s)",
                        factoryClass.getName(), name, expectedType, realType);
            }

            if(Modifier.isFinal(f.getModifiers()))
            {
                throw new GDCException("%s: GDC factory field '%s' is final", factoryClass.getName(), name);
            }

            Field previous = factoryFields.put(elem, f);
            assert(previous == null);
        }

        // Every element must be bound, so a missing field fails here rather than at decode time.
        for(Element<?> elem : elements)
        {
            if(!factoryFields.containsKey(elem))
            {
                throw new GDCException("%s: field '%s' not found in GDC factory", factoryClass.getName(), elem.name);
            }
        }
        assert(factoryFields.size() == elements.size());

        m_factoryFields = factoryFields;

        int count = factoryFields.size();
        // Two extra slots hold the constructor and the create method; with 3 fields the array has
        // length 5.
        AccessibleObject[] array = new AccessibleObject[count + 2];
        factoryFields.values().toArray(array);
        array[count++] = m_factoryCtor;
        array[count++] = m_createMethod;
        assert(count == array.length);

        AccessibleObject.setAccessible(array, true);
    }
}
