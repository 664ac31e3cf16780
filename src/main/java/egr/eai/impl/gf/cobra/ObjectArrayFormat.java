/*
 * Reads and writes arrays of any element class. One format instance is cached per element class.
 * Parsing reads a typed sequence and copies it into an array of the real element type. Formatting
 * writes the elements between square brackets, separated by commas.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.concurrent.ConcurrentHashMap;

final class ObjectArrayFormat<ElemType> extends CobraFormat<ElemType[]>
{
    /**
     * Element class passed to parseSequence, so each element is parsed as this type.
     */
    private final Class<ElemType> m_elemType;
    /**
     * A zero-length array of the element type, used as the toArray template so the result has that
     * runtime type (for example String[]) rather than Object[].
     */
    private final ElemType[] m_emptyArray;
    
    private static final ConcurrentHashMap<Class<?>, ObjectArrayFormat<?>>
        s_instances = new ConcurrentHashMap<>();
    
    static <ET> ObjectArrayFormat<ET> getInstance(Class<ET> elemType)
    {
        // The format is created at most once per element class; later calls reuse the cached
        // instance.
        return (ObjectArrayFormat<ET>) s_instances.computeIfAbsent(elemType, 
            (type) ->
                {
                    assert(elemType == type);
                    
                    // Array.newInstance produces a typed empty array, and its class (for example
                    // String[].class) becomes the type this format handles.
                    ET[] emptyArray = (ET[]) Array.newInstance(elemType, 0);
                    Class<ET[]> arrayType = (Class<ET[]>) emptyArray.getClass();
                    return new ObjectArrayFormat<>(arrayType, elemType, emptyArray);
                });
    }
    
    private ObjectArrayFormat(Class<ElemType[]> arrayType, 
                              Class<ElemType> elemType, 
                              ElemType[] emptyArray)
    {
        super(arrayType);
        m_elemType = elemType;
        m_emptyArray = emptyArray;
    }
    
    @Override
    protected ElemType[] doParse(IOFMLParseContext context) throws ParseException
    {
        if (consumeNULL(context)) {
            return null;
        }
        
        // The sequence is parsed as non-root; toArray with an empty template allocates a new array
        // sized to the list.
        return parseSequence(m_elemType, context, false).toArray(m_emptyArray);
    }
    
    @Override
    protected void doFormat(Charset charset, ElemType[] value, StringBuilder dest)
    {
        if (formatNULL(value, dest)) {
            return;
        }
        // Unlike ListFormat, no '@' prefix is written: two elements appear as "[a, b]".
        dest.append('[');
        for (int i = 0; i < value.length; ++i) {
            if (i != 0) {
                dest.append(", ");
            }
            format(charset, value[i], dest);
        }
        dest.append(']');
    }
}
