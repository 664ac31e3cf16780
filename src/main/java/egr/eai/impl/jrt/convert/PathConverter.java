/*
 * Passes java.nio.file.Path values through unchanged in both directions. Decoding any other type
 * fails with ClassCastException, and null stays null.
 */
package egr.eai.impl.jrt.convert;

import egr.eai.jrt.IJRTContext;

import java.nio.file.Path;

/**
 * Converts between OFML <code>Path</code> and Java <code>Path</code>.
 */
final class PathConverter extends JRTConverter<Path>
{
    static final PathConverter INSTANCE = new PathConverter();


    private PathConverter()
    {
        super(Path.class);
    }


    /*
     * JRTConverter
     */

    @Override
    public Object encode(IJRTContext context, Path value)
    {
        return value;
    }


    @Override
    public Path decode(IJRTContext context, Object ofmlValue) throws ClassCastException
    {
        return (Path)ofmlValue;
    }
}
