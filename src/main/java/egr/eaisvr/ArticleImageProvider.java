package egr.eaisvr;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.BasketException;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.GeometryChecksumFlag;
import egr.eai.basket.IArticleImageProvider;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.ICompositeCacheItem;
import egr.eai.basket.IOCDArticleItem;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.IPlanningArticleItem;
import egr.eai.basket.IProductInfo;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.PartCompositionException;
import egr.eai.basket.export.IImageExportOptions;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.EAIException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fapi.FApiShellFactory;
import egr.eai.fapi.IFApiBase;
import egr.eai.fapi.IFApiScene;
import egr.eai.fapi.IFApiShell;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.gf.IGFContext;
import egr.eai.ofml.CatalogInfo;
import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.xoi.GeoHashFlag;
import egr.eai.ofml.xoi.XBase;
import egr.eai.product.ars.IRenderingSetupManager;
import egr.eai.product.ars.RenderingSetup;
import egr.eai.project.IProject;
import egr.eai.util.CatalogId;
import egr.eai.util.Funcs;
import egr.eai.util.PackageId;
import egr.epr.EPR;
import egr.generic.Digest;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Quadruple;
import egr.generic.Util;
import egr.generic.zip.ZipException;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides article images through the session's generated-object cache, keyed by the export
 * options and a digest of the item; missing images are rendered through FApi.
 */
class ArticleImageProvider extends FApiBasedConverter implements IArticleImageProvider
{
    /*****************************************************************************
     * API to Session
     *****************************************************************************/

    /**
     * Creates an instance.
     *
     * @param session  the session instance
     * @param project  the project
     */
    ArticleImageProvider(Session session, IProject project)
    {
        super(session, project);
    }

    /*****************************************************************************
     * Implementation of IArticleImageProvider
     *****************************************************************************/

    @Override
    public URI getGeneratedArticleImage(IArticleItem artItem, IImageExportSetup options,
        boolean generate)
    {
        // Returns null when export is disabled or unlicensed; a null item throws
        // NullArgumentException.
        options = this.prepareImageGeneration(artItem, options);
        if (options == null)
            return null;

        try
        {
            final URI uri;
            // The first matching case wins, so an item implementing several of these interfaces
            // takes the earliest branch; any other item type yields null.
            switch (artItem)
            {
            case IOFMLArticleItem ofmlItem:
                uri = this.getGeneratedOFMLArticleImage(ofmlItem, options, generate);
                break;
            case ISetArticleItem cmpItem:
                uri = this.getGeneratedSetArticleImage(cmpItem, options, generate);
                break;
            case IOCDArticleItem ocdItem:
                uri = this.getGeneratedOCDArticleImage(ocdItem, options, generate);
                break;
            default:
                uri = null;
                break;
            }

            return uri;
        }
        catch (OFMLException e)
        {
            this.ofmlLog().errp(e, "failed to generate article image");
            return null;
        }
        catch (EAIException | IOException | ZipException e)
        {
            this.log().errp(e, "failed to generate article image");
            return null;
        }
    }

    @Override
    public URI getGeneratedArticleImage(ISetArticleItem artItem, IImageExportSetup options,
        boolean generate) throws PartCompositionException
    {
        options = this.prepareImageGeneration(artItem, options);
        if (options == null)
            return null;

        try
        {
            return this.getGeneratedSetArticleImage(artItem, options, generate);
        }
        catch (PartCompositionException e)
        {
            throw e;
        }
        catch (OFMLException e)
        {
            this.ofmlLog().errp(e, "failed to generate article image");
            return null;
        }
        catch (EAIException | IOException | ZipException e)
        {
            this.log().errp(e, "failed to generate article image");
            return null;
        }
    }

    /*****************************************************************************
     * Helper Methods
     *****************************************************************************/

    /**
     * Checks the preconditions for generating an article image and prepares the image generation
     * options.
     *
     * @return    the "prepared" image generation options; null is returned if image generation is not
     *            enabled
     */
    private IImageExportSetup prepareImageGeneration(IArticleItem artItem, IImageExportSetup options)
    {
        if (artItem == null)
            throw new NullArgumentException("artItem");

        final Session sess = this.getSession();
        final String exportPropName = "egr.eai.server.export.image";

        // Export can be switched off by the application property; the license feature is then
        // checked under the same name plus ".license", i.e. "egr.eai.server.export.image.license".
        if (Funcs.isPropertyFalse(sess.getApplication(), exportPropName))
        {
            this.log().info("image export not available");
            return null;
        }

        final String licenseFeature = exportPropName + ".license";
        if (!Funcs.isFeatureEnabled(sess, licenseFeature))
        {
            this.log().info("%s feature not available", licenseFeature);
            return null;
        }

        // Without caller options, defaults are built from the session.
        if (options == null)
            options = ImageExportOptions.newInstance(this.getSession());

        // Only IImageExportOptions carry rendering setup settings; when a setup is found the
        // options are wrapped, otherwise they pass through unchanged.
        if (options instanceof IImageExportOptions imopts)
        {
            final RenderingSetup ars = this.getRenderingSetup(artItem, imopts);
            if (ars != null)
                options = new ImageExportRenderingSetup(imopts, ars);
        }

        return options;
    }

    /**
     * Returns the location of an image representation of the specified article item's object.
     *
     * @param artItem   the OCD article item instance to generate an image for; null is not permitted
     * @param options   the export options in effect; null is not permitted
     * @param generate  true to generate if no matching image file is found
     */
    private URI getGeneratedOCDArticleImage(
        IOCDArticleItem artItem, IImageExportSetup options, boolean generate)
            throws OperationNotSupportedException, FeatureNotEnabledException,
                ArgumentException, DatabaseException, DataProcessingException,
                OFMLException, BasketException, IOException, ZipException
    {
        final Session sess = this.getSession();

        // first, see if we already have the desired image
        final Digest digest = artItem.getMD5Digest(null, DigestFlag.ExclCalcData.flags());
        // The cache is checked before any file is written; with generate false this method only
        // queries.
        final Session.GeneratedObject go = sess.getGeneratedObject(options, digest);
        if (go != null)
            return go.uri;

        if (!generate)
            return null;

        // 1. write object to file
        final Quadruple<Path,String,Path,String> fn = this.writeFMLFile(artItem);
        // When nothing is written, the item is still stored with no image path and no attributes.
        if (fn == null)
            return this.storeInCache(sess, artItem, options, digest, null, Collections.emptyMap());

        final Path obkDir = fn.getFirst();
        final String planfile = fn.getSecond();
        final Path filename = fn.getThird();
        final String ext = fn.getFourth();
        try
        {
            // 2. initialize the environment
            final String aliasName = "t";
            final String aliasedName = aliasName + "." + ext;
            final ImmutableList<Pair<BItemId,String>> artItemLookup =
                Immutable.singletonList(new Pair<>(artItem.getItemId(), aliasedName));

            // 3. create the FApi shell
            final DispRef dr = FApiShellFactory.newInstance(
                this.getSession(), EPR.PLATFORM_ENCODING);
            // The shell is disposed even if export fails, and the outer block then deletes the
            // written file.
            try
            {
                final IFApiShell fshell = (IFApiShell)dr.get();

                // set up the logging
                if (!planfile.isEmpty())
                {
                    final Path logfile = obkDir.resolve(planfile + ".log");
                    fshell.setLogFile(logfile);
                    fshell.startLogging();
                }

                final IFApiBase fapi = (IFApiBase)fshell;
                final IFApiScene fscene = (IFApiScene)fapi;
                final LinkedHashMap<String,String> imgAttributes = this.initCachedAttributes(artItem);

                // 3a. initialize the FApi
                String lang = this.getLocale().getLanguage();
                fapi.initialize(null, lang);

                // 3b. clear the scene & load the geometry
                fscene.clear(Arrays.asList(aliasName));
                fscene.load(filename, 0, aliasName);
                // The environment file is loaded from the application's etc directory under its
                // own alias.
                fscene.load(sess.getApplication().getEtcDir().resolve("def2.env"), 0, "e");

                // 4. export the image
                final QPath targetPath = this.exportImage(options, null, fapi,
                    artItemLookup, imgAttributes);

                // 5. stop logging & save the planning file if any
                if (!planfile.isEmpty())
                {
                    fshell.stopLogging();
                    fscene.save(obkDir.resolve(planfile + ".fml"), 0x0010, "t");
                }

                // 6. exit the FApi & store the resulting URI in the cache
                fapi.exit();

                return this.storeInCache(sess, artItem, options, digest, targetPath, imgAttributes);
            }
            finally
            {
                dr.dispose();
            }
        }
        finally
        {
            Files.deleteIfExists(filename);
        }
    }

    /**
     * Returns the location of the image for the specified OFML article item.
     *
     * @param artItem   the OFML article item instance to generate an image for; null is not permitted
     * @param options   the export options in effect; null is not permitted
     * @param generate  true to generate if no matching image file is found
     *
     * @throws FeatureNotEnabledException
     * @throws ArgumentException
     * @throws DataRegistrationException
     * @throws DatabaseException
     * @throws OFMLException
     * @throws BasketException
     * @throws IOException
     * @throws ZipException
     */
    private URI getGeneratedOFMLArticleImage(
        IOFMLArticleItem artItem, IImageExportSetup options, boolean generate)
            throws FeatureNotEnabledException, ArgumentException,
                DataRegistrationException, OFMLException, BasketException,
                DatabaseException, DataProcessingException, IOException, ZipException
    {
        // optimize for sales-only articles
        if (this.isKnownSalesOnlyArticle(options, artItem))
            return null;

        final Session sess = this.getSession();

        if (artItem instanceof IPlanningArticleItem)
        {
            this.log().info("image export not implemented for planning article items");
            return null;
        }

        // The geometry checksum is computed first because it feeds the object digest and is handed
        // to the exporter.
        final Digest gchksum = this.computeGeometryChecksum(artItem, options);

        // Compute the item's MD5 digest. IMPORTANT: if not subarticles are exported, the digest must not compute for the
        // sub-articles (DigestFlag.ExclSubArticles)
        final Digest digest = this.computeObjectDigest(artItem, options, gchksum);

        // first, see if we already have the desired image
        final Session.GeneratedObject go = sess.getGeneratedObject(options, digest);
        if (go != null)
            return go.uri;

        if (!generate)
            return null;

        // flags for the composite export helper
        final int exportFlags = 1 | (options.getHideSubArticles() ? 2 : 0);

        try (CompositeExportHelper exportHelper = new CompositeExportHelper(sess, artItem, exportFlags))
        {
            final List<Pair<BItemId,ObjectPath>> exportObjectList = exportHelper.getExportedObjectList();
            Map<String,String> imgAttributes;
            QPath targetPath;

            final Iterator<Pair<BItemId,ObjectPath>> i = exportObjectList.iterator();
            // An empty export list stores the item with no image path and no attributes.
            if (i.hasNext())
            {
                Pair<BItemId,ObjectPath> root = i.next();
                // The context of the first exported object serves the whole export.
                final IOFMLContext context = this.getBasket().getOFMLManager().getContext(root.getSecond());

                final IGFContext gfc = context._getGFContext();

                exportHelper.prepare();
                final LinkedHashMap<String,String> cachedAttributes = this.initCachedAttributes(artItem);

                final var exportList = new ArrayList<Pair<BItemId,String>>(exportObjectList.size());
                // add all exported objects to the array without unnecessary object transformations
                do
                {
                    final BItemId objId = root.getFirst();
                    final String localObjPath = root.getSecond().toLocalPath().toString();

                    exportList.add(new Pair<>(objId, localObjPath));
                }
                while (i.hasNext() && ((root = i.next()) != null));

                targetPath = this.exportImage(options, gchksum, gfc.getFApi(), exportList, cachedAttributes);
                imgAttributes = cachedAttributes;
            }
            else
            {
                targetPath = null;
                imgAttributes = Collections.emptyMap();
            }

            return this.storeInCache(sess, artItem, options, digest, targetPath, imgAttributes);
        }
    }

    /**
     * Returns the location of the image for the specified composite article item.
     *
     * @param artItem   the composite article item instance to generate an image for; null is not permitted
     * @param options   the export options in effect; null is not permitted
     * @param generate  true to generate if no matching image file is found
     *
     * @throws FeatureNotEnabledException
     * @throws ArgumentException if the MCP format option is requested for a composite item
     * @throws DataRegistrationException
     * @throws DatabaseException
     * @throws OFMLException
     * @throws BasketException
     * @throws IOException
     * @throws ZipException
     * @throws ServiceNotSupportedException
     */
    @SuppressWarnings("unchecked")
    private URI getGeneratedSetArticleImage(ISetArticleItem artItem, IImageExportSetup options, boolean generate)
        throws ServiceNotSupportedException, FeatureNotEnabledException, ArgumentException,
            DataRegistrationException, DatabaseException, OFMLException, BasketException,
            IOException, ZipException
    {
        final Session sess = this.getSession();

        // MCP is rejected before any composition work.
        if (options.getFormat() == IImageExportSetup.Format.MCP)
            throw new ArgumentException("options", "MCP format not supported for set-articles");

        // compute the composed geoHash of the article
        final ICompositeCacheItem ci = artItem.getComposedPartGeometries(Flags.empty());
        if (ci == null)
            return null;

        final ObjectPath objPath = ci.getObjectPath();
        final IOFMLContext context = artItem.getBasket().getOFMLManager().getContext(objPath);
        final XBase xBase = context.getInterface(XBase.class, objPath);
        final Flags ghopts = new Flags(GeoHashFlag.Include2DSymbols, GeoHashFlag.LayerVisibility);
        // The geo hash itself is the cache key here; a null or empty hash returns null and nothing
        // is cached.
        final Digest digest = xBase.computeGeoHash("", Collections.emptyList(), ghopts);
        if (digest == null || digest.length() == 0)
            return null;

        // first, see if we already have the desired image
        final Session.GeneratedObject go = sess.getGeneratedObject(options, digest);
        if (go != null)
            return go.uri;
        if (!generate)
            return null;

        final IGFContext gfc = context._getGFContext();
        final IFApiBase fapi = gfc.getFApi();

        final List<Pair<BItemId,String>> artItemLookup =
            Collections.singletonList(new Pair<>(artItem.getItemId(), objPath.toLocalPath().toString()));

        // Set articles start with no attributes rather than the article data collected for single
        // items.
        final LinkedHashMap<String,String> imgAttributes = new LinkedHashMap<>();
        final QPath targetPath = this.exportImage(options, digest, fapi, artItemLookup, imgAttributes);

        return this.storeInCache(sess, artItem, options, digest, targetPath, imgAttributes);
    }

    private QPath exportImage(
        IImageExportSetup options, Digest origGeoHash, IFApiBase fapi,
            List<Pair<BItemId,String>> artItemLookup, LinkedHashMap<String,String> imgAttributes)
                throws FeatureNotEnabledException, ArgumentException, OFMLException,
                    BasketException, IOException, ZipException
    {
        final ImageExporter ie = new ImageExporter(this.getSession(), this.getBasket(), options,
            origGeoHash, fapi, artItemLookup, imgAttributes);

        return ie.export();
    }

    /**
     * Attempts to get the article rendering setup object for the specified article rendering settings.
     */
    private RenderingSetup getRenderingSetup(IArticleItem artItem,
        IImageExportOptions imgExportOptions)
    {
        // initial filter: ARS support is turned on in the options and
        // requires a project with an active rendering setup manager
        if (!imgExportOptions.isARSEnabled())
            return null;
        final IProject project = this.getProject();
        final IRenderingSetupManager rsm = project.getStartupConfig().getRenderingSetupManager();
        if (rsm == null)
            return null;

        // second filter: make sure the required data is available
        // to retrieve the rendering setup
        try
        {
            CatalogId cid = artItem.getCatalogId();
            // Without its own catalog ID, only an OFML item can fall back to its catalog's ID; a
            // missing catalog means no setup.
            if (cid == null)
            {
                // only OFML article items provide a catalog to fall back on
                if (!(artItem instanceof IOFMLArticleItem))
                {
                    return null;
                }

                try
                {
                    final IOFMLArticleItem oai = (IOFMLArticleItem)artItem;
                    cid = oai.getCatalog().getCatalogId();
                }
                catch (ArticleDataNotFoundException adnfe)
                {
                    // silently ignore
                    return null;
                }
            }

            final String manuId = artItem.getManufacturerId();
            final String seriesId = artItem.getSeriesId();
            // Both manufacturer and series must be non-empty for a lookup.
            if (!manuId.isEmpty() && !seriesId.isEmpty())
            {
                final String baseArtNo = artItem.getArticleSpec(ArtSpecType.Base);
                final String varCode = artItem.getArticleSpec(ArtSpecType.OFMLVarCode);
                return rsm.lookup(cid, manuId, seriesId, baseArtNo, varCode, imgExportOptions.getARSView());
            }
            else
                return null;
        }
        catch (InconsistentStateException | DatabaseException | DataProcessingException e)
        {
            // Failures are logged and the image is then produced without a rendering setup.
            this.log().errp(e, "failed to access article rendering setup");
            return null;
        }
    }

    /**
     * Initializes a data map containing all attributes relevant for an image export process
     * regardless of whether the object is a single 3D content object or a composite of objects.
     */
    private LinkedHashMap<String,String> initCachedAttributes(IArticleItem artItem)
        throws DatabaseException, DataProcessingException, InconsistentStateException
    {
        // Insertion order is kept: catId, progId, manuId, seriesId, artNo, varCode; missing
        // package IDs become empty strings.
        final LinkedHashMap<String,String> imgAttributes = new LinkedHashMap<>(32);

        PackageId catId = null, progId = null;
        final CatalogInfo catInfo = artItem.getCatalogInfo();
        if (catInfo != null)
            catId = catInfo.getCatalogPackage();

        final IProductInfo progInfo = artItem.getProductInfo();
        if (progInfo != null)
            progId = progInfo.getProgId();

        addAttribute(imgAttributes, "catId", catId);
        addAttribute(imgAttributes, "progId", progId);
        addAttribute(imgAttributes, "manuId", artItem.getManufacturerId());
        addAttribute(imgAttributes, "seriesId", artItem.getSeriesId());
        addAttribute(imgAttributes, "artNo", artItem.getArticleSpec(ArtSpecType.Base));
        addAttribute(imgAttributes, "varCode", artItem.getArticleSpec(ArtSpecType.VarCode));

        return imgAttributes;
    }

    /**
     * Determines the geometry checksum of the (potentially) exported objects.
     *
     * @throws DataRegistrationException
     * @throws DatabaseException
     * @throws OFMLException
     * @throws ArticleInstantiationException
     * @throws ArticleMigrationRequiredException
     * @throws ArticleDataNotFoundException
     * @throws InconsistentStateException
     */
    private Digest computeGeometryChecksum(IOFMLArticleItem artItem, IImageExportSetup options)
        throws DataRegistrationException, DatabaseException, OFMLException,
            ArticleDataNotFoundException, ArticleMigrationRequiredException,
            ArticleInstantiationException, InconsistentStateException
    {
        Flags flags = GeometryChecksumFlag.Include2DSymbols.flags();

        // Sub-articles count toward the checksum only when they are shown, so hidden sub-articles
        // do not change it.
        if (!options.getHideSubArticles())
            flags = flags.set(GeometryChecksumFlag.IncludeSubArticles);

        return artItem.getGeometryChecksum(flags);
    }

    private Digest computeObjectDigest(IOFMLArticleItem artItem, IImageExportSetup options,
        Digest geometryChecksum) throws InconsistentStateException
    {
        // Outside MCP, or in MCP without OBX and COM IDs, the geometry checksum is returned as the
        // digest unchanged.
        final boolean isMCP = options.getFormat() == IImageExportSetup.Format.MCP;
        final boolean exportOBX = isMCP && options.getMCPExportOBX();
        final boolean exportComIDs = isMCP && options.getMCPExportComIDs();

        final Digest fmlDigest;
        if (exportOBX)
        {
            Flags flags = new Flags(DigestFlag.ExclCalcData, DigestFlag.InclAddStateCodes);

            if (options.getHideSubArticles())
                flags = flags.set(DigestFlag.ExclSubArticles);

            try
            {
                fmlDigest = artItem.getMD5Digest(flags);
            }
            catch (OperationNotSupportedException e)
            {
                // can't happen
                throw new AssertionError(e);
            }
        }
        else if (exportComIDs)
            fmlDigest = geometryChecksum;
        else
            return geometryChecksum;

        final MessageDigest md = Util.gNewMD5MessageDigest();

        // A mode byte and a length byte precede the digest so OBX and non-OBX inputs hash
        // differently; for a 16-byte digest with OBX the bytes 1 and 16 come first.
        md.update((byte)(exportOBX ? 1 : 0));
        md.update((byte)fmlDigest.length());
        fmlDigest.updateMessageDigest(md);

        if (exportComIDs)
        {
            IBasketArticleItem bai;
            // Only basket article items have sub-articles to walk; any other item type is an
            // AssertionError.
            if (artItem instanceof IBasketArticleItem x)
                bai = x;
            else if (artItem instanceof IPlanningArticleItem)
                throw new AssertionError("image export not supported for planning articles");
            else
                throw new AssertionError();

            final ArrayDeque<IBasketArticleItem> artQueue =
                new ArrayDeque<IBasketArticleItem>();
            // Breadth-first walk: the root's ID first, then each level's sub-articles in returned
            // order, and this order changes the digest.
            do
            {
                final BItemId itemId = bai.getItemId();
                itemId.mdUpdate(md);
                artQueue.addAll(bai.getSubArticleItems());
            }
            while ((bai = artQueue.poll()) != null);
        }

        return new Digest(md);
    }

    /**
     * Stores the specified image location in the generated objects directory.
     *
     * @param sess       the current egrINFORM session
     * @param bItem      the basket item that has been used to generate the image file; null is not permitted
     * @param exportOpts the options that were in effect during image generation; null is not permitted
     * @param digest     the digest identifying the generated object
     * @param targetPath the current export file location
     * @param artData    additional article information used to generate the image; null is
     *                   not permitted
     */
    private static URI storeInCache(Session sess, IBasketItem bItem, IImageExportSetup exportOpts,
        Digest digest, QPath targetPath, Map<String,String> artData)
    {
        boolean keepPath;
        // The path is kept only when an image exists and the item is neither a set article nor
        // exported as MCP.
        if (targetPath == null || (bItem.getItemType() == ItemType.SetArticle ||
                exportOpts.getFormat() == IImageExportSetup.Format.MCP))
            keepPath = false;
        else
            keepPath = true;

        return sess.storeGeneratedObject(exportOpts, digest, keepPath, targetPath, artData);
    }

    private static void addAttribute(LinkedHashMap<String,String> map, String key, String value)
    {
        // The value is stored as given, null included.
        map.put(key, value);
    }

    private static void addAttribute(LinkedHashMap<String,String> map, String key,
        PackageId pid)
    {
        // A missing package ID is stored as an empty string; otherwise it is formatted with ProgId
        // version detail.
        addAttribute(map, key, ((pid != null) ? pid.toString(PackageId.VersionDetail.ProgId) :
            ""));
    }
}
