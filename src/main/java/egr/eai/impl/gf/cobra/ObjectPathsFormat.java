/*
 * Reads one or more object paths into an ObjectPaths value. An input that opens a sequence is read
 * as a list of paths. Any other input is read as a single path. Formatting is not provided.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.ObjectPaths;
import egr.generic.Immutable;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;

public final class ObjectPathsFormat extends CobraFormat<ObjectPaths>
{
    public static final ObjectPathsFormat INSTANCE = new ObjectPathsFormat();
    
    private ObjectPathsFormat()
    {
        super(ObjectPaths.class);
    }
    
    public static ObjectPaths parse(IOFMLParseContext context) throws ParseException
    {
        List<ObjectPath> paths;
        // The first non-space character picks the form: '@' or '[' opens a sequence, and anything
        // else is treated as a single path.
        switch (skipSpace(context)) {
            case '@':   // sequence of object paths
            case '[':
                paths = parseSequence(ObjectPath.class, context, false);
                break;
            
            default:    // single object path
                // The single-path parser handles the null marker, and a null path makes the whole
                // result null.
                ObjectPath path = ObjectPathFormat.INSTANCE.doParse(context);
                if (path == null) {
                    return null;
                }
                // A single path is wrapped in a one-element list, so ObjectPaths is built the same
                // way in both cases.
                paths = Immutable.singletonList(path);
                break;
        }
        return new ObjectPaths(paths);
    }
    
    @Override
    protected ObjectPaths doParse(IOFMLParseContext context) throws ParseException
    {
        return parse(context);
    }
    
    @Override
    protected void doFormat(Charset charset, ObjectPaths value, StringBuilder dest)
    {
        // Any formatting request throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
}
