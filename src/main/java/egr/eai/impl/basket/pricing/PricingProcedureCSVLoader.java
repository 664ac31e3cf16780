/*
 * Loads a pricing procedure configuration from a set of CSV files in one database directory and
 * hands out named pricing procedures built from it. The constructor reads texts, formulas with
 * their signatures, the procedure list, access methods, condition types, subtotal types and line
 * tags into maps, and keeps the raw bytes of pr_procedure.csv in memory. The lines of a procedure
 * are parsed only on the first getPricingProcedure call for that name, under the procedure's
 * initialize lock, from that memory copy and against the maps already filled. Each malformed value
 * is reported as an InvalidPricingProcedureDataException naming the file, the line and, where
 * known, the column.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.AdjustmentMode;
import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.ConditionClass;
import egr.eai.basket.pricing.ConditionEditMode;
import egr.eai.basket.pricing.ConditionSign;
import egr.eai.basket.pricing.ConditionTypeFlag;
import egr.eai.basket.pricing.IPricingProcedureLoader;
import egr.eai.basket.pricing.InvalidPricingProcedureDataException;
import egr.eai.basket.pricing.LineInsertMode;
import egr.eai.basket.pricing.LineType;
import egr.eai.basket.pricing.NonDiscountableMode;
import egr.eai.basket.pricing.PricingProcedureAccessException;
import egr.eai.basket.pricing.PricingProcedureDataException;
import egr.eai.basket.pricing.PricingProcedureLoaderFactory;
import egr.eai.basket.pricing.PrintControl;
import egr.eai.basket.pricing.RndDiffCompMode;
import egr.eai.basket.pricing.RoundingRule;
import egr.eai.basket.pricing.ScaleBaseType;
import egr.eai.exceptions.InvalidSignatureException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.fw.IApplication;
import egr.eai.fw.IConfigFileSet;
import egr.eai.fw.ILogger;
import egr.eai.fw.LogRecord;
import egr.eai.types.UnitOfMeasure;
import egr.eai.util.CSVReader;
import egr.eai.util.FilterLogHandler;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.TrStrSet;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.Flag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.ImmutableSet;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.SortedArraySet;
import egr.generic.io.MemoryInputStream;
import egr.generic.io.MemoryOutputStream;
import egr.generic.io.MemoryStreamBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;

import static egr.generic.Strings.gEnsureNonNull;
import static egr.generic.Strings.gIsNullOrEmpty;
import static egr.generic.Strings.gIsUnicodeIdentifier;
import static egr.generic.Strings.gParseDecimal64;
import static egr.generic.Strings.gParseInt;
import static egr.generic.Strings.gValidateUnicodeIdentifier;

/**
 * Instances are created only through the nested Factory. After the constructor returns, the maps
 * below are only read; the PricingProcedure objects they hold are still completed later by
 * initializeProcedure.
 */
final class PricingProcedureCSVLoader implements IPricingProcedureLoader {
	
	/**
	 * Used for logging and passed to plug-in access methods.
	 */
	private final IApplication m_app;
	/**
	 * Base directory against which every CSV file name of this loader is resolved.
	 */
	private final Path m_dbDir;
	
	/** contains data of pr_procedure.csv */
	private final MemoryStreamBuffer m_procedureData;
	
	/**
	 * Texts from pr_text.csv keyed by type tag ("PP", "CT" and "PPL" are used below) and numeric
	 * id. Each value holds one text per language, with multi-line texts joined by '\n'.
	 */
	private final Map<TextKey,TrStrSet> m_texts = new HashMap<>();
	/**
	 * Procedures keyed by name as listed in pr_proclist.csv; their lines are added lazily by
	 * initializeProcedure.
	 */
	private final Map<String,PricingProcedure> m_procedures = new HashMap<>();
	/**
	 * Access methods keyed by name, resolved from the ACC_METH column of condition types.
	 */
	private final Map<String,AccessMethod> m_accMethods = new HashMap<>();
	/**
	 * Condition types keyed by name, resolved from the COND_TYPE column of procedure lines.
	 */
	private final Map<String,ConditionType> m_condTypes = new HashMap<>();
	/**
	 * Subtotal types keyed by name, resolved from the SUBT_TYPE column of procedure lines; stays
	 * empty without pr_subtotal.csv.
	 */
	private final Map<String,SubtotalType> m_subtTypes = new HashMap<>();
	/**
	 * Formulas keyed by type, id and calculation level; this loader looks up only keys of type
	 * "PPL".
	 */
	private final Map<FormulaKey,Formula> m_formulas = new HashMap<>();
	/**
	 * Tag rows grouped by procedure name, each set ordered by level, then counter, then tag, so
	 * the tags of one line form a contiguous range.
	 */
	private final Map<String,SortedSet<TagInfo>> m_tagInfo = new HashMap<>();
	
	/**
	 * The load order matters: texts come before the procedure list and the condition types because
	 * newTextSet reads m_texts, and access methods come before condition types because each
	 * ACC_METH value is resolved against m_accMethods. Any failure aborts construction with the
	 * thrown exception.
	 */
	private PricingProcedureCSVLoader (IApplication app, Path dbDir, IConfigFileSet src) throws PricingProcedureDataException
	{
		if (app == null) throw new NullArgumentException("app");
		if (dbDir == null) throw new NullArgumentException("dbDir");
		m_app = app;
		m_dbDir = dbDir;
		// Reading pr_procedure.csv here means later lazy initializations never open src again.
		m_procedureData = loadProcedureData(src);
		loadTexts(src);
		loadFormula(src);
		loadListOfProcedures(src);
		loadAccessMethods(src);
		loadConditionTypes(src);
		loadSubtotalTypes(src);
		loadTags(src);
	}
	
	/**
	 * Returns the key view of the map: every name from pr_proclist.csv, in no fixed order, whether
	 * or not its lines have been initialized.
	 */
	public Collection<String> listPricingProcedures()
	{
		return m_procedures.keySet();
	}
	
	/**
	 * Looks the name up exactly as given, without identifier validation and without initializing
	 * the procedure's lines; the display name comes from the texts and description set when the
	 * list was loaded.
	 */
	public String getPricingProcedureDisplayName (String name, LanguageList languages) throws NameNotFoundException
	{
		PricingProcedure pc = m_procedures.get(name);
		if (pc != null) {
			return pc.getDisplayName(languages);
		}
		throw new NameNotFoundException("unknown pricing procedure name: " + name);
	}
	
	@Override
	public PricingProcedure getPricingProcedure(String name) throws InvalidUnicodeIdentifierException, NameNotFoundException, PricingProcedureDataException
	{
		// The value returned by the identifier check is used for both the lookup and the error
		// message.
		String n = IDCheck.validateUnicodeIdentifier("name", name);
		PricingProcedure pp = m_procedures.get(n);
		if (pp == null) {
			throw new NameNotFoundException("unknown pricing procedure name: " + n);
		}
		// The initialized state is checked again inside the lock, so a caller that waited on the
		// same lock skips the parse once another has finished it. A failed initialization leaves
		// the procedure uninitialized, so the next call parses again. When no lock is reported, no
		// initialization is attempted here.
		Object lock = pp.getInitializeLock();
		if (lock != null) {
			synchronized (lock) {
				if (!pp.isInitialized()) {
					initializeProcedure(pp);
				}
			}
		}
		// Callers receive a new PricingProcedure constructed from the cached one, never the cached
		// instance itself.
		return new PricingProcedure(pp);
	}
	
	@Override
	public Collection<Path> getConfigFiles()
	{
		// Lists all nine files this loader may read, including the optional pr_accmeth.csv and
		// pr_subtotal.csv whether or not they exist.
		final Path dbDir = m_dbDir;
		final Path prText = dbDir.resolve("pr_text.csv");
		final Path prFormula = dbDir.resolve("pr_formula.csv");
		final Path prFormsign = dbDir.resolve("pr_formsign.csv");
		final Path prProclist = dbDir.resolve("pr_proclist.csv");
		final Path prAccmeth = dbDir.resolve("pr_accmeth.csv");
		final Path prCondtypes = dbDir.resolve("pr_condtypes.csv");
		final Path prSubtotal = dbDir.resolve("pr_subtotal.csv");
		final Path prLinetags = dbDir.resolve("pr_linetags.csv");
		final Path prProcedure = dbDir.resolve("pr_procedure.csv");
		return Immutable.asList(prText, prFormula, prFormsign, prProclist, prAccmeth, prCondtypes, prSubtotal, prLinetags, prProcedure);
	}
	
	/**
	 * Resolves the logger anew on each call for the application and the loader's facility.
	 */
	private ILogger log()
	{
		return Logger.get(m_app, LOG_FACILITY.get());
	}
	
	/**
	 * Copies the whole file into a memory buffer, reading 1024 bytes at a time into an output
	 * stream that starts at 512 bytes. An IOException while opening or reading becomes a
	 * PricingProcedureAccessException naming the path.
	 */
	private MemoryStreamBuffer loadProcedureData (IConfigFileSet src) throws PricingProcedureDataException
	{
		final Path path = m_dbDir.resolve("pr_procedure.csv");
		
		try (
			InputStream in = src.newInputStream(path)
		) {
			MemoryOutputStream out = new MemoryOutputStream(512);
			byte[] buf = new byte[1024];
			int n;
			
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			
			return out.getBuffer();
		} catch (IOException e) {
			throw new PricingProcedureAccessException(e, "failed to read %s", path);
		}
	}
	
	private void loadTexts (IConfigFileSet src) throws PricingProcedureDataException
	{
		final Path path = m_dbDir.resolve("pr_text.csv");
		final List<String> columnNames = Immutable.asList("TYPE", "ID", "LANG", "LINE", "TEXT");
		
		try (
			CSVReader reader = CSVReader.newInstance(src, path, columnNames)
		) {
			CSVRecord record = new CSVRecord(reader);
			
			while (record.readNext()) {
				final String type = record.getIdentifier(0);
				// Text ids start at 1, the same lower bound used for every TEXT_* column that
				// references them.
				final int id = record.getInteger(1, 1, Integer.MAX_VALUE);
				final String lang = record.getLanguageCode(2);
				final int numLine = record.getInteger(3, 0, Integer.MAX_VALUE);
				final String text = record.getString(4);
				final TextKey key = new TextKey(type, id);
				TrStrSet set = m_texts.get(key);
				
				if (set == null) {
					if (numLine != 0) {
						throw newWrongLineNumberException(reader, columnNames.get(3), 0, numLine);
					}
					set = new TrStrSet();
					set.set(lang, text);
					m_texts.put(key, set);
					continue;
				}
				if (!set.contains(lang, false)) {
					if (numLine != 0) {
						throw newWrongLineNumberException(reader, columnNames.get(3), 0, numLine);
					}
					set.set(lang, text);
					continue;
				}
				final String oldText = set.get(lang);
				final int requiredNumLine = countNewline(oldText) + 1;
				if (numLine != requiredNumLine) {
					throw newWrongLineNumberException(reader, columnNames.get(3), requiredNumLine, numLine);
				}
				set.set(lang, oldText + '\n' + text);
			}
			
		} catch (ParseException e) {
			throw newInvalidDataException(path, e);
		} catch (IOException e) {
			throw new PricingProcedureAccessException(e, "failed to read %s", path);
		}
	}
	
	/**
	 * Returns a clone of the text set for (type, id), so callers that add a description under the
	 * empty language key change the clone rather than the entry in m_texts. A null id or an id
	 * absent from pr_text.csv yields an empty set without an error.
	 */
	private TrStrSet newTextSet (String type, Integer id)
	{
		TrStrSet s = (id != null)
			? m_texts.get(new TextKey(type, id))
			: null;
		
		return (s != null)
			? s.clone()
			: new TrStrSet();
	}
	
	/**
	 * For type "builtin" the name must be one BuiltinAccessMethod knows, and REFERENCE, VALUE and
	 * CURRENCY must all be empty; the first non-empty one, checked in that order, is named in the
	 * error.
	 */
	private AccessMethod newBuiltinAccessMethod (CSVReader reader, String name, String reference, Decimal64 value, Currency currency) throws InvalidPricingProcedureDataException
	{
		if (!BuiltinAccessMethod.isKnownBuiltinAccessMethod(name)) {
			throw newInvalidDataException(reader, "", "'%s' is not a known built-in access method", name);
		}
		
		String col = "";
		
		if (!reference.isEmpty()) {
			col = "REFERENCE";
		} else if (value != null) {
			col = "VALUE";
		} else if (currency != null) {
			col = "CURRENCY";
		} else {
			return BuiltinAccessMethod.newInstance(name);
		}
		
		throw newInvalidDataException(reader, col, "not allowed for built-in access method");
	}
	
	/**
	 * For type "fixed_value" REFERENCE must be empty and VALUE is required, while CURRENCY may be
	 * given or left null.
	 */
	private AccessMethod newFixedValueAccessMethod (CSVReader reader, String name, String reference, Decimal64 value, Currency currency) throws InvalidPricingProcedureDataException
	{
		if (!reference.isEmpty()) {
			throw newInvalidDataException(reader, "REFERENCE", "not allowed for plug-in access method");
		}
		if (value == null) {
			throw newInvalidDataException(reader, "VALUE", "required for plug-in access method");
		}
		
		return FixedValueAccessMethod.newInstance(name, value, currency);
	}
	
	/**
	 * For type "plugin" REFERENCE is required and handed to PluginAccessMethod with the
	 * application; VALUE and CURRENCY must be empty, and the first one present is named in the
	 * error.
	 */
	private AccessMethod newPluginAccessMethod (CSVReader reader, String name, String reference, Decimal64 value, Currency currency) throws InvalidPricingProcedureDataException
	{
		if (reference.isEmpty()) {
			throw newInvalidDataException(reader, "REFERENCE", "required for plug-in access method");
		}
		
		String col = "";
		
		if (value != null) {
			col = "VALUE";
		} else if (currency != null) {
			col = "CURRENCY";
		} else {
			return PluginAccessMethod.newInstance(m_app, name, reference);
		}
		
		throw newInvalidDataException(reader, col, "not allowed for plug-in access method");
	}
	
	/**
	 * Counts '\n' characters by repeated indexOf, each search starting just past the last hit; ""
	 * gives 0 and "a\nb\n" gives 2.
	 */
	private int countNewline (final String s)
	{
		int count = 0, pos = 0;
		
		while ((pos = s.indexOf('\n', pos)) != -1) {
			count += 1;
			pos += 1;
		}
		return count;
	}
	
	/**
	 * Pairs each formula's code lines with the signature stored under the same key. A key without
	 * a signature row gets null, and signature rows without code are ignored because only code
	 * keys are iterated. Decoding and signature failures are rethrown naming the key.
	 */
	private void loadFormula (IConfigFileSet src) throws PricingProcedureDataException
	{
		// read pr_formula.csv and pr_formsign.csv
		Map<FormulaKey,List<String>> intermediate = loadFormulaCode(src);
		Map<FormulaKey,Digest> signatures = loadFormulaSignatures(src);
		
		for (Map.Entry<FormulaKey,List<String>> entry : intermediate.entrySet()) {
			final FormulaKey key = entry.getKey();
			try {
				Digest sign = signatures.get(key);
				Formula f = new Formula(entry.getValue(), sign);
				m_formulas.put(key, f);
			} catch (CharacterCodingException e) {
				throw new InvalidPricingProcedureDataException(e, "formula %s contains invalid character coding", key);
			} catch (InvalidSignatureException e) {
				throw new InvalidPricingProcedureDataException(e, "signature for formula %s is invalid", key);
			}
		}
	}
	
	/**
	 * Groups CODE values by (TYPE, ID, LEVEL) in file order. LINE must run 0, 1, 2, … per key and
	 * is checked against the number of lines already collected, so gaps, repeats and out-of-order
	 * rows are rejected.
	 */
	private Map<FormulaKey,List<String>> loadFormulaCode (IConfigFileSet src) throws PricingProcedureDataException
	{
		final Path path = m_dbDir.resolve("pr_formula.csv");
		final List<String> columnNames = Immutable.asList("TYPE", "ID", "LINE", "CODE", "LEVEL");
		final Map<FormulaKey,List<String>> result = new HashMap<>();
		
		try (
			CSVReader reader = CSVReader.newInstance(src, path, columnNames);
		) {
			CSVRecord record = new CSVRecord(reader);
			
			while (record.readNext()) {
				String type = record.getIdentifier(0);
				String name = record.getIdentifier(1);
				int numLine = record.getInteger(2, 0, Integer.MAX_VALUE);
				String code = record.getString(3);
				CalculationLevel lvl = record.getCalculationLevel(4);
				FormulaKey key = new FormulaKey(type, name, lvl);
				List<String> intermediate = result.get(key);
				
				if (intermediate == null) {
					intermediate = new ArrayList<>();
					result.put(key, intermediate);
				}
				if (numLine != intermediate.size()) {
					throw newWrongLineNumberException(reader, columnNames.get(2), intermediate.size(), numLine);
				}
				intermediate.add(code);
			}
			
		} catch (ParseException e) {
			throw newInvalidDataException(path, e);
		} catch (IOException e) {
			throw new PricingProcedureAccessException(e, "failed to read %s", path);
		}
		return result;
	}
	
	/**
	 * One base64 signature per (TYPE, ID, LEVEL) key; putIfAbsent detects a second row for the
	 * same key, which is reported without a column.
	 */
	private Map<FormulaKey,Digest> loadFormulaSignatures (IConfigFileSet src) throws PricingProcedureDataException
	{
		final Path path = m_dbDir.resolve("pr_formsign.csv");
		final ImmutableList<String> columnNames = Immutable.asList("TYPE", "ID", "LEVEL", "SIGN");
		final Map<FormulaKey,Digest> result = new HashMap<>();
		
		try (
			CSVReader reader = CSVReader.newInstance(src, path, columnNames)
		) {
			CSVRecord record = new CSVRecord(reader);
			
			while (record.readNext()) {
				final String type = record.getIdentifier(0);
				final String name = record.getIdentifier(1);
				final CalculationLevel lvl = record.getCalculationLevel(2);
				final Digest sign = record.getBytes(3);
				final FormulaKey key = new FormulaKey(type, name, lvl);
				Digest duplicate = result.putIfAbsent(key, sign);
				
				if (duplicate != null) {
					throw newInvalidDataException(reader, "", "duplicate key %s", key);
				}
			}
			
		} catch (ParseException e) {
			throw newInvalidDataException(path, e);
		} catch (IOException e) {
			throw new PricingProcedureAccessException(e, "failed to read %s", path);
		}
		return result;
	}
	
	/**
	 * Creates one PricingProcedure per row. DESCRIPTION must be non-empty, TEXT_PP is an optional
	 * text id and RND_MODE is "E" for half-even or "U" for half-up rounding.
	 */
	private void loadListOfProcedures (IConfigFileSet src) throws PricingProcedureDataException
	{
		final Path path = m_dbDir.resolve("pr_proclist.csv");
		final List<String> columnNames = Immutable.asList("NAME", "DESCRIPTION", "TEXT_PP", "RND_MODE");
		
		try (
			CSVReader reader = CSVReader.newInstance(src, path, columnNames)
		) {
			CSVRecord record = new CSVRecord(reader);
			
			while (record.readNext()) {
				final String pp = record.getIdentifier(0);
				final String desc = record.getDisplayName(1);
				final Integer textId = record.getOptionalInteger(2, 1, Integer.MAX_VALUE);
				final RoundingMode rndMode = record.getHalfWayRoundingMode(3);
				
				TrStrSet languages = newTextSet("PP", textId);
				// The DESCRIPTION value is stored under the empty language key of the text set
				// taken from pr_text.csv.
				if (!desc.isEmpty()) {
					languages.set("", desc);
				}
				PricingProcedure proc = new PricingProcedure(true, pp, languages, rndMode);
				// putIfAbsent keeps the first procedure of a name; a later row with the same name
				// is an error.
				PricingProcedure conflict = m_procedures.putIfAbsent(pp, proc);
				
				if (conflict != null) {
					throw newInvalidDataException(reader, columnNames.get(0), "duplicate pricing procedure name: %s", pp);
				}
			}
		} catch (ParseException e) {
			throw newInvalidDataException(path, e);
		} catch (IOException e) {
			throw new PricingProcedureAccessException(e, "failed to read %s", path);
		}
	}
	
	/**
	 * Without pr_accmeth.csv every known built-in access method is registered under its own name.
	 * With the file, only the methods it lists exist, and condition types may reference only
	 * those.
	 */
	private void loadAccessMethods (IConfigFileSet src) throws PricingProcedureDataException
	{
		final Path path = m_dbDir.resolve("pr_accmeth.csv");
		
		if (!src.fileExists(path)) {
			log().info("%s not found - using default set of built-in access methods", path);
			for (String name : BuiltinAccessMethod.getKnownNames()) {
				m_accMethods.put(name, BuiltinAccessMethod.newInstance(name));
			}
			return;
		}
		
		final List<String> columnNames = Immutable.asList("NAME", "TYPE", "REFERENCE", "VALUE", "CURRENCY");
		// VALUE and CURRENCY may be missing from the file's header.
		final ImmutableSet<String> optCols = Immutable.asSet("VALUE", "CURRENCY");
		
		try (
			CSVReader reader = CSVReader.newInstance(src, path, columnNames, optCols)
		) {
			CSVRecord record = new CSVRecord(reader);
			
			while (record.readNext()) {
				final String name = record.getIdentifier(0);
				final String type = record.getIdentifier(1);
				final String reference = record.getString(2);
				final Decimal64 value = record.getOptionalDecimal(3);
				final Currency currency = record.getOptionalCurrency(4);
				AccessMethod m;
				
				// A name listed twice is rejected before its type is examined.
				if (m_accMethods.containsKey(name)) {
					throw newInvalidDataException(reader, "", "duplicate access method name '%s'", name);
				}
				switch (type) {
					case "builtin":
						m = newBuiltinAccessMethod(reader, name, reference, value, currency);
						break;
					case "fixed_value":
						m = newFixedValueAccessMethod(reader, name, reference, value, currency);
						break;
					case "plugin":
						m = newPluginAccessMethod(reader, name, reference, value, currency);
						break;
					default:
						throw newInvalidDataException(reader, columnNames.get(1), "unknown type");
				}
				m_accMethods.put(name, m);
			}
			
		} catch (ParseException e) {
			throw newInvalidDataException(path, e);
		} catch (IOException e) {
			throw new PricingProcedureAccessException(e, "failed to read %s", path);
		}
	}
	
	/**
	 * Builds one ConditionType per row. The yes/no columns are folded into a Flags value that is
	 * reassigned after each column, since each call returns the updated set. The optional columns
	 * may be missing from older files.
	 */
	private void loadConditionTypes (IConfigFileSet src) throws PricingProcedureDataException
	{
		final Path path = m_dbDir.resolve("pr_condtypes.csv");
		final List<String> columnNames = Immutable.asList("NAME", "DESCRIPTION", "ACC_METH", "CLASS", "SIGN", "CALC_RULE", "RND_RULE", "GROUP", "EDIT_MODE", "HDR_COND", "ED_AMPC", "ED_QREL", "ED_VAL", "ED_CALCR", "DELETE", "SC_BTYPE", "SC_QUNIT", "CY_CONV", "TEXT_CT", "MULTI_RES", "MARGIN_ADJ", "RND_LEVEL", "RND_DIFF", "HDR_COND_BASE", "HDR_GRP_VAL", "ADJ_MODE", "ALLOWED_CALCR");
		final ImmutableSet<String> optCols = Immutable.asSet("MARGIN_ADJ", "RND_LEVEL", "RND_DIFF", "HDR_COND_BASE", "HDR_GRP_VAL", "ADJ_MODE", "ALLOWED_CALCR");
		
		try (
			CSVReader reader = CSVReader.newInstance(src, path, columnNames, optCols);
		) {
			ILogger log = getLogger(reader);
			CSVRecord record = new CSVRecord(reader);
			
			while (record.readNext()) {
				Flags<ConditionTypeFlag> flags = Flags.empty();
				
				final String name = record.getIdentifier(0);
				final String desc = record.getDisplayName(1);
				final String accMeth = record.getOptionalIdentifier(2);
				final ConditionClass cls = record.getConditionClass(3);
				final ConditionSign sign = record.getConditionSign(4);
				final CalculationRule defCalcRule = record.getCalculationRule(5, false);
				final RoundingRule rndRule = record.getRoundingRule(6);

				flags = record.getBoolean(7, flags, ConditionTypeFlag.GroupCondition);
				final ConditionEditMode editMode = record.getEditMode(8);
				flags = record.getBoolean(9, flags, ConditionTypeFlag.HeaderCondition);
				flags = record.getBoolean(10, flags, ConditionTypeFlag.AmountEditable);
				flags = record.getBoolean(11, flags, ConditionTypeFlag.QtyRelEditable);
				flags = record.getBoolean(12, flags, ConditionTypeFlag.ValueEditable);
				flags = record.getBoolean(13, flags, ConditionTypeFlag.CalcRuleEditable);
				flags = record.getBoolean(14, flags, ConditionTypeFlag.CondDeletable);
				final ScaleBaseType scaleBaseTy = record.getScaleBaseType(15);
				final UnitOfMeasure unit = record.getUnitOfMeasure(16);
				flags = record.getBoolean(17, flags, ConditionTypeFlag.DeferredCyConv);
				final Integer textId = record.getOptionalInteger(18, 1, Integer.MAX_VALUE);
				flags = record.getBoolean(19, flags, ConditionTypeFlag.MultiResult);
				// Column 20 (MARGIN_ADJ) is not read on its own. RND_LEVEL and RND_DIFF yield null
				// when empty or missing.
				final CalculationLevel rndLevel = record.getRoundingLevel(21);
				final RndDiffCompMode diffComp = record.getRoundingDifferenceCompensation(22);
				flags = record.getOptionalBoolean(23, flags, ConditionTypeFlag.HeaderCondBase);
				flags = record.getOptionalBoolean(24, flags, ConditionTypeFlag.HeaderGroupValue);
				// ADJ_MODE (column 25) takes precedence; the MARGIN_ADJ column (20) is read only
				// when column 25 is null.
				final AdjustmentMode adjMode = record.getAdjustmentMode(25, 20);
				// An empty ALLOWED_CALCR allows only the default rule; a non-empty one must
				// include it.
				final Flags<CalculationRule> allowedCalcRule = record.getCalculationRules(26, defCalcRule);
				
				TrStrSet languages = newTextSet("CT", textId);
				if (!desc.isEmpty()) {
					languages.set("", desc);
				}
				ConditionType ct;
				// An empty ACC_METH gives a condition type without an access method; otherwise the
				// name must exist in m_accMethods.
				if (accMeth.isEmpty()) {
					ct = new ConditionType(name, languages, null, cls, sign, defCalcRule, allowedCalcRule, rndRule, rndLevel, diffComp, editMode, flags, scaleBaseTy, unit, adjMode);
				} else {
					AccessMethod a = m_accMethods.get(accMeth);
					if (a == null) {
						throw newInvalidDataException(reader, "", "unknown access method '%s'", accMeth);
					}
					ct = new ConditionType(name, languages, a, cls, sign, defCalcRule, allowedCalcRule, rndRule, rndLevel, diffComp, editMode, flags, scaleBaseTy, unit, adjMode);
				}
				
				// validate returns "" when the type is valid; the logger passed in prefixes its
				// messages with the file and current line.
				String errorMessage = ct.validate(log, false);
				if (!errorMessage.isEmpty()) {
					throw newInvalidDataException(reader, "", "condition type %s: %s", name, errorMessage);
				}
				// Duplicates are detected only after validation, so an invalid row reports its
				// validation error even when the name repeats.
				if (m_condTypes.putIfAbsent(name, ct) != null) {
					throw newInvalidDataException(reader, columnNames.get(0), "duplicate condition type name: %s", name);
				}
			}
			
		} catch (ParseException e) {
			throw newInvalidDataException(path, e);
		} catch (IOException e) {
			throw new PricingProcedureAccessException(e, "failed to read %s", path);
		}
	}
	
	/**
	 * The file is optional. Without it m_subtTypes stays empty and any SUBT_TYPE reference fails
	 * once a procedure using it is initialized.
	 */
	private void loadSubtotalTypes (IConfigFileSet src) throws PricingProcedureDataException
	{
		final Path path = m_dbDir.resolve("pr_subtotal.csv");
		if (!src.fileExists(path)) {
			return;
		}
		final List<String> columnNames = Immutable.asList("NAME", "MARGIN", "CALC_RULE", "RND_RULE", "ADJ_COND");
		
		try (
			CSVReader reader = CSVReader.newInstance(src, path, columnNames)
		) {
			CSVRecord record = new CSVRecord(reader);
			
			while (record.readNext()) {
				final String name = record.getIdentifier(0);
				final boolean isMargin = record.getBoolean(1);
				CalculationRule calcRule = record.getCalculationRule(2, true);
				RoundingRule rndRule = record.getRoundingRule(3);
				final String adjCond = record.getOptionalIdentifier(4);
				
				SubtotalType st = new SubtotalType(name, isMargin, calcRule, rndRule, adjCond);
				String errorMessage = st.validate();
				if (!errorMessage.isEmpty()) {
					throw newInvalidDataException(reader, "", "subtotal type %s: %s", name, errorMessage);
				}
				if (m_subtTypes.putIfAbsent(name, st) != null) {
					throw newInvalidDataException(reader, columnNames.get(0), "duplicate subtotal type name: %s", name);
				}
			}
			
		} catch (ParseException e) {
			throw newInvalidDataException(path, e);
		} catch (IOException e) {
			throw new PricingProcedureAccessException(e, "failed to read %s", path);
		}
	}
	
	/**
	 * Collects line tags per procedure. Rows with PPNAME, LEVEL and COUNTER all empty are skipped
	 * before any field is checked, so such rows may hold anything in TAG.
	 */
	private void loadTags (IConfigFileSet src) throws PricingProcedureDataException
	{
		final Path path = m_dbDir.resolve("pr_linetags.csv");
		final ImmutableList<String> columnNames = Immutable.asList("PPNAME", "TAG", "LEVEL", "COUNTER");
		
		try (
			CSVReader reader = CSVReader.newInstance(src, path, columnNames);
		) {
			CSVRecord record = new CSVRecord(reader);
			
			while (record.readNext()) {
				if (record.isEmptyField(0) && record.isEmptyField(2) && record.isEmptyField(3))
					continue;
				
				final String name = record.getIdentifier(0);
				final String tag = record.getIdentifier(1);
				// The level range 1..999 and counter range 0..999 match both the TagInfo
				// assertions and the ranges of pr_procedure.csv.
				final int lvlNum = record.getInteger(2, 1, 999);
				final int iCnt = record.getInteger(3, 0, 999);
				// A sorted set is created on the first tag row of each procedure name.
				SortedSet<TagInfo> infoSet = m_tagInfo.computeIfAbsent(name, (s) -> new SortedArraySet<>());
				
				// add fails for a second row with the same procedure, level, counter and tag.
				if (!infoSet.add(new TagInfo(lvlNum, iCnt, tag))) {
					throw newInvalidDataException(reader, "", "duplicate tag information");
				}
			}
			
		} catch (ParseException e) {
			throw newInvalidDataException(path, e);
		} catch (IOException e) {
			throw new PricingProcedureAccessException(e, "failed to read %s", path);
		}
	}
	
	/**
	 * Parses all of pr_procedure.csv from the memory buffer, keeps only rows whose NAME equals
	 * this procedure's name, and adds a level and line for each after checking its ids and
	 * references. Rows must come grouped by non-decreasing level with counters in sequence within
	 * a level. On any failure the finally block removes the lines added so far, leaving the
	 * procedure uninitialized.
	 */
	private void initializeProcedure (PricingProcedure pp) throws PricingProcedureDataException
	{
		final Path path = m_dbDir.resolve("pr_procedure.csv");
		final List<String> columnNames = Immutable.asList("NAME", "LEVEL", "COUNTER", "INS_MODE", "MAX_INS", "COND_TYPE", "DESCRIPTION", "FROM", "TO", "PRINT", "TEXT_PPL", "LINE_TYPE", "FORM_PPL", "NON_DISC", "PARENT", "SUBT_TYPE");
		final ImmutableSet<String> optCols = Immutable.asSet("NON_DISC", "PARENT", "SUBT_TYPE");
		final String pricingProcedureName = pp.getName();
		// A local file set serves only pr_procedure.csv from m_procedureData, with a new
		// MemoryInputStream per open so each parse starts at the first byte; any other path raises
		// an AssertionError.
		final IConfigFileSet src = new IConfigFileSet() {

			@Override
			public boolean fileExists (Path filePath)
			{
				if (!filePath.equals(path)) {
					throw new AssertionError();
				}
				return true;
			}

			@Override
			public InputStream newInputStream (Path filePath)
			{
				if (!filePath.equals(path)) {
					throw new AssertionError();
				}
				return new MemoryInputStream(m_procedureData);
			}

		};
		
		try (
			CSVReader reader = CSVReader.newInstance(src, path, columnNames, optCols)
		) {
			// lastLevNum is the level of the previous accepted row and counter the next counter
			// expected on that level; both start as if level 1 had no rows yet.
			int lastLevNum = 1, counter = 0;
			CSVRecord record = new CSVRecord(reader);
			
			while (record.readNext()) {
				// Column 0 is validated as an identifier on every row, so an invalid NAME on
				// another procedure's row fails this initialization too.
				if (!record.getIdentifier(0).equals(pricingProcedureName)) {
					continue;
				}
				
				final int levNum = record.getInteger(1, 1, 999);
				final int iCnt = record.getInteger(2, 0, 999);
				final LineInsertMode insMode = record.getLineInsertMode(3);
				// MAX_INS allows 1..1000, while FROM, TO and PARENT use -1 when empty.
				final Integer maxIns = record.getOptionalInteger(4, 1, 1000);
				final String condType = record.getOptionalIdentifier(5);
				final String desc = record.getOptionalDisplayName(6);
				final int from = record.getOptionalInteger(7, 1, 999, -1);
				final int to = record.getOptionalInteger(8, 1, 999, -1);
				final PrintControl print = record.getPrintControl(9);
				final Integer textId = record.getOptionalInteger(10, 1, Integer.MAX_VALUE);
				final LineType ty = record.getLineType(11);
				final String form = record.getString(12);
				final NonDiscountableMode nonDisc = record.getNonDiscountableMode(13);
				final int parentLevNum = record.getOptionalInteger(14, 1, 999, -1);
				final String subtotal = record.getOptionalIdentifier(15);
				final ConditionType ct;
				final SubtotalType st;
				final int maxInsCount;
				final TrStrSet languages;
				final Map<CalculationLevel,Formula> itemFormulas;
				PricingProcedureLevel pl;
				PricingProcedureLine pr;
				
				/* verify IDs */
				if (levNum != lastLevNum) {
					// A higher level number starts a new level whose counters restart at 0; a
					// lower one is rejected, so each level's rows must be contiguous. Example:
					// levels 1, 1, 3 are accepted, but a 2 after the 3 fails.
					if (levNum < lastLevNum) {
						throw newInvalidDataException(reader, columnNames.get(1), "level numbers must be increasing");
					}
					lastLevNum = levNum;
					counter = 0;
				}
				// The counter must equal the next expected value, which skips the slots reserved
				// by the previous line's insertions.
				if (iCnt != counter) {
					throw newInvalidDataException(reader, columnNames.get(2), "invalid counter (expected %d)", counter);
				}
				
				/* verify foreign keys */
				if (condType.isEmpty()) {
					ct = null;
				} else {
					ct = m_condTypes.get(condType);
					if (ct != null) {
						try {
							// A condition type may appear on only one line of a procedure; getLine
							// finds the lines already added during this parse.
							if (pp.getLine(condType) != null) {
								throw newInvalidDataException(reader, columnNames.get(5), "conditon type '%s' already seen", condType);
							}
						} catch (InvalidUnicodeIdentifierException e) {
							// condType was already checked as an identifier by
							// getOptionalIdentifier, so this exception is not expected here.
							throw new AssertionError(e);
						}
					} else {
						throw newInvalidDataException(reader, columnNames.get(5), "condition type '%s' unknown", condType);
					}
				}
				if (subtotal.isEmpty()) {
					st = null;
				} else {
					st = m_subtTypes.get(subtotal);
					if (st == null) {
						throw newInvalidDataException(reader, columnNames.get(15), "subtotal type '%s' unknown", subtotal);
					}
				}
				
				/* maximum number of insertions */
				final boolean isInsModeManual = (insMode == LineInsertMode.Manual);
				// Manual lines require MAX_INS and all others must leave it empty. A non-manual
				// line reserves 1000 counter slots when its condition type is multi-result,
				// otherwise 1.
				if (maxIns != null) {
					if (!isInsModeManual) {
						throw newInvalidDataException(reader, columnNames.get(4), "maximum number of insertions not allowed for lines with insert mode '%s'", insMode);
					}
					maxInsCount = maxIns;
				} else {
					if (isInsModeManual) {
						throw newInvalidDataException(reader, columnNames.get(4), "maximum number of insertions required for lines with insert mode '%s'", insMode);
					}
					maxInsCount = (ct != null && ct.isMultiResult()) ? 1000 : 1;
				}
				
				/* ensure we don't exceed counter limit */
				int last = iCnt+maxInsCount -1;
				if (last > 999) {
					throw newInvalidDataException(reader, columnNames.get(2), "last counter exceeds %d", 999);
				}
				counter = last+1;
				
				/* text */
				languages = newTextSet("PPL", textId);
				if (!desc.isEmpty()) {
					languages.set("", desc);
				}
				
				/* ensure from/to is valid */
				if (to != -1) {
					// to value was specified
					if (from == -1) {
						// from value is not specified => error
						throw newInvalidDataException(reader, columnNames.get(8), "if specified, %s must be specified too", columnNames.get(7));
					} else if (to < from) {
						throw newInvalidDataException(reader, columnNames.get(8), "must not be less than %s", columnNames.get(7));
					}
				}
				
				/* verify sublevels */
				if (parentLevNum != -1) {
					if (iCnt != 0) {
						throw newInvalidDataException(reader, columnNames.get(14), "parent level must be specified on first line of level");
					}
					if (parentLevNum >= levNum) {
						throw newInvalidDataException(reader, columnNames.get(14), "parent level number must be less than current level number");
					}
					PricingProcedureLevel parent = pp.getLevel(parentLevNum);
					if (parent == null) {
						throw newInvalidDataException(reader, columnNames.get(14), "parent level does not exist");
					}
					// Since all rows of the parent level precede this row, its last line is
					// already final here.
					if (parent.lastLine().getLineType() == LineType.CalculationBreak) {
						throw newInvalidDataException(reader, columnNames.get(14), "calculation break cannot be parent level");
					}
				}
				
				/* item-level formulas */
				if (form.isEmpty()) {
					itemFormulas = Collections.emptyMap();
				} else {
					itemFormulas = new EnumMap<>(CalculationLevel.class);
					for (CalculationLevel lvl : CalculationLevel.values()) {
						Formula formula = m_formulas.get(new FormulaKey("PPL", form, lvl));
						if (formula != null) {
							itemFormulas.put(lvl, formula);
						}
					}
					if (itemFormulas.isEmpty()) {
						throw newInvalidDataException(reader, columnNames.get(12), "no formula with key <PPL.%s>", form);
					}
				}
				
				/* create level */
				pl = pp.getLevel(levNum);
				assert ((pl != null) != (iCnt == 0));
				if (pl == null) {
					pl = pp.addLevel(levNum, isInsModeManual, parentLevNum);
				}
				
				/* tags */
				List<String> tagList = Immutable.emptyList();
				// Finds the tags of exactly this level and counter as the sorted range from
				// (level, counter, "") up to (level, counter+1, ""). One tag gives a singleton
				// list and none keeps the empty list.
				SortedSet<TagInfo> infos = m_tagInfo.get(pp.getName());
				if (infos != null) {
					TagInfo[] keys = TagInfo.lineSubsetKeys(levNum, iCnt);
					SortedSet<TagInfo> subset = infos.subSet(keys[0], keys[1]);
					int subsetSize = subset.size();
					if (subsetSize == 1) {
						tagList = Immutable.singletonList(subset.first().getTag());
					} else if (subsetSize > 1) {
						tagList = new ArrayList<>(subsetSize);
						for (TagInfo ifo : subset) {
							tagList.add(ifo.getTag());
						}
					}
				}
				
				/* initialize line */
				pr = new PricingProcedureLine(
					pl, iCnt, ty,
					insMode, maxInsCount, ct, st,
					languages, from, to, print,
					itemFormulas, nonDisc, tagList
				);
				
				// verify and add line
				String invalidReason = pr.validate();
				if (!invalidReason.isEmpty()) {
					throw newInvalidDataException(reader, "", invalidReason);
				}
				try {
					pl.addLine(pr);
				} catch (InvalidPricingProcedureDataException e) {
					throw newInvalidDataException(reader, "", e.getMessage());
				}
				
				// Records that the procedure contains a condition type whose calculation rule can
				// be changed.
				if (ct != null && !ct.isCalculationRuleImmutable()) {
					pp.addUsedFeature(Feature.MutableCalcRule);
				}
			}
			
			/* final verification */
			String errorString = pp.validate();
			if (!errorString.isEmpty()) {
				throw newInvalidDataException(path, 0, "", errorString);
			}
			// Set only here, so the finally block sees an initialized procedure only after
			// complete success.
			pp.setInitialized();

		} catch (ParseException e) {
			throw newInvalidDataException(path, e);
		} catch (IOException e) {
			throw new PricingProcedureAccessException(e, "failed to read %s", path);
		} finally {
			// Rolls back a partial parse so the procedure holds no half-built lines.
			if (!pp.isInitialized()) {
				pp.removeLines();
			}
		}
		
		//
		// report conditions of margin lines that are configured to be reset but will not be reset by margin adjustments
		//
		SortedArraySet<String> condTypeSet = new SortedArraySet<>();
		for (PricingProcedureLine line : pp.getLines()) {
			if (line.isMargin()) {
				condTypeSet.addAll(line.getConditionsNotToResetBySubtotalAdjustment());
			}
		}
		if (!condTypeSet.isEmpty()) {
			StringBuilder b = new StringBuilder();
			for (String condType : condTypeSet) {
				if (b.length() != 0) {
					b.append(", ");
				}
				b.append(condType);
			}
			log().info("the following conditions of pricing procedure %s will not be reset by margin adjustments even though they are configured to be reset: %s", pp.getName(), b.toString());
		}
	}
	
	private ILogger getLogger (CSVReader reader)
	{
		FilterLogHandler log = new FilterLogHandler(m_app.getLogHandler()) {
			@Override
			public void log (LogRecord logRecord)
			{
				Path fileName = reader.getPath().getFileName();
				// '%' in the file name is doubled so that it is not read as a format specifier if
				// the rewritten message is formatted with the original parameters.
				super.log(new LogRecord(logRecord.getLevel(), logRecord.getNotify(),
					logRecord.getFacility(), logRecord.getOrigin(), logRecord.getCause(),
					String.format(
						Locale.ROOT, "%s, line %d: %s", fileName.toString().replace("%", "%%"),
						reader.getLineNumber(), logRecord.getMessage()
					),
					logRecord.getParameters()
				));
			}
		};
		return Logger.get(m_app, log, LOG_FACILITY.get());
	}
	
	private static InvalidPricingProcedureDataException newWrongLineNumberException (CSVReader reader, String column, int expected, int found)
	{
		return newInvalidDataException(reader, column, "wrong line number (expected %d, got %d)", expected, found);
	}
	
	private static InvalidPricingProcedureDataException newInvalidDataException (CSVReader reader, String column, String message, Object...params)
	{
		// Uses the reader's file name and current line.
		return newInvalidDataException(reader.getPath(), reader.getLineNumber(), column, message, params);
	}
	
	private static InvalidPricingProcedureDataException newInvalidDataException (Path path, int lineNumber, String column, String message, Object...params)
	{
		if (params.length != 0) {
			// format with Locale.ROOT; on a format error the message is kept unformatted
			try {
				message = String.format(Locale.ROOT, message, params);
			} catch (IllegalFormatException ignore) {
			}
		}
		
		// The capacity allows 64 characters for file name, line and column on top of the message.
		StringBuilder b = new StringBuilder(64 + message.length());
		b.append(path.getFileName());
		if (lineNumber > 0) {
			b.append(", line ").append(lineNumber);
		}
		if (!column.isEmpty()) {
			b.append(", column ").append(column);
		}
		b.append(": ").append(message);
		return new InvalidPricingProcedureDataException(b.toString());
	}
	
	/**
	 * Reports a parse error from the CSV reader without line or column, appending its error
	 * offset, e.g. "<message> (index 17)".
	 */
	private static InvalidPricingProcedureDataException newInvalidDataException (Path path, ParseException e)
	{
		String s = e.getMessage();
		int offset = e.getErrorOffset();
		return newInvalidDataException(path, 0, "", "%s (index %d)", s, offset);
	}
	
	/**
	 * Key of m_texts; equal when both type and id match.
	 */
	private static final class TextKey
	{
		final String type;
		final int id;
		
		TextKey (String type, int id)
		{
			assert type != null;
			this.type = type;
			this.id = id;
		}
		
		@Override
		public boolean equals (Object another)
		{
			return (!(another instanceof TextKey)) ? false :
				(this.id == ((TextKey)another).id && this.type.equals(((TextKey)another).type));
		}
		
		@Override
		public int hashCode ()
		{
			// Mixes the type's hash and the id in long arithmetic and truncates to int; a type
			// hash of 0 with id 5 gives 31 × 217 + 5 = 6732.
			return (int)(31L * (217L + type.hashCode()) + (long)id);
		}
		
	}
	
	/**
	 * One tag of one procedure line, ordered by level, then counter, then tag.
	 */
	private static final class TagInfo implements Comparable<TagInfo>
	{
		
		/**
		 * short is wide enough: levels stay at or below 999 and counters at or below 1000,
		 * including the upper range key.
		 */
		private final short m_level;
		private final short m_counter;
		private final String m_tag;
		
		TagInfo (int level, int counter, String tag)
		{
			assert 1 <= level && level <= 999;
			assert 0 <= counter && counter <= 999;
			assert gIsUnicodeIdentifier(tag);
			m_level = (short)level;
			m_counter = (short)counter;
			m_tag = tag;
		}
		
		/** creates semi-valid key that doesn't have an associated tag */
		private TagInfo (int level, int counter)
		{
			m_level = (short)level;
			m_counter = (short)counter;
			m_tag = "";
		}
		
		int getLevel ()
		{
			return m_level;
		}
		
		int getCounter ()
		{
			return m_counter;
		}
		
		String getTag ()
		{
			return m_tag;
		}
		
		@Override
		public int compareTo (TagInfo another)
		{
			// Levels and counters compare numerically first, so the ranges used by lineSubsetKeys
			// follow file positions.
			int result = Short.compare(this.m_level, another.m_level);
			if (result == 0) {
				result = Short.compare(this.m_counter, another.m_counter);
				if (result == 0) {
					result = this.m_tag.compareTo(another.m_tag);
				}
			}
			return result;
		}
		
		/**
		 * Returns the inclusive lower and exclusive upper bound for subSet; e.g. level 2, counter
		 * 3 gives (2, 3, "") and (2, 4, ""), selecting only tags at counter 3.
		 */
		static TagInfo[] lineSubsetKeys (int level, int counter)
		{
			assert 1 <= level && level <= 999;
			assert 0 <= counter && counter <= 999;
			return new TagInfo[] { new TagInfo(level, counter), new TagInfo(level, counter+1) };
		}
		
	}
	
	/**
	 * Creates a loader that reads all configuration files at once; data and access errors
	 * propagate to the caller.
	 */
	public static final class Factory extends PricingProcedureLoaderFactory
	{

		protected IPricingProcedureLoader _newInstance(IApplication app, Path dbDir, IConfigFileSet file) throws PricingProcedureDataException
		{
			return new PricingProcedureCSVLoader(app, dbDir, file);
		}
		
	}
	
	/**
	 * Cursor over the current record of a CSVReader. Getters take the column position in the order
	 * passed to CSVReader.newInstance, convert or reject the field, and name the column in each
	 * error.
	 */
	private static class CSVRecord
	{
		
		private final CSVReader m_reader;
		private List<String> m_record;
		
		CSVRecord (CSVReader reader)
		{
			m_reader = reader;
		}
		
		/**
		 * An empty list marks the end of input; getters then read whatever record the last call
		 * returned.
		 */
		boolean readNext () throws IOException, ParseException
		{
			m_record = m_reader.readRecord();
			return !m_record.isEmpty();
		}
		
		boolean isEmptyField (int pos)
		{
			return m_record.get(pos).isEmpty();
		}
		
		String getString (int pos)
		{
			return m_record.get(pos);
		}
		
		String getIdentifier (int pos) throws InvalidPricingProcedureDataException
		{
			// A null result from gValidateUnicodeIdentifier means the field is not an identifier.
			String s = gValidateUnicodeIdentifier(m_record.get(pos));
			if (s == null) {
				throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid identifier", m_record.get(pos));
			}
			return s;
		}
		
		/**
		 * A null field, as checked for optional columns, and an empty field both give ""; any
		 * other value must be a valid identifier.
		 */
		String getOptionalIdentifier (int pos) throws InvalidPricingProcedureDataException
		{
			String s = m_record.get(pos);
			if (s == null) {
				s = "";
			} else if (!s.isEmpty()) {
				s = gValidateUnicodeIdentifier(s);
				if (s == null) {
					throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid identifier", m_record.get(pos));
				}
			}
			return s;
		}
		
		boolean getBoolean (int pos) throws InvalidPricingProcedureDataException
		{
			return toBoolean(pos, m_record.get(pos));
		}
		
		<T extends Enum<T> & Flag<T>> Flags<T> getBoolean (int pos, Flags<T> set, T choice) throws InvalidPricingProcedureDataException
		{
			if (getBoolean(pos)) {
				set = set.set(choice);
			}
			return set;
		}
		
		<T extends Enum<T> & Flag<T>> Flags<T> getOptionalBoolean (int pos, Flags<T> set, T choice) throws InvalidPricingProcedureDataException
		{
			String s = m_record.get(pos);
			if (s != null) {
				set = set.set(choice, toBoolean(pos, s));
			}
			return set;
		}
		
		int getInteger (int pos, int min, int max) throws InvalidPricingProcedureDataException
		{
			return toInteger(pos, min, max, m_record.get(pos));
		}
		
		/**
		 * Returns defVal for a null or empty field; callers use -1 as the "not given" value.
		 */
		int getOptionalInteger (int pos, int min, int max, int defVal) throws InvalidPricingProcedureDataException
		{
			String s = m_record.get(pos);
			return gIsNullOrEmpty(s) ? defVal : toInteger(pos, min, max, s);
		}
		
		/**
		 * Returns null for a null or empty field, otherwise the range-checked value.
		 */
		Integer getOptionalInteger (int pos, int min, int max) throws InvalidPricingProcedureDataException
		{
			String s = m_record.get(pos);
			return gIsNullOrEmpty(s) ? null : toInteger(pos, min, max, s);
		}
		
		Decimal64 getDecimal (int pos) throws InvalidPricingProcedureDataException
		{
			return toDecimal(pos, Decimal64.NEGATIVE_INFINITY, Decimal64.POSITIVE_INFINITY, m_record.get(pos));
		}
		
		Decimal64 getOptionalDecimal (int pos) throws InvalidPricingProcedureDataException
		{
			String s = m_record.get(pos);
			return gIsNullOrEmpty(s) ? null : toDecimal(pos, Decimal64.NEGATIVE_INFINITY, Decimal64.POSITIVE_INFINITY, s);
		}
		
		/**
		 * Decodes a base64 field into a Digest; malformed input reported through
		 * IllegalArgumentException becomes a data error.
		 */
		Digest getBytes (int pos) throws InvalidPricingProcedureDataException
		{
			try {
				return Digest.fromBase64(m_record.get(pos));
			} catch (IllegalArgumentException e) {
				throw newInvalidDataException(m_reader, getColumnName(pos), "invalid base64 data (%s)", e.getMessage());
			}
		}
		
		/**
		 * Used for mandatory DESCRIPTION columns; an empty value is rejected.
		 */
		String getDisplayName (int pos) throws InvalidPricingProcedureDataException
		{
			String s = m_record.get(pos);
			if (s.isEmpty()) {
				throw newInvalidDataException(m_reader, getColumnName(pos), "empty description");
			}
			return s;
		}
		
		String getOptionalDisplayName (int pos)
		{
			return gEnsureNonNull(m_record.get(pos));
		}
		
		Currency getCurrency (int pos) throws InvalidPricingProcedureDataException
		{
			return toCurrency(pos, m_record.get(pos));
		}
		
		Currency getOptionalCurrency (int pos) throws InvalidPricingProcedureDataException
		{
			String s = m_record.get(pos);
			return gIsNullOrEmpty(s) ? null : toCurrency(pos, s);
		}
		
		/**
		 * Accepts only values that IDCheck recognizes as ISO language codes.
		 */
		String getLanguageCode (int pos) throws InvalidPricingProcedureDataException
		{
			String lang = m_record.get(pos);
			if (!IDCheck.isValidISOLanguageCode(lang)) {
				throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid language code", lang);
			}
			return lang;
		}
		
		/**
		 * The single-letter mappers below compare case-sensitively; where "" is listed it is the
		 * value for an empty field, and any other code is rejected naming the column.
		 */
		LineInsertMode getLineInsertMode (int pos) throws InvalidPricingProcedureDataException
		{
			String ins = m_record.get(pos);
			switch (ins) {
			case ""  : return LineInsertMode.Always;
			case "M" : return LineInsertMode.Manual;
			case "A" : return LineInsertMode.Auto;
			}
			throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid line insert mode", ins);
		}
		
		/**
		 * An empty field maps to UnitOfMeasure.ZZ; an unknown code reported through
		 * IllegalArgumentException becomes a data error.
		 */
		UnitOfMeasure getUnitOfMeasure (int pos) throws InvalidPricingProcedureDataException
		{
			String unit = m_record.get(pos);
			if (unit.isEmpty()) {
				return UnitOfMeasure.ZZ;
			}
			try {
				return UnitOfMeasure.getInstance(unit);
			} catch (IllegalArgumentException e) {
				throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid unit of measure", unit);
			}
		}
		
		RoundingMode getHalfWayRoundingMode (int pos) throws InvalidPricingProcedureDataException
		{
			String mode = m_record.get(pos);
			switch (mode) {
			case "E" : return RoundingMode.HALF_EVEN;
			case "U" : return RoundingMode.HALF_UP;
			}
			throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid rounding mode", mode);
		}
		
		ConditionClass getConditionClass (int pos) throws InvalidPricingProcedureDataException
		{
			String cls = m_record.get(pos);
			switch (cls) {
			case "P" : return ConditionClass.Price;
			case "M" : return ConditionClass.PriceModifier;
			case "T" : return ConditionClass.Tax;
			}
			throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid condition class", cls);
		}
		
		ConditionSign getConditionSign (int pos) throws InvalidPricingProcedureDataException
		{
			String sign = m_record.get(pos);
			switch (sign) {
			case ""  : return ConditionSign.NoRestriction;
			case "N" : return ConditionSign.Negative;
			case "P" : return ConditionSign.Positive;
			}
			throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid condition sign", sign);
		}
		
		/**
		 * Maps the field through CalculationRule.fromSingleLetter, which returns Invalid for an
		 * unknown value.
		 */
		CalculationRule getCalculationRule (int pos, boolean isMargin) throws InvalidPricingProcedureDataException
		{
			String rule = m_record.get(pos);
			final CalculationRule calcRule;
			calcRule = CalculationRule.fromSingleLetter(rule);
			if (calcRule == CalculationRule.Invalid) {
				throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid calculation rule", rule);
			}
			return calcRule;
		}
		
		RoundingRule getRoundingRule (int pos) throws InvalidPricingProcedureDataException
		{
			String rule = m_record.get(pos);
			switch (rule) {
			case ""  : return RoundingRule.NoRounding;
			case "N" : return RoundingRule.RoundToNearest;
			case "U" : return RoundingRule.RoundUp;
			case "D" : return RoundingRule.RoundDown;
			}
			throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid rounding rule", rule);
		}
		
		CalculationLevel getRoundingLevel (int pos) throws InvalidPricingProcedureDataException
		{
			String lvl = m_record.get(pos);
			// gEnsureNonNull makes a missing optional column behave like an empty one, which
			// returns null for no rounding level.
			switch (gEnsureNonNull(lvl)) {
			case ""  : return null;
			case "I" : return CalculationLevel.Item;
			case "G" : return CalculationLevel.ConditionGroup;
			case "A" : return CalculationLevel.Aggregate;
			}
			throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid rounding level", lvl);
		}
		
		RndDiffCompMode getRoundingDifferenceCompensation (int pos) throws InvalidPricingProcedureDataException
		{
			String mode = m_record.get(pos);
			// A null or empty field returns null, meaning no compensation mode was given.
			switch (gEnsureNonNull(mode)) {
			case ""  : return null;
			case "N" : return RndDiffCompMode.None;
			case "L" : return RndDiffCompMode.LargestValue;
			case "D" : return RndDiffCompMode.Distribute;
			}
			throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid rounding difference compensation mode", mode);
		}
		
		ConditionEditMode getEditMode (int pos) throws InvalidPricingProcedureDataException
		{
			String mode = m_record.get(pos);
			switch (mode) {
			case ""  : return ConditionEditMode.Never;
			case "F" : return ConditionEditMode.IfCondRecFound;
			case "N" : return ConditionEditMode.IfCondRecNotFound;
			case "D" : return ConditionEditMode.ManualWithDefault;
			case "M" : return ConditionEditMode.Manual;
			}
			throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid edit mode", mode);
		}
		
		PrintControl getPrintControl (int pos) throws InvalidPricingProcedureDataException
		{
			String print = m_record.get(pos);
			switch (print) {
			case ""  : return PrintControl.Never;
			case "a" : return PrintControl.PositionAlways;
			case "n" : return PrintControl.PositionNonZero;
			case "c" : return PrintControl.PositionChanged;
			case "p" : return PrintControl.PositionChangedNonZero;
			case "A" : return PrintControl.HeaderAlways;
			case "N" : return PrintControl.HeaderNonZero;
			case "C" : return PrintControl.HeaderChanged;
			case "P" : return PrintControl.HeaderChangedNonZero;
			}
			throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid print control code", print);
		}
		
		NonDiscountableMode getNonDiscountableMode (int pos) throws InvalidPricingProcedureDataException
		{
			String mode = m_record.get(pos);
			// A null or empty field maps to Ignore.
			switch (gEnsureNonNull(mode)) {
			case ""  : return NonDiscountableMode.Ignore;
			case "H" : return NonDiscountableMode.Hide;
			case "N" : return NonDiscountableMode.NoAmount;
			case "R" : return NonDiscountableMode.ReadOnly;
			}
			throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid non-discountable mode", mode);
		}
		
		LineType getLineType (int pos) throws InvalidPricingProcedureDataException
		{
			String ty = m_record.get(pos);
			switch (ty) {
			case "" : return LineType.Condition;
			case "S": return LineType.Subtotal;
			case "T": return LineType.Text;
			case "B": return LineType.CalculationBreak;
			}
			throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid line type", ty);
		}
		
		ScaleBaseType getScaleBaseType (int pos) throws InvalidPricingProcedureDataException
		{
			String ty = m_record.get(pos);
			switch (ty) {
			case ""  : return ScaleBaseType.None;
			case "M" : return ScaleBaseType.Value;
			case "Q" : return ScaleBaseType.Quantity;
			case "G" : return ScaleBaseType.GrossWeight;
			case "N" : return ScaleBaseType.NetWeight;
			case "V" : return ScaleBaseType.Volume;
			}
			throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid scale base type", ty);
		}
		
		CalculationLevel getCalculationLevel (int pos) throws InvalidPricingProcedureDataException
		{
			String lvl = m_record.get(pos);
			switch (lvl) {
			case "I" : return CalculationLevel.Item;
			case "D" : return CalculationLevel.Document;
			case "S" : return CalculationLevel.SetArticle;
			case "G" : return CalculationLevel.ItemGroup;
			case "A" : return CalculationLevel.Aggregate;
			}
			throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid calculation level", lvl);
		}
		
		/**
		 * Reads posNew unless it is null, then posLegacy; the error names whichever column was
		 * read. A null or empty value maps to DoNothing.
		 */
		AdjustmentMode getAdjustmentMode (int posNew, int posLegacy) throws InvalidPricingProcedureDataException
		{
			int pos = posNew;
			String mode = m_record.get(posNew);
			if (mode == null) {
				pos = posLegacy;
				mode = m_record.get(posLegacy);
			}
			switch (gEnsureNonNull(mode)) {
			case ""  : return AdjustmentMode.DoNothing;
			case "D" : return AdjustmentMode.Delete;
			case "Z" : return AdjustmentMode.SetToZero;
			case "C" : return AdjustmentMode.ClearManualData;
			}
			throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a valid subtotal adjustment mode", mode);
		}
		
		/**
		 * Each character is one rule letter, so "XY" sets two rules and a repeated letter just
		 * sets the same rule again. A null or empty field allows only the default rule; otherwise
		 * the default must be among the letters.
		 */
		Flags<CalculationRule> getCalculationRules (int pos, CalculationRule defCalcRule) throws InvalidPricingProcedureDataException
		{
			String lst = m_record.get(pos);
			if (gIsNullOrEmpty(lst)) {
				return defCalcRule.flags();
			}
			
			Flags<CalculationRule> result = Flags.empty();
			for (int i = 0, n = lst.length(); i < n; i++) {
				char letter = lst.charAt(i);
				CalculationRule rule = CalculationRule.fromSingleLetter(letter);
				if (rule == CalculationRule.Invalid) {
					throw newInvalidDataException(m_reader, getColumnName(pos), "'%c' is not a valid calculation rule", letter);
				}
				result = result.set(rule);
			}
			if (!result.test(defCalcRule)) {
				throw newInvalidDataException(m_reader, getColumnName(pos), "default calculation rule is missing");
			}
			return result;
		}
		
		/**
		 * Only "" and a single uppercase "X" are accepted; "x" or "1" are rejected.
		 */
		private boolean toBoolean (int pos, String s) throws InvalidPricingProcedureDataException
		{
			switch (s) {
				case ""  : return false;
				case "X" : return true;
			}
			throw newInvalidDataException(m_reader, getColumnName(pos), "fields in boolean columns must be either empty or contain a single 'X'");
		}
		
		/**
		 * Bounds are inclusive: with min 1 and max 999, "0" is reported as out of range [1, 999]
		 * and "abc" as not an integer.
		 */
		private int toInteger (int pos, int min, int max, String s) throws InvalidPricingProcedureDataException
		{
			try {
				int v = gParseInt(s);
				if (v < min || v > max) {
					throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is out of range [%d, %d]", s, min, max);
				}
				return v;
			} catch (ParseException e) {
				throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not an integer", s);
			}
		}
		
		/**
		 * Non-finite results such as infinities are routed through a ParseException, so they are
		 * reported as not a decimal number; the bounds are inclusive.
		 */
		private Decimal64 toDecimal (int pos, Decimal64 min, Decimal64 max, String s) throws InvalidPricingProcedureDataException
		{
			try {
				Decimal64 v = gParseDecimal64(s);
				if (!v.isFinite()) {
					throw new ParseException(null, 0);
				}
				if (v.isLess(min) || v.isGreater(max)) {
					throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is out of range [%s, %s]", s, min, max);
				}
				return v;
			} catch (ParseException e) {
				throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a decimal number", s);
			}
		}
		
		/**
		 * Currency.getInstance throws IllegalArgumentException for codes that are not ISO 4217;
		 * pseudo-currencies report -1 default fraction digits and are rejected as well.
		 */
		private Currency toCurrency (int pos, String s) throws InvalidPricingProcedureDataException
		{
			try {
				Currency c = Currency.getInstance(s);
				if (c.getDefaultFractionDigits() == -1) {
					throw newInvalidDataException(m_reader, getColumnName(pos), "must not be a pseudo currency");
				}
				return c;
			} catch (IllegalArgumentException e) {
				throw newInvalidDataException(m_reader, getColumnName(pos), "'%s' is not a supported ISO 4217 code", s);
			}
		}
		
		/**
		 * Column name taken from the reader's header list for error messages.
		 */
		private String getColumnName (int pos) {
			return m_reader.getColumnName(pos);
		}
	}
	
}
