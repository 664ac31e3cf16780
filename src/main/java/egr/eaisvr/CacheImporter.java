/*
 * Imports a local file into the session's file cache, with subclasses supplying the supported
 * attribute names and the cache URI. The caller's attributes are first copied into a map from the
 * supplied factory. handleSuffix then normalizes the suffix. processFile sniffs the file header
 * for an image format while MD5-hashing the whole file, and checks the suffix against that format.
 * processAttributes drops unsupported attributes and fills in the image width and height. These
 * steps rely on being run in that order: processFile reads the suffix that handleSuffix stores,
 * and processAttributes reads the format that processFile detects. finishImport then stores the
 * file under getImportURI's cache id, unless it is already cached.
 */
package egr.eaisvr;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.ICacheImporter;
import egr.eai.fw.ILogger;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.fscache.FileCacheIOException;
import egr.eai.fw.fscache.FileCacheId;
import egr.eai.fw.fscache.ISessionFileCache;
import egr.eai.fw.fscache.StoreObjectFlag;
import egr.eai.fw.fscache.TransferMode;
import egr.eai.fw.image.ImageFormat;
import egr.eai.util.Logger;
import egr.generic.Digest;
import egr.generic.FileFormatException;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

abstract class CacheImporter implements ICacheImporter
{
    private final Session m_session;
    private final Path m_path;
    /**
     * A mutable copy owned by the importer; later edits never touch the caller's map.
     */
    private final Map</*k*/String,/*v*/String> m_attributes;
    private String m_suffix;
    private ImageFormat m_imgFmt;
    private Digest m_digest;


    /**
     * Rejects null keys and values before anything is copied. The session is checked only by an
     * assert.
     */
    protected CacheImporter(Session             session,
                            Path                path,
                            Map<String,String>  attributes,
                            Supplier<Map<String,String>> mapFactory)
    {
        assert session != null;
        if (path == null)
            throw new NullArgumentException("path");
        if (attributes == null)
            throw new NullArgumentException("attributes");
        attributes.forEach((k,v) ->
            {
                if (k == null)
                    throw new NullArgumentException("attribute.key");
                if (v == null)
                    throw new NullArgumentException("attribute.value");
            });
        m_session = session;
        m_path = path;
        // Copying into the factory's map lets the suffix, dimension and removal steps edit the
        // attributes freely.
        m_attributes = mapFactory.get();
        m_attributes.putAll(attributes);
    } // ctor


    /**
     * If lockObject returns true, the object is already cached and now locked, so the file is not
     * stored again. Otherwise the file is stored with the Lock flag and the current attributes.
     * Either way, the returned URI is the one from getImportURI.
     */
    public URI finishImport() throws ServiceNotSupportedException, FileCacheIOException
    {
        final URI cacheURI = getImportURI();
        final ISessionFileCache sfc = m_session.getSessionService(ISessionFileCache.class);
        final FileCacheId cacheId = sfc.getCacheId(cacheURI);
        final Path path = m_path;
        final Map</*k*/String,/*v*/String> attribs = m_attributes;
        if (sfc.lockObject(cacheId))
            log().infop("%s already cached", path);
        else
        {
            Flags transferMode = TransferMode.Copy.flags();
            if (path.startsWith(m_session.getSessionDir())) // file in session dir? - hard link, don't copy
                transferMode = transferMode.set(TransferMode.HardLink);
            final Flags storeObjFlags = StoreObjectFlag.Lock.flags();
            try { sfc.storeObject(cacheId, attribs, path, transferMode, storeObjFlags); }
            catch (ArgumentException e) { throw new AssertionError(e); /*don't expect invalid args here*/ }
        }
        return cacheURI;
    }


    /**
     * A no-op hook that subclasses may override.
     */
    public void      cleanup()                  {}


    /**
     * A read-only view, so it also shows later changes made to the map.
     */
    final Map</*k*/String,/*v*/String> getAttributes()    { return Collections.unmodifiableMap(m_attributes); }
    final ImageFormat        getImageFormat()   { return m_imgFmt; }
    void        handleSuffix()
    {
        // Get suffix from 'suffix' attribute, if specified. If not, compute it from filename, put it into attributes map.
        String suffix = m_attributes.get("suffix");
        if (suffix != null)
        {
            // An explicit suffix is lowercased; the map is written only when the lowercase form
            // differs.
            final String suffix2 = Strings.gToLower(suffix);
            if (!suffix2.equals(suffix))
            {
                suffix = suffix2;
                m_attributes.put("suffix", suffix);
            }
        }
        else
        {
            final String fileName = m_path.getFileName().toString();
            final int lastDot = fileName.lastIndexOf('.');
            // Examples: "Photo.JPG" gives "jpg", "a.tar.gz" gives "gz", and a name with no dot
            // gives an empty suffix.
            suffix = Strings.gToLower((lastDot != -1) ? fileName.substring(lastDot + 1): "");
            m_attributes.put("suffix", suffix);
        }
        m_suffix = suffix;
    } // handleSuffix

    
    void        processFile()  throws IOException, ArgumentException
    {
        // Determine the image format by looking at the header of the file.
        // Compute the MD5 digest while reading in.
        ImageFormat imgFmt = null;
        final Digest digest;
        try (SeekableByteChannel channel = Files.newByteChannel(m_path))
        {
            final MessageDigest md5 = Util.gNewMD5MessageDigest();
            // A 16 KiB direct buffer. Reads accumulate into it until at least MAX_SIGNATURE_LEN
            // bytes are present, because a single read may return fewer.
            final ByteBuffer buffer = ByteBuffer.allocateDirect(16 << 10); // 16k
            while (channel.read(buffer) != -1)
            {
                if (buffer.position() < ImageFormat.MAX_SIGNATURE_LEN)
                    continue;
                final byte[] signature = new byte[ImageFormat.MAX_SIGNATURE_LEN];
                // The absolute get leaves the position unchanged, so the signature bytes are still
                // hashed below.
                buffer.get(0, signature);
                imgFmt = ImageFormat.guessImageFormat(signature);
                break;
            }
            // Files shorter than MAX_SIGNATURE_LEN bytes reach end of file without a guess and are
            // treated as Undef.
            if (imgFmt == null)
                imgFmt = ImageFormat.Undef;
            // The first pass hashes the bytes already buffered. Each later read hashes one more
            // chunk, with flip and clear switching the buffer between reading and writing.
            do
            {
                buffer.flip();
                md5.update(buffer);
                buffer.clear();
            }
            while (channel.read(buffer) != -1);
            digest = new Digest(md5);
        }
        if (imgFmt == null)
            throw new ArgumentException("path", "empty file");

        final String suffix = m_suffix;

        // Check if the file suffix corresponds to the file's image type.
        if (imgFmt == ImageFormat.Undef)
        {
            final ImageFormat suffixFmt = ImageFormat.fromSuffix(suffix);
            if (suffixFmt != null)
                throw new FileFormatException(String.format(Locale.ROOT,
                        "file with suffix '%s' not recognized as a %s file", suffix, suffixFmt));
        }
        else
        {
            final boolean imgSameAsSuffix;
            switch(imgFmt)
            {
            case JPEG:
                imgSameAsSuffix = suffix.equals("jpg") || suffix.equals("jpeg");
                break;
            case PNG:
                imgSameAsSuffix = suffix.equals("png");
                break;
            case GIF:
                imgSameAsSuffix = suffix.equals("gif");
                break;
            case BMP:
                imgSameAsSuffix = suffix.equals("bmp");
                break;
            case TIFF:
                imgSameAsSuffix = suffix.equals("tif") || suffix.equals("tiff");
                break;
            default:
                // Only JPEG, PNG, GIF, BMP and TIFF are mapped; any other detected format fails
                // here.
                throw new AssertionError(imgFmt);
            }
            if (!imgSameAsSuffix)
                throw new FileFormatException(String.format(Locale.ROOT,
                        "file looks like a %s file, but uses unrecognized suffix '%s'", imgFmt, suffix));
        }

        // Both fields are set only after every check passes; on failure they keep their earlier
        // values.
        m_imgFmt = imgFmt;
        m_digest = digest;
    } // processFile

    
    /**
     * Any attribute missing from getSupportedAttributes is dropped, including the "suffix" stored
     * by handleSuffix. The width and height added below survive, because they are put after the
     * filtering.
     */
    void    processAttributes()  throws IOException, ArgumentException
    {
        // remove unsupported attributes
        final Set</*k*/String> supportedAttributes = getSupportedAttributes();
        for (Iterator<String> itr = m_attributes.keySet().iterator(); itr.hasNext(); )
        {
            final String name = itr.next();
            if (!supportedAttributes.contains(name))
                itr.remove();
        }

        if (m_imgFmt != ImageFormat.Undef)
        {
            // Check if dimensions have been specified.
            // If not, try to compute the dimensions from the image file.
            // Store dimensions as attributes.
            final Integer width = getIntegerAttribute(m_attributes, "width", 1);
            final Integer height = getIntegerAttribute(m_attributes, "height", 1);
            // Values supplied by the caller are kept unchanged; only the case where neither is
            // given reads the file.
            if ((width != null) && (height != null))
            {} // nop
            else if ((width != null) || (height != null))
                throw new ArgumentException("attributes", "if 'width' or 'hight' is specified, both must be specified");
            else
            {
                // Returns null when no ImageIO reader exists for the format's default suffix; in
                // that case the caller must supply the dimensions.
                final Pair<Integer,Integer> dimensions = getImageSize(m_path, m_imgFmt);
                if (dimensions == null)
                    throw new ArgumentException("attributes", "image format %s requires explicit specification of 'width' and 'height'", m_imgFmt);
                m_attributes.put("width", dimensions.getFirst().toString());
                m_attributes.put("height", dimensions.getSecond().toString());
            }
        }

    } // processAttributes


    protected final Digest getDigest()    { return m_digest; }
    /**
     * Lets subclasses add or overwrite entries, which finishImport then stores with the object.
     */
    protected final void   setAttribute(String name, String value)    { m_attributes.put(name, value); }
    protected abstract Set<String> getSupportedAttributes(); // empty set if no attributes are supported
    /**
     * finishImport turns this URI into the cache id, so equal URIs refer to the same cached
     * object.
     */
    protected abstract URI getImportURI();

    
    private ILogger log()
    {
        return Logger.get(m_session, LOG_FACILITY.get());
    }

    
    /**
     * Returns null when the attribute is absent. Otherwise the value must be a decimal int of at
     * least minValue; for example, "12" with minimum 1 gives 12.
     */
    private static Integer  getIntegerAttribute(Map<String,String> attributes, String name, int minValue)
        throws ArgumentException
    {
        final String value = attributes.get(name);
        if (value == null)
            return null;
        int value2;
        try { value2 = Integer.parseInt(value); }
        catch (NumberFormatException e) { throw new ArgumentException("attributes", "value of '%s' is not a decimal integer", name); } // has no cause
        if (value2 < minValue)
            throw new ArgumentException("attributes", "value of '%s' must not be less than %d", name, minValue);
        return value2;
    }


    /**
     * Uses the first reader registered for the format's default suffix, reads the dimensions of
     * image index 0, and closes the stream afterwards.
     */
    private static Pair</*width*/Integer,/*height*/Integer> getImageSize(Path path, ImageFormat format) throws IOException
    {
        final Iterator<ImageReader> itr = ImageIO.getImageReadersBySuffix(format.getDefaultSuffix());
        if (!itr.hasNext())
            return null;
        final ImageReader reader = itr.next();
        try (ImageInputStream instr = new FileImageInputStream(path.toFile()) /*autoclose*/)
        {
            reader.setInput(instr);
            final int width = reader.getWidth(0);
            final int height = reader.getHeight(0);
            return new Pair<>(width,height);
        }
    } // getImageSize

} // class CacheImporter
