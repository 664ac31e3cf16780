/*
 * Parses and formats enum constants as symbols. Parsing reads a symbol and looks for a constant
 * with exactly that name. Formatting writes '@' followed by the constant name. There is one shared
 * instance per enum class, created on first request and reused after that.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.concurrent.ConcurrentHashMap;

final class DefaultEnumFormat<EnumType extends Enum<EnumType>> extends CobraFormat<EnumType>
{
    /**
     * Maps each enum class to its format, and is shared across threads. Sixteen-entry-per-slot
     * sizing aside, the initial capacity of 32 is only a starting size.
     */
    private static final ConcurrentHashMap<Class<?>, DefaultEnumFormat<?>> 
        s_instances = new ConcurrentHashMap<>(32);
    
    static <EnumType extends Enum<EnumType>> DefaultEnumFormat<EnumType> getInstance(Class<EnumType> type)
    {
        // computeIfAbsent creates the instance at most once per key, so two calls with the same
        // class return the same object; the cast is unchecked because the map's value type is
        // wildcarded.
        return (DefaultEnumFormat<EnumType>) s_instances.computeIfAbsent(type, 
            (t) ->
                {
                    assert(t == type);
                    return new DefaultEnumFormat<>(type);
                });
    }
    
    private DefaultEnumFormat(Class<EnumType> type)
    {
        super(type);
    }
    
    @Override
    protected EnumType doParse(IOFMLParseContext context) throws ParseException
    {
        Symbol symbol = SymbolFormat.parse(context);
        if (symbol == null) {
            return null;
        }
        String symbolName = symbol.toString();
        
        // The scan is linear and the match is exact and case-sensitive: symbol FOO matches
        // constant FOO but not Foo, and no match raises a ParseException naming the enum class.
        for (EnumType constant : getType().getEnumConstants()) {
            if (constant.name().equals(symbolName)) {
                return constant;
            }
        }
        
        throw newParseException(context, "%s doesn't declare a matching enum constant for '%s'",
            getType().getName(), symbolName);
    }
    
    @Override
    protected void doFormat(Charset charset, EnumType value, StringBuilder dest)
    {
        if (formatNULL(value, dest)) {
            return;
        }
        // '@' marks the name as a symbol, so a constant RED is written as "@RED".
        dest.append('@').append(value.name());
    }
}
