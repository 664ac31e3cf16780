package egr.eai.impl.product.oam;

import egr.eai.dsr.IPackage;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.ofml.Name;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.product.PropId;
import egr.eai.product.oam.IOAMDatabase;
import egr.eai.product.oam.OamDatabaseOpenException;
import egr.eai.types.Version;
import egr.eai.util.CatalogId;
import egr.eai.util.Logger;
import egr.eai.util.ORI;
import egr.eai.util.PackageId;
import egr.epr.ieee754.Decimal64;
import egr.generic.CType;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Tuple;
import egr.generic.Util;
import egr.generic.db.GDbDatabase;
import egr.generic.db.GDbException;
import egr.generic.db.GDbField;
import egr.generic.db.GDbFieldType;
import egr.generic.db.GDbKey;
import egr.generic.db.GDbRecord;
import egr.generic.db.GDbStatus;
import egr.generic.db.GDbStructure;
import egr.generic.db.GDbTable;
import egr.generic.gdr.GDRNumber;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;
import egr.generic.io.Paths;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class OAMDatabase implements IOAMDatabase
{
	// --- (Table definitions)
	private static final GDbStructure s_versionStructure;

	private static final GDbStructure s_art2ofmlStructure;
	private static final GDbStructure s_art2typeStructure;
	private static final GDbStructure s_art2odbStructure;
	private static final GDbStructure s_prop2matStructure;
	private static final GDbStructure s_prop2infoStructure;
	private static final GDbStructure s_nameschemeStructure;

	/**
	 * Versions below this never consult 'article2type'.
	 */
	private static final Version MIN_ART2TYPE_VERSION = new Version(2, 1);

	// --- (Members)
	private final IApplication m_app;
	private final OAMDatabaseManager m_dbMng;
	private final CatalogId m_catId;
	private final IPackage m_pkg;
	private final PackageId m_defMatPkgId;
	private final Charset m_encoding;
	private final Path m_dbDir;  // path of OAM directory

	private final ArrayList<GDbDatabase> m_dbList; /* (already opened) DBs for OAM */

	private Version m_version;
	private List<String> m_tableNames;  // empty if the OAM has no version table

	// --- 'article2ofml' cache
	private GDbTable m_art2ofmlTable;  // 'null' while table has not been opened
	private int m_art2ofmlArticleFieldId;
	private int m_art2ofmlOFMLTypeFieldId;
	private int m_art2ofmlODBNameFieldId;
	private int m_art2ofmlParamsFieldId;

	// --- 'article2type' cache
	private GDbTable m_art2typeTable;  // 'null' while table has not been opened
	private int m_art2typeArticleFieldId;
	private int m_art2typeRuntimeFieldId;
	private int m_art2typeOFMLTypeFieldId;

	// --- 'article2odbparams' cache
	private GDbTable m_art2odbTable;  // 'null' while table has not been opened
	private int m_art2odbArticleFieldId;
	private int m_art2odbVCTypeFieldId;
	private int m_art2odbVarCodeFieldId;
	private int m_art2odbParamsFieldId;
	/**
	 * Set after the table was not found or failed to open, so later calls return at once.
	 */
	private boolean m_art2odbTableMissing;

	// --- 'property2mat' cache
	private GDbTable m_prop2matTable;  // 'null' while table has not been opened
	private int m_prop2matArticleFieldId;
	private int m_prop2matPropertyFieldId;
	private int m_prop2matPropValueFieldId;
	private int m_prop2matMatLayerFieldId;
	private int m_prop2matMaterialFieldId;
	private boolean m_prop2matTableMissing;
	/**
	 * Set once the '*' lookup in 'property2mat' returned no rows, so the global pass is skipped
	 * afterwards.
	 */
	private boolean m_prop2matNoArtIdWildcard;

	// --- 'property2info' cache
	private GDbTable m_prop2infoTable;  // 'null' while table has not been opened
	private int m_prop2infoPropClassFieldId;
	private int m_prop2infoPropertyFieldId;
	private int m_prop2infoPropValueFieldId;
	private int m_prop2infoCategoryFieldId;
	private int m_prop2infoInfoFieldId;
	private boolean m_prop2infoTableMissing;

	// --- 'namescheme' cache
	private GDbTable m_nameschemeTable;  // 'null' while table has not been opened
	private int m_nameschemeIdFieldId;
	private int m_nameschemePrefixFieldId;
	private int m_nameschemeTypeFieldId;
	private int m_nameschemeSchemeFieldId;
	private boolean m_nameschemeTableMissing;

	private final Map<OFMLRuntime, Name> m_defOFMLType = new EnumMap<>(OFMLRuntime.class);
	private ORI m_defODB_ORI = null;

	// --- (Construction / Destruction / Initialization)
	static
	{
		GDbStructure struct;

		(struct = new GDbStructure()).appendField(new GDbField("version", GDbFieldType.String));
		struct.appendField(new GDbField("tables", GDbFieldType.String));
		struct.appendField(new GDbField("comment", GDbFieldType.String));
		s_versionStructure = struct;

		(struct = new GDbStructure()).appendField(new GDbField("article", GDbFieldType.String));
		struct.appendField(new GDbField("ofml_type", GDbFieldType.String));
		struct.appendField(new GDbField("odb_name", GDbFieldType.String));
		struct.appendField(new GDbField("params", GDbFieldType.String));
		s_art2ofmlStructure = struct;

		(struct = new GDbStructure()).appendField(new GDbField("article", GDbFieldType.String));
		struct.appendField(new GDbField("runtime", GDbFieldType.String));
		struct.appendField(new GDbField("ofml_type", GDbFieldType.String));
		s_art2typeStructure = struct;

		(struct = new GDbStructure()).appendField(new GDbField("article", GDbFieldType.String));
		struct.appendField(new GDbField("vc_type", GDbFieldType.String));
		struct.appendField(new GDbField("varcode", GDbFieldType.String));
		struct.appendField(new GDbField("params", GDbFieldType.String));
		s_art2odbStructure = struct;

		(struct = new GDbStructure()).appendField(new GDbField("article", GDbFieldType.String));
		struct.appendField(new GDbField("property", GDbFieldType.String));
		struct.appendField(new GDbField("prop_value", GDbFieldType.String));
		struct.appendField(new GDbField("mat_layer", GDbFieldType.String));
		struct.appendField(new GDbField("material", GDbFieldType.String));
		s_prop2matStructure = struct;

		(struct = new GDbStructure()).appendField(new GDbField("prop_class", GDbFieldType.String));
		struct.appendField(new GDbField("property", GDbFieldType.String));
		struct.appendField(new GDbField("prop_value", GDbFieldType.String));
		struct.appendField(new GDbField("category", GDbFieldType.String));
		struct.appendField(new GDbField("info", GDbFieldType.String));
		s_prop2infoStructure = struct;

		(struct = new GDbStructure()).appendField(new GDbField("id", GDbFieldType.String));
		struct.appendField(new GDbField("prefix", GDbFieldType.String));
		struct.appendField(new GDbField("type", GDbFieldType.String));
		struct.appendField(new GDbField("scheme", GDbFieldType.String));
		s_nameschemeStructure = struct;
	}

	OAMDatabase(OAMDatabaseManager dbMng, CatalogId catId,
		IPackage pkg, PackageId defMatPkgId) throws OamDatabaseOpenException
	{
		assert dbMng != null;
		assert catId != null;
		assert pkg != null;

		m_app = dbMng.getApp();
		m_dbMng = dbMng;
		m_catId = catId;
		m_pkg = pkg;
		m_defMatPkgId = defMatPkgId;
		Charset encoding = pkg.getEncoding();
		// ISO-8859-1 is used when the package gives no encoding. It applies both to opening the
		// databases and to the byte quoting of layer names.
		m_encoding = encoding != null ? encoding : StandardCharsets.ISO_8859_1;
		m_dbDir = pkg.getProductDataPath().resolve("oam");
		m_dbList = new ArrayList<>(2);

		open();
	}

	// --- (Methods)
	public void close()
	{
		m_dbMng.releaseDatabase(this);
	}

	/**
	 * Returns the runtimes listed for the article. Invalid runtime names are skipped, and if none
	 * remain, GF alone is returned.
	 */
	@Override
	public Flags<OFMLRuntime> getOFMLRuntimes(String articleId)
	{
		if (articleId == null) throw new NullArgumentException("articleId");

		// lookup 'article2type' table if available
		Flags<OFMLRuntime> rts = Flags.empty();
		if (m_art2typeTable != null)
		{
			try
			{
				GDbKey queryKey = new GDbKey(m_art2typeArticleFieldId, articleId);
				List<GDbRecord> records = m_art2typeTable.lookupKey(queryKey);
				for (GDbRecord record : records)
				{
					// parse runtime string
					OFMLRuntime rt = parseRuntime(record.getStringField(m_art2typeRuntimeFieldId), articleId);
					if (rt != null) rts = rts.set(rt);
				}
			}
			catch (GDbException ex)
			{
				log().err(ex, "OAM %s: failed to lookup key '%s' in table 'article2ofml'", m_dbDir, articleId);
				// A lookup error returns an empty set, not the GF fallback.
				return Flags.empty();
			}
		}

		// assume GF if entry contains no supported runtime or is missing
		return rts.isEmpty() ? OFMLRuntime.GF.flags() : rts;
	}

	/**
	 * Prefers 'article2type'. Only GF falls back to 'article2ofml'. Returns null when nothing is
	 * found or a lookup fails.
	 */
	@Override
	public Name getOFMLType(String articleId, OFMLRuntime runtime)
	{
		if (articleId == null) throw new NullArgumentException("articleId");
		if (runtime == null) throw new NullArgumentException("runtime");

		GDbTable table = null;
		int ofmlTypeFieldId = -1;
		Iterator<GDbRecord> recordsItr = null;
		try
		{
			if ((table = m_art2typeTable) != null)
			{
				// lookup requested runtime in 'article2type'
				GDbKey[] queryKeys = new GDbKey[2];
				queryKeys[0] = new GDbKey(m_art2typeArticleFieldId, articleId);
				queryKeys[1] = new GDbKey(m_art2typeRuntimeFieldId, runtime.name());
				recordsItr = m_art2typeTable.lookupKeys(queryKeys).iterator();
				if (!recordsItr.hasNext()) recordsItr = null;
				ofmlTypeFieldId = m_art2typeOFMLTypeFieldId;
			}
			if (recordsItr == null && runtime == OFMLRuntime.GF)
			{
				// lookup article in 'article2ofml'
				table = m_art2ofmlTable;
				GDbKey queryKey = new GDbKey(m_art2ofmlArticleFieldId, articleId);
				recordsItr = m_art2ofmlTable.lookupKey(queryKey).iterator();
				if (!recordsItr.hasNext()) recordsItr = null;
				ofmlTypeFieldId = m_art2ofmlOFMLTypeFieldId;
			}
		}
		catch (GDbException ex)
		{
			assert table != null;
			log().err(ex, "OAM %s: failed to lookup '%s/%s' in '%s'", m_dbDir, articleId, runtime, table.getName());
		}

		if (recordsItr == null) return null;

		// parse OFML type from first record found
		assert ofmlTypeFieldId >= 0;
		assert recordsItr.hasNext();
		Name name = parseOFMLType(recordsItr.next().getStringField(ofmlTypeFieldId), articleId);
		if (recordsItr.hasNext()) log().warn("OAM %s: multiple entries found for '%s/%s' in 'article2ofml'", m_dbDir, articleId, runtime);
		return name;
	}

	/**
	 * Returns ODB_NAME plus any extra parameters, or an empty map if the article has no usable ODB
	 * name. The '*' default is used only when the article has no row at all.
	 */
	@Override
	public Map<String, GDRValue> getODBParameters(String articleId, String finalArticleNumber, String variant)
	{
		if (articleId == null) throw new NullArgumentException("articleId");

		if (m_art2ofmlTable == null) return Collections.emptyMap();

		// lookup 'article2ofml' table for article
		ORI odbName_ORI;
		try
		{
			GDbKey queryKey = new GDbKey(m_art2ofmlArticleFieldId, articleId);
			List<GDbRecord> records = m_art2ofmlTable.lookupKey(queryKey);
			if (records.isEmpty())
			{
				// use default ODB_NAME, which may not exist either
				if ((odbName_ORI = m_defODB_ORI) == null) return Collections.emptyMap();
			}
			else
			{
				if (records.size() > 1) log().warn("OAM %s: multiple entries found for '%s' in 'article2ofml'", m_dbDir, articleId);

				// parse ODB name found
				GDbRecord record = records.get(0);
				String odbName_Name = record.getStringField(m_art2ofmlODBNameFieldId);
				// An article row with an empty odb_name gives no parameters and does not fall back
				// to the '*' default.
				if (odbName_Name.isEmpty()) return Collections.emptyMap();
				if ((odbName_ORI = parseODBName(odbName_Name, articleId)) == null) return Collections.emptyMap();
			}
		}
		catch (GDbException ex)
		{
			log().err(ex, "OAM %s: failed to lookup '%s' in 'article2ofml'", m_dbDir, articleId);
			return Collections.emptyMap();
		}

		// prepare list of parameters to return
		HashMap<String, GDRValue> odbParams = new HashMap<>();
		// Put first, so an ODB_NAME key in the 'article2odbparams' params overwrites it.
		odbParams.put("ODB_NAME", GDRString.of(odbName_ORI.toString()));

		// parse additional parameters from variant code, if such match exists
		if (openArticle2ODBParamsTable())
		{
			fetchAdditionalODBParameters(articleId, finalArticleNumber, variant, odbParams);
		}

		return odbParams;
	}

	/**
	 * Writes quoted layer keys into odbParams. It leaves them untouched if 'property2mat' is
	 * missing or no row applies. Rows for '*' are applied first, then rows for the article, so
	 * article rows can override global ones.
	 */
	@Override
	public void updateODBMaterialLayers(String articleId,
		List<Pair<String, ?>> propIds, Map<String, GDRValue> odbParams)
	{
		if (articleId == null) throw new NullArgumentException("articleId");
		if (odbParams == null) throw new NullArgumentException("odbParams");

		if (!openProperty2MatTable()) return;

		// cache 'propertyName' to '(propertyIndex1Based, propertyValue)' mapping
		HashMap<String, Pair<Integer, Object>> propMap = new HashMap<>();
		HashMap<String, Pair<String, Integer>> layerMap = new HashMap<>();
		// Indexes start at 1 because index 0 is reserved for rows with an empty 'property'. If a
		// property name occurs twice, the later entry and its index win.
		int propertyIndex = 1;
		for (Pair<String, ?> propId : propIds)
		{
			propMap.put(propId.getFirst(), Tuple.create(propertyIndex++, propId.getSecond()));
		}

		// modify 'layerMap' for properties as found in 'property2mat' table;
		// first, process global entries using the 'article' ID '*'
		updateMaterialLayerMapping("*", propMap, layerMap);

		// next, process entries for the current article
		updateMaterialLayerMapping(articleId, propMap, layerMap);

		// if the layer to material map is empty, leave ODB parameters untouched
		if (layerMap.isEmpty()) return;

		// prefix material attribute if it doesn't start with '::'
		String defScope = getDefaultMaterialScope(odbParams);

		// update ODB parameters from layer to material map
		for (var layerEntry : layerMap.entrySet())
		{
			String layer = layerEntry.getKey();
			String material = layerEntry.getValue().getFirst();
			// A material that already starts with "::" keeps its own scope. The default scope is
			// only needed when at least one layer mapping exists.
			if (!material.startsWith("::")) material = defScope + material;
			odbParams.put(quoteMaterialLayer(layer), GDRString.of(material));
		}
	}

	/**
	 * Resolves an info name for a property value as an absolute OFML qualified name string. Any
	 * failure or a missing table gives "". Only String and Decimal64 values are looked up.
	 */
	@Override
	public String getPropInfo(PropId id, Object pdValue, String category)
	{
		if (id == null) throw new NullArgumentException("propId");
		if (pdValue == null) throw new NullArgumentException("pdValue");
		if (category == null) throw new NullArgumentException("category");

		String propValue;
		// Decimal64 values are compared as plain decimal text, so a value of 1.5E+3 is looked up
		// as "1500".
		if (pdValue instanceof String str) propValue = str;
		else if (pdValue instanceof Decimal64 dec) propValue = dec.bigDecimalValue().toPlainString();
		else return "";

		if (!openProperty2InfoTable()) return "";
		
		// lookup 'property2info' table with (property_class, property, value, category);
		// since the 'property_value' column may contain the value '*' (wildcard), this
		// lookup will be repeated up to 4 times with the following combinations:
		// (class, property, value, category),
		// (class, property, '*', category),
		// ('*', property, value, category) and
		// ('*', property, '*', category)
		GDbKey propClassKey = new GDbKey(m_prop2infoPropClassFieldId, id.propClass());
		GDbKey propNameKey = new GDbKey(m_prop2infoPropertyFieldId, id.propName());
		GDbKey propValueKey = new GDbKey(m_prop2infoPropValueFieldId, propValue);
		GDbKey categoryKey = new GDbKey(m_prop2infoCategoryFieldId, category);
		GDbKey propValueAllKey = null;  // '*' matches all property values

		GDbKey[] queryKeys = new GDbKey[4];
		// slots 0 (class) and 2 (value) are filled in each lookup round
		queryKeys[1] = propNameKey;
		queryKeys[3] = categoryKey;

		List<GDbRecord> records = Collections.emptyList();
		for (int i = 0; i < 4; ++i)
		{
			// (re)fill 'queryKeys'
			switch (i)
			{
			case 0:
				// (class, property, value, category)
				queryKeys[0] = propClassKey;
				queryKeys[2] = propValueKey;
				break;
			case 1:
				// (class, property, '*', category)
				queryKeys[2] = propValueAllKey = new GDbKey(m_prop2infoPropValueFieldId, "*");
				break;
			case 2:
				// ('*', property, value, category)
				queryKeys[0] = new GDbKey(m_prop2infoPropClassFieldId, "*");
				queryKeys[2] = propValueKey;
				break;
			case 3:
				// ('*', property, '*', category)
				queryKeys[2] = propValueAllKey;
				break;
			}

			// The first round that returns rows ends the loop, so queryKeys keeps the combination
			// that matched. Later checks and the log messages rely on that.
			try { records = m_prop2infoTable.lookupKeys(queryKeys); }
			catch (GDbException ex)
			{
				log().err(ex, "lookup for key '%s/%s/%s/%s' in table 'property2info' in %s failed",
					queryKeys[0].getStringValue(), queryKeys[1].getStringValue(), queryKeys[2].getStringValue(),
					queryKeys[3].getStringValue(), m_dbDir);
				return "";
			}

			if (!records.isEmpty()) break;
		}
		if (records.isEmpty()) return "";
		if (records.size() != 1)
		{
			log().warn("lookup for key '%s/%s/%s/%s' in table 'property2info' in %s produced multiple results, using first one",
				queryKeys[0].getStringValue(), queryKeys[1].getStringValue(), queryKeys[2].getStringValue(),
				queryKeys[3].getStringValue(), m_dbDir);
		}

		// get the info string by trimming white space around the actual string
		String info = records.get(0).getStringField(m_prop2infoInfoFieldId);
		info = Strings.gTrim(info);
		if (info.isEmpty()) return "";

		// if a namescheme is required, query it next
		if (queryKeys[2].getStringValue().equals("*"))
		{
			// When the value matched through '*', the info column holds a namescheme ID, and the
			// actual name is derived from the property value.
			info = processNamescheme(info, propValue);
			if (info.isEmpty()) return "";
		}

		// qualify then return the info field as a Qualified Name string
		ORI ori;
		try { ori = ORI.parse(info); if (ori.getScheme() != ORI.Scheme.OFML) ori = null; }
		catch (ParseException ex) { ori = null; }
		if (ori == null)
		{
			log().err("lookup for key '%s/%s/%s/%s' in table 'property2info' in %s produced invalid result: %s",
				queryKeys[0].getStringValue(), queryKeys[1].getStringValue(), queryKeys[2].getStringValue(),
				queryKeys[3].getStringValue(), m_dbDir, info);
			return "";
		}

		// convert to absolute Qualified Name and return it
		if (ori.isRelative())
		{
			// implicit package
			ori = ORI.newOfmlORI(m_pkg.getPackageId(), ori.getLocalName());
		}
		else
		{
			PackageId pkgId = ori.getPackageId();
			// An absolute name may carry a partial package ID, which is resolved within this
			// catalog.
			try { ori = ORI.newOfmlORI(m_dbMng.getPackageManager().resolvePartialPackageId(pkgId, m_catId).getPackageId(), ori.getLocalName()); }
			catch (PackageNotFoundException ex)
			{
				log().err("lookup for key '%s/%s/%s/%s' in table 'property2info' in %s produced qualified name '%s' whose scope couln't be resolved: %s",
					queryKeys[0].getStringValue(), queryKeys[1].getStringValue(), queryKeys[2].getStringValue(),
					queryKeys[3].getStringValue(), m_dbDir, info, ex.getMessage());
				return "";
			}
		}
		return ori.toString();
	}

	// --- (Other methods)
	void evictedFromCache()
	{
		closeImpl();
	}

	private ILogger log()
	{
		return Logger.get(m_app, LOG_FACILITY.get());
	}

	/**
	 * Order matters. The version table sets m_version and m_tableNames, which
	 * openArticle2TypeTable checks. 'article2ofml' is mandatory, so an OAM with neither an ebase
	 * file nor a directory fails there. On any failure the databases opened so far are closed
	 * again.
	 */
	private void open() throws OamDatabaseOpenException
	{
		Path ebaseFile = m_dbDir.resolve("oam.ebase");
		boolean succeeded = false;
		try
		{
			// The ebase database is added before the CSV directory, and every table lookup uses
			// the first database that has the table, so ebase tables take precedence.
			if (Files.isRegularFile(ebaseFile)) m_dbList.add(openDatabase("ebase", ebaseFile));
			if (Files.isDirectory(m_dbDir)) m_dbList.add(openDatabase("csv", m_dbDir));
			readVersionTable();
			openArticle2OFMLTable();
			openArticle2TypeTable();
			succeeded = true;
		}
		finally
		{
			if (!succeeded) closeImpl();
		}
	}

	/**
	 * Called after a failed open() and on eviction from the cache. An error closing one database
	 * is logged and the others are still closed.
	 */
	private void closeImpl()
	{
		m_art2ofmlTable = null;
		m_art2typeTable = null;
		m_art2odbTable = null;
		m_art2odbTableMissing = false;
		m_prop2matTable = null;
		m_prop2matTableMissing = false;
		m_prop2matNoArtIdWildcard = false;
		for (GDbDatabase db : m_dbList)
		{
			try { db.closeDatabase(); }
			catch (GDbException ex) { log().errp(ex, "failed to close %s", db.getName()); }
		}
	}

	private GDbDatabase openDatabase(String driver, Path dbPath) throws OamDatabaseOpenException
	{
		URI dbUri = Paths.gPathToURI(dbPath);
		String uriParams = "encoding=" + m_encoding.name();
		try
		{
			// The driver name becomes the URI scheme and the encoding is passed as query, e.g.
			// "encoding=ISO-8859-1". The multi-argument URI constructor quotes illegal path
			// characters.
			return GDbDatabase.openDatabase(new URI(driver, null, dbUri.getHost(), -1, dbUri.getPath(), uriParams, null)); 
		}
		catch (GDbException | URISyntaxException ex)
		{
			throw new OamDatabaseOpenException(ex, "failed to open OAM database %s", dbPath);
		}
	}

	/**
	 * Reads the version and table list from the first database that has 'oam_version'. Without
	 * that table the OAM counts as version 2.0 with no listed tables. Only major version 2 is
	 * accepted.
	 */
	private void readVersionTable() throws OamDatabaseOpenException
	{
		try
		{
			// iterate over databases and try to open table "oam_version" in DB
			GDbStructure tableStructure = null;
			GDbTable table = null;
			Throwable failure = null;
			try
			{
				for (GDbDatabase db : m_dbList)
				{
					try
					{
						table = db.openTable("oam_version", s_versionStructure);
						tableStructure = table.getStructure();
					}
					catch (GDbException ex)
					{
						// if the table isn't in this DB, try next DB; otherwise forward exception
						if (ex.getStatus() != GDbStatus.ErrInvTableName) throw ex;
						continue;
					}
					break;
				}
				if (tableStructure == null)
				{
					// we don't have a version number in the OAM, so assume version 2.0
					m_version = new Version(2, 0);
					m_tableNames = Immutable.emptyList();
					return;
				}
				assert table != null;

				// read fields
				int versionFieldId = tableStructure.getFieldId("version");
				int tablesFieldId = tableStructure.getFieldId("tables");
				// Only the first record is read.
				GDbRecord data = table.readNextRecord(table.getCursor());
				String versionString = data.getStringField(versionFieldId);
				String tablesString = data.getStringField(tablesFieldId);

				Version version;
				try { version = Version.parse(versionString); }
				catch (ParseException ex)
				{
					throw new OamDatabaseOpenException("OAM %s: invalid format version", m_dbDir);
				}

				// copy fields we need to store and verify the OAM version
				switch (version.major())
				{
				case 2:
					m_version = version;
					m_tableNames = Immutable.asList(Strings.gSplit(tablesString, ','));
					break;
				default:
					throw new OamDatabaseOpenException("OAM %s: format version %d not supported",
						m_dbDir, version.major());
				}
			}
			catch (Throwable ex)
			{
				failure = ex;
				throw ex;
			}
			finally
			{
				// close the version table; a pending exception stays the primary one
				if (table != null)
				{
					// If closing fails while another exception is pending, the close error must
					// not replace that exception.
					if (failure == null) table.closeTable();
					else Util.gCatchAll(failure, table::closeTable);
				}
			}
		}
		catch (GDbException ex)
		{
			throw new OamDatabaseOpenException(ex, "OAM %s: failed to read 'version' table", m_dbDir);
		}
	}

	private void openArticle2OFMLTable() throws OamDatabaseOpenException
	{
		// open 'article2ofml' table
		if (m_art2ofmlTable != null) return;
		try
		{
			// iterate over databases and try to open table "oam_article2ofml" in DB
			GDbTable table = null;
			GDbStructure tableStructure = null;
			// The status ErrInvTableName means "not in this database", so the search moves on. Any
			// other error aborts the open.
			for (GDbDatabase db : m_dbList)
			{
				try
				{
					table = db.openTable("oam_article2ofml", s_art2ofmlStructure);
					tableStructure = table.getStructure();
				}
				catch (GDbException ex)
				{
					// if the table isn't in this DB, try next DB; otherwise forward exception
					if (ex.getStatus() != GDbStatus.ErrInvTableName) throw ex;
					continue;
				}
				break;
			}
			if (tableStructure == null)
				throw new OamDatabaseOpenException("OAM %s: no 'article2ofml' table", m_dbDir);
			assert table != null;

			// remember field IDs
			int articleFieldId = tableStructure.getFieldId("article");
			int oFMLTypeFieldId = tableStructure.getFieldId("ofml_type");
			int oDBNameFieldId = tableStructure.getFieldId("odb_name");
			int paramsFieldId = tableStructure.getFieldId("params");

			// read any OAM-global data from the special "*" entry for the article
			GDbKey queryKey = new GDbKey(articleFieldId, "*");
			// The '*' article row holds OAM-wide defaults. Only the first such row is used, and
			// invalid values are logged and ignored.
			Iterator<GDbRecord> recordsItr = table.lookupKey(queryKey).iterator();
			if (recordsItr.hasNext())
			{
				GDbRecord record = recordsItr.next();

				// read 'GF/ofml_type'
				String ofmlType_Name = record.getStringField(oFMLTypeFieldId);
				if (!ofmlType_Name.isEmpty())
				{
					Name ofmlType = parseOFMLType(ofmlType_Name, "*");
					if (ofmlType != null) m_defOFMLType.put(OFMLRuntime.GF, ofmlType);
				}

				// read 'odb_name'
				String odbName_Name = record.getStringField(oDBNameFieldId);
				if (!odbName_Name.isEmpty())
				{
					ORI tmpODB_ORI = parseODBName(odbName_Name, "*");
					if (tmpODB_ORI != null) m_defODB_ORI = tmpODB_ORI;
				}

				if (recordsItr.hasNext())
					log().warn("OAM %s: 'article2ofml' table has more than one entry for '*'", m_dbDir);
			}

			// init
			m_art2ofmlTable = table;
			m_art2ofmlArticleFieldId = articleFieldId;
			m_art2ofmlOFMLTypeFieldId = oFMLTypeFieldId;
			m_art2ofmlODBNameFieldId = oDBNameFieldId;
			m_art2ofmlParamsFieldId = paramsFieldId;
		}
		catch (GDbException ex)
		{
			throw new OamDatabaseOpenException(ex, "OAM %s: failed to open 'article2ofml' table", m_dbDir);
		}
	}

	private void openArticle2TypeTable() throws OamDatabaseOpenException
	{
		// open 'article2type' table
		if (m_art2typeTable != null) return;
		// 'article2type' is only used for OAM version 2.1 or later, and only if the version table
		// lists it.
		if (m_version.compareTo(MIN_ART2TYPE_VERSION) < 0) return;
		if (!m_tableNames.contains("article2type")) return;
		try
		{
			// iterate over databases and try to open table "oam_article2type" in DB
			GDbTable table = null;
			GDbStructure tableStructure = null;
			for (GDbDatabase db : m_dbList)
			{
				try
				{
					table = db.openTable("oam_article2type", s_art2typeStructure);
					tableStructure = table.getStructure();
				}
				catch (GDbException ex)
				{
					// if the table isn't in this DB, try next DB; otherwise forward exception
					if (ex.getStatus() != GDbStatus.ErrInvTableName) throw ex;
					continue;
				}
				break;
			}
			if (tableStructure == null)
				throw new OamDatabaseOpenException("OAM %s: no 'article2ofml' table", m_dbDir);
			assert table != null;

			// remember field IDs
			int articleFieldId = tableStructure.getFieldId("article");
			int runtimeFieldId = tableStructure.getFieldId("runtime");
			int oFMLTypeFieldId = tableStructure.getFieldId("ofml_type");

			// read any OAM-global data from the special "*" entry for the article
			GDbKey queryKey = new GDbKey(articleFieldId, "*");
			List<GDbRecord> records = table.lookupKey(queryKey);

			for (GDbRecord record : records)
			{
				// read 'runtime'
				OFMLRuntime runtime = parseRuntime(record.getStringField(runtimeFieldId), "*");
				String ofmlType_Name = record.getStringField(oFMLTypeFieldId);
				if (runtime == null || ofmlType_Name.isEmpty()) continue;

				// read 'ofml_type'
				Name ofmlType = parseOFMLType(ofmlType_Name, "*");
				// With several '*' rows for the same runtime, the last valid one wins.
				if (ofmlType != null) m_defOFMLType.put(runtime, ofmlType);
			}

			// init
			m_art2typeTable = table;
			m_art2typeArticleFieldId = articleFieldId;
			m_art2typeRuntimeFieldId = runtimeFieldId;
			m_art2typeOFMLTypeFieldId = oFMLTypeFieldId;
		}
		catch (GDbException ex)
		{
			throw new OamDatabaseOpenException(ex, "OAM %s: failed to open 'article2class' table", m_dbDir);
		}
	}

	/**
	 * Opens the table on first use. A missing table or an open error is remembered in
	 * m_art2odbTableMissing, so the open is not retried on each call.
	 */
	private boolean openArticle2ODBParamsTable()
	{
		// open 'article2odbparams' table on demand
		if (m_art2odbTable != null) return true;
		if (m_art2odbTableMissing) return false;

		GDbTable table = null;
		GDbStructure tableStructure = null;
		for (GDbDatabase db : m_dbList)
		{
			try
			{
				table = db.openTable("oam_article2odbparams", s_art2odbStructure);
				tableStructure = table.getStructure();
			}
			catch (GDbException ex)
			{
				// if the table isn't in this DB, try next DB; otherwise log and treat the table as missing
				if (ex.getStatus() != GDbStatus.ErrInvTableName)
				{
					log().err(ex, "failed to open table 'article2odbparams' in %s", m_dbDir);
					m_art2odbTableMissing = true;
					return false;
				}
				continue;
			}
			break;
		}
		if (tableStructure == null)
		{
			m_art2odbTableMissing = true;
			return false;
		}

		m_art2odbTable = table;
		m_art2odbArticleFieldId = tableStructure.getFieldId("article");
		m_art2odbVCTypeFieldId = tableStructure.getFieldId("vc_type");
		m_art2odbVarCodeFieldId = tableStructure.getFieldId("varcode");
		m_art2odbParamsFieldId = tableStructure.getFieldId("params");
		return true;
	}

	private boolean openProperty2MatTable()
	{
		// open 'property2mat' table on demand
		if (m_prop2matTable != null) return true;
		if (m_prop2matTableMissing) return false;

		GDbTable table = null;
		GDbStructure tableStructure = null;
		for (GDbDatabase db : m_dbList)
		{
			try
			{
				table = db.openTable("oam_property2mat", s_prop2matStructure);
				tableStructure = table.getStructure();
			}
			catch (GDbException ex)
			{
				// if the table isn't in this DB, try next DB; otherwise log and treat the table as missing
				if (ex.getStatus() != GDbStatus.ErrInvTableName)
				{
					log().err(ex, "failed to open table 'property2mat' in %s", m_dbDir);
					m_prop2matTableMissing = true;
					return false;
				}
				continue;
			}
			break;
		}
		if (tableStructure == null)
		{
			m_prop2matTableMissing = true;
			return false;
		}

		m_prop2matTable = table;
		m_prop2matArticleFieldId = tableStructure.getFieldId("article");
		m_prop2matPropertyFieldId = tableStructure.getFieldId("property");
		m_prop2matPropValueFieldId = tableStructure.getFieldId("prop_value");
		m_prop2matMatLayerFieldId = tableStructure.getFieldId("mat_layer");
		m_prop2matMaterialFieldId = tableStructure.getFieldId("material");
		return true;
	}

	private boolean openProperty2InfoTable()
	{
		// open 'property2info' table on demand
		if (m_prop2infoTable != null) return true;
		if (m_prop2infoTableMissing) return false;

		GDbTable table = null;
		GDbStructure tableStructure = null;
		for (GDbDatabase db : m_dbList)
		{
			try
			{
				table = db.openTable("oam_property2info", s_prop2infoStructure);
				tableStructure = table.getStructure();
			}
			catch (GDbException ex)
			{
				// if the table isn't in this DB, try next DB; otherwise log and treat the table as missing
				if (ex.getStatus() != GDbStatus.ErrInvTableName)
				{
					log().err(ex, "failed to open table 'property2info' in %s", m_dbDir);
					m_prop2infoTableMissing = true;
					return false;
				}
				continue;
			}
			break;
		}
		if (tableStructure == null)
		{
			m_prop2infoTableMissing = true;
			return false;
		}

		m_prop2infoTable = table;
		m_prop2infoPropClassFieldId = tableStructure.getFieldId("prop_class");
		m_prop2infoPropertyFieldId = tableStructure.getFieldId("property");
		m_prop2infoPropValueFieldId = tableStructure.getFieldId("prop_value");
		m_prop2infoCategoryFieldId = tableStructure.getFieldId("category");
		m_prop2infoInfoFieldId = tableStructure.getFieldId("info");
		return true;
	}

	private boolean openNameschemeTable()
	{
		// open 'namescheme' table on demand
		if (m_nameschemeTable != null) return true;
		if (m_nameschemeTableMissing) return false;

		GDbTable table = null;
		GDbStructure tableStructure = null;
		for (GDbDatabase db : m_dbList)
		{
			try
			{
				table = db.openTable("oam_namescheme", s_nameschemeStructure);
				tableStructure = table.getStructure();
			}
			catch (GDbException ex)
			{
				// if the table isn't in this DB, try next DB; otherwise log and treat the table as missing
				if (ex.getStatus() != GDbStatus.ErrInvTableName)
				{
					log().err(ex, "failed to open table 'namescheme' in %s", m_dbDir);
					m_nameschemeTableMissing = true;
					return false;
				}
				continue;
			}
			break;
		}
		if (tableStructure == null)
		{
			m_nameschemeTableMissing = true;
			return false;
		}

		m_nameschemeTable = table;
		m_nameschemeIdFieldId = tableStructure.getFieldId("id");
		m_nameschemePrefixFieldId = tableStructure.getFieldId("prefix");
		m_nameschemeTypeFieldId = tableStructure.getFieldId("type");
		m_nameschemeSchemeFieldId = tableStructure.getFieldId("scheme");
		return true;
	}

	/**
	 * The name must equal an OFMLRuntime constant exactly. Otherwise it is logged and null is
	 * returned.
	 */
	private OFMLRuntime parseRuntime(String runtimeName, String articleId)
	{
		try { return OFMLRuntime.valueOf(runtimeName); }
		catch (IllegalArgumentException ignore) {}
		log().err("OAM %s: invalid runtime '%s' found for '%s'", m_dbDir, runtimeName, articleId);
		return null;
	}

	/**
	 * Only names starting with ':' are accepted. Invalid ones are logged and give null.
	 */
	private Name parseOFMLType(String ofmlTypeName, String articleId)
	{
		try
		{
			Name ofmlType = new Name(ofmlTypeName);
			if (ofmlTypeName.charAt(0) != ':') throw new IllegalArgumentException();
			return ofmlType;
		}
		catch (IllegalArgumentException ignore) {}
		log().err("OAM %s: invalid OFML type '%s' found for '%s'", m_dbDir, ofmlTypeName, articleId);
		return null;
	}

	/**
	 * Partial package IDs are resolved within this catalog. Parse or resolve errors are logged and
	 * give null.
	 */
	private ORI parseODBName(String odbName, String articleId)
	{
		try
		{
			ORI odbName_ORI = ORI.parseQualifiedName(odbName);
			PackageId pkgId = odbName_ORI.getPackageId();
			if (pkgId.isPartial())
			{
				odbName_ORI = ORI.newOfmlORI(
					m_dbMng.getPackageManager().resolvePartialPackageId(pkgId, m_catId).getPackageId(),
					odbName_ORI.getLocalName());
			}
			return odbName_ORI;
		}
		catch (ParseException ignore)
		{
			log().err("OAM %s: invalid ODB name '%s' found for '%s'", m_dbDir, odbName, articleId);
			return null;
		}
		catch (PackageNotFoundException ex)
		{
			log().err("OAM %s: failed to get package for ODB name '%s' found for '%s': %s",
				m_dbDir, odbName, articleId, ex.getMessage());
			return null;
		}
	}

	/**
	 * Parses the params column of the best record as 'key=value' pairs and merges them into
	 * odbParams. A value starting with a quote is a quoted string, one starting with '@' is a
	 * symbol, and anything else is parsed as a double. For example, "h=2, d=0.5" gives the numbers
	 * 2.0 and 0.5.
	 */
	private void fetchAdditionalODBParameters(String articleId,
		String finalArticleNumber, String variant, HashMap<String, GDRValue> odbParams)
	{
		GDbRecord record = fetchAdditionalODBParameterRecord(articleId, finalArticleNumber, variant);
		if (record == null) return;  // no match found

		// parse additional ODB parameters in format 'key=value[,key=value]...'
		String params = record.getStringField(m_art2odbParamsFieldId);
		StringCharacterIterator paramsItr = new StringCharacterIterator(params);
		try
		{
			char ch = paramsItr.current();
			while (CType.isAsciiSpace(ch)) ch = paramsItr.next();
			while (ch != CharacterIterator.DONE)
			{
				String key = Strings.gParseIdentifier(paramsItr);
				ch = paramsItr.current();
				while (CType.isAsciiSpace(ch)) ch = paramsItr.next();
				if (ch != '=') throw new ParseException("'=' expected", paramsItr.getIndex());
				ch = paramsItr.next();
				while (CType.isAsciiSpace(ch)) ch = paramsItr.next();
				GDRValue value;
				if (ch == '\'') value = GDRString.of(Strings.gParseCString(paramsItr, ch));
				else if (ch == '@') value = GDRString.of(Strings.gParseSymbol(paramsItr));
				else value = GDRNumber.of(Strings.gParseDouble(paramsItr));
				odbParams.put(key, value);
				ch = paramsItr.current();
				while (CType.isAsciiSpace(ch)) ch = paramsItr.next();
				// A missing comma is not an error: the next key is parsed right away, so "a=1 b=2"
				// is read as two entries.
				if (ch != ',') continue;
				ch = paramsItr.next();
				while (CType.isAsciiSpace(ch)) ch = paramsItr.next();
			}
		}
		catch (ParseException ex)
		{
			// Entries parsed before the error stay in odbParams. Only the rest of the string is
			// dropped.
			log().warn("invalid ODB parameter entry for article '%s' in %s (%s, index %d)",
				articleId, m_dbDir, ex.getMessage(), ex.getErrorOffset());
		}
	}

	/**
	 * Picks the best 'article2odbparams' record for the article. A non-"FS" record scores 0. An
	 * "FS" record scores one point for each non-'?' varcode character that equals the character at
	 * the same place in finalArticleNumber. Any mismatch, or any varcode character past the end of
	 * the number that is not '?', rules the record out. Example: for "AB12", "A?1" scores 2,
	 * "AB??" scores 2 (ambiguous) and "AB12?" scores 4.
	 */
	private GDbRecord fetchAdditionalODBParameterRecord(String articleId,
		String finalArticleNumber, String variant)
	{
		// most specific rule is the one that matches most characters, so return
		// the record whose entry matches best for 'finalArticleNumber' as FS
		try
		{
			GDbKey queryKey = new GDbKey(m_art2odbArticleFieldId, articleId);
			List<GDbRecord> records = m_art2odbTable.lookupKey(queryKey);
			if (records.isEmpty()) return null;  // no match

			boolean ambigous = false;
			GDbRecord candidate = null;
			int candidateScore = -1;
			nextRecord:
			for (GDbRecord record : records)
			{
				String vcType = record.getStringField(m_art2odbVCTypeFieldId);

				int score = 0;
				if (vcType.equals("FS"))
				{
					// more specific rule is the one that matches more characters,
					// with ? values matching any character; a mismatch skips the record
					String varCode = record.getStringField(m_art2odbVarCodeFieldId);
					// Positions past the end of a shorter varcode are not checked, so "AB" matches
					// "AB12" with score 2. finalArticleNumber must be non-null once an "FS" record
					// is present.
					int len = Math.min(finalArticleNumber.length(), varCode.length());
					for (int i = 0; i < len; ++i)
					{
						char ch = varCode.charAt(i);
						if (ch == '?') continue;
						if (finalArticleNumber.charAt(i) != ch) continue nextRecord;
						++score;
					}
					if (len < varCode.length())
					{
						int len1 = varCode.length();
						for (int i = len; i < len1; ++i)
							if (varCode.charAt(i) != '?') continue nextRecord;
					}
				}

				// An equal score marks the result ambiguous but keeps the earlier candidate. A
				// later, higher score clears the flag.
				if (candidateScore == score) {ambigous = true; continue;}
				if (candidateScore >= score) continue;
				ambigous = false;
				candidate = record;
				candidateScore = score;
			}

			// log ambigous match
			if (ambigous) log().warn("lookup for article '%s' with final article number '%s' "
				+ "in table 'article2odbparams' in %s is ambigous", articleId, finalArticleNumber, m_dbDir);
			return candidate;
		}
		catch (GDbException ex)
		{
			log().err(ex, "lookup for key '%s' in table 'article2odbparams' in %s failed", articleId, m_dbDir);
			return null;
		}
	}

	/**
	 * Adds layer-to-material mappings from 'property2mat' rows for one article ID to layerMap.
	 * Each layer keeps the highest score seen, and on equal scores the mapping found first stays.
	 */
	private void updateMaterialLayerMapping(String articleId,
		HashMap<String, Pair<Integer, Object>> propIdMap, HashMap<String, Pair<String, Integer>> layerMap)
	{
		boolean isGlobalLayerMapping = articleId.equals("*");
		// if 'isGlobalLayerMapping' is 'true' and 'prop2matNoArtIdWildcard" is 'true'
		// as well, we know we won't find a layer mapping
		if (isGlobalLayerMapping && m_prop2matNoArtIdWildcard) return;

		// lookup material mapping for article
		try
		{
			GDbKey queryKey = new GDbKey(m_prop2matArticleFieldId, articleId);
			List<GDbRecord> records = m_prop2matTable.lookupKey(queryKey);
			if (records.isEmpty())
			{
				// test for and skip future fetches
				if (isGlobalLayerMapping) m_prop2matNoArtIdWildcard = true;
				return;
			}

			// process all mapping records for the given article if they apply, i.e.
			// have a matching property name and property value field
			// (the '*' wildcard matches all values); the best scoring mapping per layer wins
			boolean illegalEmptyPropertyField = false;
			boolean missingMatLayerName = false;
			boolean missingMatName = false;
			boolean namescheme = false;
			// Score layout: unconditional rows score base, wildcard-value rows score base + 2 *
			// index, and explicit-value rows score base + 2 * index + 1. For index 3 in an article
			// pass that is 1000, 1006 and 1007. A later property in the list beats an earlier one,
			// and an explicit value beats a wildcard of the same property. Article rows outrank
			// global ones only while 2 * index + 1 stays below 1000, that is for up to 499
			// properties.
			int baseScore = isGlobalLayerMapping ? 0 : 1000;  // article specific entries beat global ones
			for (GDbRecord record : records)
			{
				String propName = record.getStringField(m_prop2matPropertyFieldId);
				String propValue = record.getStringField(m_prop2matPropValueFieldId);
				String layerName = record.getStringField(m_prop2matMatLayerFieldId);
				String matName = record.getStringField(m_prop2matMaterialFieldId);

				// if 'prop_name' is empty, use index 0, otherwise match 'propName'
				// with property list to find out this entry's 1-based index
				int propIndex;
				Object propIdValue;
				if (propName.isEmpty())
				{
					propIndex = 0;
					propIdValue = null;
				}
				else
				{
					// try to fetch index and property value that belongs to 'propName';
					// if this fetch fails, skip this mapping record
					Pair<Integer, Object> entry = propIdMap.get(propName);
					if (entry == null) continue;
					propIndex = entry.getFirst();
					propIdValue = entry.getSecond();
				}

				if (layerName.isEmpty())
				{
					missingMatLayerName = true;
					continue;
				}

				int score = -1;
				// An empty prop_value is treated like '*'.
				if (!propValue.isEmpty() && !propValue.equals("*"))
				{
					// explicit property value: the entry applies only if it matches the property's value
					if (propName.isEmpty()) illegalEmptyPropertyField = true;
					else if (matName.isEmpty()) missingMatName = true;
					else if (propValueMatches(propIdValue, propValue)) score = baseScore + propIndex * 2 + 1;
				}
				else if (propName.isEmpty())
				{
					// unconditional mapping, not allowed for the global '*' article
					if (isGlobalLayerMapping) illegalEmptyPropertyField = true;
					else if (matName.isEmpty()) missingMatName = true;
					else score = baseScore;
				}
				else
				{
					// wildcard value: the property's value itself names the material
					if (!(propIdValue instanceof String strValue)) continue;

					// an explicit material together with a wildcard value requires a namescheme
					if (!matName.isEmpty()) {namescheme = true; continue;}

					matName = strValue;
					score = baseScore + propIndex * 2;
				}

				if (score != -1)
				{
					// memorize the mapping for this layer if it is better than a prior one
					Pair<String, Integer> oldMapping = layerMap.get(layerName);
					// A greater-or-equal old score wins. Because the global pass runs first, its
					// mappings survive ties within that pass but lose to any article-specific row
					// for the same layer.
					if (oldMapping != null && oldMapping.getSecond() >= score) continue;
					layerMap.put(layerName, Tuple.create(matName, score));
				}
			}
			if (illegalEmptyPropertyField)
			{
				log().warn("article '%s' has illegal empty 'property' field in table 'property2mat' in %s", articleId, m_dbDir);
			}
			if (missingMatLayerName)
			{
				log().warn("article '%s' has empty 'mat_layer' field in table 'property2mat' in %s", articleId, m_dbDir);
			}
			if (missingMatName)
			{
				log().warn("article '%s' has illegal empty 'material' field in table 'property2mat' in %s", articleId, m_dbDir);
			}
			if (namescheme)
			{
				log().warn("article '%s' in %s requires support for table 'namescheme' which is currently missing",
					articleId, m_dbDir);
			}
		}
		catch (GDbException ex)
		{
			log().err(ex, "lookup for key '%s' in table 'property2mat' in %s failed", articleId, m_dbDir);
		}
	}

	/**
	 * Returns the scope prefix for materials, taken from m_defMatPkgId or, if that is null, from
	 * the package of ODB_NAME in odbParams. Throws IllegalArgumentException when that fallback
	 * finds no ODB_NAME string or cannot parse it.
	 */
	private String getDefaultMaterialScope(Map<String, GDRValue> odbParams)
	{
		PackageId defPkgId = m_defMatPkgId;
		if (defPkgId == null)
		{
			// try to get default PkgId from 'odbParams', specifically from the ODB_NAME parameter
			GDRValue value = odbParams.get("ODB_NAME");
			if (value == null) throw new IllegalArgumentException("'odbParams' doesn't contain ODB_NAME");
			GDRString name = value.asString();
			if (name == null) throw new IllegalArgumentException("ODB_NAME in 'odbParams' is not an instance of String");
			String odbName = name.getString();
			try { defPkgId = ORI.parseQualifiedName(odbName).getPackageId(); }
			catch (ParseException ex)
			{
				throw new IllegalArgumentException("the ODB_NAME in 'odbParams' isn't a valid scoped name", ex);
			}
		}

		// construct a dummy scoped name and remove the local name (trailing 'x')
		String qualName = ORI.newOfmlORI(defPkgId, "x").toString();
		// Removing the one-character local name "x" leaves the scope text together with its
		// separator.
		return qualName.substring(0, qualName.length() - 1);
	}

	/**
	 * Turns a layer name into a key that uses only ASCII letters, digits and '_': '_' is doubled
	 * and any other byte becomes "_XX". Examples: "a-b" gives "a_2Db", "a_b" gives "a__b" and
	 * "3ab" gives "_33ab". The layer must not be empty; updateMaterialLayerMapping skips records
	 * with an empty 'mat_layer'.
	 */
	private String quoteMaterialLayer(String layer)
	{
		// check if quoting is necessary at all
		int length = layer.length();
		// A leading digit forces quoting even when every character is alphanumeric, so "3ab" is
		// not returned unchanged.
		boolean doQuote = CType.isAsciiDigit(layer.charAt(0)); 
		int i;
		for (i = 0; i < length; ++i)
			if (!CType.isAsciiAlNum(layer.charAt(i))) break;
		if (i == length && !doQuote) return layer;

		// quote all characters that aren't ASCII alphanumerics
		StringBuilder mangled = new StringBuilder();
		if (!doQuote) mangled.append(layer, 0, i);
		else
		{
			// quote first character
			byte byteVal = (byte)layer.charAt(0);
			appendQuote(mangled, byteVal);
			i = 1;
		}
		for ( ; i < length; ++i)
		{
			char ch = layer.charAt(i);
			if (CType.isAsciiAlNum(ch)) {mangled.append(ch); continue;}
			if (ch == '_') {mangled.append("__"); continue;}
			if (!CType.isAscii(ch)) break;
			byte byteVal = (byte)ch;
			appendQuote(mangled, byteVal);
		}
		// From the first non-ASCII character on, the rest of the name is encoded with the package
		// encoding and each byte is quoted, so the result depends on m_encoding and not on UTF-16
		// code units.
		if (i < length)
		{
			// the loop above found a non-US-ASCII character:
			// call encoder to get the byte representation of the rest of the layer name
			byte[] bytes = layer.substring(i).getBytes(m_encoding);
			for (byte byteVal : bytes)
			{
				if (CType.isAsciiAlNum(byteVal)) {mangled.append((char)byteVal); continue;}
				if (byteVal == '_') {mangled.append("__"); continue;}
				appendQuote(mangled, byteVal);
			}
		}
		return mangled.toString();
	}

	/**
	 * Appends a byte as '_' followed by two uppercase hex digits, e.g. 0x2D gives "_2D". The mask
	 * after the shift is needed because a byte is sign-extended, so (byte)0xE4 gives "_E4" and not
	 * a negative digit.
	 */
	private static void appendQuote(StringBuilder sb, byte b)
	{
		char ch = (char)((b >> 4) & 0xf);
		ch += ch < 10 ? '0' : 'A' - 10;
		sb.append('_').append(ch);
		ch = (char)(b & 0xf);
		ch += ch < 10 ? '0' : 'A' - 10;
		sb.append(ch);
	}

	/**
	 * Strings must match exactly. Decimal64 values are compared numerically with compareTo rather
	 * than as text. A table value that does not parse, or a null value, never matches.
	 */
	private static boolean propValueMatches(Object propIdValue, String tableValue)
	{
		// assert: 'propIdValue' is either 'String', 'Decimal64' or 'null'
		if (propIdValue instanceof String str) return tableValue.equals(str);
		Decimal64 dbl = propIdValue instanceof Decimal64 dec ? dec : null;
		if (dbl != null)
		{
			try
			{
				// to compare both values, parse the table value as Decimal64
				Decimal64 tableDecVal = Decimal64.parse(tableValue);
				return dbl.compareTo(tableDecVal) == 0;
			}
			catch (NumberFormatException ex) { return false; }
		}
		return false;
	}

	/**
	 * Builds an info name from propValue using the 'namescheme' row whose id equals scheme. A
	 * missing table, a lookup error, or zero or several rows all fall back to ConvertNonAlpha2Hex
	 * with no prefix. An unknown type gives "".
	 */
	private String processNamescheme(String scheme, String propValue)
	{
		List<GDbRecord> records;
		if (!openNameschemeTable()) records = Collections.emptyList();
		else
		{
			try
			{
				GDbKey queryKey = new GDbKey(m_nameschemeIdFieldId, scheme);
				records = m_nameschemeTable.lookupKey(queryKey);
				if (records.size() != 1)
					records = Collections.emptyList();
			}
			catch (GDbException ex)
			{
				log().err(ex, "lookup for key '%s' in table 'namescheme' in %s failed", scheme, m_dbDir);
				records = Collections.emptyList();
			}
		}

		// read prefix and type/scheme pair, or use defaults
		String prefix, type, namescheme;
		if (records.isEmpty())
		{
			prefix = "";
			type = "ConvertNonAlpha2Hex";
			namescheme = "";
		}
		else
		{
			GDbRecord record = records.get(0);
			prefix = record.getStringField(m_nameschemePrefixFieldId);
			type = record.getStringField(m_nameschemeTypeFieldId);
			namescheme = record.getStringField(m_nameschemeSchemeFieldId);
		}

		// handle supported scheme types
		switch (type)
		{
		case "CustomSubstitution":
			return prefix + customSubstitution(scheme, propValue, namescheme);
		case "ConvertNonAlpha2Hex":
			return prefix + convertNonAlpha2Hex(propValue);
		default:
			log().err("invalid type '%s' found for key '%s' in table 'namescheme' in %s", type, scheme, m_dbDir);
			return "";
		}
	}

	/**
	 * Maps a property value to an identifier. '_' becomes "__", a char below 256 becomes '_' plus
	 * two hex digits, and any other char becomes "_U" plus four hex digits. Examples: "a-b" gives
	 * "a_2Db", char 0xE9 gives "_E9", char 0x20AC gives "_U20AC". A surrogate pair is written as
	 * two "_U" groups.
	 */
	private String convertNonAlpha2Hex(String propValue)
	{
		// skip alphanumerical prefix
		int len, i = 0;
		for (len = propValue.length(); i != len; ++i)
		{
			char ch = propValue.charAt(i);
			if (!CType.isAsciiAlNum(ch)) break;
		}
		if (i == len) return propValue;

		// prefix all invalid Short Identifier characters by its UTF-16 code
		StringBuilder name = new StringBuilder();
		name.append(propValue, 0, i);
		while (i != len)
		{
			char ch = propValue.charAt(i);
			if (CType.isAsciiAlNum(ch)) {name.append(ch);}
			else
			{
				// add prefix '_' and char code in hexadecimal
				name.append('_');
				if (ch == '_') name.append(ch);
				else if (ch < 256)
				{
					name.append(hexChar(ch >> 4));
					name.append(hexChar(ch));
				}
				else
				{
					name.append('U');
					name.append(hexChar(ch >> 12));
					name.append(hexChar(ch >> 8));
					name.append(hexChar(ch >> 4));
					name.append(hexChar(ch));
				}
			}
			++i;
		}
		return name.toString();
	}

	/**
	 * Only the low four bits count, so callers can pass a shifted value such as ch >> 12 without
	 * masking it.
	 */
	private static char hexChar(int i)
	{
		if ((i &= 0xf) < 10) return (char)('0' + i);
		return (char)('A' + (i - 10));
	}

	/**
	 * Applies a mapping like "['-','_'],['.','']" to propValue, in order, each pair working on the
	 * result of the previous ones. Searching resumes after the inserted text, so a 'to' that
	 * contains 'from' cannot loop. An empty 'from' is skipped, and a blank mapping returns
	 * propValue unchanged.
	 */
	private String customSubstitution(String scheme, String propValue, String mapping)
	{
		StringCharacterIterator itr = new StringCharacterIterator(mapping);
		char ch = itr.current();
		while (CType.isAsciiSpace(ch)) ch = itr.next();
		if (ch == CharacterIterator.DONE) return propValue;  // identical substitution

		StringBuilder value = new StringBuilder(propValue),
			buffer = new StringBuilder();
		boolean warn = true;  // cleared only if the whole scheme has been parsed
		while (ch == '[')
		{
			// conventional parser implementation:
			String from = parseString(itr, buffer);
			if (from == null) break;
			ch = itr.current();
			if (ch != ',') break;
			String to = parseString(itr, buffer);
			if (to == null) break;
			ch = itr.current();
			if (ch != ']') break;
			int fromLen = from.length();
			if (fromLen != 0)
			{
				int toLen = to.length(), i = 0;
				while (true)
				{
					i = value.indexOf(from, i);
					if (i == -1) break;
					value.replace(i, i + fromLen, to);
					i += toLen;
				}
			}
			ch = itr.next();
			while (CType.isAsciiSpace(ch)) ch = itr.next();
			// Only reaching the end of the mapping clears warn. Any other stop returns the value
			// with the substitutions made so far.
			if (ch != ',') {warn = ch != CharacterIterator.DONE; break;}
			ch = itr.next();
			while (CType.isAsciiSpace(ch)) ch = itr.next();
		}

		// warn about an invalid substitution scheme, then return the value
		// with the substitutions applied so far
		if (warn)
			log().warn("invalid replacement scheme found for key '%s' in table 'namescheme' in %s (parse error near position %d)",
				scheme, m_dbDir, itr.getIndex());
		return value.toString();
	}

	/**
	 * Expects the iterator on the character before the string, such as '[' or ','. On success it
	 * is left on the first non-space character after the closing quote. Returns null if the
	 * opening quote is missing or the string is unterminated. A doubled quote inside the string
	 * stands for one quote.
	 */
	private static String parseString(StringCharacterIterator itr, StringBuilder buffer)
	{
		buffer.setLength(0);
		char ch = itr.next();
		while (CType.isAsciiSpace(ch)) ch = itr.next();
		if (ch != '\'') return null;
		ch = itr.next();
		while (ch != CharacterIterator.DONE)
		{
			if (ch != '\'') {buffer.append(ch); ch = itr.next(); continue;}
			ch = itr.next();
			if (ch != '\'')
			{
				// closing quote: skip trailing white space
				while (CType.isAsciiSpace(ch)) ch = itr.next();
				return buffer.toString();
			}
			// doubled quote stands for a single quote
			buffer.append(ch);
			ch = itr.next();
		}
		return null;
	}
}
