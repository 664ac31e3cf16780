/*
 * Reads and writes ORI values as string literals. After parsing, an absolute OFML-scheme ORI whose
 * package id is partial has that id completed through the parse context. If resolution fails, the
 * ORI is kept with its partial id. Formatting writes the ORI text as a C-style string encoded in
 * the given charset.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.util.ORI;
import egr.eai.util.PackageId;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class ORIFormat extends CobraFormat<ORI>
{
    public static final ORIFormat INSTANCE = new ORIFormat();
    
    private ORIFormat()
    {
        super(ORI.class);
    }
    
    public static ORI parse(IOFMLParseContext context) throws ParseException
    {
        // The ORI is read as a string literal; a null result from StringFormat means the value was
        // null.
        String string = StringFormat.parse(context);
        if (string == null) {
            return null;
        }
        
        ORI result = ORI.parse(string);
        // Only absolute ORIs in the OFML scheme are resolved; relative ORIs and other schemes are
        // returned as parsed.
        if (result.getScheme() == ORI.Scheme.OFML && !result.isRelative()) {
            PackageId resulting = result.getPackageId();
            if (resulting.isPartial()) {
                try {
                    resulting = context.resolvePartialPackageId(resulting);
                }
                catch (PackageNotFoundException e) {
                    return result; // Return the ORI with the partial PackageId as is.
                }
                // The ORI is rebuilt with the resolved package id and the same local name.
                result = ORI.newOfmlORI(resulting, result.getLocalName());
            }
        }
        return result;
    }
    
    public static void format(Charset charset, ORI value, StringBuilder dest)
    {
        if (formatNULL(value, dest)) {
            return;
        }
        
        // The text is encoded with the given charset before conversion, so the output bytes depend
        // on that charset.
        Strings.gConvertToCString(value.toString().getBytes(charset), dest);
    }
    
    @Override
    protected ORI doParse(IOFMLParseContext context) throws ParseException
    {
        return parse(context);
    }
    
    @Override
    protected void doFormat(Charset charset, ORI value, StringBuilder dest)
    {
        format(charset, value, dest);
    }
}
