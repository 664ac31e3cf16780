/*
 * Runs an FApi geometry converter on one basket article's scene object and turns the result into a
 * new session object file. Callers first set the optional id map, article objects and preview
 * image, then call export(). export() maps the setup format to a converter name and computes a
 * world matrix and centering offset. It then picks an output layout: a single file, a ZIP
 * container built from a temporary directory, or an L3D file that is later wrapped into GLDF. It
 * may write an OBX basket file, builds the format-specific argument list, converts under a
 * resource mapper and a temporary local matrix, and finally packs or assembles the output. Most
 * failures are reported through Notification and make export() return null.
 */
package egr.eaisvr;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.BItemId;
import egr.eai.basket.BasketCopyOptions;
import egr.eai.basket.BasketException;
import egr.eai.basket.DescrType;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.ItemType;
import egr.eai.basket.OperationMode;
import egr.eai.basket.export.IGeometryExportSetup;
import egr.eai.basket.export.IGeometryExportSetup.Format;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IPackage;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.fapi.IFApiBase;
import egr.eai.fapi.IFApiConvert;
import egr.eai.fapi.IFApiEval;
import egr.eai.fapi.IFApiView;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.gf.IORIResolver;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.product.gldf.ContentType;
import egr.eai.product.gldf.GLDFException;
import egr.eai.product.gldf.GLDFExporterFactory;
import egr.eai.product.gldf.GeometryFile;
import egr.eai.product.gldf.IGLDFExporter;
import egr.eai.product.gldf.ILocalFileResolver;
import egr.eai.product.gldf.IProductData;
import egr.eai.product.gldf.IVariantData;
import egr.eai.product.gldf.info.GLDFInfo;
import egr.eai.product.gldf.info.LightEmittingObject;
import egr.eai.project.IProject;
import egr.eai.types.Bounds3;
import egr.eai.types.Matrix4;
import egr.eai.types.PMLTextMap;
import egr.eai.types.Vector3;
import egr.eai.util.CatalogId;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.TranslationMap;
import egr.eai.util.Translator;
import egr.epr.LanguageTag;
import egr.generic.Algorithm;
import egr.generic.Digest;
import egr.generic.DispRef;
import egr.generic.Immutable;
import egr.generic.LanguageTags;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.io.Paths;
import egr.generic.zip.ZipArchiveIOException;
import egr.generic.zip.ZipEntry;
import egr.generic.zip.ZipEntryIOException;
import egr.generic.zip.ZipFormatException;
import egr.generic.zip.ZipWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Invokes an exporter and performs any required post-processing.
 *
 */
final class GeometryExporter {
	private final Session m_session;
	private final IProject m_project;
	private final IArticleItem m_item;
	private final IGeometryExportSetup m_setup;
	private final ExportedGeometryProvider.GZipOptions m_gzipOptions;
	private final IFApiBase m_fapi;
	private final String m_elemName;
	/**
	 * Starts empty, so an export without setIdMapping passes no basket or geometry id options to
	 * the converter.
	 */
	private Map<ObjectPath, Pair<BItemId, Digest>> m_idMap = Immutable.emptyMap();
	/**
	 * Read only when building PEC arguments; when still empty, "-articleObjects" is passed with no
	 * paths after it.
	 */
	private Set<ObjectPath> m_articleObjs = Immutable.emptySet();
	/**
	 * Null means no preview. The second element holds the scene values "projMode", "refPoint",
	 * "viewPoint" and "zoom", which are read when a PEC camera is derived.
	 */
	private Pair<Path, Map<String, String>> m_previewImg;

	GeometryExporter(Session session, IProject project, IArticleItem item,
			IGeometryExportSetup setup,
			ExportedGeometryProvider.GZipOptions gzipOptions, IFApiBase fapi,
			String elemName)
	{
		m_session = session;
		m_project = project;
		m_item = item;
		m_setup = setup;
		m_gzipOptions = gzipOptions;
		m_fapi = fapi;
		m_elemName = elemName;
	}

	/**
	 * Sets the mapping from the object paths of the exported geometry objects to
	 * their corresponding Basket IDs and geometry digests.
	 */
	void setIdMapping(Map<ObjectPath, Pair<BItemId, Digest>> idMap) {
		m_idMap = idMap;
	}

	void setArticleObject(ObjectPath obp) {
		// Replaces any set stored earlier, rather than adding to it.
		m_articleObjs = Immutable.singletonSet(obp);
	}

	void setArticleObjects(Set<ObjectPath> obps) {
		m_articleObjs = obps;
	}

	void setPreviewImage(Pair<Path, Map<String, String>> previewImg) {
		m_previewImg = previewImg;
	}

	/**
	 * Database, registration and basket errors are rewrapped as ExportFailedException. Failures
	 * that exportImpl reports itself come back as a null result instead.
	 */
	QPath export() throws FeatureNotEnabledException, OFMLException, ExportFailedException {
		try {
			return exportImpl();
		} catch (DatabaseException dbe) {
			throw new ExportFailedException(dbe);
		} catch (DataRegistrationException dre) {
			throw new ExportFailedException(dre);
		} catch (BasketException be) {
			throw new ExportFailedException(be);
		}
	}

	private QPath exportImpl()
			throws FeatureNotEnabledException, DatabaseException, DataRegistrationException,
				   OFMLException, BasketException, ExportFailedException
	{
		final String elemName = m_elemName;
		// elemName needs at least one dot. For "a.b.c" the object used for setResolution is "a",
		// and the world matrix of "a.b", up to the last dot, is used for the foreign formats.
		final int dotIx = elemName.indexOf('.');
		if (dotIx == -1) {
			throw new IllegalArgumentException("elemName: '.' missing: " + elemName);
		}

		final String objName = elemName.substring(0, dotIx);
		final IFApiEval ev = (IFApiEval)m_fapi;
		final IFApiConvert cv = (IFApiConvert)m_fapi;
		final IFApiView vi = (IFApiView)m_fapi;

		final Format format = m_setup.getFormat();
		final String vaultFormat;
		// GLDF is converted as L3D, because the GLDF package is assembled from that L3D file after
		// conversion.
		switch (format) {
		case GFX: vaultFormat = "EOX-GFX"; break;
		case GLDF: vaultFormat = IGeometryExportSetup.Format.L3D.toString(); break;
		default: vaultFormat = format.toString(); break;
		}

		assert format != null;
		Matrix4 foreignWorldMat = null;
		Matrix4 foreignMat = null;
		// For these formats the inverse world matrix of the element's parent cancels the parent's
		// placement. IGXC and GFJ use the identity. All other formats keep null, and then no local
		// matrix is applied unless centering is on.
		switch (format) {
		case _3DS:
		case DWG:
		case SKP:
		case FBX:
		case OBJ:
		case DAE:
		case GLTF:
		case USD:
		case PEC: {
			final Matrix4 srcMat = FApiBasedConverter.getWorldMatrix(ev,
					elemName.substring(0, elemName.lastIndexOf('.')));
			foreignWorldMat = srcMat.inverse();
			break;
		}
		case IGXC:
		case GFJ: {
			foreignWorldMat = Matrix4.IDENTITY;
			break;
		}
		default: break;
		}

		Vector3 pecPreviewTranslate = null;

		// Stays ZERO when not centering, so the OBX offset is then zero.
		Vector3 translateToCenter = Vector3.ZERO;
		if (!m_setup.getCenterXZ()) {
			// not centered: the preview camera still needs the offset to the center
			if (m_previewImg != null) {
				pecPreviewTranslate = computeTranslateToCenter(ev, elemName);
			}
		} else {
			// Centering needs a world matrix, so formats that left it null get the identity here
			// before the offset is applied.
			if (foreignWorldMat == null) {
				foreignWorldMat = Matrix4.IDENTITY;
			}
			translateToCenter = computeTranslateToCenter(ev, elemName);
			if (m_previewImg != null) {
				// The geometry is already centered, so the preview camera needs no further shift.
				pecPreviewTranslate = Vector3.ZERO;
			}
			foreignWorldMat = foreignWorldMat.translate(translateToCenter);
		}

		if (foreignWorldMat != null) {
			// The element's own matrix is needed only when a foreign world matrix will be applied
			// during conversion.
			foreignMat = FApiBasedConverter.getMatrix(ev, elemName);
		}

		try (FApiBasedConverter.TemporaryDirectory tempDir = new FApiBasedConverter.TemporaryDirectory(m_session)) {
			final Path exportPath;
			final Path tempOutPath;
			Path tempSubDir = null;
			Path l3dPath = null;
			int gzipLevel = 0;
			// GLDF writes the converter output to a temporary .l3d next to the new .gldf path.
			// Plain formats write straight to the new object path. Container formats write into a
			// temporary subdirectory that is zipped afterwards.
			if (format == Format.GLDF) {
				gzipLevel = m_gzipOptions.getLevel("l3d");
				exportPath = m_session.getNewObjectPath("gldf");
				l3dPath = Paths.gReplaceExtension(exportPath, "l3d");
				tempOutPath = l3dPath;
				// Registered with the temporary directory because only the .gldf is kept.
				tempDir.registerTemporaryFile(tempOutPath);
			} else if (!m_setup.isZipContainerRequired()) {
				final String suffix = m_setup.getExportedGeometryFileExtension();
				gzipLevel = m_gzipOptions.getLevel(suffix);
				exportPath = m_session.getNewObjectPath(suffix);
				tempOutPath = exportPath;
			} else {
				final String suffix = m_setup.getZipContainerSuffix();
				exportPath = m_session.getNewObjectPath(suffix);
				try {
					tempSubDir = tempDir.create(FApiBasedConverter.stripSuffix(exportPath));
				} catch (IOException ex) {
					final MsgStr msg = i18n("failed to create directory for content of %1");
					Notification.error(log(), ex, msg.arg(exportPath));
					// A missing content directory aborts with a null result instead of an
					// exception.
					return null;
				}

				tempOutPath = m_setup.getExportedGeometryFile(exportPath, tempSubDir);
			}

			// Only non-OCD articles exported into a ZIP container get an OBX file:
			Path obxPath = null;
			// tempSubDir is non-null only in the ZIP-container case, so the OBX file always lands
			// inside the container.
			if (m_item.getItemType() != ItemType.OCDArticle && tempSubDir != null) {
				try {
					obxPath = m_setup.getOBXPath(tempSubDir);
				} catch (IOException ex) {
					Notification.error(log(), ex, i18n("failed to create OBX file"));
					return null;
				}

				if (obxPath != null) {
					assert m_setup.getIdMapType().test(IGeometryExportSetup.IdMapType.BasketIds);
					if (!writeOBX(tempDir.resolve(obxPath), translateToCenter)) {
						return null;
					}
				}
			}

			// Set the tessellation resolution for the export.
			ev.callObject(objName, "setResolution(0.1)");

			final String cameraName = FApiBasedConverter.getConverterView(vi);
			vi.setupCamera(cameraName, "$default");
			// Must come after the camera is set up and before convert(); vaultFormat is the
			// converter name chosen above.
			cv.selectConverter(vaultFormat, true);

			ArrayList<String> args = new ArrayList<>();
			// Common arguments: the absolute output path and the element to convert. The setup and
			// format-specific helpers append after these.
			args.addAll(Immutable.asList("-output",
										 tempOutPath.toAbsolutePath()
												 .toString(),
										 "-objects", elemName));

			m_setup.appendConverterArguments(args);

			switch (format) {
			case GFX:
				appendGFXArguments(args, obxPath);
				break;
			case GLDF:
				/* fallthrough */
			case L3D:
				appendL3DArguments(args, tempOutPath, elemName);
				break;
			case DWG:
				appendDWGArguments(args);
				break;
			case USD:
				appendUSDArguments(args);
				break;
			case PEC:
				appendPECArguments(args, pecPreviewTranslate, tempDir, tempOutPath,
						obxPath);
				break;
			case IGXC:
				/* fallthrough */
			case GFJ:
				appendGFJArguments(args);
				break;
			default: break;
			}

			// gzipLevel stays 0 for ZIP containers, so "-gzipLevel" is then never passed.
			if (gzipLevel != 0) {
				args.add("-gzipLevel");
				args.add(Integer.toString(gzipLevel));
			}

			final CatalogId catId = m_item.getCatalogId();
			final IORIResolver oriRes = newORIResolver();
			// Cacheable GFJ output asks the mapper for no resource result. Every other setup asks
			// for URLs.
			final GFResourceMapper.ResultType resultType
				= (m_setup.isCacheableGFJ() ? GFResourceMapper.ResultType.None : GFResourceMapper.ResultType.URL);
			// Both resources are opened around convert() only and closed afterwards, even when
			// conversion throws. The mapper is opened first and closed last.
			try (GFResourceMapper resmap
					= new GFResourceMapper(m_session, m_setup, m_fapi, catId, oriRes, resultType)
			) {
				try (FApiBasedConverter.LocalMatrixSetter trans = FApiBasedConverter.newLocalMatrixSetter(ev,
						elemName, foreignMat, foreignWorldMat)
				) {
					cv.convert(cameraName, args);
				}
			}

			if (format == Format.GLDF) {
				exportGLDF(exportPath, tempOutPath);
			} else if (tempSubDir != null && !exportPath.equals(tempOutPath)) {
				// file has to be packed into a container
				if (!packDirectory(tempDir, exportPath)) {
					return null;
				}
				tempDir.reset();
			}

			return new QPath(exportPath);
		}
	}


	/**
	 * Returns minus the bounds' center, with its y set so the bottom lands at zero. For min
	 * (0,2,0) and max (4,6,2): center (2,4,1), half height 2, result (-2,-2,-1). Centering x and z
	 * moves the box to x from -2 to 2 and z from -1 to 1; y goes from 2..6 to 0..4.
	 */
	private Vector3 computeTranslateToCenter(IFApiEval ev, final String elemName)
		throws OFMLException
	{
		final Bounds3 bounds = FApiBasedConverter.getLocalGeoBounds(ev, elemName);
		final Vector3 ext = bounds.max.sub(bounds.min);
		final Vector3 translateToCenter
				= bounds.max.add(bounds.min).div(2.0).negate()
				.add(new Vector3(0.0, ext.y / 2.0, 0.0));
		return translateToCenter;
	}

	/**
	 * Writes the item as basket data into the OBX file, using the setup's encoding, price option
	 * and the centering offset. It returns false after logging on I/O, argument or basket errors,
	 * and the caller then aborts the export.
	 */
	private boolean writeOBX(Path obxPath, Vector3 translateToCenter)
			throws FeatureNotEnabledException
	{
		final IBasket basket = m_item.getBasket();
		final Charset encoding = m_setup.getOBXEncoding();
		try (Writer writer = Files.newBufferedWriter(obxPath, encoding)) {
			// For GFX and PEC set articles all parts are included, otherwise just the item:
			final Set<BItemId> incl;
			final Format format = m_setup.getFormat();
			// Set articles exported as GFX or PEC include every set part. All other cases include
			// just the item itself.
			if ((format == Format.GFX || format == Format.PEC) && m_item instanceof ISetArticleItem) {
				incl = ((ISetArticleItem)m_item).getAllSetArticlePartIds();
			} else {
				incl = Immutable.singletonSet(m_item.getItemId());
			}

			// The basket derives the item set actually written from the included ids and the
			// MainArticles mode flags; that set, not incl, drives the tree below.
			final Set<BItemId> cutAble
					= basket.makeCutableItemSet(
					incl,
					true, OperationMode.MainArticles.flags());

			// Map each father ID (BItemId.NULL for the top folder) to its included children.
			final Map<BItemId, List<BItemId>> map = buildItemTreeMap(basket, cutAble);

			final BasketCopyOptions opts = new BasketCopyOptions();
			opts.setEncoding(encoding);
			opts.setOmitPriceData(m_setup.getOmitPriceData());
			opts.setComposableGeometryOffset(translateToCenter);
			basket.copy(map, opts, writer);
			return true;
		} catch (IOException | ArgumentException | BasketException ex) {
			Notification.error(log(), ex, i18n("failed to write OBX file"));
			return false;
		}
	}

	/**
	 * Creates the mapping from Basket IDs to child Basket IDs from the subset of
	 * <code>incl</code>.
	 */
	private Map<BItemId, List<BItemId>> buildItemTreeMap(
			IBasket basket, Set<BItemId> incl) throws BasketException
	{
		final BItemId topFldrId = basket.getTopFolderId();
		final Set<BItemId> myIds = new HashSet<>();
		final Map<BItemId, BItemId> map = new HashMap<>();
		for (final BItemId bid : incl) {
			BItemId tmpId = bid;
			while (true) {
				tmpId = basket.getFatherId(null, tmpId);
				if (tmpId.equals(topFldrId)) {
					tmpId = BItemId.NULL;
					break;
				}
				myIds.add(tmpId);
				if (incl.contains(tmpId)) {
					break;
				}
			}
			map.put(bid, tmpId);
		}

		final Map<BItemId, List<BItemId>> result = new HashMap<>();
		// The top folder's children seed the stack.
		final Deque<BItemId> stack = new ArrayDeque<>(basket.getSubItemIds(null, topFldrId));
		while (!stack.isEmpty()) {
			final BItemId bid = stack.pop();
			if (incl.contains(bid)) {
				final BItemId fatherId = map.get(bid);
				result.computeIfAbsent(fatherId, id -> new ArrayList<>())
						.add(bid);
			}
			if (myIds.contains(bid)) {
				final List<BItemId> subIds = basket.getSubItemIds(null, bid);
				// Children are pushed in reverse so they pop, and are appended, in their basket
				// order.
				for (int ix = (subIds.size() - 1); ix >= 0; --ix) {
					stack.push(subIds.get(ix));
				}
			}
		}
		return result;
	}

	private void appendGFXArguments(ArrayList<String> args, Path obxPath) {
		// Revit exports of set articles also export the child objects.
		if (m_setup.getRevit()
				&& m_item instanceof ISetArticleItem
		) {
			args.add("-exportChildren");
		}

		if (obxPath != null) {
			final String obxPathStr = obxPath.toString();
			final String fsPathSep = obxPath.getFileSystem().getSeparator();
			final String obxPathStrSl;
			// The OBX path is rewritten with '/' separators so the URI path does not depend on the
			// file system.
			if (fsPathSep.length() == 1) {
				obxPathStrSl = obxPathStr.replace(fsPathSep.charAt(0), '/');
			} else {
				obxPathStrSl = obxPathStr.replace(fsPathSep, "/");
			}

			try {
				for (final Map.Entry<ObjectPath, Pair<BItemId, Digest>> e : m_idMap.entrySet()) {
					final ObjectPath obp = e.getKey();
					final BItemId bid = e.getValue().getFirst();
					// The URI is the OBX path with the basket id as fragment. Each object gets
					// "-comInfo <local object path>:<uri>".
					final URI comInfoURL = new URI(null, obxPathStrSl, bid.toString());
					args.add("-comInfo");
					args.add(obp.toLocalPath() + ":" + comInfoURL);
				}
			} catch (URISyntaxException ex) {
				throw new AssertionError(ex);
			}
		}
	}

	private void appendGFJArguments(List<String> args)
			throws DatabaseException, DataRegistrationException, OFMLException,
			BasketException
	{
		// The geometry cache directory is also the directory published under the URL base.
		final Path geoCacheDir = appendGeoCacheArguments(args, "-geoDir");
		String urlBase = m_session.getEAIServer().getHTTPServer()
				.getClientAccessibleURL(m_setup.getServerBase(), geoCacheDir, "").toString();
		// A trailing slash is added so the converter can append file names directly, for example
		// ".../geo" becomes ".../geo/".
		if (!urlBase.endsWith("/")) {
			urlBase = urlBase + "/";
		}

		addArgument(args, "-urlBase", urlBase);
		appendIdMapping(args);
	}

	private void appendDWGArguments(List<String> args) {
		appendIdMapping(args);
	}

	/**
	 * translateToCenter here is the preview offset from exportImpl. It is non-null whenever a
	 * preview image is set, which is the only case where it is used.
	 */
	private void appendPECArguments(List<String> args,
			Vector3 translateToCenter, FApiBasedConverter.TemporaryDirectory tempDir,
			Path outPath, Path obxPath)
	{
		args.add("-articleObjects");
		for (final ObjectPath obp : m_articleObjs) {
			args.add(obp.toLocalPath().toString());
		}

		addArgument(args, "-tempDir", tempDir.getPath().toString());
		appendGeoCacheArguments(args, "-cacheDir");
		appendIdMapping(args);

		// -1 from the setup means no "-zipLevel" option.
		int zipLevel = m_setup.getCompressionLevel(outPath);
		if (zipLevel != -1) {
			addArgument(args, "-zipLevel", Integer.toString(zipLevel));
		}

		final IApplication app = m_session.getApplication();
		addArgument(args, "-vendorKey", app.getVendorKey());
		addArgument(args, "-appKey", app.getApplicationKey());
		addArgument(args, "-appVersion", app.getVersion().toString());

		// An explicit camera specification from the setup wins. Otherwise one is derived from the
		// preview scene, and an empty result omits "-camera".
		String spec = m_setup.getPECCameraSpecification();
		if (spec.isEmpty() && m_previewImg != null) {
			spec = makePECCameraSpecification(m_previewImg.getSecond(),
					translateToCenter);
		}
		if (!spec.isEmpty()) {
			addArgument(args, "-camera", spec);
		}

		if (m_previewImg != null) {
			addArgument(args, "-preview", m_previewImg.getFirst().toString());
		}

		if (obxPath != null) {
			args.add("-obx");
			args.add(obxPath.toString());
		}
	}

	/**
	 * Builds "<mode>:[pos]:[dir]:[up]", plus ":<orthoY>" for orthographic views. It returns "" on
	 * a parse error, an unknown mode, a non-finite position, or a non-finite or near-zero
	 * direction, and each of these is logged.
	 */
	private String makePECCameraSpecification(Map<String, String> scene,
			Vector3 translateToCenter) {
		try {
			final int projMode = Strings.gParseInt(Strings.gEnsureNonNull(scene.get("projMode")));
			final Vector3 refPoint = Vector3.parse(Strings.gEnsureNonNull(scene.get("refPoint")));
			final Vector3 viewPoint = Vector3.parse(Strings.gEnsureNonNull(scene.get("viewPoint")));
			final double zoom = Strings.gParseDouble(Strings.gEnsureNonNull(scene.get("zoom")));

			// a simple expression of the camera viewing direction
			final Vector3 viewDir = refPoint.sub(viewPoint);

			// Format "<mode>:[x,y,z]:[x,y,z]:[x,y,z]" with position, direction and up vector;
			// orthographic projection appends ":<orthoY>".

			final Formatter fm = new Formatter(new StringBuilder(), Locale.ROOT);
			switch (projMode) {
			case 0: fm.format("%s", "perspective"); break;
			case 1: fm.format("%s", "orthographic"); break;
			default:
				log().errp("invalid project mode '%d'", projMode);
				return "";
			}
			if (!viewPoint.isFinite()) {
				log().errp("invalid camera position %s", viewPoint);
				return "";
			}
			// The position is shifted by minus the preview offset; when the geometry was centered
			// that offset is ZERO and the view point is kept.
			final Vector3 camPos = cleanup(viewPoint.sub(translateToCenter));
			fm.format(":[%g,%g,%g]", camPos.x, camPos.y, camPos.z);
			final double len;
			if (!viewDir.isFinite() || (len = viewDir.length()) < 1e-10) {
				log().errp("invalid camera direction %s", viewDir);
				return "";
			}
			// Components below 1e-10 are zeroed before normalizing, so tiny noise neither prints
			// in %g exponent form nor tilts the direction.
			final Vector3 dirNorm = cleanup(viewDir.scale(1.0 / len)).normalize();
			fm.format(":[%g,%g,%g]", dirNorm.x, dirNorm.y, dirNorm.z);
			final Vector3 up;
			// Looking almost straight up or down would make (0,1,0) parallel to the direction, so
			// (0,0,-1) is used as the up vector instead.
			if (Math.abs(dirNorm.y) >= 0.9999999999) {
				up = new Vector3(0.0, 0.0, -1.0);
			} else {
				up = new Vector3(0.0, 1.0, 0.0);
			}
			fm.format(":[%g,%g,%g]", up.x, up.y, up.z);

			// In the case of orthographic projection, we need to pass the vertical extension of the
			// ortho-frustum. We will compute that from FOV and reference-length.
			if (projMode == 1) {
				// tan(FOVY/2) = orthoY / len --> orthoY = len*tan(FOVY/2)
				final double HFOVY = Math.toRadians(zoom/2.0);
				final double orthoY = len * Math.tan(HFOVY);
				if (!Algorithm.gIsFinite(orthoY) || orthoY < 1e-10) {
					log().errp("invalid 'orthoY': %g", orthoY);
					return "";
				}
				fm.format(":%g", orthoY);
			}

			fm.flush();

			return fm.toString();
		} catch (ParseException ex) {
			log().debug(ex);
			return "";
		}
	}

	private void appendUSDArguments(List<String> args) {
		args.add("-omats"); // always export materials
	}

	/**
	 * Each light-emitting object becomes one "-leo" argument. Its value is a bracket list of the
	 * C-escaped emitter name, position, rotation and shape, followed by the LEO object path and an
	 * inner list of LES object paths, each path prefixed with rootObjName and a dot.
	 */
	private void appendL3DArguments(List<String> args, Path outL3D,
			String rootObjName)
	{
		int zipLevel = m_setup.getCompressionLevel(outL3D);
		if (zipLevel != -1) {
			addArgument(args, "-zipLevel", Integer.toString(zipLevel));
		}

		final List<LightEmittingObject> leos = m_setup.getLightEmittingObjects();
		for (final LightEmittingObject leo : leos) {
			final StringBuilder sb = new StringBuilder();
			final String objName = leo.getEmitterObjectExternalName();
			sb.append('[');
			Strings.gConvertToCString(objName.getBytes(StandardCharsets.UTF_8), sb);
			sb.append(", ");
			leo.getPosition().format(sb);
			sb.append(", ");
			leo.getRotation().format(sb);
			sb.append(", ");
			leo.getShape().format(sb);
			sb.append(", ");
			sb.append(rootObjName).append('.').append(leo.getLEOObjectName());
			sb.append(", ");

			String prefix = "[";
			for (String s : leo.getLESObjectNames()) {
				sb.append(prefix);
				sb.append(rootObjName).append('.').append(s);
				prefix = ", ";
			}
			sb.append(']');
			sb.append(']');
			args.add("-leo");
			args.add(sb.toString());
		}
	}

	private static Vector3 cleanup(Vector3 v) {
		return new Vector3(
				cleanup(v.x),
				cleanup(v.y),
				cleanup(v.z));

	}
	/**
	 * Magnitudes up to 1e-10 become exactly 0.0.
	 */
	private static double cleanup(double v) {
		return (Math.abs(v) > 1e-10) ? v : 0.0;
	}

	private Path appendGeoCacheArguments(List<String> args,
			String dirOptName)
	{
		final boolean enabled = m_setup.isCRC128Enabled();
		// With CRC128 enabled a subdirectory pattern is passed, and the session returns the
		// geometry directory matching that flag.
		if (enabled) {
			addArgument(args, "-subdirPattern", "2/2");
		}

		final Path geoCacheDir = m_session.getIGXCExportGeometryDirectory(enabled);
		addArgument(args, dirOptName, geoCacheDir.toString());
		return geoCacheDir;
	}

	private void appendIdMapping(List<String> args) {
		// PEC takes one "-idMapping" followed by "<object>:<basket id>:<digest>" entries and uses
		// both parts of every pair. Other formats get separate "-basketId" and "-geometryId"
		// options, and a null part is skipped.
		if (m_setup.getFormat() == IGeometryExportSetup.Format.PEC) {
			if (!m_idMap.isEmpty()) {
				args.add("-idMapping");
				for (Map.Entry<ObjectPath, Pair<BItemId, Digest>> e : m_idMap.entrySet()) {
					final ObjectPath obp = e.getKey();
					final Pair<BItemId, Digest> ids = e.getValue();
					final BItemId bid = ids.getFirst();
					final Digest geoId = ids.getSecond();
					args.add(obp.toString() + ":" + bid + ":" + geoId.toBase64URL());
				}
			}
		} else {
			for (final Map.Entry<ObjectPath, Pair<BItemId, Digest>> e : m_idMap.entrySet()) {
				final Pair<BItemId, Digest> ids = e.getValue();
				final BItemId bid = ids.getFirst();
				final Digest geoId = ids.getSecond();
				final String prefix = e.getKey().toString() + ":";
				if (bid != null)
					addArgument(args, "-basketId", prefix + bid);
				if (geoId != null)
					addArgument(args, "-geometryId", prefix + geoId.toBase64URL());
			}
		}
	}

	private static void addArgument(List<String> args, String option,
			String value)
	{
		args.add(option);
		args.add(value);
	}

	private IORIResolver newORIResolver() {
		return ORIResolver.newInstance(m_session, m_project.getPackageManager(), m_setup);
	}

	/**
	 * CREATE_NEW makes an existing file at path an error, reported as "Cannot open". On any
	 * failure the finally block deletes the partial archive; this includes a false result from the
	 * recursive pack and unchecked exceptions.
	 */
	private boolean packDirectory(FApiBasedConverter.TemporaryDirectory tempDir, Path path) {
		boolean success = false;
		final OpenOption[] l3d_opt = new OpenOption[] {
				StandardOpenOption.CREATE_NEW,
				StandardOpenOption.WRITE
		};

		try {
			try (SeekableByteChannel outStr = Files.newByteChannel(path, l3d_opt)) {
				final ZipWriter writer = new ZipWriter(outStr);
				if (!packDirectory(writer, "", tempDir.getPath())) {
					return false;
				}
				// finish() runs only after all entries are written.
				writer.finish();
			} catch (ZipFormatException ex) {
				final MsgStr msg = i18n("ZIP format limitation encountered while writing %1.");
				Notification.error(log(), ex, msg.arg(path));
				return false;
			} catch (ZipArchiveIOException ex) {
				final MsgStr msg = i18n("IO-error during write of %1.");
				Notification.error(log(), ex, msg.arg(path));
				return false;
			} catch (IOException ex) {
				final MsgStr msg = i18n("Cannot open %1 for writing.");
				Notification.error(log(), ex, msg.arg(path));
				return false;
			}
			success = true;
			return true;
		} finally {
			if (!success) {
				try {
					Files.delete(path);
				} catch (IOException ex) {
					i18n("failed to delete %1 after failed write").arg(path);
				}
			}
		}
	}

	/**
	 * Entry names are relative to the temporary directory and use '/' separators. Each
	 * subdirectory gets its own entry ending in '/' before its contents. The directory stream
	 * gives no fixed order, so entry order can vary. The method stops at the first failure and
	 * returns false.
	 */
	private boolean packDirectory(
			ZipWriter writer, String pathPrefix, Path directoryPath
	)
			throws ZipFormatException,
			ZipArchiveIOException
	{
		try (DirectoryStream<Path> dirStr = Files.newDirectoryStream(directoryPath)) {
			for (Path entryPath : dirStr) {
				final String entryName = entryPath.getFileName().toString();
				if (Files.isRegularFile(entryPath)) {
					final ZipEntry zipEntry = writer.newZipEntry(pathPrefix + entryName, ZipEntry.Type.File);
					// Each file's compression level comes from the setup, based on its path.
					zipEntry.setCompressionLevel(m_setup.getCompressionLevel(entryPath));
					try (InputStream is = Files.newInputStream(entryPath)) {
						writer.writeEntry(zipEntry, is);
					} catch (ZipEntryIOException ex) {
						final MsgStr msg = i18n("Failed to read data for ZIP entry %1.");
						Notification.error(log(), ex, msg.arg(entryPath));
						return false;
					} catch (IOException ex) {
						final MsgStr msg = i18n("Cannot open ZIP entry %1 for reading.");
						Notification.error(log(), ex, msg.arg(entryPath));
						return false;
					}
				} else if (Files.isDirectory(entryPath)) {
					final String prefix = pathPrefix + entryName + "/";
					final ZipEntry zipEntry = writer.newZipEntry(prefix, ZipEntry.Type.Directory);
					writer.writeEntry(zipEntry);
					if (!packDirectory(writer, prefix, entryPath)) {
						return false;
					}
				} else {
					// Entries that are neither regular files nor directories are logged and left
					// out of the archive.
					log().info("unexpected: %s is not a file (ignored)", entryPath);
				}
			}
			return true;
		} catch (IOException | DirectoryIteratorException ex) {
			Notification.error(log(), ex, i18n("Failed to list directory %1.")
					.arg(directoryPath));
			return false;
		}
	}

	private void exportGLDF(Path gldfPath, final Path l3dPath)
			throws ExportFailedException
	{
		// The exporter reference is disposed in finally on every path. ArgumentException is
		// treated as impossible here, while the other errors become ExportFailedException.
		final DispRef gldfExporterRef = GLDFExporterFactory.newInstance(m_session);
		try {
			final IGLDFExporter exporter = (IGLDFExporter)gldfExporterRef.get();
			exportGLDF(exporter, gldfPath, l3dPath);
		} catch (ArgumentException ex) {
			throw new AssertionError(ex);
		} catch (DataRegistrationException ex) {
			throw new ExportFailedException(ex);
		} catch (BasketException ex) {
			throw new ExportFailedException(ex);
		} catch (GLDFException ex) {
			throw new ExportFailedException(ex);
		} finally {
			gldfExporterRef.dispose();
		}
	}

	private void exportGLDF(IGLDFExporter exporter, Path outputPath, Path l3dPath)
			throws DataRegistrationException, BasketException, ArgumentException,
				   GLDFException
	{
		// GLDF export requires an OFML article; any other item fails this cast.
		final IOFMLArticleItem ofmlArt = (IOFMLArticleItem)m_item;
		final IPackage pkg = ofmlArt.getArticlePackage();
		// all resource files are read from the "gldf" sub-directory:
		final Path gldfDirPath = pkg.getOfmlPath().resolve("gldf");
		// A missing "gldf" directory in the package fails before the template is loaded.
		if (!Files.isDirectory(gldfDirPath)) {
			throw new GLDFException("directory '%s' not found or not a directory", gldfDirPath);
		}

		// Load template file.
		final GLDFInfo gldfInfo = m_setup.getGLDFInfo();
		final String templateName = gldfInfo.getTemplateName() + ".xml";
		try {
			exporter.loadTemplate(Paths.gResolveFileName(gldfDirPath, templateName));
		} catch (InvalidPathException ex) {
			throw new GLDFException(ex, "failed to create template file path for '%s'", templateName);
		}

		// Select the first effective project language that the package supports:
		final LanguageTags avail = pkg.getLanguageTags();
		LanguageTag selected = null;
		// Invalid language strings are skipped. If none of the project languages is available, the
		// package's first tag is used.
		for (final String lang : m_project.getEffectiveLanguages()) {
			try {
				LanguageTag tag = LanguageTag.getInstance(lang);
				if (avail.contains(tag)) {
					selected = tag;
					break;
				}
			} catch (IllegalArgumentException ex) {
				// ignored
			}
		}

		if (selected == null) {
			// no match: fall back to the first available tag
			selected = avail.getFirst();
		}

		exporter.setLanguages(avail, Optional.of(selected));

		// create IProductData and IVariantData objects:
		final GeometryFile geoLDF = new GeometryFile(l3dPath, ContentType.GEO_L3D, Optional.empty());
		final String localName = l3dPath.getFileName().toString();
		exporter.applyGLDFInfo(gldfInfo,
				new IProductData() {
					@Override
					public String getBrand() {
						try {
							// If reading the catalog fails, the manufacturer id is used as the
							// brand instead.
							return ofmlArt.getCatalog().getBrandId();
						} catch (BasketException e) {
							// fall back to manufacturer
							return ofmlArt.getManufacturerId();
						}
					}

					@Override
					public String getProductNumber() {
						return ofmlArt.getArticleSpec(ArtSpecType.Base);
					}

					@Override
					public TranslationMap getName() {
						return mergeDescription(ofmlArt, DescrType.Short);
					}

					@Override
					public TranslationMap getDescription() {
						return TranslationMap.EMPTY;
					}
				},
				new IVariantData() {

					@Override
					public List<GeometryFile> getGeometryFiles() {
						return Immutable.singletonList(geoLDF);
					}

					@Override
					public String getProductNumber() {
						final String finalPrdNo = ofmlArt.getArticleSpec(ArtSpecType.Final);
						final String basePrdNo = ofmlArt.getArticleSpec(ArtSpecType.Base);
						// The variant number is empty when the final number equals the base
						// number, so a plain base article reports none.
						return finalPrdNo.equals(basePrdNo) ? "" : finalPrdNo;
					}

					@Override
					public TranslationMap getName() {
						return mergeDescription(ofmlArt, DescrType.Long);
					}

					@Override
					public TranslationMap getDescription() {
						return mergeDescription(ofmlArt, DescrType.Features);
					}

				});

		// The name of the converted L3D file maps to the temporary file. Any other name is
		// resolved inside the package's "gldf" directory, and path and open errors become
		// GLDFException.
		exporter.writeGLDF(outputPath, new ILocalFileResolver() {
			@Override
			public InputStream resolveFile(String name, ContentType ctype) throws GLDFException {
				final Path path;
				if (ctype == ContentType.GEO_L3D && name.equals(localName)) {
					path = l3dPath;
				} else {
					try {
						path = Paths.gResolveFileName(gldfDirPath, name);
					} catch (InvalidPathException ex) {
						throw new GLDFException(ex,
								"failed to construct file path for '%s' (%s)", name, ctype);
					}
				}

				try {
					return Files.newInputStream(path);
				} catch (IOException ex) {
					throw new GLDFException(ex,
							"can't open '%s' (%s) for reading", path, ctype);
				}
			}
		},
		m_setup.getCompressionLevel(outputPath));
	}

	/**
	 * User description entries are put over the catalog description, so a user text replaces the
	 * catalog text for the same key. The map is switched to its mutable form only when user text
	 * exists.
	 */
	private static TranslationMap mergeDescription(IOFMLArticleItem ofmlArt, DescrType descrType) {
		PMLTextMap descr = ofmlArt.getDescription(descrType);
		final PMLTextMap userDescr = ofmlArt.getUserDescription(descrType);
		if (!userDescr.isEmpty()) {
			descr = descr.asMutableMap();
			descr.putAll(userDescr);
		}
		return descr.toTranslationMap();
	}

	private ILogger log() {
		// The logger is looked up again on every call for this session.
		return Logger.get(m_session, LOG_FACILITY.get());
	}

	private static MsgStr i18n(String text) {
		// Messages are translated in the context of ExportedGeometryProvider, not this class.
		return Translator.i18n(ExportedGeometryProvider.class, text);
	}
}
