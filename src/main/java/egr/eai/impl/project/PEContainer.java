/*
 * Reads a ZIP archive whose "pec.xml" manifest lists resource entries, and copies those entries
 * into the project's file cache. The constructor opens the archive, parses the manifest into a map
 * of resources keyed by URI and/or geometry checksum, and checks that every URI named by a
 * 'references' attribute is a listed resource. 'importResources()' later stores each entry in the
 * cache as a locked object and queues the cache ids in 'm_lockedObjs'. Only after the whole import
 * succeeds are the ids handed to the project. 'close()' unlocks any ids still queued and closes
 * the archive, so it must come after any import.
 */
package egr.eai.impl.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.fscache.FileCacheIOException;
import egr.eai.fw.fscache.FileCacheId;
import egr.eai.fw.fscache.FileCacheNotSupportedException;
import egr.eai.fw.fscache.IFileCache;
import egr.eai.fw.fscache.StoreObjectFlag;
import egr.eai.project.IPEContainer;
import egr.eai.types.Version;
import egr.eai.util.Logger;
import egr.eai.util.xml.XML;
import egr.generic.Digest;
import egr.generic.FileFormatException;
import egr.generic.Flags;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.zip.ZipArchiveIOException;
import egr.generic.zip.ZipEntry;
import egr.generic.zip.ZipEntryTypeException;
import egr.generic.zip.ZipException;
import egr.generic.zip.ZipFormatException;
import egr.generic.zip.ZipIOException;
import egr.generic.zip.ZipReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class PEContainer implements IPEContainer
{

    /**
     * The manifest is read and its references are checked only here, so a constructed instance
     * always holds a complete, cross-checked resource map.
     */
    PEContainer(Project project, Path path) 
    throws FileCacheNotSupportedException, IOException, ZipException, 
           XMLStreamException, XMLSchemaException
    {
        m_project = project;
        m_pecPath = path;
        m_session = m_project.getSession();
        m_cache = m_project.getFileCache();
        m_zipReader = new ZipReader(StandardCharsets.US_ASCII);
        try
        {
            // Non-fatal messages from opening the archive are logged as warnings rather than
            // failing construction.
            ArrayList<String> msgs = new ArrayList<>();
            m_zipReader.open(path, msgs);
            for(String msg : msgs)
                log().warn("%s: %s", m_pecPath, msg);
            loadManifest();
            checkReferences();
        }
        catch(Throwable e)
        {
            // Closing the reader on any failure releases the archive, because a caller never gets
            // an instance it could close. The rethrow keeps the original exception type.
            m_zipReader.close();
            throw e;
        }

    }

    @Override
    public void close() throws IOException 
    {
        // Only ids not yet handed to the project remain here, for example after a failed or
        // skipped import. Those are unlocked so they don't stay locked in the cache.
        for(FileCacheId locked : m_lockedObjs)
            m_cache.unlockObject(locked);
        m_zipReader.close();
    }

    @Override
    public boolean hasOBX() {
        return getOBXEntry() != null;
    }

    @Override
    public InputStream getOBXStream() throws FileFormatException, IOException {
        try
        {
            ZipEntry entry = getOBXEntry();
            // Returns null, not an exception, when the archive has no "document.obx" entry.
            return entry != null ? m_zipReader.getStream(entry) : null;
        }
        catch(ZipArchiveIOException e)
        {
            // Archive errors are rewrapped with the archive path and entry name so the message
            // shows which file failed.
            throw new IOException(m_pecPath.toString() + "[document.obx]", e);
        }
        catch(ZipFormatException|ZipEntryTypeException e)
        {
            throw new FileFormatException(m_pecPath.toString() + "[document.obx]", e);
        }
    }

    @Override
    public void importResources() throws FileFormatException, IOException
    {
        try
        {
            ArrayList<Resource> extractedIMPs = new ArrayList<>();
            // A resource registered under both a URI key and a checksum key is one shared object
            // that appears twice in 'values()', so it is imported once per key.
            for(Resource rsrc : m_resources.values())
            {
                URI uri = rsrc.uri;
                if(uri == null)
                {
                    // A checksum-only resource has no URI yet. Its URI is the one the cache
                    // returns from the import and is stored on the shared object.
                    rsrc.uri = importIMP(null, rsrc.entry, rsrc.atts);
                    // 'rsrc' only now has a URI, so it is registered under
                    // that URI in the resource map below the loop
                    extractedIMPs.add(rsrc);
                }
                else
                {
                    // 'validateURI()' admits only "imp" and "gen" schemes here. So "gen" resources
                    // go to 'importOther()', which stores under the given URI, while "imp" URIs
                    // are checked against the URI the cache computes.
                    if(!uri.getScheme().equals("imp"))
                        importOther(uri, rsrc);
                    else
                        importIMP(uri, rsrc.entry, rsrc.atts);
                }
            }
            // New URI keys are added only after the loop, because putting into the map while
            // iterating its values would throw 'ConcurrentModificationException'. 'putIfAbsent'
            // keeps an existing entry for the same URI.
            for(Resource rsrc : extractedIMPs)
                m_resources.putIfAbsent(new URIResourceKey(rsrc.uri), rsrc);

            // Locked objects are reported to the project only once the
            // whole import process has finished successfully. 
            FileCacheId id;
            // Peek before pop: an id leaves the queue only after 'addLockedObject' returns, so if
            // that call throws, the id stays queued and 'close()' unlocks it.
            while((id = m_lockedObjs.peek()) != null)
            {
                m_project.addLockedObject(id);
                m_lockedObjs.pop();
            }
        }
        catch(ArgumentException|ZipFormatException|ZipEntryTypeException e)
        {
            throw new FileFormatException(m_pecPath.toString(), e);
        }
        catch(ZipIOException|FileCacheIOException e)
        {
            throw new IOException(m_pecPath.toString(), e);
        }
    }

    @Override
    public boolean isKnownResource(URI uri)
    {
        // URI keys never equal checksum keys, so this finds only resources declared with a 'uri'
        // attribute or given one by an import.
        return m_resources.containsKey(new URIResourceKey(uri));
    }

    @Override
    public URI getGeometry(Digest checksum) 
    {
        // For a checksum-only resource this yields null until 'importResources()' has assigned its
        // URI.
        Resource resource = m_resources.get(new ChecksumResourceKey(checksum));
        return resource != null ? resource.uri : null;
    }

    @Override
    public URI getScene()
    {
        // Null when the manifest has no "scene" element.
        return m_scene;
    }

    private ZipEntry getOBXEntry() {
        return m_zipReader.getEntry(XNG_ENTRY);
    }


    /****************************  LOAD PEC MANIFEST  ****************************/

    private void loadManifest() 
    throws IOException, ZipException, XMLStreamException, XMLSchemaException
    {
        try(InputStream in = m_zipReader.getStream(PEC_ENTRY))
        {
            // A null stream means the archive has no "pec.xml" entry.
            if(in == null)
                throw new FileFormatException(PEC_ENTRY + " not found");

            XMLStreamReader sr = XML.newXMLStreamReader(PEC_ENTRY, in);
            boolean inDocument = false;
            while(true)
            {
                int event = sr.next();
                if(event == XMLStreamConstants.START_ELEMENT)
                {
                    // Once 'readPEC()' has consumed the 'pec' element, any further start element
                    // means the manifest has more than one top element and is rejected.
                    if(inDocument)
                        throw XML.newSchemaException(sr, "extra input after </pec>");
                    
                    String tag = sr.getLocalName();
                    switch(tag)
                    {
                    case "pec":
                        readPEC(sr);
                        inDocument = true;
                        continue;
    
                    default:
                        throw XML.newSchemaException(sr, "invalid top element tag: %s", tag);
                    }
                }
                // Other events, such as comments or whitespace around the top element, are ignored
                // until the end of the document. The input stream itself is closed by the
                // try-with-resources.
                if(event == XMLStreamConstants.END_DOCUMENT)
                {
                    sr.close();
                    return;
                }
            }
        }
    }

    private void readPEC(XMLStreamReader sr) 
    throws XMLStreamException, XMLSchemaException
    {
        String tag;
        // Unknown child elements of 'pec' are skipped rather than rejected. A repeated "scene"
        // element overwrites the earlier scene URI.
        while((tag = XML.readNextStartElementTag(sr)) != null)
        {
            switch(tag)
            {
            case "scene":
                readScene(sr);
                break;

            case "versionInfo":
                readVersionInfo(sr);
                break;

            case "resources":
                readResources(sr);
                break;

            default:
                XML.skipElement(sr);
                break;
            }
        }
    }


    /************************  "versionInfo" ELEMENT  ***************************/

    private void readVersionInfo(XMLStreamReader sr)
    throws XMLStreamException, XMLSchemaException
    {
        // Missing attributes fall back to the same defaults as the field initializers.
        m_pecVersion = XML.getAttribute(sr, "pecVersion", Version.parser(), Version.NULL);
        m_vendorKey = XML.getAttribute(sr, "vendorKey", /*default*/"");
        m_appKey = XML.getAttribute(sr, "appKey", /*default*/"");
        m_appVersion = XML.getAttribute(sr, "appVersion", /*default*/"");

        XML.skipElement(sr);
    }


    /*****************************  "scene" ELEMENT  ****************************/

    private void readScene(XMLStreamReader sr)
    throws XMLStreamException, XMLSchemaException
    {
        // check 'uri'
        m_scene = validateURI(sr, XML.getAttribute(sr, "uri", XML.uriParser()));

        // Skips the rest of the element, including any children.
        XML.skipElement(sr);
    }


    /***************************  "resources" ELEMENT  **************************/

    private void readResources(XMLStreamReader sr)
    throws XMLStreamException, XMLSchemaException
    {
        String tag;
        while((tag = XML.readNextStartElementTag(sr)) != null)
        {
            switch(tag)
            {
            case "resource":
                readResource(sr);
                break;

            default:
                XML.skipElement(sr);
                break;
            }
        }
    }


    /**************************  "resource" ELEMENT  ***************************/

    private void readResource(XMLStreamReader sr)
    throws XMLStreamException, XMLSchemaException
    {
        // A resource needs a 'uri', a 'geometryChecksum', or both. The URI must be absolute with
        // scheme "imp" or "gen".
        URI uri = XML.getAttribute(sr, "uri", XML.uriParser(), /*default*/null);
        if(uri != null)
            uri = validateURI(sr, uri);
        Digest cksum = XML.getAttribute(sr, "geometryChecksum", XML.base64Parser(), /*default*/null);
        if(uri == null && cksum == null)
            throw XML.newSchemaException(sr, "'uri' or 'geometryChecksum' attribute required");

        ZipEntry entry = null;
        Map<String, String> atts = Collections.emptyMap();
        String tag;
        while((tag = XML.readNextStartElementTag(sr)) != null)
        {
            switch(tag)
            {
            case "path":   // Path
                {
                    String path = XML.readElementText(sr);
                    // The path text must name an existing archive entry. A later "path" element
                    // replaces an earlier one.
                    entry = m_zipReader.getEntry(path);
                    if(entry == null)
                        throw XML.newSchemaException(sr, "resource not found: %s", path);
                }
                break;

            case "attributes":  // Attributes
                atts = readAttributes(sr);
                break;

            default:               // ANY
                XML.skipElement(sr);
                break;
            }
        }

        if(entry == null)
            throw XML.newSchemaException(sr, "<path/> element missing");

        // One object is registered under every key it has, so a URI assigned later by
        // 'importResources()' is visible through both keys.
        Resource rsrc = new Resource(entry, atts);
        if(uri != null)
        {
            rsrc.uri = uri;
            addResource(sr, new URIResourceKey(uri), rsrc);
        }
        if(cksum != null)
            addResource(sr, new ChecksumResourceKey(cksum), rsrc);
    }

    private void addResource(XMLStreamReader sr, ResourceKey key, Resource rsrc)
    throws XMLSchemaException
    {
        // A key already present aborts loading. The map still holds the replacing value, but the
        // failed construction discards it.
        if(m_resources.put(key, rsrc) != null)
            throw XML.newSchemaException(sr, "duplicate resource: %s", key);
    }


    /************************  "Attributes" ELEMENT  ***************************/

    private Map<String, String> readAttributes(XMLStreamReader sr)
    throws XMLStreamException, XMLSchemaException
    {
        // Each attribute pair is added one iteration late: 'att' holds the previous pair, and the
        // last one is added after the loop. For "a=1, b=2" the first pass adds nothing (att is
        // null), the second yields {a=1}, and the final call yields {a=1, b=2}. A duplicate key is
        // therefore reported at the following element or at the end of "attributes".
        Pair<String, String> att = null;
        Map<String, String> atts = Collections.emptyMap();
        String tag;
        while((tag = XML.readNextStartElementTag(sr)) != null)
        {
            switch(tag)
            {
            case "attribute":  // Attribute
                atts = addAttribute(sr, atts, att);
                att = readAttribute(sr);
                break;

            default:               // ANY
                XML.skipElement(sr);
                break;
            }
        }

        return addAttribute(sr, atts, att);
    }


    /***************************  "Attribute" ELEMENT  *************************/

    private Pair<String, String> readAttribute(XMLStreamReader sr)
    throws XMLStreamException, XMLSchemaException
    {
        // The 'key' attribute has no default here, and an empty key is rejected. The element text
        // becomes the value after 'gTrim'.
        String key = XML.getAttribute(sr, "key");
        if(key.isEmpty())
            throw XML.newSchemaException(sr, "empty attribute key");
        String val = Strings.gTrim(XML.readElementText(sr));
        // The value of a 'references' attribute is replaced by its normalized form and its URIs
        // are recorded for 'checkReferences()'.
        if(key.equals("references"))
            val = validateReferences(sr, val);
        return new Pair<>(key, val);
    }


    /*************************************************************************/

    private String validateReferences(XMLStreamReader sr, String val)
    throws XMLSchemaException
    {
        // Each whitespace-separated token must parse as an absolute "imp" or "gen" URI. The tokens
        // are rejoined with single spaces in ASCII form, so "imp:a\tgen:b" becomes "imp:a gen:b".
        StringBuilder sb = new StringBuilder(val.length());
        for(String ref : Strings.gSplit(val, " \t\r\n", true))
        {
            try
            {
                URI uri = validateURI(sr, new URI(ref));
                m_references.add(uri);
                if(sb.length() != 0)
                    sb.append(' ');
                sb.append(uri.toASCIIString());
            }
            catch(URISyntaxException e)
            {
                throw XML.newSchemaException(sr, e, "invalid URI: %s", ref);
            }
        }
        return sb.toString();
    }

    /**
     * Runs only after the whole manifest is read, so a reference may name a resource declared
     * later. Only URI keys satisfy it, not checksum keys.
     */
    private void checkReferences() throws FileFormatException
    {
        for(URI ref : m_references)
        {
            if(!m_resources.containsKey(new URIResourceKey(ref)))
            {
                throw new FileFormatException(
                    String.format(
                        Locale.ROOT, 
                        "resource %s referenced by attribute 'references' not found",
                        ref));
            }
        }
    }

    private URI importIMP(URI uri, ZipEntry entry, Map<String, String> atts)
    throws ZipEntryTypeException, ZipArchiveIOException, ZipFormatException, 
           FileFormatException, IOException, ArgumentException, FileCacheIOException
    {    
        // The channel is closed by the try-with-resources whether or not the import succeeds.
        try(ReadableByteChannel inp = m_zipReader.getChannel(entry))
        {
            // Use 'entry' suffix as fallback if _attribute_ suffix is missing.
            // In this case, add a 'suffix' attribute to the attributes.  
            atts = addSuffix(atts, entry);

            // Copy 'entry' to cache and get URI and cache id.
            Pair<URI, FileCacheId> result = 
                m_cache.importObject(
                    atts, inp, entry.getUncompressedSize(), StoreObjectFlag.Lock.flags());

            // Make sure the URIs match.
            FileCacheId id = result.getSecond();
            // With no manifest URI, the cache-returned URI becomes the resource's URI. Otherwise
            // the two must match, and a difference is reported as a checksum mismatch.
            if(uri == null)
                uri = result.getFirst();
            else if(!result.getFirst().equals(uri))
            {
                // The object was stored locked but is not yet queued, so it must be unlocked here
                // or 'close()' would never release it.
                m_cache.unlockObject(id);  
                String msg = String.format(Locale.ROOT, "checksum mismatch for resource %s", uri);
                throw new FileFormatException(msg);
            }
            // Queued only after the URI check passes. 'importResources()' later hands it to the
            // project, or 'close()' unlocks it.
            m_lockedObjs.add(id);  // queue for report to project
        }
        return uri;
    }

    private void importOther(URI uri, Resource resource)
    throws ZipEntryTypeException, ZipIOException, ZipFormatException, FileCacheIOException
    {
        // Unlike 'importIMP()', the whole entry is read into memory and stored under the cache id
        // of the manifest URI, with no check against the content.
        ZipEntry entry = resource.entry;

        // atts must have an entry 'suffix'
        Map<String, String> atts = addSuffix(resource.atts, entry);

        // Read 'entry' into array
        byte[] data = m_zipReader.readEntry(entry);

        // Store in cache and queue for report to project
        final Flags<StoreObjectFlag> XNG_IO_FLAGS = StoreObjectFlag.Lock.flags();  // retain the object in the cache
        FileCacheId id = m_cache.getCacheId(uri);
        m_cache.storeObject(id, atts, data, XNG_IO_FLAGS);
        m_lockedObjs.add(id);
    }


    /***********************  AUXILIARY STATIC FUNCTIONS  ***********************/

    private static URI validateURI(XMLStreamReader sr, URI uri)
    throws XMLSchemaException
    {
        // For example, "foo/bar" has no scheme and fails as a relative reference, and "file:/x"
        // fails on its scheme.
        String scheme = uri.getScheme();
        if(scheme == null)
            throw XML.newSchemaException(sr, "relative URI references not allowed here");
        if(!scheme.equals("imp") && !scheme.equals("gen"))
            throw XML.newSchemaException(sr, "URI with scheme '%s' not allowed here", scheme);
        return uri;
    }


    /*
     * Takes a map of String to String attributes and returns a map containing
     * the same attributes plus a lower-case 'suffix' attribute.  The 'suffix'
     * attribute is taken from an existing 'suffix' attribute or, if there is
     * none, is the filename extension (without '.') of the filename contained
     * in the ZIP archive 'entry'.
     */
    private static Map<String, String> addSuffix(
        Map<String, String> atts, ZipEntry entry)
    {
        // An existing suffix that is already lower case returns the input map itself. Otherwise
        // the lower-cased value replaces it.
        String validSuffix = atts.get("suffix");
        if(validSuffix != null)
        {
            String suffix = Strings.gToLower(validSuffix);
            if(suffix.equals(validSuffix))
                return atts;
            validSuffix = suffix;
        }
        else
        {
            // Extract suffix from 'entry' name
            String entryName = entry.getFileName();
            // The suffix is taken only from the last path segment. "dir/model.OBJ" gives "obj"
            // (dot 9 > nameStart 4). "dir/.hidden" gives "" (dot equals nameStart), and
            // "dir.x/file" gives "" (dot before nameStart).
            int nameStart = entryName.lastIndexOf('/') + 1;
            int dot = entryName.lastIndexOf('.');
            String suffix = dot > nameStart 
                ? Strings.gToLower(entryName.substring(dot + 1)) 
                : "";

            validSuffix = suffix;
        }

        try
        {
            // With a null reader 'addAttribute()' overwrites an existing "suffix" instead of
            // throwing. A map with two or more entries, such as a resource's own attributes, is
            // changed in place.
            return addAttribute(/*ctx*/null, atts, "suffix", validSuffix);
        }
        catch(XMLSchemaException e)
        {
            // Unreachable, because no schema exception is thrown when the reader is null.
            throw new AssertionError(e);
        }
    }


    /****************************************************************************
     * 'addAttribute()' returns a map that contains all the mappings of the     *
     * input map plus the given mapping.  An empty input map yields an          *
     * immutable singleton map; a singleton input map is copied into a new      *
     * modifiable map; larger input maps are modified in place.  If the input   *
     * map already contains a mapping for 'key' and 'sr' is not 'null', a       *
     * schema exception is thrown.                                              *
     ****************************************************************************
     */

    private static Map<String, String> addAttribute(
        XMLStreamReader sr,
        Map<String, String> atts, 
        Pair<String, String> mapping) throws XMLSchemaException
    {
        // A null pair, as on the first pass of 'readAttributes()' or for an empty "attributes"
        // element, leaves the map unchanged.
        if(mapping == null)
            return atts;
        
        String key = mapping.getFirst();
        String val = mapping.getSecond();
        return addAttribute(sr, atts, key, val);
    }

    private static Map<String, String> addAttribute(
        XMLStreamReader sr,
        Map<String, String> atts, 
        String key, String val)
    throws XMLSchemaException
    {
        // Growth runs empty → immutable singleton → new 'LinkedHashMap' on the second key →
        // in-place puts from the third key on. Maps with more than one entry are thus always the
        // modifiable maps created here.
        switch(atts.size())
        {
        case 0:
            return Collections.singletonMap(key, val);
        case 1:
            Map<String, String> tmp = new LinkedHashMap<>(5);
            tmp.putAll(atts);
            atts = tmp;
            break;
        default:
            break;
        }
        
        // 'put' has already replaced the old value before the exception. With a null reader the
        // replacement stands silently.
        if(atts.put(key, val) != null && sr != null)
            throw XML.newSchemaException(sr, "duplicate attribute with key '%s'", key);
        
        return atts;
    }

    
    /*************************  CLASS "ILogger" WRAPPER  *************************/

    private ILogger log()
    {
        // The logger is looked up on each call from the session and facility.
        return Logger.get(m_session, LOG_FACILITY.get());
    }


    /***************************  RESOURCE MANIFEST  *****************************/

    private static abstract class ResourceKey
    {
        // abstract
        @Override public abstract String toString();
        /**
         * Equality and hash must be defined by each subclass, because map lookups with freshly
         * built keys depend on them.
         */
        @Override public abstract boolean equals(Object obj);
        @Override public abstract int hashCode();
    }

    private static final class URIResourceKey extends ResourceKey
    {
        URIResourceKey(URI uri) { m_uri = uri; }
        @Override
        public String toString()
        {
            return m_uri.toString();
        }
        @Override
        public boolean equals(Object obj)
        {
            // Only another URI key can be equal, so a URI key and a checksum key for the same
            // resource never collide.
            return obj instanceof URIResourceKey
                   && m_uri.equals(((URIResourceKey)obj).m_uri);
        }
        @Override
        public int hashCode() { return m_uri.hashCode(); }

        private final URI m_uri;
    }

    private static final class ChecksumResourceKey extends ResourceKey
    {
        ChecksumResourceKey(Digest cksum) { m_cksum = cksum; }
        @Override
        public String toString()
        {
            return m_cksum.toBase64();
        }
        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof ChecksumResourceKey
                   && m_cksum.equals(((ChecksumResourceKey)obj).m_cksum);
        }
        @Override
        public int hashCode() { return m_cksum.hashCode(); }

        private final Digest m_cksum;
    }

    /**
     * Holds one manifest resource: its archive entry, its attribute map, and its URI once known.
     */
    private static final class Resource
    {
        Resource(ZipEntry entry, Map<String, String> atts)
        {
            this.entry = Objects.requireNonNull(entry);
            this.atts = Objects.requireNonNull(atts);
        }

        final ZipEntry entry;
        final Map<String, String> atts;
        /**
         * Mutable: null for a checksum-only resource until 'importResources()' sets it.
         */
        URI uri;
    }

    private final Project  m_project;
    private final Path m_pecPath;
    private final ISession m_session;
    private final IFileCache m_cache;
    private final ZipReader m_zipReader;
    private Version m_pecVersion = Version.NULL;
    private String m_vendorKey = "";
    private String m_appKey = "";
    private String m_appVersion = "";
    /**
     * Maps each URI and checksum key to its resource. One resource may appear under two keys.
     */
    private final HashMap<ResourceKey, Resource> m_resources = new HashMap<>();
    private URI m_scene;
    /**
     * URIs collected from 'references' attributes while reading, and checked against the resource
     * map after loading.
     */
    private final HashSet<URI> m_references = new HashSet<>();
    /**
     * Cache ids locked by an import and not yet reported to the project.
     */
    private final ArrayDeque<FileCacheId> m_lockedObjs = new ArrayDeque<>();

    /**
     * Archive entry holding the manifest. It must be present, or construction fails.
     */
    private static final String PEC_ENTRY = "pec.xml";
    /**
     * Archive entry served by 'hasOBX()' and 'getOBXStream()'. It may be absent.
     */
    private static final String XNG_ENTRY = "document.obx";
}
