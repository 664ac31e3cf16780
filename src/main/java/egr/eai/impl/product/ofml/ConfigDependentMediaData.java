/*
 * Looks up media entries that depend on an article's configuration, using three database tables,
 * then filters and ranks them. The two-argument fetchMediaInfo opens the cmedia_vckeys,
 * cmedia_index and cmedia_info tables on first use. It then cuts the variant code down to each
 * property list stored for the article, looks up media indices for each reduced code, and turns
 * the best-ranked indices into ConfigDependentMediaInfo objects whose paths lie under the cmedia
 * directory. The five-argument overload drops entries whose media type or filter expression does
 * not match, and packs preference matches and the earlier weight into one integer that orders the
 * result. Table handles and field ids are shared state, set once under synchronization; m_noCMedia
 * records a failed open for good.
 */
package egr.eai.impl.product.ofml;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.product.ofml.ConfigDependentMediaInfo;
import egr.eai.product.ofml.IConfigDependentMediaData;
import egr.eai.util.Logger;
import egr.generic.CType;
import egr.generic.Immutable;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.db.GDbDatabase;
import egr.generic.db.GDbException;
import egr.generic.db.GDbField;
import egr.generic.db.GDbFieldType;
import egr.generic.db.GDbIndex;
import egr.generic.db.GDbKey;
import egr.generic.db.GDbRecord;
import egr.generic.db.GDbStatus;
import egr.generic.db.GDbStructure;
import egr.generic.db.GDbTable;
import egr.generic.io.Paths;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class ConfigDependentMediaData implements IConfigDependentMediaData
{
  private final IApplication m_app;
  private final OFMLDatabase m_ofmlDb;
  /**
   * Set whenever openCMediaTables ends without all three tables, including when the cmedia
   * directory is missing; every later call then returns false at once.
   */
  private boolean m_noCMedia;
  /**
   * Base directory that info file names are resolved against; assigned together with the tables.
   */
  private Path m_cmediaDir;
  /**
   * Keyed by article; its vckeys field holds a semicolon-separated list of property names.
   */
  private GDbTable m_vcKeysTable;
  private GDbStructure m_vcKeysStructure;
  private int m_vckArticleFieldId;
  private int m_vckVCKeysFieldId;
  /**
   * Maps article plus a reduced variant code to a numeric index into the info table.
   */
  private GDbTable m_indexTable;
  private GDbStructure m_indexStructure;
  private int m_idxArticleFieldId;
  private int m_idxVarCodeFieldId;
  private int m_idxIndexFieldId;
  /**
   * Maps an index to media type, format, comma-separated mode modifiers and a file name.
   */
  private GDbTable m_infoTable;
  private GDbStructure m_infoStructure;
  private int m_infoIndexFieldId;
  private int m_infoMTypeFieldId;
  private int m_infoFormatFieldId;
  private int m_infoModeFieldId;
  private int m_infoFNameFieldId;

  /**
   * Expected layouts passed to openTable; field ids come from the structure the opened table
   * reports, stored in the instance fields.
   */
  private static final GDbStructure s_vcKeysStructure;
  private static final GDbStructure s_indexStructure;
  private static final GDbStructure s_infoStructure;

  /**
   * Each structure declares the index used by the lookup done on it: vckeys by article, index by
   * article and varcode, info by index.
   */
  static
  {
    s_vcKeysStructure = new GDbStructure();
    s_vcKeysStructure.appendField(new GDbField("article", GDbFieldType.String));
    s_vcKeysStructure.appendField(new GDbField("vckeys", GDbFieldType.String));
    s_vcKeysStructure.addIndex(new GDbIndex("cmedia_vckeys_idx", new String[] { "article" }));

    s_indexStructure = new GDbStructure();
    s_indexStructure.appendField(new GDbField("article", GDbFieldType.String));
    s_indexStructure.appendField(new GDbField("varcode", GDbFieldType.String));
    s_indexStructure.appendField(new GDbField("index", GDbFieldType.UInt));
    s_indexStructure.addIndex(new GDbIndex("cmedia_index_idx", new String[] { "article", "varcode" }));

    s_infoStructure = new GDbStructure();
    s_infoStructure.appendField(new GDbField("index", GDbFieldType.UInt));
    s_infoStructure.appendField(new GDbField("mtype", GDbFieldType.String));
    s_infoStructure.appendField(new GDbField("format", GDbFieldType.String));
    s_infoStructure.appendField(new GDbField("mode", GDbFieldType.String));
    s_infoStructure.appendField(new GDbField("fname", GDbFieldType.String));
    s_infoStructure.addIndex(new GDbIndex("cmedia_info_idx", new String[] { "index" }));
  }

  ConfigDependentMediaData(final IApplication app, final OFMLDatabase ofmlDb)
  {
    m_app = app;
    m_ofmlDb = ofmlDb;
  }

  @Override
  public List<ConfigDependentMediaInfo> fetchMediaInfo(final String article, final String variantCode)
  {
    // Returns empty when the tables cannot be opened, for example when there is no cmedia
    // directory.
    if (!openCMediaTables())
      return Collections.emptyList();

    final List<List<String>> cmPropList = fetchPropertyLists(article);
    if (cmPropList.isEmpty())
      return Collections.emptyList();

    // Turns "A=1;B=2" into a property-to-value map for the reduction below.
    final HashMap<String, String> vcVct = parseVariantCode(variantCode);

    // get variant codes (evtl. reduced); the higher weight wins in case of duplicates,
    // on equal weight the first one wins:

    final HashMap<Integer, Weight> indexMap = new HashMap<>();
    // Increments once per index record across all property lists, so ties in weight keep discovery
    // order.
    int seqNo = 0;
    for (final List<String> pubPropList : cmPropList)
    {
      // Null when the variant code lacks one of the list's properties; that list is then skipped.
      final String vc = buildPartialVariantCode(vcVct, pubPropList);
      if (vc == null)
        continue;

      // More properties means a more specific match and so a higher weight. For example, list
      // [A,B] with variant "A=1;B=2;C=3" gives vc "A=1;B=2" and weight 2.
      final int weight = pubPropList.size();
      try
      {
        final GDbKey[] keys = new GDbKey[] { new GDbKey(m_idxArticleFieldId, article),
                                             new GDbKey(m_idxVarCodeFieldId, vc) };
        final List<GDbRecord> idxRecs = m_indexTable.lookupKeys(keys);
        for (final GDbRecord idxRec : idxRecs)
        {
          final Integer index = idxRec.getIntField(m_idxIndexFieldId);
          final Weight prevWeight = indexMap.put(index, new Weight(weight, seqNo++));
          // Restores the earlier entry unless the new weight is strictly higher. An index first
          // seen with weight 2, seqNo 0, then with weight 2, seqNo 3, keeps seqNo 0.
          if (prevWeight != null && prevWeight.getWeight() >= weight)
            indexMap.put(index, prevWeight);
        }
      }
      catch (final GDbException e)
      {
        log().errp(e, "lookup of ban=%s, vc=%s in %s failed", article, vc, m_indexTable.getName());
      }
    }

    if (indexMap.isEmpty())
      return Collections.emptyList();

    final Map<Weight, Integer> weightMap;
    if (indexMap.size() == 1)
    {
      final Map.Entry<Integer, Weight> w = indexMap.entrySet().iterator().next();
      // A single entry needs no sorting.
      weightMap = Collections.singletonMap(w.getValue(), w.getKey());
    }
    else
    {
      // sort 'indexMap' by weight (descending weight and ascending seqNo):
      weightMap = new TreeMap<>();
      // Keys cannot collide because every seqNo is distinct; iteration then runs from highest
      // weight to lowest, with the earliest seqNo first on ties.
      for (final Map.Entry<Integer, Weight> w : indexMap.entrySet())
        weightMap.put(w.getValue(), w.getKey());
    }

    // eliminate duplicates
    final Set<CfgDepMediaKey> cfgDepMediaKeys = new HashSet<>();
    final List<ConfigDependentMediaInfo> cmitList = new ArrayList<>();
    for (final Map.Entry<Weight, Integer> w : weightMap.entrySet())
    {
      final int weight = w.getKey().getWeight();
      final int index = w.getValue();

      // Index 0 yields an entry that carries only the weight; its empty key lets just the first
      // such marker through.
      if (index == 0)  // end marker
      {
        if (cfgDepMediaKeys.add(new CfgDepMediaKey("", "", Immutable.<String>emptyList())))
          cmitList.add(new ConfigDependentMediaInfo(weight));
        continue;
      }

      try
      {
        final GDbKey key = new GDbKey(m_infoIndexFieldId, GDbFieldType.UInt, index);
        final List<GDbRecord> infRecs = m_infoTable.lookupKey(key);
        // An index without any info record ends the whole call with an empty list, dropping
        // entries already collected.
        if (infRecs.isEmpty())
          return Collections.emptyList();
        for (final GDbRecord infRec : infRecs)
        {
          final String type = infRec.getStringField(m_infoMTypeFieldId);
          final String format = infRec.getStringField(m_infoFormatFieldId);
          // Records lacking a media type or format are skipped.
          if (type.isEmpty() || format.isEmpty())
            continue;

          final String modeStr = infRec.getStringField(m_infoModeFieldId);
          final String fileName = infRec.getStringField(m_infoFNameFieldId);

          final List<String> modifiers = Arrays.asList(Strings.gSplit(modeStr, ',', true));
          final ListIterator<String> it = modifiers.listIterator();
          while (it.hasNext())
            it.set(Strings.gTrim(it.next()));
          // Sorting makes the modifier order in the mode field irrelevant for duplicate detection,
          // since list equality is order-sensitive.
          Collections.sort(modifiers);

          final CfgDepMediaKey cfgDepMediaKey = new CfgDepMediaKey(type, format, modifiers);
          // The weight map is walked in rank order, so the highest-ranked index keeps a given
          // type, format and modifier combination.
          if (cfgDepMediaKeys.add(cfgDepMediaKey) == false)
            continue;  // ignore duplicates

          try
          {
            final Path path = Paths.gResolveRelativePath(m_cmediaDir, fileName);  // may throw
            cmitList.add(new ConfigDependentMediaInfo(weight, type, format, modifiers, path));
          }
          catch (final InvalidPathException e)
          {
            // A file name that cannot form a valid path only drops that entry.
            log().debug(e);
          }
        }
      }
      catch (final GDbException e)
      {
        log().errp(e, "lookup of index=%d in %s failed", index, m_infoTable.getName());
      }
    }

    return cmitList;
  }

  @Override
  public List<ConfigDependentMediaInfo> fetchMediaInfo(final String article, final String variantCode,
                                                       final String mediaType, final String filter,
                                                       final String preferences)
    throws ArgumentException
  {
    // Results of the plain lookup, which the steps below filter and re-rank.
    final List<ConfigDependentMediaInfo> cmitList = fetchMediaInfo(article, variantCode);

    // assign weights; "weight" preference enabled? --> prepare insertWeight()
    final TreeMap<Weight, ConfigDependentMediaInfo> results = new TreeMap<>();
    // Preference expressions are separated by ';' and trimmed; the literal "weight" is a
    // placeholder for the entry's own weight.
    final String[] prefArg = Strings.gSplit(preferences, ';', true);
    for (int i = 0, count = prefArg.length; i < count; ++i)
      prefArg[i] = Strings.gTrim(prefArg[i]);

    int index = 0;
    for (ConfigDependentMediaInfo cmi : cmitList)
    {
      final String cmMediaType = cmi.getMediaType();
      // End-marker entries have an empty media type; they skip the type and filter tests and count
      // as matching every preference.
      final boolean doExpr = !cmMediaType.isEmpty();

      try
      {
        // An empty or blank filter evaluates true, so it then tests the media type alone.
        if (doExpr && (!cmMediaType.equals(mediaType) || evalExpr(cmi, filter) == false))
          continue;
      }
      catch (final ParseException e)
      {
        throw new ArgumentException("filter", e, "invalid expression");
      }

      // Bits are filled from bit 30 downwards: one bit per ordinary preference, and 10 bits for
      // the first "weight". With "fmt:png;weight", format png and weight 3, bit 30 is set, then 3
      // fills bits 21 and 20. Past 30 single-bit preferences the mask reaches zero and further
      // matches add nothing.
      int weightMask = 1 << 30;
      int weight = 0;
      boolean firstWeight = true;
      try
      {
        for (final String pref : prefArg)
        {
          if (pref.equals("weight"))
          {
            if (firstWeight)
            {
              weight = insertWeight(weight, weightMask, cmi.getWeight());
              weightMask >>= 10;    // "weight" occupies 10 bits
            }
            // Repeated "weight" entries are ignored and do not move the mask.
            firstWeight = false;
            continue;
          }

          // entries without media type (end marker) match every preference
          if (!doExpr || evalExpr(cmi, pref))
            weight |= weightMask;
          weightMask >>= 1;
        }
      }
      catch (final ParseException e)
      {
        throw new ArgumentException("preferences", e, "invalid expression");
      }
      // no "weight" preference given: the weight goes after all preferences
      if (firstWeight)
        weight = insertWeight(weight, weightMask, cmi.getWeight());
      
      // Keyed by combined weight and input position, so values come out highest first, in input
      // order on ties; the stored object is whatever setWeight returns.
      results.put(new Weight(weight, index++), cmi.setWeight(weight));
    }

    return new ArrayList<>(results.values());
  }

  private ILogger log()
  {
    // Fetches the logger on each call rather than caching it.
    return Logger.get(m_app, LOG_FACILITY.get());
  }

  /**
   * Synchronized so that concurrent first calls do not open the tables twice.
   */
  private synchronized boolean openCMediaTables()
  {
    if (m_noCMedia)
      return false;

    if (m_vcKeysTable != null && m_indexTable != null && m_infoTable != null)
      return true;

    boolean success = false;
    boolean invalidateTables = true;
    Path cmediaDir = null;
    Pair<GDbTable, GDbStructure> vcKeysEntry = null;
    Pair<GDbTable, GDbStructure> indexEntry = null;
    Pair<GDbTable, GDbStructure> infoEntry = null;
    try
    {
      // The media tables and files live in the "cmedia" subdirectory of the OFML database path.
      cmediaDir = m_ofmlDb.getPath().resolve("cmedia");
      if (!Files.isDirectory(cmediaDir))
        return false;

      // Each table is taken from the first database that opens it; later databases only fill the
      // tables still missing.
      for (final GDbDatabase db : m_ofmlDb.getDatabases())
      {
        if (vcKeysEntry == null)
          vcKeysEntry = openTable(db, "cmedia_vckeys", s_vcKeysStructure);
        if (indexEntry == null)
          indexEntry = openTable(db, "cmedia_index", s_indexStructure);
        if (infoEntry == null)
          infoEntry = openTable(db, "cmedia_info", s_infoStructure);
      }

      // Success requires all three tables; a partial set counts as failure.
      invalidateTables = !(vcKeysEntry != null && indexEntry != null && infoEntry != null);
      success = !invalidateTables;
      return success;
    }
    finally 
    {
      // The finally block runs on every exit, including the early directory return and any
      // exception, so m_noCMedia is true unless all tables opened.
      m_noCMedia = invalidateTables;
      if (success)
      {
        assert vcKeysEntry != null && indexEntry != null && infoEntry != null;
        m_cmediaDir = cmediaDir;
        m_vcKeysTable = vcKeysEntry.getFirst();
        m_vcKeysStructure = vcKeysEntry.getSecond();
        m_indexTable = indexEntry.getFirst();
        m_indexStructure = indexEntry.getSecond();
        m_infoTable = infoEntry.getFirst();
        m_infoStructure = infoEntry.getSecond();

        // Field ids come from the structures reported by the opened tables, not from the static
        // templates.
        m_vckArticleFieldId = m_vcKeysStructure.getFieldId("article");
        m_vckVCKeysFieldId = m_vcKeysStructure.getFieldId("vckeys");
        m_idxArticleFieldId = m_indexStructure.getFieldId("article");
        m_idxVarCodeFieldId = m_indexStructure.getFieldId("varcode");
        m_idxIndexFieldId = m_indexStructure.getFieldId("index");
        m_infoIndexFieldId = m_infoStructure.getFieldId("index");
        m_infoMTypeFieldId = m_infoStructure.getFieldId("mtype");
        m_infoFormatFieldId = m_infoStructure.getFieldId("format");
        m_infoModeFieldId = m_infoStructure.getFieldId("mode");
        m_infoFNameFieldId = m_infoStructure.getFieldId("fname");
      }
      else
      {
        // On failure, any tables that did open are closed, and errors while closing are ignored.
        if (vcKeysEntry != null)
        {
          try
          {
            vcKeysEntry.getFirst().closeTable();
          }
          catch (final GDbException ignore)
          {
          }
        }
        if (indexEntry != null)
        {
          try
          {
            indexEntry.getFirst().closeTable();
          }
          catch (final GDbException ignore)
          {
          }
        }
        if (infoEntry != null)
        {
          try
          {
            infoEntry.getFirst().closeTable();
          }
          catch (GDbException ignore)
          {
          }
        }
      }
    }
  }

  private Pair<GDbTable, GDbStructure> openTable(final GDbDatabase db, final String name,
                                                 final GDbStructure structure)
  {
    GDbTable table = null;
    try
    {
      // Returns null rather than throwing, so the caller can try the next database.
      table = db.openTable(name, structure);  // may throw
      final GDbStructure tableStructure = table.getStructure();
      return new Pair<GDbTable, GDbStructure>(table, tableStructure);
    }
    catch (final GDbException e)
    {
      // An invalid-table-name status is not logged, so a table absent from one database does not
      // produce an error entry.
      if (e.getStatus() != GDbStatus.ErrInvTableName)
        log().errp(e, "failed to open table '%s' in %s", name, db.getName());
      if (table != null)
      {
        try
        {
          table.closeTable();
        }
        catch (final GDbException ignore)
        {
        }
      }
    }

    return null;
  }

  private List<List<String>> fetchPropertyLists(final String article)
  {
    try
    {
      final GDbKey key = new GDbKey(m_vckArticleFieldId, article);
      // Several records for one article give several property lists, each tried separately.
      final List<GDbRecord> prdRecs = m_vcKeysTable.lookupKey(key);
      if (prdRecs.isEmpty())
        return Collections.emptyList();

      final List<List<String>> cmPropList = new ArrayList<>(prdRecs.size());
      for (GDbRecord prdRec : prdRecs)
      {
        final List<String> propList = parsePropertyList(prdRec.getStringField(m_vckVCKeysFieldId));
        cmPropList.add(propList);
      }

      return cmPropList;
    }
    catch (final GDbException e)
    {
      log().errp(e, "lookup of ban=%s in %s failed", article, m_vcKeysTable.getName());
      // A failed lookup is treated like an article without media.
      return Collections.emptyList();
    }
  }

  private static List<String> parsePropertyList(final String list)
  {
    return Arrays.asList(Strings.gSplit(list, ';', true));
  }

  /**
   * Joins "prop=value" pairs in list order with ';'. With {A=1,B=2} and list [B,A] the result is
   * "B=2;A=1"; an empty list gives an empty string.
   */
  private static String buildPartialVariantCode(final HashMap<String, String> vcVct,
                                                final List<String> pubPropList)
  {
    final StringBuilder builder = new StringBuilder();
    for (final String prop : pubPropList)
    {
      final String value = vcVct.get(prop);
      if (value == null)
        return null;
      if (builder.length() != 0)
        builder.append(';');

      builder.append(prop).append('=').append(value);
    }
    return builder.toString();
  }

  private static HashMap<String, String> parseVariantCode(final String vc)
  {
    final HashMap<String, String> result = new HashMap<>();
    final int length = vc.length();
    // For "A=1;B;C=3", the segment "B" is skipped because the next '=' lies past its ';', giving
    // {A=1, C=3}. Parsing stops when no '=' remains, a value keeps any later '=' characters, and a
    // repeated key keeps its last value.
    for (int pos = 0; pos < length;)
    {
      final int semicolonIndex = vc.indexOf(';', pos);
      final int index = semicolonIndex == -1 ? length : semicolonIndex;
      final int equalsIndex = vc.indexOf('=', pos);
      if (equalsIndex == -1)
        break;
      if (equalsIndex < index)
        result.put(vc.substring(pos, equalsIndex), vc.substring(equalsIndex + 1, index));
      pos = index + 1;
    }
    return result;
  }

  // syntax rules for expr:
  //   expr    -> orExpr.
  //   orExpr  -> andExpr { OR andExpr }.
  //   andExpr -> unary { AND unary }.
  //   unary   -> NOT unary | '(' orExpr ')' | fmt:xxx | mod:xxx.
  private static boolean evalExpr(final ConfigDependentMediaInfo cmm, final String expr)
    throws ParseException
  {
    final ParsePosition pp = new ParsePosition(0);
    // A blank expression is true.
    if (skipSpace(expr, pp) == -1)
      return true;

    final boolean ret = evalORExpr(cmm, expr, pp);
    final int p = skipSpace(expr, pp);
    // Any text left after a complete expression is an error.
    if (p != -1)
      throw new ParseException("end of expression expected", p);
    return ret;
  }

  private static boolean evalORExpr(final ConfigDependentMediaInfo cmm, final String expr,
                                    final ParsePosition pp)
    throws ParseException
  {
    boolean result = false;
    do
    {
      // Every operand is evaluated, even after the result is known, because parsing it is what
      // moves the position on.
      result |= evalANDExpr(cmm, expr, pp);
    } while (skipSpace(expr, pp) != -1 && tokenMatches(expr, pp, "OR"));
    return result;
  }

  private static boolean evalANDExpr(final ConfigDependentMediaInfo cmm, final String expr,
                                     final ParsePosition pp)
    throws ParseException
  {
    boolean result = true;
    do
    {
      result &= evalUnaryExpr(cmm, expr, pp);
    } while (skipSpace(expr, pp) != -1 && tokenMatches(expr, pp, "AND"));
    return result;
  }

  private static boolean evalUnaryExpr(final ConfigDependentMediaInfo cmm, final String expr,
                                       final ParsePosition pp)
    throws ParseException
  {
    int p = skipSpace(expr, pp);
    if (p == -1)
      throw new ParseException("unary expression expected", expr.length());

    if (expr.charAt(p) == '(')
    {
      // Parentheses start a new OR level.
      pp.setIndex(p + 1);
      final boolean ret = evalORExpr(cmm, expr, pp);
      p = skipSpace(expr, pp);
      if (p == -1 || expr.charAt(p) != ')')
        throw new ParseException("')' expected", expr.length());
      pp.setIndex(p + 1);
      return ret;
    }
    else if (tokenMatches(expr, pp, "NOT"))
    {
      // NOT applies to one unary term, so "NOT fmt:a AND mod:b" negates only fmt:a.
      return !evalUnaryExpr(cmm, expr, pp);
    }

    final List<String> optList;
    // "fmt:" tests the entry's single format; "mod:" tests its sorted modifier list.
    if (expr.regionMatches(p, "fmt:", 0, 4))
    {
      optList = Collections.singletonList(cmm.getFormat());
      p += 4;  // move after "fmt:"
    }
    else if (expr.regionMatches(p, "mod:", 0, 4))
    {
      optList = cmm.getModifiers();
      p += 4;  // move after "mod:"
    }
    else
    {
      throw new ParseException("either 'fmt:' or 'mod:' expected", p);
    }

    final int argStart = p;
    // The argument is the run of ASCII letters, digits and underscores after the prefix.
    for (int arrLen = expr.length(); p < arrLen; ++p)
    {
      char st = expr.charAt(p);
      if (!CType.isAsciiAlNum(st) && !(st == '_'))
        break;
    }
    if (argStart == p)
      throw new ParseException("format or modifier expected", p);
    pp.setIndex(p);

    for (final String opt : optList)
    {
      final int optLength = opt.length();
      // Requires an exact match of the whole argument. "mod:left" matches a modifier "left" but
      // not "leftside".
      if (optLength == p - argStart && expr.regionMatches(argStart, opt, 0, optLength))
        return true;
    }

    return false;
  }

  private static int skipSpace(final String str, final ParsePosition pp)
  {
    int p = pp.getIndex();
    final int length = str.length();
    while (p < length && CType.isAsciiSpace(str.charAt(p)))
      ++p;
    pp.setIndex(p);
    // Leaves the position on the first non-space character and returns -1 at the end of the
    // string.
    return p < length ? p : -1;
  }

  private static boolean tokenMatches(final String str, final ParsePosition pp, final String token)
  {
    final int start = pp.getIndex();
    final int length = token.length();
    if (str.regionMatches(start, token, 0, length) == false)
      return false;

    final int p;
    // A following letter or digit rejects the match, so "ORx" is not the keyword OR.
    if ((p = start + length) < str.length() && CType.isAsciiAlNum(str.charAt(p)))
      return false;

    pp.setIndex(p);
    return true;
  }
  
  // copies the 10 low bits of 'param' (capped) into 'weight', starting at 'mask' downwards
  private static int insertWeight(int weight, int mask, final int param)
  {
    // Values above 1023 are capped, so 2000 sets all ten bits.
    final int MAX_WEIGHT = (1 << 10) - 1;
    int p = param > MAX_WEIGHT ? MAX_WEIGHT : param;
    for (int maskBit = 1 << 9; maskBit != 0; maskBit >>= 1)
    {
      if ((p & maskBit) != 0)
        weight |= mask;
      mask >>= 1;
    }
    
    return weight;
  }

  /**
   * Orders by descending weight, then ascending position; used as the TreeMap key in both fetch
   * methods.
   */
  private static final class Weight implements Comparable<Weight>
  {
    private final int m_weight;
    private final int m_pos;

    Weight(final int weight, final int pos)
    {
      m_weight = weight;
      m_pos = pos;
    }

    @Override
    public int compareTo(final Weight w)
    {
      // Weights and positions are never negative here, so the subtractions cannot overflow.
      int result = w.m_weight - m_weight;
      if (result == 0)
        result = m_pos - w.m_pos;
      return result;
    }

    int getWeight()
    {
      return m_weight;
    }
  }

  // objects of this class are used for duplicate elimination:
  private static final class CfgDepMediaKey
  {
    private final String m_mediaType;
    private final String m_format;
    private final List<String> m_modifiers;

    CfgDepMediaKey(final String mediaType, final String format, final List<String> modifiers)
    {
      m_mediaType = mediaType;
      m_format = format;
      m_modifiers = modifiers;
    }

    @Override
    public boolean equals(final Object other)
    {
      if (!(other instanceof CfgDepMediaKey))
        return false;
      final CfgDepMediaKey cmk = (CfgDepMediaKey) other;
      // Modifiers are compared as ordered lists, which is why they are sorted before the key is
      // built.
      return m_mediaType.equals(cmk.m_mediaType) && m_format.equals(cmk.m_format)
          && m_modifiers.equals(cmk.m_modifiers);
    }

    @Override
    public int hashCode()
    {
      // Combines the same three fields that equals compares, keeping hashing consistent with
      // equality.
      int hval = 7;
      hval = 53 * hval + m_mediaType.hashCode();
      hval = 53 * hval + m_format.hashCode();
      hval = 53 * hval + m_modifiers.hashCode();
      return hval;
    }
  }
}
