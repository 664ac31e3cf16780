/*
 * Reads package ids, either from their own syntax or from a string literal. Both parse methods
 * accept any version detail. Both then try to complete a partial id through the parse context and
 * keep the id as parsed if no package is found. Formatting writes only the manufacturer and
 * program.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.util.PackageId;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class PackageIdFormat extends CobraFormat<PackageId>
{
    public static final PackageIdFormat INSTANCE = new PackageIdFormat();
    
    private PackageIdFormat()
    {
        super(PackageId.class);
    }
    
    public static PackageId parse(IOFMLParseContext context) throws ParseException
    {
        if (consumeNULL(context)) {
            return null;
        }
        
        // VersionDetail.Any lets the id carry any level of version detail.
        PackageId packageId = PackageId.parse(context, PackageId.VersionDetail.Any);
        try {
            // If no package matches, the exception is swallowed and the id is returned exactly as
            // parsed.
            packageId = context.resolvePartialPackageId(packageId);
        }
        catch (PackageNotFoundException ignored) {
        }
        
        return packageId;
    }
    
    /**
     * Alternative to parse() that reads the package ID from a string literal.
     */
    public static PackageId parsePackageId(IOFMLParseContext context) throws ParseException
    {
        if (consumeNULL(context)) {
            return null;
        }
        
        // The id is taken from a quoted string rather than read directly from the context.
        String string = parseString(context);
        PackageId packageId = PackageId.parse(string, PackageId.VersionDetail.Any);
        try {
            packageId = context.resolvePartialPackageId(packageId);
        }
        catch (PackageNotFoundException ignored) {
        }
        
        return packageId;
    }
    
    public static void format(Charset charset, PackageId value, StringBuilder dest)
    {
        if (formatNULL(value, dest)) {
            return;
        }
        
        // Manufacturer "m" and program "p" give "@m_p"; nothing else from the id is written.
        dest.append('@').append(value.getManufacturer()).append('_').append(value.getProgram());
    }
    
    @Override
    protected PackageId doParse(IOFMLParseContext context) throws ParseException
    {
        return parse(context);
    }
    
    @Override
    protected void doFormat(Charset charset, PackageId value, StringBuilder dest)
    {
        format(charset, value, dest);
    }
}
