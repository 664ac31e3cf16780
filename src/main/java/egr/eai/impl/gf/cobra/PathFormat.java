/*
 * Reads and writes file system paths, using '/' as the separator in the text form. Parsing reads a
 * string, swaps each '/' for the default file system's separator and builds a Path. Formatting
 * converts in the other direction using the path's own file system. Callback results use the same
 * plain text, without string quoting.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.ParseException;

public final class PathFormat extends CobraFormat<Path>
{
    public static final PathFormat INSTANCE = new PathFormat();

    private PathFormat()
    {
        super(Path.class);
    }

    public static Path parse(IOFMLParseContext context) throws ParseException
    {
        if (consumeNULL(context)) {
            return null;
        }

        String string = parseString(context);
        // Parsed paths always belong to the default file system, whatever file system the written
        // path came from.
        FileSystem fs = FileSystems.getDefault();
        String fileSeparator = fs.getSeparator();
        // A one-character separator uses char replacement, and a longer one uses string
        // replacement; with '\' as separator, "a/b" becomes "a\b".
        if (fileSeparator.length() == 1) {
            string = string.replace('/', fileSeparator.charAt(0));
        }
        else {
            string = string.replace("/", fileSeparator);
        }
        Path p = null;
        try
        {
            p = fs.getPath(string);
        }
        catch (InvalidPathException e) {
            // A path the file system rejects becomes a ParseException at the context's current
            // index, which lies after the string just read.
            throw new ParseException("invalid path: " + string, context.getIndex());
        }
        return p;
    }

    public static void format(Charset charset, Path value, StringBuilder dest)
    {
        if (formatNULL(value, dest)) {
            return;
        }

        String pathName = pathToString(value);
        // The '/'-normalised text is encoded with the given charset and written as a C-style
        // string.
        Strings.gConvertToCString(pathName.getBytes(charset), dest);
    }

    @Override
    protected Path doParse(IOFMLParseContext context) throws ParseException
    {
        return parse(context);
    }

    @Override
    protected void doFormat(Charset charset, Path value, StringBuilder dest)
    {
        format(charset, value, dest);
    }

    @Override
    protected String doFormatSimpleCallbackResult(Charset charset, Path path)
    {
        // A null path becomes the bare text "NULL", and other paths become unquoted '/'-separated
        // text.
        if (path == null) {
            return "NULL";
        }

        return pathToString(path);
    }

    /**
     * Uses the separator of the path's own file system, so "a\b" from a '\' file system becomes
     * "a/b".
     */
    private static String pathToString(Path path)
    {
        String pathString = path.toString();
        String fileSeparator = path.getFileSystem().getSeparator();
        if (fileSeparator.length() == 1) {
            return pathString.replace(fileSeparator.charAt(0), '/');
        }
        else {
            return pathString.replace(fileSeparator, "/");
        }
    }
}
