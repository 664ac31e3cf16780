/*
 * Parses delimited sequences into immutable lists and writes lists back as "@[...]" or "@(...)".
 * The opening delimiter decides which closing character must end the sequence. Elements are
 * gathered in a growing array that is wrapped at the end. An untyped variant accepts any element
 * type, and a typed variant parses each element against a given class.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.generic.Immutable;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

public final class ListFormat extends CobraFormat<List<?>>
{
    @SuppressWarnings({"unchecked","rawtypes"})
    public static final ListFormat INSTANCE = new ListFormat();
    
    private ListFormat()
    {
        super((Class<List<?>>) (Class) List.class);
    }
    
    public static List<?> parse(IOFMLParseContext context) throws ParseException
    {
        if (consumeNULL(context)) {
            return null;
        }
        
        // The returned character is the closer that matches the opener just read; the same value
        // is required at the end.
        final char endOfSequenceCode = parseBeginOfSequence(context);
        // An empty sequence returns the shared empty list without allocating the buffer.
        if (tryParseEndOfSequence(context, endOfSequenceCode)) {
            return Immutable.emptyList();
        }
        
        // The buffer starts at 8 slots and doubles when full (8, 16, 32, ...), since objectCount
        // << 1 is twice the current length at that point.
        Object[] objects = new Object[8];
        for (int objectCount = 0; ; ++objectCount) {
            if (objects.length == objectCount) {
                objects = Arrays.copyOf(objects, 
                    objectCount << 1);
            }
            
            objects[objectCount] = CobraFormat.parse(context, false);
            // When no separator follows, the element just stored is the last one, so the length is
            // objectCount + 1; for three elements the loop stops at objectCount 2 and wraps 3.
            if (!trySkipToNextSequenceElement(context)) {
                parseEndOfSequence(context, endOfSequenceCode);
                return Immutable.wrap(objects, objectCount + 1);
            }
        }
    }
    
    /**
     * Works like the untyped parse, but each element is parsed as expectedType.
     */
    public static <T> List<T> parse(Class<T> expectedType, IOFMLParseContext context) 
      throws ParseException
    {
        if (consumeNULL(context)) {
            return null;
        }
        
        final char endOfSequenceCode = parseBeginOfSequence(context);
        if (tryParseEndOfSequence(context, endOfSequenceCode)) {
            return Immutable.emptyList();
        }
        
        Object[] objects = new Object[8];
        for (int objectCount = 0; ; ++objectCount) {
            if (objects.length == objectCount) {
                objects = Arrays.copyOf(objects, 
                    objectCount << 1);
            }
            
            objects[objectCount] = CobraFormat.parse(
                expectedType, context, false);
            
            if (!trySkipToNextSequenceElement(context)) {
                parseEndOfSequence(context, endOfSequenceCode);
                
                @SuppressWarnings("unchecked")
                T[] result = (T[]) objects;
                
                return Immutable.wrap(result, objectCount + 1);
            }
        }
    }
    
    public static void format(Charset charset, List<?> value, StringBuilder dest)
    {
        if (formatNULL(value, dest)) {
            return;
        }
        assert(value != null);
        
        int endOfSequenceCode;
        // RandomAccess lists such as ArrayList are written as "@[a, b]", and other lists such as
        // LinkedList as "@(a, b)".
        if (value instanceof RandomAccess) {
            dest.append("@[");
            endOfSequenceCode = ']';
        }
        else {
            dest.append("@(");
            endOfSequenceCode = ')';
        }
        
        Iterator<?> it = value.iterator();
        if (it.hasNext()) {
            // An element has static type Object, so this call resolves to a format overload that
            // accepts any Object rather than this List one; elements are separated by ", ".
            format(charset, it.next(), dest);
            while (it.hasNext()) {
                dest.append(", ");
                format(charset, it.next(), dest);
            }
        }
        dest.append((char) endOfSequenceCode);
    }
    
    @Override
    protected List<?> doParse(IOFMLParseContext context) throws ParseException
    {
        return parse(context);
    }
    
    @Override
    protected void doFormat(Charset charset, List<?> value, StringBuilder dest)
    {
        format(charset, value, dest);
    }
}
