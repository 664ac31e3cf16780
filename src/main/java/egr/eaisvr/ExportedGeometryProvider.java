/*
 * Produces geometry export files for basket article items and returns their URIs, reusing an
 * earlier result from the session cache when the same export was already generated. The public
 * entry points validate the format and license through prepareExport, then dispatch by item kind
 * to the OFML, set-article or OCD path, or to construction component list (CCL) writing. Each
 * geometry path computes a geometry digest and folds the id mapping into it with
 * computeObjectDigest to form the cache key. On a cache miss it builds a GeometryExporter, runs
 * the export and stores the result. Gzip settings are resolved once per application into a shared
 * weak map and used both for fresh exports and to add .gz copies of cached files.
 */
package egr.eaisvr;

import egr.eai.basket.BItemId;
import egr.eai.basket.BasketException;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.GeometryChecksumFlag;
import egr.eai.basket.GetObjectPathFlag;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.ICompositeCacheItem;
import egr.eai.basket.ICompositeGeometryPart;
import egr.eai.basket.IGeometryExporter;
import egr.eai.basket.IOCDArticleItem;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.PartCompositionException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.export.IGeometryExportSetup;
import egr.eai.basket.export.IGeometryExportSetup.Format;
import egr.eai.basket.export.IGeometryExportSetup.IdMapType;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.PropertyValueException;
import egr.eai.fapi.FApiShellFactory;
import egr.eai.fapi.IFApiBase;
import egr.eai.fapi.IFApiScene;
import egr.eai.fapi.IFApiShell;
import egr.eai.fw.IApplication;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.gf.IORIResolver;
import egr.eai.gf.sg.ITop;
import egr.eai.gf.sg.SceneStructureException;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.InvalidOFMLDataException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.Article;
import egr.eai.ofml.xoi.GeoHashFlag;
import egr.eai.ofml.xoi.XBase;
import egr.eai.product.gldf.info.GLDFInfo;
import egr.eai.product.gldf.info.LightEmittingObject;
import egr.eai.product.odb.IOdbCSVWriter;
import egr.eai.product.odb.ODBException;
import egr.eai.product.odb.OdbCSVWriterFactory;
import egr.eai.project.IProject;
import egr.eai.server.IServerSession;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Translator;
import egr.epr.CRC128;
import egr.epr.EPR;
import egr.generic.Digest;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Quadruple;
import egr.generic.Strings;
import egr.generic.Triple;
import egr.generic.io.Paths;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * The only own state is the gzip option set fixed at construction, so one instance can serve
 * repeated requests for the same project.
 */
final class ExportedGeometryProvider extends FApiBasedConverter implements IGeometryExporter
{
	ExportedGeometryProvider(Session session, IProject project)
	{
		super(session, project);
		// Options are shared through s_gzipOptions, so every provider created for the same
		// application gets the same GZipOptions instance.
		m_gzipOptions = getGZipOptions(session.getApplication());
	}

	@Override // IGeometryExporter
	public URI getExportedGeometry(IArticleItem artItem, IGeometryExportSetup options)
	{
		options = prepareExport(artItem, options);
		if (options == null)
			return null;
		// CCL is routed before the type switch because it works on any article item kind, not only
		// the three handled below.
		if (options.getFormat() == Format.CCL)
			return constructionComponentListExport(artItem, options);
		try {
			return
				switch (artItem) {
				// Pattern cases are tested in order, so an item that implements more than one of
				// these interfaces takes the first matching branch.
				case IOFMLArticleItem x -> ofmlArticleGeometryExport(x, options);
				case ISetArticleItem x -> setArticleGeometryExport(x, options);
				case IOCDArticleItem x -> ocdArticleGeometryExport(x, options);
				default -> null;
				};
		}
		catch (OperationNotSupportedException | FeatureNotEnabledException |
			ServiceNotSupportedException | ArgumentException e) {
			log().infop(e, "operation not supported");
			return null;
		}
		catch (PartCompositionException e) {
			log().errp(e, "geometry export failed");
			return null;
		}
		catch (ExportFailedException e) {
			e.log(getSession());
			return null;
		}
	}

	@Override // IGeometryExporter
	public URI getExportedGeometry(ISetArticleItem artItem, IGeometryExportSetup options)
		throws PartCompositionException
	{
		options = prepareExport(artItem, options);
		if (options == null || options.getFormat() == Format.CCL)
			return null;
		try {
			return setArticleGeometryExport(artItem, options);
		}
		catch (FeatureNotEnabledException | ServiceNotSupportedException e) {
			log().infop(e, "operation not supported");
			return null;
		}
		catch (ExportFailedException e) {
			e.log(getSession());
			return null;
		}
	}

	private IGeometryExportSetup prepareExport(IArticleItem artItem,
		IGeometryExportSetup options)
	{
		if (artItem == null)
			throw new NullArgumentException("artItem");
		if (options == null)
			options = new GeometryExportSetup(getSession());
		Format fmt = options.getFormat();
		if (!isSupportedExportFormat(fmt)) {
			log().info("'%s' is not a supported geometry export format", fmt);
			return null;
		}

		// PEC needs the GFJ license, plus the DWG license when DWG output is enabled; EGMS needs
		// no license check; every other format is checked under its own name.
		switch (fmt) {
		case PEC: {
			if (!checkExportLicense(Format.GFJ, options))
				return null;
			if (options.isDWGEnabled() && !checkExportLicense(Format.DWG, options))
				return null;
		} break;
		case EGMS:
			break;
		default:
			if (!checkExportLicense(fmt, options))
				return null;
		}
		return options;
	}

	private boolean checkExportLicense(Format fmt, IGeometryExportSetup options)
	{
		IServerSession session = getSession();
		String obx = Strings.gToLower(fmt.toString());
		if (options.getOBXEnabled())
			obx += "-obx";
		String cfg = "egr.eai.server.export." + obx;
		if (Funcs.isPropertyFalse(session.getApplication(), cfg)) {
			log().info("%s export not available", Strings.gToUpper(obx));
			return false;
		}
		String lic = cfg + ".license";
		if (!Funcs.isFeatureEnabled(session, lic)) {
			log().info("%s feature not available", lic);
			return false;
		}
		return true;
	}

	private URI ocdArticleGeometryExport(IOCDArticleItem artItem,
		IGeometryExportSetup options)
		throws OperationNotSupportedException, FeatureNotEnabledException,
			ArgumentException, ExportFailedException
	{
		if (!options.isOCDArticleExportSupported()) {
			log().info("%s export not supported for OCD article items",
				options.getFormat());
			return null;
		}
		// Raising ArgumentException lets the general entry point log this as an unsupported
		// operation and return null.
		if (options.isOBXSupportRequired())
			throw new ArgumentException("options", "%s export not supported for OCD articles",
				options.getFormat());
		try {
			// Calculation data is excluded from the digest, so only geometry-relevant state enters
			// the cache key.
			Digest geoHash = artItem.getMD5Digest(null, DigestFlag.ExclCalcData.flags());
			// The id mapping has at most one entry, whose path does not enter the digest, so the
			// scene name stands in for the article object here.
			Digest geCacheId = computeObjectDigest(geoHash, getIdMapping(artItem, options, "t"));
			Session.GeneratedObject req = getSession().getGeneratedObject(options, geCacheId);
			if (req != null)
				return ensureCompressedFileExists(options, req);
			// The quadruple supplies, in order, the directory for log files, the log prefix, the
			// FML path and the object extension; a null result is passed on to storeInCache as
			// missing geometry under the same key.
			Quadruple<Path,String,Path,String> in = writeFMLFile(artItem);
			if (in == null)
				return storeInCache(options, geCacheId, null);
			// The preview image is produced before any shell exists; if it fails, the exception is
			// wrapped as ExportFailedException and nothing further is created.
			Pair p = getPreviewImage(artItem, options);
			Path rdir = in.getFirst();
			String lpfx = in.getSecond();
			Path fml = in.getThird();
			String ext = in.getFourth();
			try {
				String sc = "t";
				// The string "t.<ext>" is used as the exporter's object name, as the article
				// object path and as the id-mapping key. It must stay consistent with the scene
				// name sc used to clear and load the scene.
				String obj = sc + "." + ext;
				Charset e = EPR.PLATFORM_ENCODING;
				// A single shell object is used through three interfaces. It is disposed in the
				// finally block below, after the export and the optional scene save have finished.
				DispRef disp = FApiShellFactory.newInstance(getSession(), e);
				try {
					Object shell = disp.get();
					IFApiBase api = (IFApiBase)shell;
					IFApiScene scn = (IFApiScene)shell;
					((IFApiShell)shell).setCallbacksEnabled(true);
					// A non-empty log prefix enables shell logging to "<prefix>.log" in rdir;
					// after the export, logging stops and the scene is saved as "<prefix>.fml"
					// next to it.
					if (!lpfx.isEmpty()) {
						((IFApiShell)shell).setLogFile(rdir.resolve(lpfx + ".log"));
						((IFApiShell)shell).startLogging();
					}
					api.initialize(null, getLocale().getLanguage());
					scn.clear(Arrays.asList(sc));
					scn.load(fml, 0, sc);
					GeometryExporter geoExport = newGeometryExporter(artItem, options, api, obj);
					geoExport.setIdMapping(getIdMapping(artItem, options, obj));
					geoExport.setArticleObject(new ObjectPath(obj));
					geoExport.setPreviewImage(p);
					QPath geo = geoExport.export();
					if (!lpfx.isEmpty()) {
						((IFApiShell)shell).stopLogging();
						scn.save(rdir.resolve(lpfx + ".fml"), 16, sc);
					}
					return storeInCache(options, geCacheId, geo);
				}
				finally {
					disp.dispose();
				}
			}
			finally {
				// The temporary FML is deleted whether the export succeeded or threw; a failed
				// delete is only logged, so it does not replace the export result or exception.
				try {
					Files.delete(fml);
				}
				catch (IOException e) {
					log().errp(e, "failed to delete temporary %s", fml);
				}
			}
		}
		catch (PreviewImageExportException e) {
			throw new ExportFailedException(e);
		}
		catch (OFMLException e) {
			throw new ExportFailedException(e);
		}
		catch (BasketException e) {
			throw new ExportFailedException(e);
		}
	}

	private URI ofmlArticleGeometryExport(IOFMLArticleItem artItem,
		IGeometryExportSetup options)
		throws FeatureNotEnabledException, ExportFailedException
	{
		if (isKnownSalesOnlyArticle(options, artItem))
			return null;
		if (options.isExportingOBX() && !isBasketMainArticleItem(artItem)) {
			log().info("OFML article geometry export with embedded OBX requires main-article item");
			return null;
		}
		try {
			Session ses = getSession();
			Format fmt = options.getFormat();
			if (fmt == Format.L3D || fmt == Format.GLDF) {
				Pair p = getGLDFInfo(artItem);
				// GLDF cannot proceed without GLDF info, whereas L3D continues and receives the
				// empty light list.
				if (fmt == Format.GLDF) {
					if (p.getFirst() == null) {
						log().info("GLDF export requires non-NULL return value of getGLDFInfo()");
						return null;
					}
					options.setGLDFInfo((GLDFInfo)p.getFirst());
				}
				options.setLightEmittingObjects((List)p.getSecond());
			}
			// The cache key combines the geometry checksum with the id mapping as it stands here,
			// before any re-keying further down.
			Digest geoHash = computeGeometryChecksum(artItem, options);
			Map idMap = getIdMapping(artItem, options);
			Digest geCacheId = computeObjectDigest(geoHash, idMap);
			Session.GeneratedObject req = ses.getGeneratedObject(options, geCacheId);
			if (req != null)
				return ensureCompressedFileExists(options, req);
			Pair p = getPreviewImage(artItem, options);
			// helper flags: 1 is always set, 2 is added when sub-articles are hidden
			int flg = 1;
			if (options.getHideSubArticles())
				flg |= 2;
			QPath geo;
			// The helper is closed when this block ends, even if the export throws. It is prepared
			// after the exporter has resolved its FApi context and before the id mapping is
			// applied.
			try (CompositeExportHelper helper = new CompositeExportHelper(ses, artItem, flg)) {
				ObjectPath obj = helper.getExportedObject();
				if (obj == null)
					geo = null;
				else {
					// If the exported object's local path is not itself a key, its nearest
					// ancestor that is a key has its entry moved to that path. Example: with the
					// export at a/b/c and a key a/b, the a/b entry is removed and stored under
					// a/b/c.
					if (!idMap.isEmpty()) {
						ObjectPath lpath = obj.toLocalPath();
						if (!idMap.containsKey(lpath)) {
							ObjectPath anc = lpath;
							while ((anc = anc.getParent()) != null) {
								Pair a = (Pair)idMap.remove(anc);
								if (a != null) {
									idMap.put(lpath, a);
									break;
								}
							}
						}
					}
					GeometryExporter geoExport = newGeometryExporter(artItem, options, obj);
					helper.prepare();
					geoExport.setIdMapping(idMap);
					geoExport.setArticleObject(obj.toLocalPath());
					geoExport.setPreviewImage(p);
					geo = geoExport.export();
				}
			}
			return storeInCache(options, geCacheId, geo);
		}
		catch (PreviewImageExportException e) {
			throw new ExportFailedException(e);
		}
		catch (DataRegistrationException e) {
			throw new ExportFailedException(e);
		}
		catch (OFMLException e) {
			throw new ExportFailedException(e);
		}
		catch (BasketException e) {
			throw new ExportFailedException(e);
		}
		catch (DatabaseException e) {
			throw new ExportFailedException(e);
		}
	}

	private static boolean isBasketMainArticleItem(IBasketItem it)
	{
		if (it instanceof IBasketArticleItem) {
			IBasketArticleItem ai = (IBasketArticleItem)it;
			return ai.isMainArticleItem();
		}
		return false;
	}

	private URI setArticleGeometryExport(ISetArticleItem artItem,
		IGeometryExportSetup options)
		throws ServiceNotSupportedException, FeatureNotEnabledException,
			PartCompositionException, ExportFailedException
	{
		if (!options.isSetArticleExportSupported()) {
			log().info("%s export not supported for set-article items", options.getFormat());
			return null;
		}
		try {
			ICompositeCacheItem composed = artItem.getComposedPartGeometries(GetObjectPathFlag.Lock.flags());
			if (composed == null)
				return null;
			try {
				ObjectPath obj = composed.getObjectPath();
				IOFMLManager ofml = artItem.getBasket().getOFMLManager();
				XBase xbase = ofml.getContext(obj).getInterface(XBase.class, obj);
				// The hash covers 2D symbols and layer visibility; a null or zero-length hash
				// means there is nothing to export, so null is returned.
				Flags<GeoHashFlag> ghf = new Flags<>(GeoHashFlag.Include2DSymbols,
					GeoHashFlag.LayerVisibility);
				Digest geoHash = xbase.computeGeoHash("", Collections.emptyList(), ghf);
				if (geoHash == null || geoHash.length() == 0)
					return null;
				Map idMap = getIdMapping(composed, options);
				Digest geCacheId = computeObjectDigest(geoHash, idMap);
				Session.GeneratedObject req = getSession().getGeneratedObject(options, geCacheId);
				if (req != null)
					return ensureCompressedFileExists(options, req);
				GeometryExporter geoExport = newGeometryExporter(artItem, options, obj);
				geoExport.setIdMapping(idMap);
				geoExport.setArticleObjects(getArticleObjects(composed));
				geoExport.setPreviewImage(getPreviewImage(artItem, options));
				QPath geo = geoExport.export();
				return storeInCache(options, geCacheId, geo);
			}
			finally {
				composed.unlockObject();
			}
		}
		catch (PartCompositionException e) {
			throw e;
		}
		catch (PreviewImageExportException e) {
			throw new ExportFailedException(e);
		}
		catch (DataRegistrationException e) {
			throw new ExportFailedException(e);
		}
		catch (OFMLException e) {
			throw new ExportFailedException(e);
		}
		catch (BasketException e) {
			throw new ExportFailedException(e);
		}
		catch (DatabaseException e) {
			throw new ExportFailedException(e);
		}
	}

	private URI ensureCompressedFileExists(IGeometryExportSetup options,
		Session.GeneratedObject req)
	{
		if (req.qpath != null)
			ensureCompressedFileExists(options, req.qpath.getPath(), true);
		return req.uri;
	}

	private void ensureCompressedFileExists(IGeometryExportSetup options,
		Path lpath, boolean bothTimestamps)
	{
		int compressionLevel = m_gzipOptions.getLevel(options.getExportedGeometryFileExtension());
		if (compressionLevel == 0)
			return;
		Path gzFile = lpath.getParent().resolve(lpath.getFileName() + ".gz");
		if (bothTimestamps && Files.exists(gzFile)) {
			return;
		}
		// GZIPOutputStream has no constructor that takes a level, so this subclass sets the level
		// on the inherited protected Deflater right after the super call.
		class GZIPOutputStreamWithCompressionLevel extends GZIPOutputStream
		{
			GZIPOutputStreamWithCompressionLevel(OutputStream out) throws IOException
			{
				super(out, 4096);
				def.setLevel(compressionLevel);
			}
		}
		try (InputStream in = Files.newInputStream(lpath);
			OutputStream out = Files.newOutputStream(gzFile);
			GZIPOutputStreamWithCompressionLevel gzOut =
				new GZIPOutputStreamWithCompressionLevel(out)) {
			byte[] buf = new byte[4096];
			// The file is copied in 4096-byte chunks. The resources close in reverse order, so
			// gzOut finishes and writes the gzip trailer first. After an IOException the partial
			// .gz file is removed, nothing is thrown, and the source file is left untouched.
			for (int n; (n = in.read(buf)) != -1;)
				gzOut.write(buf, 0, n);
		} catch (IOException e) {
			log().warn(e, "GFJ rewrite: failed to gzip '%s'", lpath);
			try {
				Files.deleteIfExists(gzFile);
			} catch (IOException e2) {
				log().warn(e2, "GFJ rewrite: failed to delete '%s' after failed gzip", gzFile);
			}
		}
	}

	private URI constructionComponentListExport(IArticleItem artItem,
		IGeometryExportSetup options)
	{
		Session session = getSession();
		try {
			Triple root = buildObjectHierarchy(artItem);
			if (root == null)
				return null;
			ITop top = (ITop)root.getThird();
			try {
				IOdbCSVWriter writer = OdbCSVWriterFactory.newInstance(session,
					newORIResolver(options));
				Path cclFile = session.getNewObjectPath("ccl");
				// cleanup is cleared only after the flush succeeds. Any exception before that
				// point, including the writer's own, leaves it set, so the finally block deletes
				// the partial file.
				boolean cleanup = true;
				try (OutputStream out = Files.newOutputStream(cclFile)) {
					// The output is UTF-8 regardless of the platform encoding used for the OCD
					// shell.
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
					writer.write("", top, bw);
					bw.flush();
					cleanup = false;
				}
				catch (IOException e) {
					log().errp(e, "failed to create temporary %s", cclFile);
					return null;
				}
				finally {
					try {
						if (cleanup)
							Files.delete(cclFile);
					} catch (IOException e) {
						log().errp(e, "failed to delete temporary %s", cclFile);
					}
				}
				return Paths.gPathToURI(cclFile);
			}
			finally {
				top.dispose();
			}
		}
		catch (DatabaseException | DataProcessingException |
			PackageNotFoundException | ODBException |
			SceneStructureException | UnknownItemIdException e) {
			log().errp(e, "CCL export failed");
			return null;
		}
	}

	private GeometryExporter newGeometryExporter(IArticleItem artItem,
		IGeometryExportSetup options, ObjectPath obj)
		throws ObjectNotFoundException
	{
		IFApiBase api =
			getBasket().getOFMLManager().getContext(obj)._getGFContext().getFApi();
		return newGeometryExporter(artItem, options, api,
			obj.toLocalPath().toString());
	}

	private GeometryExporter newGeometryExporter(IArticleItem artItem,
		IGeometryExportSetup options, IFApiBase api, String obj)
	{
		return new GeometryExporter(getSession(), getProject(), artItem, options,
			m_gzipOptions, api, obj);
	}

	@SuppressWarnings("null")
	private Pair<Path,Map<String,String>> getPreviewImage(IArticleItem artItem,
		IGeometryExportSetup options)
		throws PreviewImageExportException
	{
		IImageExportSetup iOptions = options.getPreviewImageSetup();
		if (iOptions == null)
			return null;
		Session ses = getSession();
		URI artImg = new ArticleImageProvider(ses, getProject())
			.getGeneratedArticleImage(artItem, iOptions, true);
		if (artImg == null) {
			throw new PreviewImageExportException(
				"preview image generation failed");
		}
		QPath artImgPath = ses.getCachedObjectQPath(artImg, null);
		if (artImgPath == null) {
			throw new PreviewImageExportException(
				"failed to fetch preview image from cache");
		}
		Path iPath = artImgPath.getPath();
		Map<String,String> iAttrs = ses.getCachedObjectAttributes(artImg);
		return new Pair<>(iPath, iAttrs);
	}

	private Map<ObjectPath,Pair<BItemId,Digest>> getIdMapping(
		IOCDArticleItem artItem, IGeometryExportSetup options, String inst)
	{
		if (!options.getIdMapType().test(IdMapType.BasketIds)) {
			return Collections.emptyMap();
		}
		return Collections.singletonMap(new ObjectPath(inst),
			new Pair<>(artItem.getItemId(), null));
	}

	private Map<ObjectPath,Pair<BItemId,Digest>> getIdMapping(
		IOFMLArticleItem artItem, IGeometryExportSetup options)
		throws DataRegistrationException, DatabaseException, OFMLException,
			BasketException
	{
		Flags<IdMapType> fl = options.getIdMapType();
		// No requested id types, or an item that is not a basket article item, gives an empty
		// immutable map.
		if (fl.isEmpty() || !(artItem instanceof IBasketArticleItem))
			return Immutable.emptyMap();
		IBasketArticleItem basketArtItem = (IBasketArticleItem)artItem;
		boolean incBasketId = fl.test(IdMapType.BasketIds);
		boolean incGeoId = fl.test(IdMapType.GeometryIds);
		Map<ObjectPath,Pair<BItemId,Digest>> res = new LinkedHashMap<>();
		Deque<IBasketArticleItem> queue = new ArrayDeque<>();
		queue.add(basketArtItem);
		IBasketArticleItem currArtItem;
		Flags<GeometryChecksumFlag> gcf = null;
		if (incGeoId) {
			gcf = new Flags(GeometryChecksumFlag.IncludeSubArticles,
				GeometryChecksumFlag.WithTransformation);
		}
		while ((currArtItem = queue.poll()) != null) {
			if (currArtItem instanceof IOFMLArticleItem) {
				IOFMLArticleItem ofmlItem = (IOFMLArticleItem)currArtItem;
				ObjectPath obj = ofmlItem.getObjectPath(Flags.empty());
				if (obj != null) {
					ObjectPath lpath = obj.toLocalPath();
					BItemId itemId = null;
					if (incBasketId)
						itemId = ofmlItem.getItemId();
					Digest geoId = null;
					if (incGeoId)
						geoId = ofmlItem.getGeometryChecksum(gcf);
					res.put(lpath, new Pair<>(itemId, geoId));
				}
			}
			assert currArtItem != null;
			queue.addAll(currArtItem.getSubArticleItems());
		}
		return res;
	}

	private Map<ObjectPath,Pair<BItemId,Digest>> getIdMapping(
		ICompositeCacheItem compCacheItem, IGeometryExportSetup options)
		throws DatabaseException, DataRegistrationException, OFMLException, BasketException
	{
		Flags<IdMapType> fl = options.getIdMapType();
		if (fl.isEmpty())
			return Immutable.emptyMap();
		IBasket basket = getBasket();
		Map<ObjectPath,Pair<BItemId,Digest>> res = new LinkedHashMap<>();
		List<ICompositeGeometryPart> parts =
			(List<ICompositeGeometryPart>)(List)compCacheItem.getGeometryParts();
		boolean incBasketId = fl.test(IdMapType.BasketIds);
		boolean incGeoId = fl.test(IdMapType.GeometryIds);
		for (ICompositeGeometryPart part: parts) {
			ObjectPath obj = part.getObjectPath();
			if (obj == null)
				continue;
			BItemId itemId = part.getItemId();
			IBasketItem bItem = basket.getItem(itemId);
			switch (bItem.getItemType()) {
			case BasketArticle:
			case BasketAggregate:
			case BasketPartialPlanning: {
				// The checksum is used both as the geometry id and as the key that finds the
				// sub-article's geometry inside the part. Items with no checksum, or no matching
				// sub-geometry, are skipped with a debug log, but their sub-articles are still
				// queued.
				Flags<GeometryChecksumFlag> gcf =
					new Flags<>(GeometryChecksumFlag.IncludeSubArticles,
					GeometryChecksumFlag.WithTransformation,
					GeometryChecksumFlag.DontInstantiateOFMLObject);
				Deque<IBasketArticleItem> queue = new ArrayDeque<>();
				queue.add((IBasketArticleItem)bItem);
				IBasketArticleItem currArtItem;
				while ((currArtItem = queue.poll()) != null) {
					IOFMLArticleItem ofmlItem = (IOFMLArticleItem)currArtItem;
					Digest geoChecksum = ofmlItem.getGeometryChecksum(gcf);
					if (geoChecksum == null) {
						log().debug("no geometry checksum for %s",
							ofmlItem.getItemId());
					}
					else {
						ObjectPath subObj =
							part.getObjectPath(geoChecksum);
						if (subObj == null) {
							log().debug("no sub-article geometry for %s",
								ofmlItem.getItemId());
						}
						else {
							BItemId itemId2 = null;
							if (incBasketId)
								itemId2 = ofmlItem.getItemId();
							Digest geoId = null;
							if (incGeoId)
								geoId = geoChecksum;
							ObjectPath lpath = subObj.toLocalPath();
							res.put(lpath, new Pair<>(itemId2, geoId));
						}
					}
					queue.addAll(currArtItem.getSubArticleItems());
				}
			} break;
			case UserArticle: {
				BItemId itemId2 = null;
				if (incBasketId)
					itemId2 = itemId;
				Digest geoId = null;
				if (incGeoId)
					geoId = part.getGeometryChecksum();
				ObjectPath lpath = obj.toLocalPath();
				res.put(lpath, new Pair<>(itemId2, geoId));
			} break;
			default:
				break;
			}
		}
		return res;
	}

	private Set<ObjectPath> getArticleObjects(ICompositeCacheItem compCacheItem)
	{
		Set<ObjectPath> res = new LinkedHashSet<>();
		List<ICompositeGeometryPart> parts =
			(List<ICompositeGeometryPart>)(List)compCacheItem.getGeometryParts();
		for (ICompositeGeometryPart part: parts) {
			ObjectPath obj = part.getObjectPath();
			if (obj != null)
				res.add(obj.toLocalPath());
		}
		return res;
	}

	private Pair<GLDFInfo,List<LightEmittingObject>> getGLDFInfo(
		IOFMLArticleItem artItem)
		throws DataRegistrationException, DatabaseException, OFMLException, BasketException
	{
		IOFMLManager ofml = artItem.getBasket().getOFMLManager();
		ObjectPath obj = artItem.getObjectPath(Flags.empty());
		Article ad = ofml.getInterface(Article.class, obj);
		try {
			GLDFInfo gldfInfo = ad.getGLDFInfo();
			if (gldfInfo == null)
				return new Pair(null, Immutable.emptyList());
			@SuppressWarnings({"unchecked", "rawtypes"})
			List<LightEmittingObject> lightEmittingObjects =
				gldfInfo.getVariantData().getLightEmittingObjects();
			return new Pair(gldfInfo, lightEmittingObjects);
		}
		catch (OFMLObjectIteratorException e) {
			throw new InvalidOFMLDataException(obj,
				"failed to decode light emitting object");
		}
	}

	private Digest computeGeometryChecksum(IOFMLArticleItem artItem,
		IGeometryExportSetup options)
		throws DataRegistrationException, DatabaseException, OFMLException, BasketException
	{
		Flags<GeometryChecksumFlag> inclFl =
			GeometryChecksumFlag.Include2DSymbols.flags();
		if (!options.getHideSubArticles())
			inclFl = inclFl.set(GeometryChecksumFlag.IncludeSubArticles);
		return artItem.getGeometryChecksum(inclFl);
	}

	private Digest computeObjectDigest(Digest geoHash,
		Map<ObjectPath,Pair<BItemId,Digest>> idMap)
	{
		if (idMap.isEmpty())
			return geoHash;
		CRC128 obCrc = new CRC128();
		geoHash.updateChecksum(obCrc);
		obCrc.updateInt32(idMap.size());
		ObjectPath basePath = getCommonPrefix(idMap.keySet());
		for (Map.Entry<ObjectPath,Pair<BItemId,Digest>> e: idMap.entrySet()) {
			ObjectPath obj = e.getKey();
			byte fl = 0;
			String lpath;
			if (basePath == null)
				lpath = obj.toString();
			else {
				int bc = basePath.getNameCount();
				int oc = obj.getNameCount();
				// When the prefix is the whole path, as with a single entry, the relative path is
				// empty and is not hashed, so bit 1 stays clear.
				if (bc == oc)
					lpath = "";
				else
					lpath = obj.subpath(bc, oc).toString();
			}
			if (!lpath.isEmpty()) {
				obCrc.updateUTF8(lpath);
				fl |= 1;
			}
			Pair<BItemId,Digest> idPair = e.getValue();
			BItemId itemId = idPair.getFirst();
			if (itemId != null) {
				itemId.update(obCrc);
				fl |= 2;
			}
			Digest geoId = idPair.getSecond();
			if (geoId != null) {
				geoId.updateChecksum(obCrc);
				fl |= 4;
			}
			obCrc.update(fl);
		}
		return new Digest(obCrc);
	}

	private ObjectPath getCommonPrefix(Set<ObjectPath> ks)
	{
		ObjectPath basePath = null;
		Iterator<ObjectPath> it = ks.iterator();
		if (it.hasNext()) {
			basePath = it.next();
			assert basePath.isLocal();
			while (it.hasNext()) {
				ObjectPath obj = it.next();
				assert obj.isLocal();
				if (obj.startsWith(basePath))
					continue;
				else if (basePath.startsWith(obj))
					basePath = obj;
				else {
					int i = 0;
					int n = Math.min(basePath.getNameCount(), obj.getNameCount());
					for (; i < n && basePath.getName(i).equals(obj.getName(i));)
						++i;
					if (i == 0)
						return null;
					else
						basePath = basePath.subpath(0, i);
				}
			}
		}
		return basePath;
	}

	private IORIResolver newORIResolver(IGeometryExportSetup options)
	{
		return ORIResolver.newInstance(getSession(), getPackageManager(), options);
	}

	private static boolean isSupportedExportFormat(Format fmt)
	{
		switch (fmt) {
		case _3DS:
		case CCL:
		case DAE:
		case DWG:
		case EGMS:
		case FBX:
		case GFX:
		case GFJ:
		case GLDF:
		case GLTF:
		case IGXC:
		case L3D:
		case OBJ:
		case PEC:
		case USD:
			return true;
		case SKP:
			return EPR.OS_IS_WINDOWS;
		default:
			return false;
		}
	}

	private URI storeInCache(IGeometryExportSetup options, Digest geoHash, QPath qp)
	{
		return getSession().storeGeneratedObject(options, geoHash,
			options.isCacheableGFJ(), qp, Immutable.emptyMap());
	}

	private final GZipOptions m_gzipOptions;

	private static GZipOptions getGZipOptions(IApplication app)
	{
		// WeakHashMap is not thread-safe, so computeIfAbsent runs under the map's own lock.
		synchronized (s_gzipOptions) {
			return s_gzipOptions.computeIfAbsent(app, a -> {
				final String gzipCfg = "egr.eai.server.export.gzip.level";
				final String extList = "egr.eai.server.export.gzip.extensions";
				try {
					int level = Funcs.getIntegerProperty(a, gzipCfg,
						Deflater.NO_COMPRESSION, Deflater.BEST_COMPRESSION,
						3);
					Set<String> suffixes = Funcs.getFileSuffixesProperty(a, extList, null, true);
					if (!suffixes.isEmpty())
						return new GZipOptions(level, suffixes);
				}
				catch (PropertyValueException e) {
					Logger.get(a, LOG_FACILITY.get())
						.err(e, "invalid '%s' option - gzip disabled");
				}
				return new GZipOptions();
			});
		}
	}

	private static MsgStr i18n(String s)
	{
		return Translator.i18n(ExportedGeometryProvider.class, s);
	}

	static final class GZipOptions
	{
		GZipOptions()
		{
			level = Deflater.NO_COMPRESSION;
			suffixes = Collections.emptySet();
		}

		GZipOptions(int level, Set<String> suffixes)
		{
			this.level = level;
			this.suffixes = suffixes;
		}

		int getLevel(String fileExtension)
		{
			int ret = level;
			if (ret != Deflater.NO_COMPRESSION &&
				suffixes.contains(Strings.gCasefold(fileExtension)))
				return ret;
			else
				return Deflater.NO_COMPRESSION;
		}

		final int level;
		final Set<String> suffixes;
	}

	/**
	 * Weak keys let an application's options be dropped once the application itself is no longer
	 * referenced.
	 */
	private static final Map<IApplication,GZipOptions> s_gzipOptions = new WeakHashMap<>();
}
