package egr.eaisvr;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IOCDArticleItem;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.ItemType;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.export.IExportSetup;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.EAIException;
import egr.eai.fapi.FApiException;
import egr.eai.fapi.FApiShellException;
import egr.eai.fapi.IFApiEval;
import egr.eai.fapi.IFApiView;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILocale;
import egr.eai.fw.ILogger;
import egr.eai.fw.IStartupConfig;
import egr.eai.fw.LogFacility;
import egr.eai.gf.fml.FMLSceneWriterFactory;
import egr.eai.gf.fml.IFMLSceneWriter;
import egr.eai.gf.sg.DummySceneFactory;
import egr.eai.gf.sg.IScene;
import egr.eai.gf.sg.ITop;
import egr.eai.ofml.InvalidOFMLResultException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.product.oam.IOAMDatabase;
import egr.eai.product.oam.IOAMDatabaseManager;
import egr.eai.product.ocd.IOCDConfiguration;
import egr.eai.product.ocd.IOCDProductDb;
import egr.eai.product.odb.IODB3DProcessor;
import egr.eai.product.odb.IODBManager;
import egr.eai.product.odb.ODBException;
import egr.eai.project.IProject;
import egr.eai.types.Bounds3;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector2;
import egr.eai.types.Vector3;
import egr.eai.util.CatalogId;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.generic.Immutable;
import egr.generic.Pair;
import egr.generic.Quadruple;
import egr.generic.Strings;
import egr.generic.Triple;
import egr.generic.Tuple;
import egr.generic.gdr.GDRValue;
import egr.generic.io.DeleteFileTreeVisitor;
import egr.generic.io.Paths;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Common base class for exporters using the FAPI to get the data.
 */
abstract class FApiBasedConverter {

	private final Session m_session;
	private final IProject m_project;
	private IScene m_scene;
	private IFMLSceneWriter m_fmlWriter;

	/*
	 * Directory for ODB trace files, or null if tracing is disabled.
	 */
	private static final Path s_traceDir = getTraceDirectory();

	/**
	 * Factory method for creating a {@link LocalMatrixSetter} instance.<br>
	 * If both provided matrices are {@code null}, {@code null} is returned.
	 * Otherwise the local matrix is set to <i>newMatrix</i> and a
	 * {@code LocalMatrixSetter} instance is returned that restores
	 * <i>savedMatrix</i> when closed.
	 *
	 * @param eval       the FAPI interface for making the {@code setMatrix()} calls
	 * @param elemName   object name of the OFML object whose local matrix is to be
	 *                   changed
	 * @param savedMatrix original local matrix
	 * @param newMatrix  desired new local matrix
	 *
	 * @return a new {@code LocalMatrixSetter} instance, or {@code null} if both
	 *         matrices are {@code null}
	 *
	 * @throws OFMLException if a call of {@code setMatrix()} failed
	 */
	static LocalMatrixSetter newLocalMatrixSetter(IFApiEval eval, String elemName, Matrix4 savedMatrix, Matrix4 newMatrix)
			throws OFMLException
	{
		// Callers must pass either both matrices or neither; the constructor asserts that both are
		// non-null.
		if (savedMatrix == null && newMatrix == null)
			return null;
		return new LocalMatrixSetter(eval, elemName, savedMatrix, newMatrix);
	}

	/**
	 * Creates a new {@code FApiBasedConverter} instance.
	 *
	 * @param session the {@code Session} for the exporter's thread
	 * @param project the project from which the export uses data
	 */
	protected FApiBasedConverter(Session session, IProject project) {
		m_session = session;
		m_project = project;
	}

	/**
	 * Returns the given path with the filename extension stripped off the path's
	 * file name. The extension starts with the last dot of the file name; a dot
	 * at the start of the file name doesn't start an extension, and {@code ..}
	 * is left alone.<br>
	 * If the provided Path either has no file name or no filename extension,
	 * null is returned.
	 *
	 * @param path any path containing a filename ending with a filename extension,
	 *             e.g. {@code x.dir/a/file.txt} or {@code x.dir/image.new.jpg}
	 *
	 * @return a new Path using the given path with the "stripped" filename; for
	 *         example, for the above values a Path to "file" in the first case,
	 *         and a Path to "image.new" in the second case
	 */
	static Path stripSuffix(Path path) {
		Path fileName = path.getFileName();
		if (fileName == null)
			return null;
		String s = fileName.toString();
		int last_dot = s.lastIndexOf('.');
		// A result of -1 means no dot and 0 a leading dot, as in ".profile"; both have no
		// extension. ".." is the only name with its last dot at index 1 that has nothing before
		// that dot's name part. For "image.new.jpg" the last dot is at 9, giving "image.new".
		if (last_dot <= 0 || last_dot == 1 && s.equals(".."))
			return null;
		// The stripped name replaces only the last path element; the parent part is kept
		// unchanged.
		return path.resolveSibling(s.substring(0, last_dot));
	}

	/**
	 * Returns the {@code Session} for the exporter's thread.
	 *
	 * @return the exporter's {@code Session}
	 */
	protected final Session getSession() {
		return m_session;
	}

	/**
	 * Returns the project from which the export uses data.
	 *
	 * @return the exporter's project
	 */
	protected final IProject getProject() {
		return m_project;
	}

	/**
	 * Returns the {@code ILogger} intended for logging general 3D export
	 * information/errors.
	 *
	 * @return a handle to the {@code ILogger} instance
	 */
	protected final ILogger log() {
		return Logger.get(m_session, LOG_FACILITY.get());
	}

	/**
	 * Returns the {@code ILogger} intended for logging OFML errors etc.
	 *
	 * @return a handle to the OFML {@code ILogger} instance
	 */
	protected final ILogger ofmlLog() {
		return Logger.get(m_session, LogFacility.OFML);
	}

	/**
	 * Returns the basket associated with the project.
	 *
	 * @return the exporter's basket
	 */
	protected final IBasket getBasket() {
		return m_project.getBasket();
	}

	/**
	 * Returns the locale used by the export.
	 *
	 * @return the current export locale
	 */
	protected final ILocale getLocale() { return m_session.getLocale(); }

	/**
	 * Returns the project's package manager.
	 *
	 * @return the exporter's package manager
	 */
	protected final IPackageManager getPackageManager() {
		return m_project.getPackageManager();
	}


	/**
	 * Determines whether the given article is known to be a "sales-only"
	 * article, based on the flags stored with the item.
	 *
	 * @param setup the {@code IExportSetup} object for the export
	 * @param item  the basket item to be checked
	 *
	 * @return {@code true} if the given item is known to be a sales-only article,
	 *         otherwise {@code false}
	 */
	protected final boolean isKnownSalesOnlyArticle(IExportSetup setup, IOFMLArticleItem item) {
		/*
		 * For aggregates whose sub-articles are not hidden, the aggregate's
		 * "sales-only" status is used; for all other items the article's own.
		 */
		Boolean salesOnly;
		// Sub-articles that stay visible make the aggregate's own flag decide, otherwise the
		// article's flag does.
		if (item.getItemType() == ItemType.BasketAggregate && !setup.getHideSubArticles())
			salesOnly = item.isSalesOnlyAggregate();
		else
			salesOnly = item.isSalesOnlyArticle();
		// A null flag means the status is unknown, which counts as not sales-only.
		return Boolean.TRUE.equals(salesOnly);
	}

	/**
	 * Builds the object structure for the given basket item from its ODB data
	 * and returns an {@code ITop} instance that represents the structure.<br>
	 * Returns {@code null} if <i>item</i> is not an {@code IOCDArticleItem}
	 * instance, if its package has no OAM database, or if there are no ODB
	 * parameters for the article.<br>
	 * The returned {@code ITop} instance should be disposed by calling method
	 * {@code dispose()} once the instance isn't referenced anymore.
	 *
	 * @param item the basket item the object structure of which is to be retrieved
	 *
	 * @return an {@code egr.generic.Triple} instance containing
	 *         <ul>
	 *         <li>a {@code Path} to the log directory,
	 *         <li>the base name of the log files,
	 *         <li>the top object.
	 *         </ul>
	 *
	 * @throws UnknownItemIdException if the given item is unknown
	 * @throws PackageNotFoundException if the item's package wasn't found
	 * @throws DatabaseException if a database interaction error occurred
	 * @throws DataProcessingException if a data processing error occurred
	 * @throws ODBException if an ODB3D parameter query/processing error occurred
	 */
	protected final Triple<Path, String, ITop> buildObjectHierarchy(IArticleItem item)
			throws UnknownItemIdException, PackageNotFoundException, DatabaseException, DataProcessingException,
			ODBException
	{
		final IStartupConfig cfg = m_project.getStartupConfig();
		final IOAMDatabaseManager oamDbManager = cfg.getOAMDatabaseManager();
		final IODBManager odbManager = cfg.getODBManager();
		if (!(item instanceof IOCDArticleItem))
			return null;
		final IOCDConfiguration config = ((IOCDArticleItem) item).getConfiguration();
		final IOCDProductDb productDb = config.getProductDatabase();
		final CatalogId catId = productDb.getCatalogId();
		final PackageId pkgId = productDb.getPackageId();
		final String baseSpec = ((IOCDArticleItem) item).getArticleSpec(ArtSpecType.Base);
		final String finalSpec = ((IOCDArticleItem) item).getArticleSpec(ArtSpecType.Final);
		final String varCode = ((IOCDArticleItem) item).getArticleSpec(ArtSpecType.OFMLVarCode);
		final Map<String, GDRValue> odbParams;
		// The database is released on every path, including the early null returns below.
		try (IOAMDatabase oamDb = oamDbManager.acquireDatabase(catId, pkgId)) {
			if (oamDb == null) {
				log().infop("package %s doesn't have an OAM database", pkgId);
				return null; 
			}
			odbParams = oamDb.getODBParameters(
					baseSpec,
					finalSpec,
					varCode);
			// An empty map means the article has no ODB data; this is not treated as an error.
			if (odbParams.isEmpty())
				return null;
			// This runs inside the try block because it needs the acquired database.
			oamDb.updateODBMaterialLayers(
					baseSpec,
					config.updateODBParameters(odbParams),
					odbParams);
		}
		/*
		 * If tracing is enabled, a time stamp serves as base name of the trace
		 * files, and the ODB parameters are written to a trace file.
		 */
		String traceBaseName = "";
		// An empty base name means tracing is off; openLogFile relies on the same rule.
		if (s_traceDir != null)
			traceBaseName = String.valueOf(System.currentTimeMillis());
		if (!traceBaseName.isEmpty()) {
			// openLogFile returns null when the file cannot be opened; try-with-resources skips
			// closing a null resource.
			try (PrintWriter w = openLogFile(s_traceDir, traceBaseName, ".odb_params")) {
				if (w != null) {
					for (final Map.Entry<String, GDRValue> param : odbParams.entrySet()) {
						// Locale.ROOT keeps the trace output independent of the default locale.
						w.printf(Locale.ROOT, "%s = %s", param.getKey(), param.getValue());
						w.println();
					}
				}
			}
		}
		ITop top = null;
		try {
			final IODB3DProcessor processor = odbManager.newOdb3DProcessor();
			PrintWriter traceWriter = null;
			try {
				// prepare odb trace
				if (!traceBaseName.isEmpty()) {
					traceWriter = openLogFile(s_traceDir, traceBaseName, ".odb_trace");
					processor.setLogWriter(traceWriter);
				}
				top = getScene().newTop(null, "");
				processor.process(top, false, catId, odbParams);
			} finally {
				// The processor is detached from the trace writer before it is closed, so it is
				// not left holding a closed writer.
				if (traceWriter != null) {
					processor.setLogWriter(null);
					traceWriter.close();
				}
			}
			// With tracing off the triple carries a null directory and an empty base name.
			final Triple<Path, String, ITop> t = Tuple.create(s_traceDir, traceBaseName, top);
			// Clearing the local hands ownership of the top object to the caller, so the finally
			// block below disposes it only when building or processing failed before this point.
			top = null;
			return t;
		} finally {
			if (top != null)
				top.dispose();
		}
	}

	/**
	 * Builds the object hierarchy (structure) for the provided basket item and
	 * writes it to a temporary FML file. The full path to the temporary file is
	 * returned as part of the {@code Quadruple}.<br>
	 * A {@code null} return value doesn't always mean "fatal error". An object
	 * may simply not have any ODB data.<br>
	 * The returned path instances are suitable for the Java NIO 2 API.
	 *
	 * @param item the basket item the FML code of which is to be generated and
	 *             written to a file
	 *
	 * @return an {@code egr.generic.Quadruple} instance containing
	 *         <ul>
	 *         <li>a {@code Path} to the log directory,
	 *         <li>the base name of the log files,
	 *         <li>the path of the temporary file,
	 *         <li>the root object name.
	 *         </ul>
	 */
	protected final Quadruple<Path, String, Path, String> writeFMLFile(IArticleItem item) {
		try {
			final Triple<Path, String, ITop> logTuple = buildObjectHierarchy(item);
			if (logTuple == null)
				return null;
			// write the FML data to a file
			final Path logDir = logTuple.getFirst();			// 1st triple element
			final String logBaseName = logTuple.getSecond(); 	// 2nd triple element
			final ITop top = logTuple.getThird();				// 3rd triple element
			try {
				Path fml_ie_path = null;
				try {
					// retrieve the root name before the top object is disposed
					String rootName = top.getName();
					// create a temporary file for the FML code
					fml_ie_path = getTemporaryFile("fml");
					try (OutputStream os = Files.newOutputStream(fml_ie_path)) {
						// The FML file is written in the platform default charset, so its encoding
						// depends on the host.
						Charset cs = Charset.defaultCharset();
						BufferedWriter w = new BufferedWriter(new OutputStreamWriter(os, cs));
						getFMLWriter().write(top, w, null);
						// The writer itself is never closed, so this flush is what moves its
						// buffered FML text into the stream before the try-with-resources closes
						// the stream; without it the file could be truncated or empty.
						w.flush();
					}
					// "commit" the returned value
					Quadruple<Path, String, Path, String> r = Tuple.create(logDir, logBaseName, fml_ie_path, rootName);
					// Clearing the path commits the file to the caller; any exception before this
					// point leaves it set, and the finally block deletes the partly written file.
					fml_ie_path = null;
					return r;
				} finally {
					// If this delete throws, its IOException replaces the original exception and
					// is caught by the outer handler, which also returns null.
					if (fml_ie_path != null)
						Files.delete(fml_ie_path);
				}
			} finally {
				// The top object is always disposed here, on success too, since only its name is
				// kept in the result.
				top.dispose();
			}
		} catch (EAIException | IOException e) {
			// Errors are only logged at debug level, so callers see the same null as for an item
			// without ODB data.
			log().debug(e);
		}
		return null;
	}


	/**
	 * Returns the name of the FAPI view used by the converter, creating the view
	 * if it doesn't already exist.
	 * @param fApiView	the {@code IFApiView} for the executing thread
	 *
	 * @return the name of the view used for getting geometry-related OFML properties
	 *
	 * @throws FApiShellException if a shell error occurred
	 * @throws FApiException if a FAPI call failed
	 */
	protected static String getConverterView(IFApiView fApiView)
			throws FApiShellException, FApiException
	{
		final String viewID = "dummy:view0";
		// The view size only applies when the view is created; later calls reuse the existing view
		// unchanged.
		if (!fApiView.getViews().contains(viewID))
			fApiView.createView(viewID, 256, 256);
		return viewID;
	}


	/**
	 * Gets the local object matrix of the given OFML object.
	 *
	 * @param eval     FAPI interface for making FAPI calls
	 * @param elemName object name of the OFML object whose local matrix is needed
	 *
	 * @return a {@code Matrix4} object containing the reported matrix data
	 *
	 * @throws OFMLException if a call of {@code _getMatrix()} failed
	 */
	protected static Matrix4 getMatrix(IFApiEval eval, String elemName)
			throws OFMLException
	{
		final String getMatrixResult = eval.callObject(elemName, "_getMatrix()");
		try {
			return Matrix4.parse(getMatrixResult);
		} catch (ParseException e) {
			ObjectPath op = new ObjectPath(elemName);
			// The raw OFML result is kept in the exception so the unparsable text can be logged.
			throw new InvalidOFMLResultException(e, op, "_getMatrix()", getMatrixResult);
		}
	}

	/**
	 * Sets the local object matrix of the given OFML object.
	 *
	 * @param eval     FAPI interface for making FAPI calls
	 * @param elemName object name of the OFML object whose matrix is to be changed
	 * @param matrix   the new {@code Matrix4} matrix value
	 *
	 * @throws OFMLException if a call of {@code _setMatrix()} failed
	 */
	protected static void setMatrix(IFApiEval eval, String elemName, Matrix4 matrix)
			throws OFMLException
	{
		// The capacity is only an initial size; the builder grows if the formatted matrix is
		// longer.
		final StringBuilder sb = new StringBuilder(128);
		sb.append("_setMatrix(");
		matrix.format(sb);
		sb.append(')');
		// The call's result is ignored; failures surface only as OFMLException.
		eval.callObject(elemName, sb.toString());
	}

	/**
	 * Gets the world object matrix of the given OFML object.
	 *
	 * @param fApiEval FAPI interface for making FAPI calls
	 * @param elemName object name of the OFML object whose world matrix is needed
	 *
	 * @return the {@code Matrix4} object containing the reported matrix data
	 *
	 * @throws OFMLException if a call of {@code _getWorldMatrix()} failed
	 */
	protected static Matrix4 getWorldMatrix(IFApiEval fApiEval, String elemName)
			throws OFMLException
	{
		final String getMatrixResult = fApiEval.callObject(elemName, "_getWorldMatrix()");
		try {
			return Matrix4.parse(getMatrixResult);
		} catch (ParseException e) {
			ObjectPath op = new ObjectPath(elemName);
			throw new InvalidOFMLResultException(e, op, "_getWorldMatrix()", getMatrixResult);
		}
	}

	/**
	 * Gets the local bounding box of the given OFML object, as provided by
	 * calling function "getLocalGeoBounds".
	 *
	 * @param eval     FAPI interface for making FAPI calls
	 * @param elemName object name of the OFML object whose bounds are requested
	 *
	 * @return the bounding box reported for the local object's geometry
	 *
	 * @throws OFMLException if reading or interpreting the OFML result fails
	 */
	protected static Bounds3 getLocalGeoBounds(IFApiEval eval, String elemName)
			throws OFMLException
	{
		final String geoBoundsResult = eval.callObject(elemName, "getLocalGeoBounds()");
		try {
			StringCharacterIterator s = new StringCharacterIterator(geoBoundsResult);
			List<Vector3> boundPoints = Vector3.parseVector3List(s);
			// Exactly two points are required; the iterator index marks where parsing stopped.
			if (boundPoints.size() != 2) {
				throw new ParseException(
						"bounding box must consist of two three-element vectors",
						s.getIndex());
			}
			// Unlike the 2D variant, the two points are passed in the order reported, without
			// min/max sorting.
			return new Bounds3(boundPoints.get(0), boundPoints.get(1));
		} catch (ParseException e) {
			ObjectPath op = new ObjectPath(elemName);
			throw new InvalidOFMLResultException(e, op, "getLocalGeoBounds()", geoBoundsResult);
		}
	}

	/**
	 * Gets the world bounding box of the given OFML object, as provided by
	 * calling function "getWorldGeoBounds".
	 * 
	 * @param eval     FAPI interface for making FAPI calls
	 * @param elemName object name of the OFML object whose bounds are requested
	 *
	 * @return The bounding box reported for the object's world geometry
	 * 
	 * @throws OFMLException if reading or interpreting the OFML result fails
	 */
	protected static Bounds3 getWorldGeoBounds(IFApiEval eval, String elemName)
			throws OFMLException
	{
		final String geoBoundsResult = eval.callObject(elemName, "getWorldGeoBounds()");
		try {
			StringCharacterIterator s = new StringCharacterIterator(geoBoundsResult);
			List<Vector3> boundPoints = Vector3.parseVector3List(s);
			if (boundPoints.size() != 2) {
				throw new ParseException(
						"bounding box must consist of two three-element vectors",
						s.getIndex());
			}
			return new Bounds3(boundPoints.get(0), boundPoints.get(1));
		} catch (ParseException e) {
			ObjectPath op = new ObjectPath(elemName);
			throw new InvalidOFMLResultException(e, op, "getWorldGeoBounds()", geoBoundsResult);
		}
	}

	/**
	 * Gets the 2D bounding box of the given OFML object, as provided by calling
	 * function "get2DLocalBounds", and maps it to a 3D box.
	 *
	 * @param eval     FAPI interface for making FAPI calls
	 * @param elemName object name of the OFML object whose bounds are requested
	 *
	 * @return a 3D box with zero elevation whose x,z ranges are determined from
	 *         the 2D x,y ranges as provided by OFML method {@code get2DLocalBounds}
	 *
	 * @throws OFMLException if reading or interpreting the OFML result fails
	 */
	protected static Bounds3 getLocal2DBounds(IFApiEval eval, String elemName)
			throws OFMLException
	{
		final String geoBoundsResult = eval.callObject(elemName, "get2DLocalBounds()");
		try {
			StringCharacterIterator s = new StringCharacterIterator(geoBoundsResult);
			List<Vector2> boundPoints = Vector2.parseVector2List(s);
			if (boundPoints.size() != 2) {
				throw new ParseException(
						"bounding box must consist of two two-element vectors",
						s.getIndex());
			}
			final Vector2 v1 = boundPoints.get(0);
			final Vector2 v2 = boundPoints.get(1);
			// the 2D y axis maps to the negative z axis
			return new Bounds3(
					// map the 2D bounding box to 3D
					new Vector3(Math.min(v1.x, v2.x), 0.0, Math.min(-v1.y, -v2.y)),
					new Vector3(Math.max(v1.x, v2.x), 0.0, Math.max(-v1.y, -v2.y)));
		} catch (ParseException e) {
			ObjectPath op = new ObjectPath(elemName);
			throw new InvalidOFMLResultException(e, op, "get2DLocalBounds()", geoBoundsResult);
		}
	}


	/**
	 * Returns the exporter's dummy scene, creating it on first use.
	 */
	private IScene getScene() {
		IScene scene = m_scene;
		// Lazy creation is not synchronized; the instance belongs to the exporter's single thread.
		if (scene == null) {
			scene = DummySceneFactory.newInstance(
					m_session.getEAIServer(),
					m_project.getStartupConfig().getMaterialManager());
			m_scene = scene;
		}
		return scene;
	}

	private IFMLSceneWriter getFMLWriter() {
		IFMLSceneWriter writer = m_fmlWriter;
		// One writer is created per converter and reused for every FML file.
		if (writer == null) {
			writer = FMLSceneWriterFactory.newInstance(m_session, m_project);
			m_fmlWriter = writer;
		}
		return writer;
	}

	/**
	 * Returns the path for a new temporary file.<br>
	 * The returned path instance is suitable for the Java NIO 2 API. Note that
	 * the file itself is not created on the disk.
	 *
	 * @param extension the file's filename extension (w/o any leading dot)
	 *
	 * @return the <code>Path</code> to the new temporary file
	 */
	private Path getTemporaryFile(String extension) {
		final IApplication a = m_session.getApplication();
		Path p;
		do {
			StringBuilder sb = new StringBuilder();
			sb.append(a.getApplicationKey()).append('-');
			// Example name: "<application key>-<32 hex digits>.fml", since the UUID's dashes are
			// removed.
			sb.append(UUID.randomUUID().toString().replace("-", ""));
			sb.append('.').append(extension);
			p = a.getTmpDir().resolve(sb.toString());
		} while (Files.exists(p));
		return p;
	}

	private PrintWriter openLogFile(Path logDir, String logBaseName, String logName) {
		if (logBaseName.isEmpty())
			return null;
		// Files.newOutputStream truncates an existing file with the same name.
		final Path p = logDir.resolve(logBaseName + logName);
		try {
			OutputStream os = Files.newOutputStream(p);
			// Autoflush is off, so output reaches the file only when the writer is flushed or
			// closed.
			return new PrintWriter(new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8)), false);
		} catch (IOException ex) {
			log().errp(ex, "failed to open log file %s for writing", p);
			return null;
		}
	}

	/**
	 * Returns the absolute path of the trace directory if the corresponding
	 * system property was set. Returns {@code null} if the property was not
	 * set or isn't a valid path.
	 *
	 * @return a {@code Path} to the trace directory, or {@code null} if tracing
	 *         was not enabled
	 */
	private static Path getTraceDirectory() {
		// The property is read once, when the class is initialized; for example
		// "-Degr.eaisvr.FApiBasedConverter.traceDir=…" enables tracing.
		String s = System.getProperty(FApiBasedConverter.class.getName() + ".traceDir");
		if (Strings.gIsNullOrEmpty(s))
			return null;
		try {
			// An invalid path silently disables tracing; whether the directory exists is not
			// checked here, so a missing one shows up as open errors in openLogFile.
			return Paths.gNewAbsolutePath(FileSystems.getDefault(), s);
		} catch (InvalidPathException ignored) {
			return null;
		}
	}


	/**
	 * A {@code TemporaryDirectory} holds a temporary directory and a list of
	 * temporary files, all of which are deleted when it is closed.
	 */
	static final class TemporaryDirectory implements AutoCloseable {

		private final Session m_session;
		private Path m_path;
		private final ArrayList<Path> m_tempFiles = new ArrayList<>();


		/**
		 * Creates a new {@code TemporaryDirectory} instance. Before the directory can
		 * be used, the {@code create()} method must be called.
		 *
		 * @param session the thread's {@code Session} instance
		 */
		TemporaryDirectory(Session session) {
			// This check is active only when assertions are enabled.
			assert(session != null);
			m_session = session;
		}

		@Override
		public String toString() {
			return Objects.toString(m_path);
		}

		@Override
		public void close() {
			// The tree is deleted first; registered files that lay inside it are then already
			// gone, which deleteIfExists accepts without error.
			if (m_path != null)
				deleteFileTree(m_path);
			deleteTemporaryFiles();
		}

		/**
		 * Creates the directory at the given path.
		 *
		 * @param dir the directory's path
		 *
		 * @return the path to the new directory
		 *
		 * @throws IOException if the directory already exists, or the creation
		 *                     of the directory failed for some other reason
		 */
		Path create(Path dir) throws IOException {
			// createDirectory does not create parents and fails if the path already exists; the
			// path is stored only on success.
			return (m_path = Files.createDirectory(dir));
		}

		/**
		 * Forgets the directory, so that it isn't deleted on {@code close()}.
		 */
		void reset() {
			// After a reset, close() deletes only the registered files and leaves the directory in
			// place.
			m_path = null;
		}

		/**
		 * Returns the path to the temporary directory.
		 *
		 * @return this directory's path
		 */
		Path getPath() { return m_path; }

		/**
		 * Resolves the given path against this directory. If <i>other</i> is absolute
		 * then this path is ignored.
		 *
		 * @param other the {@code Path} instance to be resolved against this directory
		 *
		 * @return the resulting {@code Path} instance
		 */
		Path resolve(Path other) {
			// create() must have succeeded before this is called, because the stored path is
			// otherwise null.
			return m_path.resolve(other);
		}

		/**
		 * Registers a temporary file that is to be deleted when the given
		 * {@code TemporaryDirectory} object's {@code close()} method is called.
		 *
		 * @param path the path of a new temporary file
		 */
		void registerTemporaryFile(Path path) {
			// A null path is rejected here rather than failing later during close().
			m_tempFiles.add(Objects.requireNonNull(path));
		}

		private void deleteFileTree(Path path) {
			try {
				DeleteFileTreeVisitor visitor
						= new DeleteFileTreeVisitor(DeleteFileTreeVisitor.ErrorAction.CollectPrimary);
				// Deletion errors are collected by the visitor and reported after the walk.
				Files.walkFileTree(path, visitor);
				final List<Pair<Path, IOException>> errors = visitor.getErrors();
				if (!errors.isEmpty())
					deleteFileTreeFailed(path, errors);
			} catch (IOException e) {
				// A failure of the walk itself is reported as a single error for the root
				// directory.
				deleteFileTreeFailed(path, Immutable.singletonList(new Pair<>(path, e)));
			}
		}

		private void deleteFileTreeFailed(Path path, List<Pair<Path, IOException>> errors) {
			for (final Pair<Path, IOException> p : errors)
				log().errp(p.getSecond().toString());
			log().err("failed to delete directory %s after failed export", path);
		}

		private void deleteTemporaryFiles() {
			for (final Path p : m_tempFiles) {
				try {
					// Each file is deleted independently, so one failure is logged and does not
					// stop the remaining deletions.
					Files.deleteIfExists(p);
				} catch (IOException ex) {
					log().err(ex, "failed to delete temporary file '%s' after export", p);
				}
			}
		}

		private ILogger log() { return Logger.get(m_session, LOG_FACILITY.get()); }

	}	// static final class TemporaryDirectory


	/**
	 * A <code>LocalMatrixSetter</code> object performs as a context for a code block
	 * that must be executed while the local object matrix of a certain OFML object
	 * is set to a specific value. Apart from instantiation, the only relevant API
	 * action is restoring the original matrix after leaving the context.
	 */
	static final class LocalMatrixSetter implements AutoCloseable {

		private final IFApiEval m_fapiEval;
		private final String m_elemName;
		private final Matrix4 m_matrix;

		private LocalMatrixSetter(
				IFApiEval fapiEval, String elemName, Matrix4 currentMatrix,
				Matrix4 newMatrix
			) throws OFMLException
		{
			assert(fapiEval != null);
			assert(elemName != null && !elemName.isEmpty());
			assert(currentMatrix != null);
			assert(newMatrix != null);
			m_fapiEval = fapiEval;
			m_elemName = elemName;
			// The matrix saved here is the one put back by close().
			m_matrix = currentMatrix;
			// The new matrix is applied in the constructor; if this throws, no instance exists and
			// close() never runs, so nothing is restored.
			setMatrix(m_fapiEval, m_elemName, newMatrix);
		}

		@Override
		public void close() throws OFMLException {
			// When used in try-with-resources and the block itself threw, an exception from this
			// restore is added as suppressed.
			setMatrix(m_fapiEval, m_elemName, m_matrix);
		}
	}	// final class LocalMatrixSetter

}	// abstract class FApiBasedConverter
