/*
 * Parses dotted object paths such as "a.b_1" and writes them back as local paths. A non-empty
 * context id from the parse context is added in front of the path, followed by ':'. Each segment
 * starts with an ASCII letter or '_' and continues with letters, digits or '_'. Parsing stops at
 * the first character that does not belong to the path, without consuming it.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.ObjectPath;
import egr.generic.CType;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class ObjectPathFormat extends CobraFormat<ObjectPath>
{
    public static final ObjectPathFormat INSTANCE = new ObjectPathFormat();
    
    private ObjectPathFormat()
    {
        super(ObjectPath.class);
    }
    
    public static ObjectPath parse(IOFMLParseContext context) throws ParseException
    {
        if (consumeNULL(context)) {
            return null;
        }
        
        StringBuilder sb = new StringBuilder(32);
        {
            // With context id "ctx", the input "a.b" becomes "ctx:a.b"; an empty id adds nothing.
            final String contextId = context.getContextId();
            if (!contextId.isEmpty()) {
                sb.append(contextId).append(':');
            }
        }
        
        char c = context.current();
        do {
            // A segment must begin with a letter or '_', so input such as "1a" or "a." followed by
            // a space throws here.
            if (!CType.isAsciiAlpha(c) && c != '_') {
                throw newParseException(context, "ASCII letter or '_' expected");
            }
            sb.append(c);
            while (CType.isAsciiAlNum(c = context.next()) || c == '_') {
                sb.append(c);
            }
            // Any character other than '.' ends the path and is left unread: "a1.b_2 x" reads
            // "a1.b_2" and stops at the space.
            if (c != '.') {
                break;
            }
            sb.append(c);
            c = context.next();
        }
        while (true);
        
        return new ObjectPath(sb.toString());
    }
    
    public static void format(Charset charset, ObjectPath value, StringBuilder dest)
    {
        if (formatNULL(value, dest)) {
            return;
        }
        // The local path form is written, not the text built during parsing.
        dest.append(value.toLocalPath());
    }
    
    @Override
    protected ObjectPath doParse(IOFMLParseContext context) throws ParseException
    {
        return parse(context);
    }
    
    @Override
    protected void doFormat(Charset charset, ObjectPath value, StringBuilder dest)
    {
        format(charset, value, dest);
    }
}
