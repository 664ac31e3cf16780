package egr.eaisvr;

import egr.eai.basket.export.GeneratedImageAttributes;
import egr.eai.exceptions.ArgumentException;
import egr.epr.Checksum;
import egr.epr.MDChecksum;
import egr.generic.FileFormatException;
import egr.generic.Immutable;
import egr.generic.ImmutableSet;
import egr.generic.SortedArrayMap;
import egr.generic.Util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Cache importer specialized to cache an image file together with the associated
 * metadata fields which specify how the image file was generated.
 * <p>
 * The content file's digest and the metadata fields are hashed to obtain the
 * import URI ("assigned by content").
 * <p>
 * The camera setup described by the attributes must be compatible with EAIWS.
 * Otherwise the import attempt will be aborted with an error.
 * <p>
 * This cache importer supports the following metadata fields:
 * <ul>
 * <li>'suffix': file suffix (such as ".png")</li>
 * <li>'catId','progId','manuId','seriesId','artNo','varCode': package/catalog id</li>
 * <li>'geoBounds': geometry bounds</li>
 * <li>'width', 'height', 'margin', 'crop': output image size and margin</li>
 * <li>'hierImgGen', 'format': image generator attributes</li>
 * <li>'refPtState', 'viewPtState' and further camera attributes.</li>
 * </ul>
 */
final class GeneratedImageCacheImporter extends CacheImporter
{

    /**
     * Set of attribute names which this cache importer supports.
     */
    private static final ImmutableSet<String>
      SUPPORTED_ATTRS = Immutable.asSet(new String[]{
            "suffix",
            "catId", "progId", "manuId", "seriesId", "artNo", "varCode", "geoBounds",
            // Common image generator attributes.
            "width", "height", "margin", "crop", "hierImgGen", "format",
            // Camera attributes.
            "refPtState", "viewPtState", "refPoint", "viewPoint", "alpha", "beta", "beta0", "radius",
            "zoom", "projMode", "scale", "reMode", "reFlags", "bgColor", "ambLight", "outlColor",
            "outlWidth",
        });

    /**
     * Constructor: set up a cache importer for the specified file and attributes.
     *
     * @param session session context.
     * @param import_ the file to import.
     * @param attrs metadata attributes.
     */
    GeneratedImageCacheImporter(Session session, Path import_, Map<String, String> attrs)
    {
        // The map type sets the order in which getImportURI hashes the attributes. The same
        // attributes must iterate in the same order to produce the same URI.
        super(session, import_, attrs, SortedArrayMap::new);
    }

    @Override
    void processFile()
      throws IOException, ArgumentException
    {
        // Process the input file as usual.
        super.processFile();
        // The file must be an image, so check the file format.
        String format;
        // Only JPEG and PNG are accepted; any other content aborts the import.
        switch (getImageFormat())
        {
            case JPEG:
                format = "JPG";
                break;
            case PNG:
                format = "PNG";
                break;
            default:
                throw new FileFormatException("file is not a (supported) image file");
        }
        // Inject the correct image format name.
        setAttribute("format", format);
    }

    @Override
    void processAttributes()
      throws IOException, ArgumentException
    {
        // Process attributes as usual.
        super.processAttributes();
        // Make sure the camera setup is compatible with remote processing.
        // At the same time, reject invalid combinations of attributes for
        // an image to be cached.
        try
        {
            // Each decoding error is turned into an exception, so decoding stops at the first
            // invalid attribute. error() therefore never returns.
            GeneratedImageAttributes decoder = new GeneratedImageAttributes()
            {
                /** @see egr.eai.basket.export.GeneratedImageAttributes#error(java.lang.String, java.lang.Object...) */
                @Override
                protected boolean error(String format, Object... args)
                {
                    // Convert the specified message to an AttributeException.
                    if (args.length != 0)
                    {
                        try
                        {
                            // Formatting happens only when arguments are given, so a '%' in a
                            // plain message is not treated as a format specifier. Locale.ROOT
                            // keeps the text independent of the default locale.
                            format = String.format(Locale.ROOT, format, args);
                        }
                        catch (IllegalFormatException ex)
                        {
                            // Keep the unformatted message.
                        }
                    }
                    throw new AttributeException(format);
                }
            };
            decoder.decodeAttributes(getAttributes());
            // Even fully valid attributes are rejected when they describe no usable camera setup.
            if (!decoder.isCameraSetupAvailable())
                throw new ArgumentException("attributes", "camera setup not compatible with EAIWS");
        }
        catch (AttributeException ex)
        {
            // Convert to expected exception type.
            throw new ArgumentException("attributes", ex.getMessage());
        }
    }

    @Override
    protected Set<String> getSupportedAttributes()
    {
        return SUPPORTED_ATTRS;
    }

    @Override
    protected URI getImportURI()
    {
        // The URI is computed as an MD5 hash over the content cache
        // file's digest and the list of the input attributes.
        Checksum md = new MDChecksum(Util.gNewMD5MessageDigest());
        // Add the content file's hash value.
        getDigest().updateChecksum(md);
        // Add the attributes hash part, in map order.
        Map<String, String> attrs = getAttributes();
        // The attribute count is hashed before the key/value pairs.
        md.update(attrs.size());
        attrs.forEach((key, value) ->
        {
            md.updateUTF8(key);
            md.updateUTF8(value);
        });
        // Produce a 'gen:' scheme URI from the accumulated hash code.
        try
        {
            // Content digest and attributes together form the name, so identical images created
            // with different attributes get different URIs.
            return new URI("gen", Util.gUUIDfromName(md).toString(), null);
        }
        catch (URISyntaxException ex)
        {
            // The scheme and the UUID text are fixed in form, so a syntax error is not expected
            // here.
            throw new AssertionError(ex);
        }
    }

    /**
     * Unchecked exception used to abort attribute decoding upon an invalid
     * attribute.
     */
    private static class AttributeException extends RuntimeException
    {
        /**
         * Constructor.
         *
         * @param message message.
         */
        AttributeException(String message)
        {
            super(message);
        }
    }

}
