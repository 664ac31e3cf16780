/*
 * Maps a Java enum class to a GDC datatype whose values are written and read with the encoder's
 * and decoder's enum operations. newInstance takes the module and type name from the GDCType
 * annotation, or else from the package name and the class's simple name, checks them, and builds
 * the enum's value map before the type is created. The qualified name joins the module and the
 * name with a dot. The type refers to no other types, so resolving referenced types does nothing.
 */
package egr.generic.gdr.convert;

import egr.generic.gdr.EnumValueMap;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.convert.annotation.GDCType;
import egr.generic.gidl.EnumTypeDefinition;
import egr.generic.gidl.EnumValue;

import java.util.List;

final class EnumType<E extends Enum<E>> extends ConstructedType<E> implements EnumTypeDefinition
{
    private final Class<E> m_enumClass;
    private final String m_module;
    private final String m_name;
    private final EnumValueMap<E> m_values;

    // Constructor
    //=========================================================================
    private EnumType(EnumTypeInfo<E> typeInfo, Class<E> enumClass, String module, String name, EnumValueMap<E> values)
    {
        super(typeInfo);

        m_enumClass = enumClass;
        m_module = module;
        m_name = name;
        m_values = values;
    }

    // Base class methods
    //=========================================================================
    @Override
    public E cast(Object obj)
    {
        // Class.cast lets null through and throws ClassCastException for an object that is not a
        // constant of this enum.
        return m_enumClass.cast(obj);
    }

    @Override
    public void encode(GDREncoder encoder, E object) throws GDREncodingException
    {
        encoder.encodeEnum(object);
    }

    @Override
    public E decode(GDRDecoder decoder) throws GDRDecodingException
    {
        return decoder.decodeEnum(m_enumClass);
    }

    // EnumTypeDefinition methods
    //=========================================================================
    @Override
    public String getQName()
    {
        // For module "a.b" and name "Color" this gives "a.b.Color".
        return m_module + "." + m_name;
    }

    @Override
    public String getModuleName()
    {
        return m_module;
    }

    @Override
    public String getSimpleName()
    {
        return m_name;
    }

    @Override
    public List<EnumValue> getEnumValues()
    {
        return m_values.getValues(EnumValue::new);
    }

    // Implementation
    //=========================================================================
    @Override
    void resolveReferencedTypes(GDCContext.Builder builder)
    {
    }

    static <E extends Enum<E>> EnumType<E> newInstance(EnumTypeInfo<E> typeInfo) throws GDCException
    {
        Class<E> clazz = typeInfo.getRawType();

        // An empty string means "not given", whether the annotation is missing or its attribute
        // was left empty.
        String module = "", name = "";
        GDCType ann = clazz.getAnnotation(GDCType.class);
        if(ann != null)
        {
            module = ann.module();
            name = ann.name();
        }

        if(module.isEmpty())
        {
            Package pkg = clazz.getPackage();
            // With no package, there is nothing to use as the module, so an explicit module name
            // is required.
            if(pkg == null)
            {
                throw new GDCException("GDC type in default package requires explicit module name");
            }
            module = pkg.getName();
        }

        if(name.isEmpty())
        {
            name = clazz.getSimpleName();
        }

        Util.checkModuleName(module);
        Util.checkTypeName(name);

        EnumValueMap<E> values;
        try
        {
            // Invalid enum values are reported through IllegalArgumentException, which is rethrown
            // as a GDCException that names the type.
            values = EnumValueMap.get(clazz);
        }
        catch(IllegalArgumentException ex)
        {
            throw new GDCException("%s.%s has invalid value(s): %s", module, name, ex.getMessage());
        }
        return new EnumType<E>(typeInfo, clazz, module, name, values);
    }
}
