/*
 * Writes Tuple values as bracketed, comma-separated lists, with one cached format instance for
 * each tuple class. Parsing always throws UnsupportedOperationException, so this format is
 * output-only.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.generic.Tuple;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unchecked")
final class TupleFormat<TupleType extends Tuple> extends CobraFormat<TupleType>
{

    /**
     * Shared by all threads; keyed by the concrete tuple class.
     */
    private static final ConcurrentHashMap<Class<?>, TupleFormat<?>> s_instances = new ConcurrentHashMap<>();

    static <TupleType extends Tuple> TupleFormat<TupleType> getInstance(Class<TupleType> cls)
    {
        // computeIfAbsent creates at most one instance per class even under concurrent calls,
        // which is what makes the unchecked cast consistent with the key.
        return (TupleFormat<TupleType>) s_instances.computeIfAbsent(cls, k -> {
            assert k == cls;
            return new TupleFormat<>(cls);
        });
    }

    private TupleFormat(Class<TupleType> cls)
    {
        super(cls);
    }

    @Override
    protected TupleType doParse(IOFMLParseContext ctx) throws ParseException
    {
        throw new UnsupportedOperationException("tuples can not be parsed");
    }

    @Override
    protected void doFormat(Charset charset, TupleType value, StringBuilder dst)
    {
        if (formatNULL(value, dst))
        {
            return;
        }

        dst.append('[');

        int nComponents = value.size();

        // Each component goes through the general format. For example, a two-component tuple
        // prints as "[a, b]", and a zero-size tuple prints as "[]".
        for (int i = 0; i < nComponents; i++)
        {
            if (i != 0)
            {
                dst.append(", ");
            }
            format(charset, value.get(i), dst);
        }

        dst.append(']');
    }

}
