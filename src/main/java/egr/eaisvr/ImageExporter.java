/*
 * Renders one basket element to an image with the FApi converter and stores the settings used as
 * string attributes in a caller-supplied map. export temporarily replaces the element's matrix so
 * that its bounds are centred on x and z with their base on y = 0. It then derives camera, lights
 * and shadow plane from those bounds, configures the renderer and runs the converter. For MCP it
 * writes a PNG image (reused from the session file cache when setup and geometry checksums match),
 * a colour-index mask, two XML files and an optional article file to a directory, then zips them
 * into the target path. Helpers read fields that export sets first.
 */
package egr.eaisvr;

import egr.eai.basket.BItemId;
import egr.eai.basket.BasketCopyOptions;
import egr.eai.basket.BasketException;
import egr.eai.basket.IBasket;
import egr.eai.basket.OperationMode;
import egr.eai.basket.export.CameraSetup;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.export.IOSAOParameterSet;
import egr.eai.basket.export.IOutlineParameterSet;
import egr.eai.basket.export.IShadowPlaneParameterSet;
import egr.eai.basket.export.LightSetup;
import egr.eai.basket.export.RenderMode;
import egr.eai.basket.export.ShadowFilter;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.fapi.IFApiBase;
import egr.eai.fapi.IFApiConvert;
import egr.eai.fapi.IFApiEval;
import egr.eai.fapi.IFApiSettings;
import egr.eai.fapi.IFApiTests;
import egr.eai.fapi.IFApiView;
import egr.eai.fapi.ProjectionMode;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.LogFacility;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.fw.fscache.FileCacheId;
import egr.eai.fw.fscache.IFileCache;
import egr.eai.fw.fscache.ISessionFileCache;
import egr.eai.fw.fscache.TransferMode;
import egr.eai.ofml.OFMLException;
import egr.eai.types.Bounds3;
import egr.eai.types.Color;
import egr.eai.types.ColorSpace;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.eai.util.xml.XMLWriter;
import egr.eai.xml.ElementFormat;
import egr.epr.CRC128;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.GFloatObj;
import egr.generic.GIntegerObj;
import egr.generic.GListObj;
import egr.generic.GObject;
import egr.generic.GSequenceObj;
import egr.generic.GSymbolObj;
import egr.generic.GVectorObj;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.zip.ZipEntry;
import egr.generic.zip.ZipException;
import egr.generic.zip.ZipWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

final class ImageExporter {
    private final Session m_session;
    private final IBasket m_basket;
    private final IImageExportSetup m_setup;
    /**
     * Hashed with the setup digest into the MCP image cache id, so a geometry change yields a new
     * cache entry.
     */
    private final Digest m_geoCksum;
    private final IFApiBase m_fapi;
    private final IFApiEval m_fapiEval;
    private final IFApiView m_fapiView;
    private final IFApiConvert m_fapiConvert;
    /**
     * The first pair's name is the element rendered; every pair becomes an MCP object with its
     * item id and name.
     */
    private final ImmutableList<Pair<BItemId, String>> m_elements;
    /**
     * Output map that export fills in insertion order; it is held by reference, so the caller sees
     * the attributes directly.
     */
    private final LinkedHashMap<String, String> m_attrs;

    private String m_elemName;
    /**
     * Element bounds in its own frame; used for true-to-scale sizes, the geometry query string and
     * the mask height.
     */
    private Bounds3 m_localBounds;
    private Path m_imgFile;
    private CameraSetup m_cameraSetup;
    private boolean m_lightDisabled;
    /**
     * Empty when lights are disabled or the setup returns none; an empty list is what lets
     * setupLight consult the OFML hook.
     */
    private List<LightSetup> m_lightSetups = Immutable.emptyList();
    /**
     * Converter view chosen by setupDummyView and passed to every convert call.
     */
    private String m_viewName;
    /**
     * Local bounds shifted by the centring offset; the shadow plane size and default height are
     * computed from it.
     */
    private Bounds3 m_worldBounds;

    private Path m_mcpDir;
    /**
     * Keyed by the scrambled object id, so iteration follows ascending id rather than element
     * order.
     */
    private SortedMap<Integer, MCPObject> m_mcpObjects;
    /**
     * Files to zip, in the order they will appear in the archive.
     */
    private List<MCPEntry> m_mcpEntries;
    private FileCacheId m_mcpImageCacheId;

    private static final String MCP_META_DATA_FILE_NAME = "meta.xml";
    private static final String MCP_OBJECTS_FILE_NAME = "objects.xml";
    private static final String MCP_IMAGE_FILE_NAME = "image.png";
    private static final String MCP_MASK_FILE_NAME = "mask.png";
    private static final String MCP_ARTICLES_FILE_NAME = "articles.obx";

    /**
     * fapi must implement IFApiEval, IFApiView and IFApiConvert or these casts throw
     * ClassCastException at construction.
     */
    ImageExporter(Session session, IBasket basket, IImageExportSetup setup, Digest geoCksum, IFApiBase fapi, List<Pair<BItemId, String>> elements, LinkedHashMap<String, String> attrs) {
        this.m_session = session;
        this.m_basket = basket;
        this.m_setup = setup;
        this.m_geoCksum = geoCksum;
        this.m_fapi = fapi;
        this.m_fapiEval = (IFApiEval) fapi;
        this.m_fapiView = (IFApiView) fapi;
        this.m_fapiConvert = (IFApiConvert) fapi;
        this.m_elements = Immutable.copy(elements);
        this.m_attrs = attrs;
    }

    QPath export() throws FeatureNotEnabledException, ArgumentException, OFMLException, BasketException, IOException, ZipException {
        m_elemName = m_elements.get(0).getSecond();
        // The name must contain a dot, otherwise IllegalArgumentException is thrown before
        // anything is rendered.
        int i = m_elemName.indexOf('.');
        if (i == -1)
            throw new IllegalArgumentException("elemName: '.' missing: " + m_elemName);
        // compName runs to the first dot and nodeName to the last: "a.b.c" gives "a" and "a.b",
        // while "a.b" gives "a" for both.
        String compName = m_elemName.substring(0, i);
        String nodeName = m_elemName.substring(0, m_elemName.lastIndexOf('.'));
        IImageExportSetup.Format format = m_setup.getFormat();

        // 3D formats use the geometry bounds and other formats the 2D bounds, both in the
        // element's own frame.
        Bounds3 bBox = m_setup.is3DFormat() ? FApiBasedConverter.getLocalGeoBounds(m_fapiEval, m_elemName) : FApiBasedConverter.getLocal2DBounds(m_fapiEval, m_elemName);
        // no image for objects without extent
        Vector3 deltaVec = bBox.max.sub(bBox.min);
        // The test is on the diagonal, so a 0.005 cube (diagonal about 0.0087) yields null while a
        // box 0.01 long on a single axis passes.
        if (deltaVec.length() < 0.01)
            return null;

        m_localBounds = bBox;
        // Combines the inverse of nodeName's world matrix with a translation by worldOfs, so while
        // set the element sits in the normalised frame wherever it is in the scene.
        Matrix4 localMat = FApiBasedConverter.getWorldMatrix(m_fapiEval, nodeName).inverse();
        // Centres x and z on 0 and moves the base to y = 0: bounds (0, 0, 0)–(2, 1, 4) give
        // worldOfs (−1, 0, −2) and world bounds (−1, 0, −2)–(1, 1, 2).
        Vector3 worldOfs = bBox.min.add(bBox.max).div(2).negate().add(new Vector3(0, deltaVec.y / 2, 0));
        localMat = localMat.translate(worldOfs);
        Bounds3 worldBounds = new Bounds3(bBox.min.add(worldOfs), bBox.max.add(worldOfs));
        m_worldBounds = worldBounds;

        // For MCP this path becomes the zip, and its suffix-stripped form the working directory.
        m_imgFile = m_session.getNewObjectPath(m_setup.getSuffix());

        m_fapiEval.callObject(compName, "setResolution(0.1)");

        // The camera is derived from the unshifted bounds; a null setup returns null before any
        // view or matrix is changed.
        CameraSetup cameraSetup = m_setup.computeCameraSetup(bBox);
        if (cameraSetup == null)
            return null;
        m_cameraSetup = cameraSetup;

        // The unshifted points are kept because the attributes report them, not the shifted ones
        // the renderer uses.
        Vector3 viewPoint = cameraSetup.viewPoint;
        Vector3 refPoint = cameraSetup.refPoint;
        // cameraSetup is the same object as m_cameraSetup, so setupDummyView, setupLight and the
        // shadow-plane code all see the shifted points.
        cameraSetup.viewPoint = viewPoint.add(worldOfs);
        cameraSetup.refPoint = refPoint.add(worldOfs);

        // Vector formats never get lights; with an empty list setupLight may still call the OFML
        // hook, and raster conversion passes -disableLights.
        m_lightDisabled = format.isVectorGraphicsFormat() || m_setup.isLightDisabled();
        if (m_lightDisabled)
            m_lightSetups = Immutable.emptyList();
        else
            m_lightSetups = m_setup.computeLightSetups(worldBounds, cameraSetup);

        IShadowPlaneParameterSet shadowPlaneParams = m_setup.getShadowPlaneParameterSet();
        // The shadow plane is a square on y = 0; its extent is given to the camera so the near and
        // far planes cover it. This needs m_worldBounds and m_cameraSetup, which
        // computeShadowPlaneSize reads, to be set already.
        if (shadowPlaneParams != null) {
            double shadowPlaneSize = computeShadowPlaneSize(shadowPlaneParams);
            double s = shadowPlaneSize / 2;
            Vector3 p = new Vector3(s, 0, s);
            cameraSetup.updateNearAndFarPlane(new Bounds3(p.negate(), p));
        }

        // Must follow the camera shift and the near/far update, because setupDummyView loads
        // m_cameraSetup into the view here.
        m_viewName = setupDummyView();
        m_fapiView.setObject(m_viewName, m_elemName);

        // The element's current matrix is saved so ImageConversionContext can put it back.
        Matrix4 save = FApiBasedConverter.getMatrix(m_fapiEval, m_elemName);

        String imgGeoSpec;
        // Closing the context restores the saved matrix on every exit, including the null return
        // when setupLight fails and any converter exception.
        try (ImageConversionContext context = new ImageConversionContext(save, localMat)) {
            if (!setupLight())
                return null;
            m_fapiView.updateCamera(m_viewName);
            // Non-MCP formats render straight to m_imgFile; MCP builds a working directory and
            // zips it to the same path.
            if (format != IImageExportSetup.Format.MCP)
                imgGeoSpec = convertToImage(m_imgFile, format);
            else {
                // Constructing MCPExportContext runs initMCPExport, which creates the directory
                // and the object table that exportMCP needs.
                try (MCPExportContext context_ = new MCPExportContext()) {
                    imgGeoSpec = exportMCP();
                }
            }
        }
        // Attributes are added only after a successful conversion, so an exception or a null
        // return above leaves the map untouched.
        addAttribute("format", format.name());
        addAttribute("geoBounds", bBox);
        addAttribute("hierImgGen", !m_setup.getHideSubArticles());
        // Vector output records camera and colour attributes only when an outline parameter set
        // exists; raster output always records render mode, flags and colours.
        if (format.isVectorGraphicsFormat()) {
            addSizeAttributes();
            IOutlineParameterSet outlineParams = m_setup.getOutlineParameterSet();

            if (outlineParams != null) {
                addCameraSetupAttributes(cameraSetup, refPoint, viewPoint);
                addAttribute("bgColor", m_setup.getBackground());
                addAttribute("outlWidth", outlineParams.getLineWidth());
                addAttribute("outlColor", outlineParams.getLineColor());
                Color fillColor = outlineParams.getFillColor();
                if (fillColor != null)
                    addAttribute("outlFillColor", fillColor);
            }
        } else {
            addSizeAttributes();
            // True-to-scale raster images record only the two angles; others record crop=0 and the
            // full camera.
            if (m_setup.isTrueToScale()){
                addAttribute("alpha", cameraSetup.azimuth);
                addAttribute("beta", cameraSetup.elevation);
            }else {
                addAttribute("crop", false);
                addCameraSetupAttributes(cameraSetup, refPoint, viewPoint);
            }
            addAttribute("reMode", m_setup.getRenderMode().ordinal());
            addAttribute("reFlags", getRenderFlags());
            addAttribute("bgColor", m_setup.getBackground());
            addAttribute("ambLight", m_setup.getAmbientLight());
            addAttribute("outlColor", m_setup.getOutlineColor());
            addAttribute("outlWidth", m_setup.getOutlineWidth());
        }
        // imgGeoSpec is null unless the image is true to scale, or, on an MCP cache hit, unless
        // the cached entry carries a query attribute.
        return new QPath(m_imgFile, imgGeoSpec);
    }

    private ILogger log() {
        return Logger.get(m_session, LOG_FACILITY.get());
    }

    /**
     * Problems with the OFML hook's result are logged under the OFML facility rather than the
     * exporter's own.
     */
    private ILogger ofmlLog() {
        return Logger.get(m_session, LogFacility.OFML);
    }

    /**
     * Must run before exportMCP. It creates the working directory beside m_imgFile, numbers the
     * elements as MCP objects and derives the image cache id.
     */
    private void initMCPExport() throws IOException {
        Path imgFile = m_imgFile;
        // Files.createDirectory throws FileAlreadyExistsException if the directory already exists.
        Path mcpDir = ArticleImageProvider.stripSuffix(imgFile);
        m_mcpDir = Files.createDirectory(mcpDir);
        m_mcpObjects = allocateMCPObjects();
        // The cache key hashes two fixed tags with the setup digest and the geometry checksum, so
        // a change in either gives a new id; the mask is never cached.
        CRC128 crc = new CRC128();
        crc.updateUTF8("MCP");
        m_setup.getDigest().updateChecksum(crc);
        crc.updateUTF8("image");
        m_geoCksum.updateChecksum(crc);
        m_mcpImageCacheId = new FileCacheId(crc.getValueBits());
    }

    /**
     * Order matters: the mask pass parses the object bounds that writeMCPObjects writes. Entries
     * are recorded in zip order: image, mask, metadata, objects, then articles.
     */
    private String exportMCP() throws FeatureNotEnabledException, ArgumentException, OFMLException, BasketException, IOException, ZipException {
        m_mcpEntries = new ArrayList<>();
        String imgGeoSpec = writeMCPImage();
        writeMCPMask();
        writeMCPMetaData();
        writeMCPObjects();
        // Requesting the article file also forces comID elements into objects.xml.
        if (m_setup.getMCPExportOBX())
            writeMCPArticles();
        // packMCPFile reads every recorded entry back from m_mcpDir.
        packMCPFile();
        return imgGeoSpec;
    }

    /**
     * On a cache hit the image is copied into dst and its stored query reused. On a miss the PNG
     * is rendered and stored, with a query attribute only when the render returned one.
     */
    private String writeMCPImage() throws OFMLException, ArgumentException {
        Path dst = m_mcpDir.resolve(MCP_IMAGE_FILE_NAME);
        Map<String, String> attrs = fetchFromCache(m_mcpImageCacheId, dst);
        if (attrs != null) {
            // image was found in cache
            addMCPEntry(MCP_IMAGE_FILE_NAME, false);
            // Returns null when the entry was stored without a query, matching what a render that
            // is not true to scale returns.
            return attrs.get("query");
        }
        String imgGeoSpec = convertToImage(dst, IImageExportSetup.Format.PNG);
        addMCPEntry(MCP_IMAGE_FILE_NAME, false);
        attrs = (imgGeoSpec == null) ? Collections.<String, String>emptyMap() : Collections.singletonMap("query", imgGeoSpec);
        // A failed store only logs a warning, so the export still completes.
        storeInCache(m_mcpImageCacheId, dst, attrs);
        return imgGeoSpec;
    }

    /**
     * Renders the same view again to mask.png with plain render parameters, passing each object's
     * OFML name with its colour index.
     */
    private void writeMCPMask() throws ArgumentException, OFMLException {
        Path output = m_mcpDir.resolve(MCP_MASK_FILE_NAME);
        m_fapiConvert.selectConverter("GL", true);
        setMCPMaskRenderParams(m_setup);
        ArrayList<String> args = new ArrayList<>(16);
        args.addAll(Arrays.asList("-output", output.toAbsolutePath().toString(), "-objects", m_elemName, "-format", IImageExportSetup.Format.PNG.getFApiFormat()));
        // The size arguments mirror convertToImage, so mask and image share pixel dimensions.
        if (!m_setup.isTrueToScale()) {
            args.add("-width");
            args.add(Integer.toString(m_setup.getWidth()));
            args.add("-height");
            args.add(Integer.toString(m_setup.getHeight()));
        } else {
            Pair<Integer, Integer> widthHeightPair = m_setup.computeTrueToScaleWidthAndHeight(m_localBounds);
            args.add("-width");
            args.add(Integer.toString(widthHeightPair.getFirst()));
            args.add("-height");
            args.add(Integer.toString(widthHeightPair.getSecond()));
            args.add("-scale");
            args.add(Strings.gFastDoubleToString(m_setup.getScale()));
        }
        // Objects are passed in ascending id order: four elements give 0x80, 0x8000, 0x800000 and
        // 0x808000, which are element indices 4, 2, 1 and 3.
        for (MCPObject mcpObject : m_mcpObjects.values()) {
            String colIdx = objectIdToColorIndex(mcpObject.objectId);
            args.addAll(Immutable.asList("-colIdx", mcpObject.ofmlName, colIdx));
        }
        // The converter's return text carries per-object pixel bounds, which are parsed here
        // before objects.xml is written.
        parseMCPObjectBounds(m_fapiConvert.convert(m_viewName, args), false);
        addMCPEntry(MCP_MASK_FILE_NAME, false);
    }

    /**
     * Writes fixed metadata: format version 1.1, the content type, and the application name with
     * its version in brackets. Author, email and description stay empty.
     */
    private void writeMCPMetaData() throws IOException {
        IApplication app = m_session.getApplication();
        Path file = m_mcpDir.resolve(MCP_META_DATA_FILE_NAME);
        try (XMLWriter w = new XMLWriter(Files.newOutputStream(file))) {
            w.startElement("eoxMetaInformation", ElementFormat.MultiLine);
            w.startElement("formatVersion", ElementFormat.SingleLine);
            w.attribute("major", 1);
            w.attribute("minor", 1);
            w.endElement();
            w.startElement("content", ElementFormat.SingleLine);
            w.characters("InteractiveImage");
            w.endElement();
            w.startElement("authTool", ElementFormat.SingleLine);
            w.characters(app.getApplicationName());
            w.characters(" [");
            w.characters(app.getVersionName());
            w.characters("]");
            w.endElement();
            w.startElement("author", ElementFormat.SingleLine);
            w.endElement();
            w.startElement("authorEmail", ElementFormat.SingleLine);
            w.endElement();
            w.startElement("description", ElementFormat.SingleLine);
            w.attribute("lang", "any");
            w.attribute("text", "");
            w.endElement();
            w.startElement("state", ElementFormat.SingleLine);
            w.characters("Beta");
            w.endElement();
            w.endElement();
        }
        // XML and article entries are zipped compressed, while the two PNG entries are stored
        // uncompressed.
        addMCPEntry(MCP_META_DATA_FILE_NAME, true);
    }

    /**
     * Writes one object per MCP object in ascending id order, with its decimal id, a fixed
     * category, an optional comID, and its pixel bounds when they were parsed.
     */
    private void writeMCPObjects() throws IOException {
        Path file = m_mcpDir.resolve(MCP_OBJECTS_FILE_NAME);
        boolean writeComIDs = m_setup.getMCPExportOBX() || m_setup.getMCPExportComIDs();
        try (XMLWriter w = new XMLWriter(Files.newOutputStream(file))) {
            w.startElement("eoxObjects", ElementFormat.MultiLine);
            for (MCPObject mcpObject : m_mcpObjects.values()) {
                w.startElement("object", ElementFormat.MultiLine);
                w.startElement("ID", ElementFormat.SingleLine);
                w.characters(Integer.toString(mcpObject.objectId));
                w.endElement();
                w.startElement("category", ElementFormat.SingleLine);
                w.characters("Other");
                w.endElement();
                if (writeComIDs) {
                    w.startElement("comID", ElementFormat.SingleLine);
                    w.characters(mcpObject.comId.toString());
                    w.endElement();
                }
                // bounds stays null when parsing failed or the mask result did not list this
                // object, and then no g2DFront element is written.
                if (mcpObject.bounds != null) {
                    w.startElement("g2DFront", ElementFormat.MultiLine);
                    w.startElement("bounds", ElementFormat.SingleLine);
                    w.attribute("minX", mcpObject.bounds[0]);
                    w.attribute("minY", mcpObject.bounds[1]);
                    w.attribute("maxX", mcpObject.bounds[2]);
                    w.attribute("maxY", mcpObject.bounds[3]);
                    w.endElement();
                    w.endElement();
                }
                w.endElement();
            }
            w.endElement();
        }
        addMCPEntry(MCP_OBJECTS_FILE_NAME, true);
    }

    /**
     * Serialises the first element's basket item, restricted to main articles, as UTF-8 text
     * through basket.copy; price data is omitted when the setup asks for it.
     */
    private void writeMCPArticles() throws FeatureNotEnabledException, ArgumentException, BasketException, IOException {
        IBasket basket = m_basket;
        Map selection = basket.prepareForCutOrCopy(basket.makeCutableItemSet(Collections.singleton(m_elements.get(0).getFirst()), true, new Flags(OperationMode.MainArticles)), Flags.empty(), true);
        Path file = m_mcpDir.resolve(MCP_ARTICLES_FILE_NAME);
        Charset charset = StandardCharsets.UTF_8;
        try (BufferedWriter w = Files.newBufferedWriter(file, charset)) {
            BasketCopyOptions options = new BasketCopyOptions();
            options.setEncoding(charset);
            options.setOmitPriceData(m_setup.getMCPOmitPriceData());
            basket.copy(selection, options, w);
        }
        addMCPEntry(MCP_ARTICLES_FILE_NAME, true);
    }

    /**
     * Returns the object's attributes after copying it into dst. It returns null when no cache
     * service exists, the lock is not obtained or a cache error occurs, and a null result makes
     * the caller render instead.
     */
    private Map<String, String> fetchFromCache(FileCacheId id, Path dst) {
        final IFileCache cache = getFileCache();
        if (cache == null)
            return null;
        try {
            // The lock covers both the fetch and the attribute read, and finally releases it even
            // if either throws.
            if (!cache.lockObject(id))
                return null;
            try {
                cache.fetchObject(id, dst, TransferMode.All);
                return cache.getObjectAttributes(id);
            } finally {
                cache.unlockObject(id);
            }
        } catch (FileCacheException | ArgumentException e) {
            log().warn(e, "failed to fetch cached image file for MCP export");
            return null;
        }
    }

    /**
     * Errors are logged rather than thrown, so caching never fails the export.
     */
    private void storeInCache(FileCacheId id, Path src, Map<String, String> attrs) {
        final IFileCache cache = getFileCache();
        if (cache == null)
            return;
        try {
            cache.storeObject(id, attrs, src, TransferMode.All, Flags.empty());
        } catch (FileCacheException | ArgumentException e) {
            log().warn(e, "failed to cache image file for MCP export");
        }
    }

    /**
     * Returns null when the session offers no file cache, which turns both cache helpers into
     * no-ops.
     */
    private IFileCache getFileCache() {
        try {
            return (IFileCache) m_session.getSessionService(ISessionFileCache.class);
        } catch (ServiceNotSupportedException e) {
            // ignore
        }
        return null;
    }

    private void addMCPEntry(String name, boolean compressed) {
        m_mcpEntries.add(new MCPEntry(name, compressed));
    }

    /**
     * Reads the converter result as a sequence of sequences. Only those headed by the symbol
     * Bounds count, each holding a colour index and the pixel values minX, minY, maxX and maxY.
     * Bounds are assigned only after the whole text has parsed, so a malformed result leaves every
     * object without bounds rather than some.
     */
    private void parseMCPObjectBounds(String cb, boolean fromCache) {
        final int n = m_mcpObjects.size();
        ArrayList<Pair<MCPObject, int[]>> parsedBounds = new ArrayList<>(n);
        try {
            final GSequenceObj mcpMaskBounds = (GSequenceObj) GObject.parseCb(cb);
            for (GObject obj : mcpMaskBounds.getValue()) {
                final GSequenceObj objData = (GSequenceObj) obj;
                if (!((GSymbolObj) objData.get(0)).getValue().equals("Bounds"))
                    continue;
                int colIdx = ((GIntegerObj) objData.get(1)).getValue();
                // Colour indices that map to no known object id are skipped.
                int objId = colorIndexToObjectId(colIdx);
                MCPObject mcpObject = m_mcpObjects.get(objId);
                if (mcpObject == null)
                    continue;
                final int[] bounds = new int[4];
                for (int i = 0; i < 4; ++i) {
                    bounds[i] = ((GIntegerObj) objData.get(2 + i)).getValue();
                }
                // flip the y coordinates
                int imgHeight = m_setup.isTrueToScale() ? m_setup.computeTrueToScaleWidthAndHeight(m_localBounds).getSecond() : m_setup.getHeight();
                // The height matches the mask's own: the true-to-scale height from m_localBounds,
                // otherwise the setup height. With height 100, minY 10 and maxY 30 become 69 and
                // 89, counting rows from the opposite edge.
                int minY = bounds[1];
                bounds[1] = imgHeight - 1 - bounds[3];
                bounds[3] = imgHeight - 1 - minY;
                parsedBounds.add(new Pair<>(mcpObject, bounds));
            }
        } catch (ParseException | ArgumentException | RuntimeException e) {
            // fromCache only changes the wording; catching RuntimeException also covers the
            // ClassCastException from unexpected element types.
            log().warn(e, "failed to parse bounds of %sMCP mask: %s", fromCache ? "cached " : "", cb);
            return;
        }
        for (Pair<MCPObject, int[]> pair : parsedBounds) {
            pair.getFirst().bounds = pair.getSecond();
        }
    }

    /**
     * Zips every recorded entry from m_mcpDir into m_imgFile in list order, using ASCII entry
     * names.
     */
    private void packMCPFile() throws IOException, ZipException {
        final Path zipFile = m_imgFile;
        // CREATE_NEW makes opening fail with FileAlreadyExistsException if m_imgFile already
        // exists.
        final StandardOpenOption[] ZIP_WRITE_MODE = {StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE};
        try (final SeekableByteChannel ch = Files.newByteChannel(zipFile, ZIP_WRITE_MODE)) {
            final ZipWriter writer = new ZipWriter(StandardCharsets.US_ASCII, ch);
            for (final MCPEntry mcpEntry : m_mcpEntries) {
                try (final InputStream in = Files.newInputStream(m_mcpDir.resolve(mcpEntry.name))) {
                    final ZipEntry zipEntry = writer.newZipEntry(mcpEntry.name, ZipEntry.Type.File);
                    zipEntry.setCompressed(mcpEntry.compressed);
                    writer.writeEntry(zipEntry, in);
                }
            }
            writer.finish();
        }
    }

    private void finalizeMCPExport() {
    }

    /**
     * Numbers the elements from 1 in list order and keys each by its scrambled id, so the map's
     * order is by id, not by element.
     */
    private SortedMap<Integer, MCPObject> allocateMCPObjects() {
        final TreeMap<Integer, MCPObject> mcpObjects = new TreeMap<>();
        int i = 1;
        for (final Pair<BItemId, String> element : m_elements) {
            final MCPObject mcpObject = new MCPObject();
            mcpObject.comId = element.getFirst();
            mcpObject.ofmlName = element.getSecond();
            mcpObject.objectId = indexToObjectId(i++);
            mcpObjects.put(mcpObject.objectId, mcpObject);
        }
        return mcpObjects;
    }

    /**
     * Spreads the bits of n across 24 bits, high bit of each byte first and cycling through the
     * three bytes: bit 0 goes to bit 23, bit 1 to bit 15, bit 2 to bit 7 and bit 3 to bit 22. So 1
     * gives 0x800000, 2 gives 0x008000, 3 gives 0x808000 and 4 gives 0x000080. Each n from 1 to
     * 0xFFFFFF gets a distinct non-zero id, and higher bits of n are dropped.
     */
    private static int indexToObjectId(int n) {
        int objectId = 0;
        int a = 0x1;
        int b = 0x800000;
        int i = 0;
        do {
            if ((n & a) != 0) {
                objectId |= b;
                if ((n &= ~a) == 0)
                    break;
            }
            a <<= 1;
            // b moves to the same bit of the next lower byte; from the lowest byte, shifting left
            // by 15 wraps to one bit lower in the top byte (0x80 becomes 0x400000).
            b = (b & 0xFF) == 0 ? b >>> 8 : b << 15;
        } while (++i < 24);
        return objectId;
    }

    /**
     * Writes the three bytes as lowercase hex, lowest byte first and high nibble first within each
     * byte: 0x000080 gives "800000" and 0x123456 gives "563412".
     */
    private static String objectIdToColorIndex(int objectId) {
        assert objectId > 0 && objectId <= 0xFFFFFF;
        final char[] chars = new char[6];
        chars[0] = hexDigit(objectId >>> 4);
        chars[1] = hexDigit(objectId);
        chars[2] = hexDigit(objectId >>> 12);
        chars[3] = hexDigit(objectId >>> 8);
        chars[4] = hexDigit(objectId >>> 20);
        chars[5] = hexDigit(objectId >>> 16);
        return new String(chars);
    }

    /**
     * Swaps the lowest and highest of three bytes, undoing the byte order objectIdToColorIndex
     * writes: 0x563412 gives 0x123456.
     */
    private static int colorIndexToObjectId(int colIdx) {
        return ((colIdx >>> 16) & 0xFF) | (colIdx & 0xFF00) | ((colIdx << 16) & 0xFF0000);
    }

    /**
     * Only the low four bits count, so 0x1A yields 'a'.
     */
    private static char hexDigit(int v) {
        final int w = v & 0xF;
        return w < 10 ? (char) ('0' + w) : (char) ('a' + (w - 10));
    }

    /**
     * Builds the converter arguments from the setup and renders m_elemName through m_viewName into
     * output; it returns a geometry query string only for true-to-scale output.
     */
    private String convertToImage(Path output, IImageExportSetup.Format format) throws OFMLException, ArgumentException {
        assert format != IImageExportSetup.Format.MCP;
        IImageExportSetup params = m_setup;
        // Raster formats use the GL converter and vector formats the SVG one, and the render
        // parameters are set after that selection.
        String mode = format.isRasterImageFormat() ? "GL" : "SVG";
        m_fapiConvert.selectConverter(mode, true);
        setRenderParams(params);
        ArrayList<String> args = new ArrayList<>(16);
        args.addAll(Arrays.asList("-output", output.toAbsolutePath().toString(), "-objects", m_elemName, "-format", format.getFApiFormat()));
        String imgGeoSpec = null;
        if (!params.isTrueToScale()) {
            args.add("-width");
            args.add(Integer.toString(params.getWidth()));
            args.add("-height");
            args.add(Integer.toString(params.getHeight()));
        } else {
            Pair<Integer, Integer> widthHeightPair = params.computeTrueToScaleWidthAndHeight(m_localBounds);
            args.add("-width");
            args.add(Integer.toString(widthHeightPair.getFirst()));
            args.add("-height");
            args.add(Integer.toString(widthHeightPair.getSecond()));
            args.add("-scale");
            args.add(Strings.gFastDoubleToString(params.getScale()));
            // Swaps y and z and negates z: bounds (1, 0, −4)–(3, 1, 2) give xmin=1.00000,
            // ymin=-2.00000, zmin=0.00000, xmax=3.00000, ymax=4.00000, zmax=1.00000. Locale.ROOT
            // keeps the decimal point a period.
            imgGeoSpec = String.format(Locale.ROOT, "width=%d&height=%d&xmin=%g&ymin=%g&zmin=%g&xmax=%g&ymax=%g&zmax=%g",
                                       widthHeightPair.getFirst(), widthHeightPair.getSecond(),
                                       m_localBounds.min.x, -m_localBounds.max.z, m_localBounds.min.y,
                                       m_localBounds.max.x, -m_localBounds.min.z, m_localBounds.max.y);
        }
        // Layer control, shadow map and reflection map are passed only when present.
        addNonEmpty(args, "-layerControl", params.getLayerControl());
        if (params.isTransparentBackground())
            args.add("-alpha");
        if (format.isRasterImageFormat()) {
            if (params.getAntialias())
                args.add("-antialias");
            // A factor of 1 adds no -resample argument.
            if (params.getResamplingFactor() != 1) {
                args.add("-resample");
                args.add(Integer.toString(params.getResamplingFactor()));
            }
            if (format == IImageExportSetup.Format.JPG) {
                args.add("-quality");
                args.add(Integer.toString(params.getQuality()));
            }
            int o = params.getFadeBorder();
            if (o != 0) {
                args.add("-fadeBorder");
                args.add(Integer.toString(o));
            }
            // When lights are disabled, -disableLights replaces every -light argument.
            if (m_lightDisabled)
                args.add("-disableLights");
            else {
                for (LightSetup light : m_lightSetups) {
                    args.add("-light");
                    args.add(light.toFApiSpec());
                }
            }
            if (params.usesShadowReflectionMap()) {
                addNonEmpty(args, "-shadowMap", params.getShadowMap());
                addNonEmpty(args, "-reflectionMap", params.getReflectionMap());
            }
        }
        // Outline options apply only to vector formats and need an outline parameter set.
        if (format.isVectorGraphicsFormat()) {
            IOutlineParameterSet outlineParams = params.getOutlineParameterSet();
            if (outlineParams != null) {
                args.addAll(Arrays.asList("-outline",
                                          "-lines", Integer.toString(outlineParams.getNumberOfScanLines()),
                                          "-smooth", Strings.gFastDoubleToString(outlineParams.getSmoothness()),
                                          "-minLength", Strings.gFastDoubleToString(outlineParams.getMinimumLineLength()),
                                          "-minArea", Strings.gFastDoubleToString(outlineParams.getMinimumArea()),
                                          "-lineWidth", Integer.toString(outlineParams.getLineWidth()),
                                          "-lineColor", outlineParams.getLineColor().toHexString()));
                Color fillColor = outlineParams.getFillColor();
                if (fillColor != null)
                    args.addAll(Arrays.asList("-fillColor", fillColor.toHexString()));
            }
        }
        // Extra options come last, after every generated argument.
        args.addAll(params.getExtraConvertOptions());
        // The converter's return text is ignored here, unlike in writeMCPMask.
        m_fapiConvert.convert(m_viewName, args);
        return imgGeoSpec;
    }

    /**
     * str must not be null because isEmpty is called on it; an empty string adds nothing.
     */
    private static void addNonEmpty(ArrayList<String> attrs, String attrName, String str) {
        if (!str.isEmpty()) {
            attrs.add(attrName);
            attrs.add(str);
        }
    }

    /**
     * null adds nothing, a relative path throws IllegalArgumentException, and an absolute path is
     * added as its string form.
     */
    private static void addNonEmpty(ArrayList<String> attrs, String attrName, Path path) {
        if (path != null) {
            if (!path.isAbsolute())
                throw new IllegalArgumentException("path not absolute");
            attrs.add(attrName);
            attrs.add(path.toString());
        }
    }

    /**
     * 1 for orthographic projection, otherwise 0.
     */
    private int getProjModeAttrValue(Flags<ProjectionMode> projMode) {
        return projMode.isSet(ProjectionMode.Orthographic) ? 1 : 0;
    }

    /**
     * Outline edges set 1, antialiasing or any resampling factor other than 1 sets 4, and shaders
     * set 8; resampling 2 with shaders gives 12.
     */
    private int getRenderFlags() {
        int flags = 0;
        if (m_setup.getOutlineEdges())
            flags |= 1;
        if (m_setup.getAntialias() || m_setup.getResamplingFactor() != 1)
            flags |= 4;
        if (m_setup.getEnableShaders())
            flags |= 8;
        return flags;
    }

    /**
     * True-to-scale output records scale and margin instead of width and height.
     */
    private void addSizeAttributes() {
        if (m_setup.isTrueToScale()) {
            addAttribute("scale", m_setup.getScale());
            addAttribute("margin", m_setup.getMargin());
        } else {
            addAttribute("width", m_setup.getWidth());
            addAttribute("height", m_setup.getHeight());
        }
    }

    /**
     * refPoint and viewPoint are passed separately because cameraSetup's own points have been
     * shifted.
     */
    private void addCameraSetupAttributes(CameraSetup cameraSetup, Vector3 refPoint, Vector3 viewPoint) {
        addAttribute("refPtState", cameraSetup.refPtState.ordinal());
        addAttribute("viewPtState", cameraSetup.viewPtState.ordinal());
        addAttribute("refPoint", refPoint);
        addAttribute("viewPoint", viewPoint);
        addAttribute("alpha", cameraSetup.azimuth);
        addAttribute("beta", cameraSetup.elevation);
        addAttribute("radius", cameraSetup.radius);
        addAttribute("zoom", cameraSetup.zoom);
        addAttribute("projMode", getProjModeAttrValue(cameraSetup.projMode));
        // beta0 is left out when the original elevation is NaN.
        if (!Double.isNaN(cameraSetup.origElevation))
            addAttribute("beta0", cameraSetup.origElevation);
    }

    /**
     * Putting the same name again replaces its value but keeps its first position in the
     * LinkedHashMap.
     */
    private void addAttribute(String name, String value) {
        m_attrs.put(name, value);
    }

    /**
     * Booleans are stored as 1 or 0.
     */
    private void addAttribute(String name, boolean value) {
        addAttribute(name, value ? "1" : "0");
    }

    private void addAttribute(String name, int value) {
        addAttribute(name, Integer.toString(value));
    }

    private void addAttribute(String name, double value) {
        addAttribute(name, Strings.gFastDoubleToString(value));
    }

    private void addAttribute(String name, PackageId value) {
        addAttribute(name, value != null ? value.toString(PackageId.VersionDetail.ProgId) : "");
    }

    /**
     * Formatted as [x, y, z].
     */
    private void addAttribute(String name, Vector3 value) {
        StringBuilder str = new StringBuilder(32);
        str.append('[');
        str.append(Strings.gFastDoubleToString(value.x));
        str.append(", ");
        str.append(Strings.gFastDoubleToString(value.y));
        str.append(", ");
        str.append(Strings.gFastDoubleToString(value.z));
        str.append(']');
        addAttribute(name, str.toString());
    }

    /**
     * Formatted as [[minX, minY, minZ], [maxX, maxY, maxZ]].
     */
    private void addAttribute(String name, Bounds3 value) {
        Vector3 min = value.min;
        Vector3 max = value.max;
        StringBuilder str = new StringBuilder(64);
        str.append("[[");
        str.append(Strings.gFastDoubleToString(min.x));
        str.append(", ");
        str.append(Strings.gFastDoubleToString(min.y));
        str.append(", ");
        str.append(Strings.gFastDoubleToString(min.z));
        str.append("], [");
        str.append(Strings.gFastDoubleToString(max.x));
        str.append(", ");
        str.append(Strings.gFastDoubleToString(max.y));
        str.append(", ");
        str.append(Strings.gFastDoubleToString(max.z));
        str.append("]]");
        addAttribute(name, str.toString());
    }

    /**
     * Only red, green and blue are written, as [r, g, b].
     */
    private void addAttribute(String name, Color value) {
        StringBuilder str = new StringBuilder(32);
        str.append('[');
        str.append(value.red);
        str.append(", ");
        str.append(value.green);
        str.append(", ");
        str.append(value.blue);
        str.append(']');
        addAttribute(name, str.toString());
    }

    /**
     * Loads the camera into the view $persp, applies it to the converter view through setupCamera
     * and returns that view's name for setObject and convert.
     */
    private String setupDummyView() throws OFMLException {
        String cv = FApiBasedConverter.getConverterView(m_fapiView);
        m_fapiView.setViewpoint("$persp", m_cameraSetup.viewPoint);
        m_fapiView.setRefpoint("$persp", m_cameraSetup.refPoint);
        m_fapiView.setZoom("$persp", m_cameraSetup.zoom);
        m_fapiView.setNearPlane("$persp", m_cameraSetup.nearPlane);
        m_fapiView.setFarPlane("$persp", m_cameraSetup.farPlane);
        m_fapiView.setProjectionMode("$persp", m_cameraSetup.projMode);
        m_fapiView.setupCamera(cv, "$persp");
        return cv;
    }

    /**
     * Returns false only when e.eaiwsSetupLight exists and returns zero, a non-integer or
     * unparsable text; export then returns null without rendering.
     */
    private boolean setupLight() throws OFMLException {
        // Lights from the setup take priority, so the hook is consulted only when the list is
        // empty.
        if (!m_lightSetups.isEmpty())
            return true;
        if (!((IFApiTests) m_fapi).hasMember("e", "eaiwsSetupLight"))
            return true;
        IFApiEval fapi = (IFApiEval) m_fapi;
        GListObj viewParams = new GListObj();
        viewParams.pushBack(setupLightOption("ViewPoint", m_cameraSetup.viewPoint));
        viewParams.pushBack(setupLightOption("ReferencePoint", m_cameraSetup.refPoint));
        viewParams.pushBack(setupLightOption("Zoom", m_cameraSetup.zoom));
        viewParams.pushBack(setupLightProjModeOption(m_cameraSetup.projMode));
        GListObj canvasParams = new GListObj();
        canvasParams.pushBack(setupLightOption("RenderingMode", m_setup.getRenderMode()));
        canvasParams.pushBack(setupLightOption("AmbientLight", m_setup.getAmbientLight()));
        canvasParams.pushBack(setupLightOption("Background", m_setup.getBackground()));
        canvasParams.pushBack(setupLightOption("EnableShaders", m_setup.getEnableShaders()));
        canvasParams.pushBack(setupLightOption("OutlineEdges", m_setup.getOutlineEdges()));
        // The element name goes into the command text unquoted, followed by the two option lists
        // in their string form.
        StringBuilder command = new StringBuilder(256);
        command.append("eaiwsSetupLight(");
        command.append(m_elemName);
        command.append(", ");
        command.append(viewParams.toString());
        command.append(", ");
        command.append(canvasParams.toString());
        command.append(')');
        String result = fapi.callObject("e", command.toString());
        try {
            GObject obj = GObject.parseCb(result);
            if (!(obj instanceof GIntegerObj)) {
                ofmlLog().errp("return value of e.eaiwsSetupLight() must be an integer");
                return false;
            }
            return ((GIntegerObj) obj).getValue() != 0;
        } catch (ParseException e) {
            ofmlLog().errp(e, "return value of e.eaiwsSetupLight() must be an integer");
            return false;
        }
    }

    /**
     * Each option is a two-element vector of a symbol and a value. Numbers become floats, booleans
     * the integers 1 or 0, enums their name as a symbol, and points and colours three-float
     * vectors.
     */
    private static GVectorObj setupLightOption(String name, double value) {
        GVectorObj option = new GVectorObj();
        option.pushBack(new GSymbolObj(name));
        option.pushBack(new GFloatObj(value));
        return option;
    }

    private static GVectorObj setupLightOption(String name, boolean value) {
        GVectorObj option = new GVectorObj();
        option.pushBack(new GSymbolObj(name));
        option.pushBack(new GIntegerObj(value ? 1 : 0));
        return option;
    }

    private static GVectorObj setupLightOption(String name, Vector3 value) {
        GVectorObj vector = new GVectorObj();
        vector.pushBack(new GFloatObj(value.x));
        vector.pushBack(new GFloatObj(value.y));
        vector.pushBack(new GFloatObj(value.z));
        GVectorObj option = new GVectorObj();
        option.pushBack(new GSymbolObj(name));
        option.pushBack(vector);
        return option;
    }

    private static GVectorObj setupLightOption(String name, Enum<?> value) {
        GVectorObj option = new GVectorObj();
        option.pushBack(new GSymbolObj(name));
        option.pushBack(new GSymbolObj(value.name()));
        return option;
    }

    private static GVectorObj setupLightOption(String name, Color value) {
        GVectorObj vector = new GVectorObj();
        vector.pushBack(new GFloatObj(value.red));
        vector.pushBack(new GFloatObj(value.green));
        vector.pushBack(new GFloatObj(value.blue));
        GVectorObj option = new GVectorObj();
        option.pushBack(new GSymbolObj(name));
        option.pushBack(vector);
        return option;
    }

    /**
     * Projection is reduced to the symbol Orthographic or Perspective.
     */
    private static GVectorObj setupLightProjModeOption(Flags<ProjectionMode> value) {
        boolean ortho = value.isSet(ProjectionMode.Orthographic);
        GVectorObj option = new GVectorObj();
        option.pushBack(new GSymbolObj("ProjectionMode"));
        option.pushBack(new GSymbolObj(ortho ? "Orthographic" : "Perspective"));
        return option;
    }

    private void setRenderParams(IImageExportSetup setup) throws OFMLException {
        setRenderParams(setup.getFormat(), setup.getRenderMode(),
                        setup.getAmbientLight(), setup.getBackground(),
                        setup.getOutlineEdges(), setup.getEnableShaders(), setup.isTrueToScale(),
                        setup.getShadowPlaneParameterSet(), setup.getOSAOParameterSet(),
                        setup.getExtraConfigureOptions());
    }

    /**
     * The mask uses PNG, Color mode, black ambient light and background, and no outline edges,
     * shaders, shadow plane, OSAO or extra options; only the true-to-scale flag comes from the
     * setup.
     */
    private void setMCPMaskRenderParams(IImageExportSetup setup) throws OFMLException {
        setRenderParams(IImageExportSetup.Format.PNG, RenderMode.Color,
                        Color.BLACK, Color.BLACK,
                        false, false, setup.isTrueToScale(), null, null, Immutable.<String>emptyList());
    }

    /**
     * Fill style, ambient light and most options apply to raster formats only. The background is
     * always set, and configure runs only when at least one option exists.
     */
    private void setRenderParams(IImageExportSetup.Format format, RenderMode renderMode,
                                  Color ambientLight, Color background,
                                  boolean outlineEdges, boolean enableShaders, boolean isTrueToScale, IShadowPlaneParameterSet shadowPlaneParams,
                                  IOSAOParameterSet osaoParams,
                                  List<String> extraConfigureOptions)
            throws OFMLException {
        ArrayList<String> cfgParams = new ArrayList<>();
        IFApiSettings fapi = (IFApiSettings) m_fapi;
        if (format.isRasterImageFormat()) {
            int fillStyle = renderMode.fillStyle;
            // Outline edges, shaders, the shadow plane and OSAO each OR a fixed bit into the
            // render mode's base fill style.
            if (outlineEdges)
                fillStyle |= 0x80;
            boolean isPBRRenderMode = renderMode == RenderMode.PBR;
            // PBR mode skips the environment and directional options altogether.
            if (!isPBRRenderMode) {
                if (!enableShaders)
                    cfgParams.addAll(Arrays.asList("-autoEnvironment", "0"));
                else {
                    fillStyle |= 0x0800 | 0x0040;
                    cfgParams.addAll(Arrays.asList("-autoEnvironment", "1"));
                }
                cfgParams.addAll(Arrays.asList("-shinyDirectional", "1"));
            }
            // The shadow plane is configured only for images that are not true to scale and whose
            // view point lies above it (y > 0).
            if (!isTrueToScale && shadowPlaneParams != null && (m_cameraSetup.viewPoint.y > 0)) {
                fillStyle |= 0x0400;
                String shadowPlaneSize = Strings.gFastDoubleToString(computeShadowPlaneSize(shadowPlaneParams));
                String shadowPlaneBorder = Strings.gFastDoubleToString(shadowPlaneParams.getBorder());
                String shadowPlaneColor = shadowPlaneParams.getColor().toHexString();
                String shadowPlaneSmooth = Strings.gFastDoubleToString(shadowPlaneParams.getSmoothness());
                String shadowPlaneMirror = Strings.gFastDoubleToString(shadowPlaneParams.getMirror());
                String shadowPlaneColorMode = shadowPlaneParams.getColorMode().fapiParam;
                String shadowPlaneMapSize = Integer.toString(computeShadowPlaneMapSize(shadowPlaneParams));
                cfgParams.addAll(Arrays.asList("-shadowPlaneParam", "size", shadowPlaneSize,
                                               "-shadowPlaneParam", "border", shadowPlaneBorder,
                                               "-shadowPlaneParam", "color", shadowPlaneColor,
                                               "-shadowPlaneParam", "smooth", shadowPlaneSmooth,
                                               "-shadowPlaneParam", "mirror", shadowPlaneMirror,
                                               "-shadowPlaneParam", "colorMode", shadowPlaneColorMode,
                                               "-shadowPlaneParam", "mapSize", shadowPlaneMapSize));
                ShadowFilter shadowPlaneFilter = shadowPlaneParams.getFilter();
                // Filter None uses shadow mode 1; other filters supply their own mode and an
                // optional filter parameter.
                if (shadowPlaneFilter == ShadowFilter.None)
                    cfgParams.addAll(Arrays.asList("-shadowMode", "1"));
                else {
                    cfgParams.addAll(Arrays.asList("-shadowMode", shadowPlaneFilter.shadowMode));
                    String shadowPlaneFilterParam = shadowPlaneFilter.filterParam;
                    if (shadowPlaneFilterParam != null)
                        cfgParams.addAll(Arrays.asList("-shadowPlaneParam", "filter", shadowPlaneFilterParam));
                    String shadowPlaneMaxY = Strings.gFastDoubleToString(computeShadowPlaneMaxY(shadowPlaneParams));
                    // Non-lightmap filters pass the height as maxY, while Lightmap passes the same
                    // value as aoRadius and adds intensity and sample count.
                    if (shadowPlaneFilter != ShadowFilter.Lightmap)
                        cfgParams.addAll(Arrays.asList("-shadowPlaneParam", "maxY", shadowPlaneMaxY));
                    else {
                        String shadowPlaneIntensity = Strings.gFastDoubleToString(computeShadowPlaneIntensity(shadowPlaneParams));
                        String shadowPlaneSamples = Integer.toString(shadowPlaneParams.getSamples());
                        cfgParams.addAll(Arrays.asList("-shadowPlaneParam", "aoRadius", shadowPlaneMaxY,
                                                       "-shadowPlaneParam", "aoIntensity", shadowPlaneIntensity,
                                                       "-shadowPlaneParam", "aoSamples", shadowPlaneSamples));
                    }
                }
            }
            cfgParams.add("-colorMode");
            cfgParams.add(renderMode.colorMode);
            if (osaoParams != null) {
                fillStyle |= 0x2000;
                cfgParams.addAll(Arrays.asList("-osaoParam", "radius", Strings.gFastDoubleToString(osaoParams.getRadius()),
                                               "-osaoParam", "intensity", Strings.gFastDoubleToString(osaoParams.getIntensity()),
                                               "-osaoParam", "mapSize", Integer.toString(osaoParams.getMapSize()),
                                               "-osaoParam", "smooth", Strings.gFastDoubleToString(osaoParams.getSmoothness()),
                                               "-osaoParam", "samples", Integer.toString(osaoParams.getSamples())));
            }
            fapi.setAmbientLight(ambientLight);
            fapi.setFillstyle(fillStyle);
        }
        // Extra configure options are appended for every format, after the generated ones.
        cfgParams.addAll(extraConfigureOptions);
        fapi.setBackground(background);
        if (!cfgParams.isEmpty())
            m_fapi.configure(cfgParams);
    }

    /**
     * Returns the wider of the x and z extents, plus twice the lightmap height for Lightmap, plus
     * twice border and smoothness, enlarged for mirroring, then 5% more. With x −1..1, z −2..2,
     * border 0.1, smoothness 0.05 and no mirror, this gives (4 + 0.3) × 1.05 = 4.515.
     */
    private double computeShadowPlaneSize(IShadowPlaneParameterSet params) {
        Vector3 max = m_worldBounds.max;
        Vector3 min = m_worldBounds.min;
        double s = Math.max(max.x - min.x, max.z - min.z);
        if (params.getFilter() == ShadowFilter.Lightmap)
            s += 2 * computeShadowPlaneMaxY(params);
        s += 2 * (params.getBorder() + params.getSmoothness());
        if (params.getMirror() > 0) {
            // enlarge to show mirrored image
            Vector3 v = m_cameraSetup.viewPoint;
            // t is where the line from v to p's mirror image below y = 0 meets the floor. With v =
            // (0, 3, 10) and bounds x −1..1, y 0..1, z −2..2, p = (−1, 1, 2), t = 0.75 and m =
            // (−0.75, 0, 4), so s becomes at least 8.
            Vector3 p = findNearestUpperCorner(m_worldBounds, v);
            double t = v.y / (v.y + p.y);
            Vector3 m = v.add(p.sub(v).mul(t)).setY(0);
            s = Math.max(s, Math.max(Math.abs(m.x), Math.abs(m.z)) * 2);
        }
        // 5% space between object shadow boundary and shadow plane boundary.
        s *= 1.05;
        return s;
    }

    /**
     * A non-positive setup value uses the average of width and height, divided by 8 except for
     * Gauss2, Lightmap and DOF, and at least 1. Every value is then capped at 4096 for those three
     * filters and 512 for the rest, so 800 × 600 gives 700 for Gauss2 but 87 otherwise.
     */
    private int computeShadowPlaneMapSize(IShadowPlaneParameterSet params) {
        int mapSize = params.getMapSize();
        if (mapSize <= 0) {
            mapSize = (m_setup.getWidth() + m_setup.getHeight()) / 2;
            switch (params.getFilter()) {
            case Gauss2:
            case Lightmap:
            case DOF:
                break;
            default:
                mapSize /= 8;
                break;
            }
            mapSize = Math.max(mapSize, 1);
        }
        switch (params.getFilter()) {
        case Gauss2:
        case Lightmap:
        case DOF:
            mapSize = Math.min(mapSize, 4096);
            break;
        default:
            mapSize = Math.min(mapSize, 512);
            break;
        }
        return mapSize;
    }

    /**
     * A non-positive setup value falls back to the top of m_worldBounds, and the result is never
     * below 0.001.
     */
    private double computeShadowPlaneMaxY(IShadowPlaneParameterSet params) {
        double maxY = params.getMaxY();
        if (maxY <= 0)
            maxY = m_worldBounds.max.y;
        maxY = Math.max(maxY, 0.001);
        return maxY;
    }

    /**
     * A negative setup value selects a default: 0.3 for sRGB, otherwise 1; PBR always counts as
     * linear RGB and so gets 1.
     */
    private double computeShadowPlaneIntensity(IShadowPlaneParameterSet params) {
        double intensity = params.getIntensity();
        if (intensity < 0) {
            ColorSpace colorSpace;
            if (m_setup.getRenderMode() == RenderMode.PBR)
                colorSpace = ColorSpace.LinearRGB;
            else
                colorSpace = Funcs.getColorSpace(m_session, false);
            intensity = colorSpace == ColorSpace.sRGB ? 0.3 : 1;
        }
        return intensity;
    }

    /**
     * Tests the four top corners at bbox.max.y, with bit 0 of i choosing x and bit 1 choosing z.
     * The strict comparison keeps the earlier corner when distances tie.
     */
    private static Vector3 findNearestUpperCorner(Bounds3 bbox, Vector3 viewPoint) {
        Vector3 pMin = null;
        double distMin = Double.MAX_VALUE;
        final double y = bbox.max.y;
        final double dy = y - viewPoint.y;
        final double dy2 = dy * dy;
        for (int i = 0; i < 4; ++i) {
            double x = (i & 1) == 0 ? bbox.min.x : bbox.max.x;
            double z = (i & 2) == 0 ? bbox.min.z : bbox.max.z;
            double dx = x - viewPoint.x;
            double dz = z - viewPoint.z;
            double dist = Math.sqrt(dx * dx + dy2 + dz * dz);
            if (distMin > dist) {
                distMin = dist;
                pMin = new Vector3(x, y, z);
            }
        }
        return pMin;
    }

    private static final class MCPObject {
        BItemId comId = BItemId.NULL;
        String ofmlName = "";
        /**
         * Scrambled id from indexToObjectId; it is also the key in m_mcpObjects and the source of
         * the mask colour index.
         */
        int objectId;
        /**
         * Pixel bounds minX, minY, maxX, maxY, with y flipped by parseMCPObjectBounds; null until
         * parsed.
         */
        int[] bounds;
    }

    /**
     * A file in m_mcpDir that is zipped under the same name; compressed chooses whether its zip
     * entry is compressed.
     */
    private static final class MCPEntry {
        final String name;
        final boolean compressed;

        MCPEntry(String name, boolean compressed) {
            this.name = name;
            this.compressed = compressed;
        }
    }

    /**
     * Scopes an MCP export: construction prepares the directory and the object table through
     * initMCPExport.
     */
    private final class MCPExportContext implements AutoCloseable {

        MCPExportContext() throws IOException {
            initMCPExport();
        }

        @Override
        public void close() throws IOException {
            finalizeMCPExport();
        }
    }

    /**
     * Keeps the element's matrix replaced by localMat for as long as the context is open.
     */
    private final class ImageConversionContext implements AutoCloseable {
        private final Matrix4 m_localMat;

        ImageConversionContext(Matrix4 save, Matrix4 localMat) throws OFMLException {
            // m_localMat holds the saved matrix, not localMat, and close writes it back.
            m_localMat = save;
            FApiBasedConverter.setMatrix(m_fapiEval, m_elemName, localMat);
        }

        @Override
        public void close() throws OFMLException {
            FApiBasedConverter.setMatrix(m_fapiEval, m_elemName, m_localMat);
        }
    }
}
