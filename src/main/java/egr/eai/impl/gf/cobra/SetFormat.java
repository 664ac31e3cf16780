/*
 * Reads and writes sets of arbitrary values in the Cobra text form. A parsed set comes back as
 * null for NULL, as the shared empty set for an empty sequence, and otherwise as an unmodifiable
 * HashSet, so duplicate elements collapse. Formatting writes "@(", then the elements separated by
 * ", " in the iteration order of the given set, then ")". The instance methods delegate to the
 * static ones, so both routes behave the same.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class SetFormat extends CobraFormat<Set<?>>
{

    public static final SetFormat INSTANCE = new SetFormat();

    private SetFormat()
    {
        // Set.class is typed as the raw Class<Set>, so it is cast through Class<?> before it can
        // become Class<Set<?>>.
        super((Class<Set<?>>) (Class<?>) Set.class);
    }

    static Set<?> parse(IOFMLParseContext ctx) throws ParseException
    {
        if(consumeNULL(ctx))
        {
            return null;
        }

        // The returned closing character is passed to every later end check, so the same closing
        // bracket that matches this opening is required.
        final char endOfSequence = parseBeginOfSequence(ctx);

        if(tryParseEndOfSequence(ctx, endOfSequence))
        {
            return Collections.emptySet();
        }

        final Set<Object> result = new HashSet<>();

        do
        {
            // Each element goes through the inherited general parse, so a set can hold values of
            // mixed types.
            result.add(parse(ctx, false));
        }
        while(trySkipToNextSequenceElement(ctx));

        parseEndOfSequence(ctx, endOfSequence);

        return Collections.unmodifiableSet(result);
    }

    public static void format(Charset charset, Set<?> value, StringBuilder dst)
    {
        if(formatNULL(value, dst))
        {
            return;
        }

        // For example, a set holding two elements prints as "@(x, y)", and an empty set prints as
        // "@()".
        dst.append("@(");

        Iterator<?> it = value.iterator();

        if(it.hasNext())
        {
            format(charset, it.next(), dst);

            while(it.hasNext())
            {
                dst.append(", ");
                format(charset, it.next(), dst);
            }
        }

        dst.append(')');
    }

    @Override
    protected Set<?> doParse(IOFMLParseContext ctx) throws ParseException
    {
        return parse(ctx);
    }

    @Override
    protected void doFormat(Charset charset, Set<?> value, StringBuilder dst)
    {
        format(charset, value, dst);
    }

}
