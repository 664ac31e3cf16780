/*
 * Reads and writes Matrix4 values, handling the null marker here and delegating the matrix text
 * itself to Matrix4's own parse and format methods.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.eai.types.Matrix4;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class Matrix4Format extends CobraFormat<Matrix4>
{
    public static final Matrix4Format INSTANCE = new Matrix4Format();
    
    private Matrix4Format()
    {
        super(Matrix4.class);
    }
    
    public static Matrix4 parse(IOFMLParseContext context) throws ParseException
    {
        if (consumeNULL(context)) {
            return null;
        }
        
        // Only non-null input reaches Matrix4.parse, which reads the matrix from the current
        // context position.
        return Matrix4.parse(context);
    }
    
    public static void format(Charset charset, Matrix4 value, StringBuilder dest)
    {
        if (formatNULL(value, dest)) {
            return;
        }
        
        // The matrix writes its own text straight into dest.
        value.format(dest);
    }
    
    @Override
    protected Matrix4 doParse(IOFMLParseContext context) throws ParseException
    {
        return parse(context);
    }
    
    @Override
    protected void doFormat(Charset charset, Matrix4 value, StringBuilder dest)
    {
        format(charset, value, dest);
    }
}
