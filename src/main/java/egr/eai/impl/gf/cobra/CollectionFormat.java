/*
 * Reads and writes collections as Cobra sequences of the form "@(a, b, ...)", handing each element
 * to the generic parse and format overloads that take any object.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Generic {@code Format} implementation for {@code Collection}s.
 *
 * <p>Supported {@code ObjType}s:
 * <ul>
 * <li>Any {@code Collection} sub-type.</li>
 * </ul>
 *
 */
public final class CollectionFormat extends CobraFormat<Collection<?>> {
    public static final CollectionFormat INSTANCE = new CollectionFormat();

    @SuppressWarnings("unchecked")
    private CollectionFormat() {
        // Collection.class is a raw Class<Collection>, so it is cast raw to fit the parameterized
        // type Collection<?>.
        super((Class)Collection.class);
    }

    /**
     * Parsing yields a List whatever Collection subtype was asked for: null for NULL, a shared
     * empty list for an empty sequence, and otherwise an unmodifiable list of the elements in
     * order.
     */
    static Collection<?> parse(IOFMLParseContext ctx) throws ParseException {
        if (consumeNULL(ctx)) {
            return null;
        }
        char sep = parseBeginOfSequence(ctx);
        if (tryParseEndOfSequence(ctx, sep)) {
            return Collections.emptyList();
        }
        ArrayList<Object> collection = new ArrayList<>();
        do {
            collection.add(parse(ctx, false));
        } while (trySkipToNextSequenceElement(ctx));
        parseEndOfSequence(ctx, sep);
        return Collections.unmodifiableList(collection);
    }

    public static void format(Charset encoding, Collection<?> obj, StringBuilder sb) {
        if (formatNULL(obj, sb)) {
            return;
        }
        // Elements are separated by ", ", so two elements give "@(x, y)" and an empty collection
        // gives "@()".
        sb.append("@(");
        Iterator<?> it = obj.iterator();
        if (it.hasNext()) {
            // it.next() is typed Object, so the Object overload of format writes each element, not
            // this method.
            format(encoding, it.next(), sb);
            while (it.hasNext()) {
                sb.append(", ");
                format(encoding, it.next(), sb);
            }
        }
        sb.append(')');
    }

    @Override
    protected Collection<?> doParse(IOFMLParseContext ctx) throws ParseException {
        return parse(ctx);
    }

    @Override
    protected void doFormat(Charset encoding, Collection<?> obj, StringBuilder sb) {
        format(encoding, obj, sb);
    }
}
