/*
 * Answers case-insensitive lookups of language, script and region subtags from four maps keyed by
 * a packed integer built by getSubtagKey. The shared instance starts with all maps null and loads
 * each one on first use from a semicolon-separated class-path resource, guarded by double-checked
 * locking. main instead parses a registry text file of "name: body" fields, "%%" separators and
 * indented continuation lines, checks cross references between records, and writes one map back
 * out in the same semicolon layout the loaders read. Private use subtags are never stored; lookups
 * answer them with a new record. CharacterSource gives the parser a one-character lookahead with
 * mark and rewind.
 */
package egr.epr.iana;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Contains all information that was found as subtag records in the IANA
 * Language Subtag Repository. This includes languages, scripts, and regions.
 * 
 * For efficiency, the various objects are created only when the information is
 * actually needed.
 */
public class LanguageSubtagRegistry {

  // The currently defined number of language subtags without Private Use
  private final static int INITIAL_CAPACITY_LANGUAGES2 = 190;
  /**
   * Each capacity is passed to a LinkedHashMap constructor in its loader, and that loader asserts
   * the finished map holds no more entries than the capacity.
   */
  private final static int INITIAL_CAPACITY_LANGUAGES3 = 8077;

  // The currently defined number of script subtags without Private Use
  private final static int INITIAL_CAPACITY_SCRIPTS = 224;
  // The currently defined number of region subtags without Private Use
  private final static int INITIAL_CAPACITY_REGIONS = 301;

  /**
   * Keys come from getSubtagKey, and values keep the order of the source. On the shared instance
   * each map stays null until its getXMap method is first called. volatile lets the double-checked
   * locking there publish a fully built map. loadRegistry fills all four eagerly instead.
   */
  private volatile LinkedHashMap<Integer, LanguageRecord> m_alpha2Languages;
  private volatile LinkedHashMap<Integer, LanguageRecord> m_alpha3Languages;
  private volatile LinkedHashMap<Integer, ScriptRecord> m_scripts;
  private volatile LinkedHashMap<Integer, RegionRecord> m_regions;

  /**
   * Created with the no-argument constructor, so every map of this instance comes from the
   * class-path resources on demand.
   */
  private static final LanguageSubtagRegistry s_instance =
      new LanguageSubtagRegistry();

  /**
   * True when assertions are disabled for this class; readFieldBody throws its AssertionError only
   * when this is false.
   */
  private final static boolean assertionsOff;

  static {
    assertionsOff = !LanguageSubtagRegistry.class.desiredAssertionStatus();
  }

  private LanguageSubtagRegistry() {
  }

  /**
   * Only main calls this constructor. It parses and validates the file at once, so this instance
   * never reads the resources.
   */
  private LanguageSubtagRegistry(Path registryPath) {
    loadRegistry(registryPath);
  }

  public static LanguageSubtagRegistry getInstance() {
    return s_instance;
  }

  /**
   * getSubtagKey folds ASCII upper case, so "EN" and "en" find the same record. A three-character
   * subtag goes to the alpha-3 map and any other length to the alpha-2 map. The result is null for
   * key 0 (empty, longer than four characters, or non-ASCII) and for unknown subtags. A null
   * subtag throws NullPointerException.
   */
  public LanguageRecord getLanguage(String subtag) {
    LanguageRecord record = null;
    int key = getSubtagKey(subtag);
    if (key != 0) {
      Map<Integer, LanguageRecord> languages = getLanguageMap(subtag.length() == 3);
      record = languages.get(key);
      // record is not null, or private use subtag?
      if (record == null && isPrivateUseLanguageSubtag(subtag)) {
        // The private use record is built per call and never stored, so "QAB" yields a new record
        // with subtag "qab" each time.
        record = new LanguageRecord(subtag);
      }
    }
    return record;
  }

  /**
   * Same pattern as getLanguage with a single map: "latn", "LATN" and "Latn" share one key. A
   * private use subtag between Qaaa and Qabx yields a new ScriptRecord in title case.
   */
  public ScriptRecord getScript(String subtag) {
    ScriptRecord record = null;
    int key = getSubtagKey(subtag);
    if (key != 0) {
      record = getScriptMap().get(key);
      if (record == null && isPrivateUseScriptSubtag(subtag)) {
        record = new ScriptRecord(subtag);
      }
    }
    return record;
  }

  /**
   * Same pattern again: private use regions (AA, QM to QZ, XA to XZ, ZZ) yield a new upper-case
   * RegionRecord. Three-digit area codes are found by their digits.
   */
  public RegionRecord getRegion(String subtag) {
    RegionRecord record = null;
    int key = getSubtagKey(subtag);
    if (key != 0) {
      record = getRegionMap().get(key);
      if (record == null && isPrivateUseRegionSubtag(subtag)) {
        record = new RegionRecord(subtag);
      }
    }
    return record;
  }

  /**
   * Read-only views over the map values in source order. The first call triggers the lazy load of
   * that map. Private use subtags never appear here because addTo and the loaders store none.
   */
  public Collection<LanguageRecord> getLanguages(boolean fromAlpha3) {
    return Collections.unmodifiableCollection(getLanguageMap(fromAlpha3).values());
  }

  public Collection<ScriptRecord> getScripts() {
    return Collections.unmodifiableCollection(getScriptMap().values());
  }

  public Collection<RegionRecord> getRegions() {
    return Collections.unmodifiableCollection(getRegionMap().values());
  }

  private Map<Integer, LanguageRecord> getLanguageMap(boolean fromAlpha3) {
    return fromAlpha3 ? getAlpha3LanguageMap() : getAlpha2LanguageMap();
  }

  /**
   * The unsynchronized read of the volatile field is the fast path. The second read under the lock
   * keeps two racing threads from both loading. All four getters lock on this, so loading one map
   * briefly blocks the loading of the others.
   */
  private Map<Integer, LanguageRecord> getAlpha2LanguageMap() {
    LinkedHashMap<Integer, LanguageRecord> languages = m_alpha2Languages;
    if (languages == null) {
      synchronized (this) {
        languages = m_alpha2Languages;
        if (languages == null) {
          languages = loadAlpha2Languages();
          m_alpha2Languages = languages;
        }
      }
    }
    return languages;
  }

  private Map<Integer, LanguageRecord> getAlpha3LanguageMap() {
    LinkedHashMap<Integer, LanguageRecord> languages = m_alpha3Languages;
    if (languages == null) {
      synchronized (this) {
        languages = m_alpha3Languages;
        if (languages == null) {
          languages = loadAlpha3Languages();
          m_alpha3Languages = languages;
        }
      }
    }
    return languages;
  }

  private Map<Integer, ScriptRecord> getScriptMap() {
    LinkedHashMap<Integer, ScriptRecord> scripts = m_scripts;
    if (scripts == null) {
      synchronized (this) {
        scripts = m_scripts;
        if (scripts == null) {
          scripts = loadScripts();
          m_scripts = scripts;
        }
      }
    }
    return scripts;
  }

  private Map<Integer, RegionRecord> getRegionMap() {
    LinkedHashMap<Integer, RegionRecord> regions = m_regions;
    if (regions == null) {
      synchronized (this) {
        regions = m_regions;
        if (regions == null) {
          regions = loadRegions();
          m_regions = regions;
        }
      }
    }
    return regions;
  }

  /*
   * Loading
   */

  private void loadRegistry(Path registryPath) {
    // The maps are replaced before parsing because each Record.addTo puts into these fields
    // directly.
    m_alpha2Languages = new LinkedHashMap<>();
    m_alpha3Languages = new LinkedHashMap<>();
    m_scripts = new LinkedHashMap<>();
    m_regions = new LinkedHashMap<>();

    // Every IOException ends up as an AssertionError. That covers failing to open the file and
    // syntax errors built by newIOException with their line number.
    try (InputStream in = Files.newInputStream(registryPath)) {
      InputStreamReader inReader = new InputStreamReader(in, StandardCharsets.UTF_8);
      LineNumberReader reader = new LineNumberReader(inReader);
      CharacterSource source = new CharacterSource(reader);

      // The first record has no leading separator; every later one needs "%%" and a line break
      // before it. readRecord stops at the first line not starting with a letter or digit, which
      // is where "%%" sits. At end of input peek returns -1 and the loop ends.
      addRecord(readRecord(source));

      while (source.peek() != -1) {
        // %% <line-break> { <field> } %% <line-break>
        skipRecordSeparator(source);
        skipLineBreak(source);
        addRecord(readRecord(source));
      }
      // Runs only after every record is stored, so a Preferred-Value may refer to a subtag that
      // appears later in the file.
      validate();
    } catch (IOException ex) {
      throw new AssertionError(ex);
    }
  }

  /**
   * readRecord returns null for the File-Date header and for the record types it skips, and those
   * add nothing.
   */
  private void addRecord(Record record) {
    if (record != null) {
      record.addTo(this);
    }
  }

  /**
   * Checks cross references only, throwing AssertionError that names the offending record. Scripts
   * and regions may only prefer a subtag of their own kind, hence the empty second lookup set.
   */
  private void validate() {
    validateLanguages(m_alpha2Languages);
    validateLanguages(m_alpha3Languages);

    checkPreferredValue(m_scripts.values(),
        m_scripts.keySet(),
        Collections.<Integer>emptySet());

    checkPreferredValue(m_regions.values(),
        m_regions.keySet(),
        Collections.<Integer>emptySet());
  }

  /**
   * A non-empty Suppress-Script must be a stored script; keys ignore case, so "latn" would match
   * "Latn". A language may prefer a subtag of either length, so both language key sets are
   * searched for each of the two maps.
   */
  private void validateLanguages(Map<Integer, LanguageRecord> languages) {
    for (LanguageRecord language: languages.values()) {
      String script = language.getSuppressScript();
      if (!script.isEmpty()) {
        // must be a valid script
        int key = getSubtagKey(script);
        if (key == 0 || m_scripts.get(key) == null) {
          throw new AssertionError(String.format(Locale.ROOT,
              "language '%s' suppresses unknown script '%s'",
              language.getSubtag(),
              script));
        }
      }
    }
    // check if Preferred-Value is valid
    checkPreferredValue(languages.values(),
        m_alpha2Languages.keySet(),
        m_alpha3Languages.keySet());
  }

  /**
   * A preferred value whose key is 0, because it is too long or non-ASCII, is always rejected. So
   * is one found in neither set.
   */
  private void checkPreferredValue(// collections of subtags
                                   Collection<? extends SubtagRecord> subtags,
                                   // lookup sets
          Set<Integer> lookup1, Set<Integer> lookup2) {
    for (SubtagRecord record: subtags) {
      String preferred = record.getPreferredValue();
      if (!preferred.isEmpty()) {
        int key = getSubtagKey(preferred);
        if (key == 0 || !(lookup1.contains(key) || lookup2.contains(key))) {
          throw new AssertionError(String.format(Locale.ROOT,
              "%s '%s' has unknown preferred value '%s'",
              record.getType(),
              record.getSubtag(),
              preferred));
        }
      }
    }
  }

  /*
   * Reading
   */

  private static InputStream openResource(String resource) {
    // The name is relative, so it resolves against this class's package on the class path.
    return LanguageSubtagRegistry.class.getResourceAsStream(resource);
  }

  /**
   * The first field decides the record: Type picks the class to build, and an unknown type or any
   * other first field name throws IOException with the line number. For the skipped types record
   * stays null, but the final loop still reads their fields to move past them.
   */
  private static Record readRecord(CharacterSource source) throws IOException {
    // <key> ':' <value> <line-break>
    Field field = readField(source);
    Record record = null;
    switch (field.name) {
    case "Type":
      switch (field.body) {
      case "language":
        record = new LanguageRecord();
        break;
      case "script":
        record = new ScriptRecord();
        break;
      case "region":
        record = new RegionRecord();
        break;
      case "extlang":
        // we can skip this
        break;
      case "variant":
        // skip this
        break;
      case "grandfathered":
        // skip this
        break;
      case "redundant":
        // skip this
        break;
      default:
        throw newIOException(source, "unknown record type '%s'", field.body);
      }
      break;
    // Returns right after this one field, so any further field of this record would make the
    // caller's separator check fail.
    case "File-Date":
      // skip this record
      return null;
    default:
      throw newIOException(source, "unexpected record name '%s'", field.name);
    }

    // Reads until readFieldName finds no name, that is at "%%" or end of input. Field names a
    // record does not handle are dropped by Record.set.
    while ((field = readField(source)) != null) {
      if (record != null) {
        record.set(source, field.name, field.body);
      }
    }
    return record;
  }

  /**
   * Returns null only when the line does not begin with a field name. Otherwise the name, a ':'
   * with optional spaces around it, the body and a closing line break must all follow, or
   * IOException is thrown.
   */
  private static Field readField(CharacterSource source)
      throws IOException {
    // <key> ':' <value> <line-break>

    String name = readFieldName(source);
    if (name == null) {
      return null;
    }
    skipFieldSeparator(source);
    String body = readFieldBody(source);
    skipLineBreak(source);

    return new Field(name, body);
  }

  /**
   * reset discards what the previous field left in the builder. lastMatch is false only while the
   * last consumed character was '-'. So "Suppress-Script" passes, "Foo-" before ':' throws, and
   * "-Foo" is not a name at all.
   */
  private static String readFieldName(CharacterSource source) throws IOException {
    // [Aa-Zz0-9]+( '-' [Aa-Zz0-9]+)*
    // i.e. first char must be [Aa-Zz0-9], following chars may be "-"

    source.reset();
    if (!isAlNum(source.peek())) {
      return null;
    }
    source.consume();
    boolean lastMatch = true;
    for (;;) {
      int next = source.peek();
      if (isAlNum(next)) {
        lastMatch = true;
      } else if (next == '-') {
        lastMatch = false;
      } else {
        break;
      }
      source.consume();
    }
    if (!lastMatch) {
      throw newIOException(source, "'-' must not be last character in field name");
    }
    return source.consumed();
  }

  private static String readFieldBody(CharacterSource source) throws IOException {
    /*
     * The body of a record entry consists of one or more sequences of
     * non-whitespace characters. Spaces between them in the same line are
     * kept. A line-break followed by at least one space and further text
     * continues the body; otherwise the look-ahead is rewound using
     * CharacterSource#mark and the body ends before the line-break.
     */

    source.reset();
    // Trace of "a b\n  c\nX": "a" is consumed, one space gives n = 1 and "b" follows, giving "a
    // b". The line break is skipped and o = 2 leading spaces give n = 0 + 2 - 1 = 1, so the body
    // becomes "a b c". At the next line break o = 0, so rewind restores the mark and readField
    // consumes that line break. One leading space adds nothing: "a\n b" yields "ab".
    if (consumeCharSequence(source)) {
      for (;;) {
        // The mark is set before the spaces. If no continuation follows, rewind puts the spaces
        // and the line break back unread. CharacterSource.mark allows 100 characters of read-ahead
        // for this.
        source.mark();
        int n = skipOptionalSpace(source);
        if (source.peek() == '\n') {
          source.skip();
          int o = skipOptionalSpace(source);
          // peek <= 32 also ends the body when an indented line holds only spaces or runs into end
          // of input.
          if (o == 0 || source.peek() <= 32) {
            // no continuation line: end of the field body
            source.rewind();
            return source.consumed();
          }
          // The line break is dropped and one leading space is absorbed. The n trailing spaces
          // plus o - 1 leading spaces then join the two lines.
          n += o - 1;
        }
        source.appendSpace(n);
        boolean consumed = consumeCharSequence(source);
        // At this point the next character is neither a space nor a line break. A tab, another
        // control character or end of input therefore consumes nothing, and that is reported only
        // when assertions are enabled.
        if (!consumed && !assertionsOff) {
          throw new AssertionError();
        }
      }
    }
    // Reached only for an empty body, such as a line ending right after ':', and returns the empty
    // string.
    return source.consumed();
  }

  /**
   * A run is any characters above code 32, so spaces, control characters and end of input (-1) end
   * it. Returns false without consuming when the current character already ends the run.
   */
  private static boolean consumeCharSequence(CharacterSource source) throws IOException {
    if (source.peek() <= 32) {
      return false;
    }
    do {
      source.consume();
    } while (source.peek() > 32);
    return true;
  }

  /**
   * Counts only the space character; tabs are left in place.
   */
  private static int skipOptionalSpace(CharacterSource source) throws IOException {
    int n = 0;
    while (source.peek() == 32) {
      source.skip();
      ++n;
    }
    return n;
  }

  /**
   * Both characters are required. A single '%' or anything else throws with the current line
   * number.
   */
  private static void skipRecordSeparator(CharacterSource source) throws IOException {
    if (source.peek() == '%') {
      source.skip();
      if (source.peek() == '%') {
        source.skip();
        return;
      }
    }
    throw newIOException(source, "record separator ('%%') expected");
  }

  private static void skipLineBreak(CharacterSource source) throws IOException {
    if (source.peek() == '\n') {
      source.skip();
    } else {
      throw newIOException(source, "line-break expected");
    }
  }

  private static void skipFieldSeparator(CharacterSource source)
      throws IOException {
    // <spaces> ':' <spaces>
    skipOptionalSpace(source);
    if (source.peek() == ':') {
      source.skip();
    } else {
      throw newIOException(source, "':' expected");
    }
    skipOptionalSpace(source);
  }

  private static IOException newIOException(CharacterSource source, String msg,
      Object... args) {
    return newIOException(source.getReader(), msg, args);
  }

  /**
   * The message goes through String.format only when arguments are given. So a literal "%%"
   * without arguments, as in skipRecordSeparator, is kept exactly as written. The line number is
   * the reader's count at the moment the error is built.
   */
  private static IOException newIOException(LineNumberReader reader, String msg,
      Object... args) {

    if (args != null && args.length != 0) {
      msg = String.format(Locale.ROOT, msg, args);
    }
    if (reader != null) {
      msg = String.format(Locale.ROOT, "line %d: %s", reader.getLineNumber(), msg);
    }
    return new IOException(msg);
  }

  /**
   * Each resource line is split on ';' and handed to the iterator constructor. It reads the
   * preferred value, the subtag and the suppress-script in that order, the same order dumpFields
   * writes. A repeated key replaces the earlier record but keeps its original position. A read
   * error becomes AssertionError.
   */
  private static LinkedHashMap<Integer, LanguageRecord> loadAlpha2Languages() {
    try (InputStream in = openResource("languages2.csv")) {
      InputStreamReader inReader = new InputStreamReader(in, StandardCharsets.US_ASCII);
      LineNumberReader reader = new LineNumberReader(inReader);
      LinkedHashMap<Integer, LanguageRecord> languages = new LinkedHashMap<>(
          INITIAL_CAPACITY_LANGUAGES2);
      String line;
      ArrayList<String> values = new ArrayList<>();
      while ((line = reader.readLine()) != null) {
        splitLine(line, values);
        LanguageRecord record = new LanguageRecord(values.iterator());
        languages.put(getSubtagKey(record.getSubtag()), record);
      }
      // Checked only when assertions are enabled; with them off, a larger resource still loads and
      // the map grows past its initial capacity.
      assert(assertionsOff || languages.size() <= INITIAL_CAPACITY_LANGUAGES2)
        : "number of alpha2 languages exceeds initial capacity";
      return languages;
    } catch (IOException ex) {
      throw new AssertionError(ex);
    }
  }

  private static LinkedHashMap<Integer, LanguageRecord> loadAlpha3Languages() {
    try (InputStream in = openResource("languages3.csv")) {
      InputStreamReader inReader = new InputStreamReader(in, StandardCharsets.US_ASCII);
      LineNumberReader reader = new LineNumberReader(inReader);
      LinkedHashMap<Integer, LanguageRecord> languages = new LinkedHashMap<>(
          INITIAL_CAPACITY_LANGUAGES3);
      String line;
      ArrayList<String> values = new ArrayList<>();
      while ((line = reader.readLine()) != null) {
        splitLine(line, values);
        LanguageRecord record = new LanguageRecord(values.iterator());
        languages.put(getSubtagKey(record.getSubtag()), record);
      }
      assert(assertionsOff || languages.size() <= INITIAL_CAPACITY_LANGUAGES3)
        : "number of alpha3 languages exceeds initial capacity";
      return languages;
    } catch (IOException ex) {
      throw new AssertionError(ex);
    }
  }

  /**
   * Script lines carry only the preferred value and the subtag, read in that order by the
   * SubtagRecord constructor.
   */
  private static LinkedHashMap<Integer, ScriptRecord> loadScripts() {
    try (InputStream in = openResource("scripts.csv")) {
      InputStreamReader inReader = new InputStreamReader(in, StandardCharsets.US_ASCII);
      LineNumberReader reader = new LineNumberReader(inReader);
      LinkedHashMap<Integer, ScriptRecord> scripts = new LinkedHashMap<>(
          INITIAL_CAPACITY_SCRIPTS);
      String line;
      ArrayList<String> values = new ArrayList<>();
      while ((line = reader.readLine()) != null) {
        splitLine(line, values);
        ScriptRecord record = new ScriptRecord(values.iterator());
        scripts.put(getSubtagKey(record.getSubtag()), record);
      }
      assert(assertionsOff || scripts.size() <= INITIAL_CAPACITY_SCRIPTS)
        : "number of scripts exceeds initial capacity";
      return scripts;
    } catch (IOException ex) {
      throw new AssertionError(ex);
    }
  }

  /**
   * Same layout as scripts: a preferred value, then the subtag.
   */
  private static LinkedHashMap<Integer, RegionRecord> loadRegions() {
    try (InputStream in = openResource("regions.csv")) {
      InputStreamReader inReader = new InputStreamReader(in, StandardCharsets.US_ASCII);
      LineNumberReader reader = new LineNumberReader(inReader);
      LinkedHashMap<Integer, RegionRecord> regions = new LinkedHashMap<>(
          INITIAL_CAPACITY_REGIONS);
      String line;
      ArrayList<String> values = new ArrayList<>();
      while ((line = reader.readLine()) != null) {
        splitLine(line, values);
        RegionRecord record = new RegionRecord(values.iterator());
        regions.put(getSubtagKey(record.getSubtag()), record);
      }
      assert(assertionsOff || regions.size() <= INITIAL_CAPACITY_REGIONS)
        : "number of regions exceeds initial capacity";
      return regions;
    } catch (IOException ex) {
      throw new AssertionError(ex);
    }
  }

  /*
   * Utilities
   */

  private static void splitLine(String line, ArrayList<String> substrings) {
    // Every ';' ends a value and the rest of the line forms the last one, so n semicolons always
    // give n + 1 values, empty ones included. ";en;" gives "", "en", "". Letting begin reach len
    // adds the trailing empty value, and an empty line gives one empty value.
    substrings.clear();
    int step;
    int len = line.length();
    int begin, end;
    for (begin = 0; begin <= len; begin = step + 1) {
      end = line.indexOf(';', begin);
      if (end == -1) {
        step = end = len;
      } else {
        step = end;
      }
      substrings.add(line.substring(begin, end));
    }
  }

  /**
   * Packs up to four characters into one int, eight bits each, folding A to Z to lower case. "en"
   * and "EN" both give 0x656E, and "Latn" gives 0x6C61746E. ch gathers the bits of every
   * character, and the mask tests bits 7 to 15, so any character above 127 gives 0. An empty or
   * longer-than-four subtag also gives 0, which callers treat as not storable.
   */
  private static int getSubtagKey(String subtag) {
    int n = subtag.length();
    if (n == 0 || n > 4) {
      return 0;
    }
    int ch = 0;
    int result = 0;
    for (int i = 0; i < n; ++i) {
      int next = subtag.charAt(i);
      ch |= next;
      if (next >= 'A' && next <= 'Z') {
        next = next + ('a' - 'A');
      }
      result = (result << 8) | next;
    }
    return (ch & 0b1111111110000000) == 0 ? result : 0;
  }

  /**
   * Tests for qaa to qtz in any case. "QTZ" matches; "qua" does not because 'u' is past 't'. Only
   * the length and these letter ranges are checked.
   */
  private static boolean isPrivateUseLanguageSubtag(String subtag) {
    if (subtag.length() == 3
        && toLower(subtag.charAt(0)) == 'q') {
      char c = toLower(subtag.charAt(1));
      if (c >= 'a' && c <= 't') {
        c = toLower(subtag.charAt(2));
        if (c >= 'a' && c <= 'z') {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Tests for Qaaa to Qabx in any case. "qabx" matches; "Qaby" does not because a third letter 'b'
   * limits the fourth to 'x'.
   */
  private static boolean isPrivateUseScriptSubtag(String subtag) {
    if (subtag.length() == 4
        && toUpper(subtag.charAt(0)) == 'Q') {
      char c0 = toLower(subtag.charAt(1));
      char c1 = toLower(subtag.charAt(2));
      char c2 = toLower(subtag.charAt(3));
      if (c0 == 'a') {
        if (c1 == 'a') {
          if (c2 >= 'a' && c2 <= 'z') {
            return true;
          }
        } else if (c1 == 'b') {
          if (c2 >= 'a' && c2 <= 'x') {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Tests for AA, QM to QZ, XA to XZ and ZZ in any case. "qm" and "xq" match; "QL" and "AZ" do
   * not.
   */
  private static boolean isPrivateUseRegionSubtag(String subtag) {
    if (subtag.length() == 2) {
      char c0 = subtag.charAt(0);
      char c1 = subtag.charAt(1);
      switch (toUpper(c0)) {
      case 'Q':
        c1 = toUpper(c1);
        return c1 >= 'M' && c1 <= 'Z';
      case 'X':
        return isAlpha(c1);
      case 'A':
      case 'Z':
        return toUpper(c1) == toUpper(c0);
      default:
        break;
      }
    }
    return false;
  }

  private static boolean isUpper(int c) {
    return c >= 'A' && c <= 'Z';
  }

  private static boolean isLower(int c) {
    return c >= 'a' && c <= 'z';
  }

  private static boolean isAlpha(int c) {
    return isUpper(c) || isLower(c);
  }

  private static boolean isDigit(int c) {
    return c >= '0' && c <= '9';
  }

  private static boolean isAlNum(int c) {
    return isAlpha(c) || isDigit(c);
  }

  /**
   * Only ASCII letters change; every other char comes back unchanged.
   */
  private static char toUpper(char c) {
    if (c >= 'a' && c <= 'z') {
      c += 'A' - 'a';
    }
    return c;
  }

  private static char toLower(char c) {
    if (c >= 'A' && c <= 'Z') {
      c += 'a' - 'A';
    }
    return c;
  }

  /*
   * Dump functions
   */

  private static boolean isAsciiUpper(char ch) {
    return ch >= 'A' && ch <= 'Z';
  }

  /**
   * args[0] is the registry file and args[1] is the action. One of the four map names writes that
   * map to standard output. "validate" stops after the parse and validation the constructor
   * already did. Any other argument count or action throws AssertionError. Output is US-ASCII and
   * is flushed, not closed.
   */
  public static void main(String[] args) {
    if (args.length != 2) {
      throw new AssertionError("one argument expected");
    }
    OutputStreamWriter out = new OutputStreamWriter(System.out, StandardCharsets.US_ASCII);
    BufferedWriter writer = new BufferedWriter(out);
    try {
      LanguageSubtagRegistry registry = new LanguageSubtagRegistry(Paths.get(args[0]));
      switch (args[1]) {
      case "languages2":
        registry.dumpAlpha2Languages(writer);
        break;
      case "languages3":
        registry.dumpAlpha3Languages(writer);
        break;
      case "scripts":
        registry.dumpScripts(writer);
        break;
      case "regions":
        registry.dumpRegions(writer);
        break;
      case "validate":
        // nothing to do here
        break;
      default:
        throw new AssertionError("invalid argument: " + args[1]);
      }
      writer.flush();
    } catch (IOException ex) {
      throw new AssertionError(ex);
    }
  }

  /**
   * These read the fields directly, without lazy loading, so they need maps filled by
   * loadRegistry, as main provides.
   */
  private void dumpAlpha2Languages(BufferedWriter writer) throws IOException {
    dump(writer, m_alpha2Languages.values().iterator());
  }

  private void dumpAlpha3Languages(BufferedWriter writer) throws IOException {
    dump(writer, m_alpha3Languages.values().iterator());
  }

  private void dumpScripts(BufferedWriter writer) throws IOException {
    dump(writer, m_scripts.values().iterator());
  }

  private void dumpRegions(BufferedWriter writer) throws IOException {
    dump(writer, m_regions.values().iterator());
  }

  /**
   * Each record writes one line in the semicolon layout that the loaders read back.
   */
  private void dump(BufferedWriter writer,
      Iterator<? extends SubtagRecord> records) throws IOException {
    while (records.hasNext()) {
      records.next().dump(writer);
    }
  }

  /**
   * Record içeriğindeki alanları içerir.
   */
  private static class Field {
    /**
     * Holds one "name: body" line of a record, with continuation lines already joined into body.
     */
    final String name;
    final String body;

    Field(String name, String body) {
      this.name = name;
      this.body = body;
    }
  }

  /**
   * Language Subtag Registry içerisindeki bir kaydı gösteren sınıf.
   */
  public abstract static class Record {
    /**
     * Empty when there is no Preferred-Value; getCanonicalSubtag and checkPreferredValue treat the
     * empty string as absent.
     */
    private String m_preferredValue;

    Record() {
      m_preferredValue = "";
    }

    /**
     * Consumes the first value of a resource line. Subclass constructors read the following values
     * after this call, so the constructor chain fixes the column order.
     */
    Record(Iterator<String> fields) {
      m_preferredValue = fields.next();
    }

    public String toString() {
      return "Type=" + getType();
    }

    abstract String getType();

    /**
     * Only Preferred-Value is kept at this level and every other name is ignored. Subclasses test
     * their own names first and pass the rest up.
     */
    void set(@SuppressWarnings("unused") CharacterSource source,
             String name,
             String body) throws IOException {
      if (name.equals("Preferred-Value")) {
        m_preferredValue = body;
      }
    }

    /**
     * Puts this record into the registry map for its kind. The implementations skip private use
     * subtags and any subtag with key 0, such as range entries.
     */
    abstract void addTo(LanguageSubtagRegistry registry);

    public final String getPreferredValue() {
      return m_preferredValue;
    }

    /**
     * Overrides append more fields after ';', giving "preferred;subtag" or
     * "preferred;subtag;suppress-script".
     */
    protected void dumpFields(BufferedWriter writer) throws IOException {
      writer.append(m_preferredValue);
    }
  }

  /**
   * Dil, Yazı Tipi ve Bölge belirten Subtag'ları tutan kaydı
   * belirtir.
   */
  public abstract static class SubtagRecord extends Record {
    private String m_subtag;
    /**
     * Set only by the private use constructor; records parsed from the file or loaded from
     * resources have it false.
     */
    private boolean m_privateUse;

    SubtagRecord() {
      m_subtag = "";
    }

    /**
     * The argument is expected in canonical case already; each subclass passes it through its own
     * canonicalize.
     */
    SubtagRecord(String privateUse) {
      m_subtag = privateUse;
      m_privateUse = true;
    }

    SubtagRecord(Iterator<String> fields) {
      super(fields);
      m_subtag = fields.next();
    }

    public String toString() {
      return super.toString() + "; Subtag=" + m_subtag;
    }

    /**
     * A Subtag that fails the subclass rules stops the parse with an IOException carrying its line
     * number.
     */
    void set(CharacterSource source, String name, String body) throws IOException {
      if (name.equals("Subtag")) {
        if (!isValidSubtag(body)) {
          throw newIOException(source,
              "'%s' is not a valid subtag of type '%s'",
              body,
              getType());
        }
        m_subtag = body;
      } else {
        super.set(source, name, body);
      }
    }

    public final String getSubtag() {
      return m_subtag;
    }

    public final boolean isPrivateUse() {
      return m_privateUse;
    }

    /**
     * Returns the Preferred-Value when one is set, otherwise this record's own subtag.
     */
    public final String getCanonicalSubtag() {
      String value = getPreferredValue();
      return !value.isEmpty() ? value : m_subtag;
    }

    /**
     * Writes one line per record, ended by BufferedWriter.newLine.
     */
    final void dump(BufferedWriter writer) throws IOException {
      dumpFields(writer);
      writer.newLine();
    }

    protected void dumpFields(BufferedWriter writer) throws IOException {
      super.dumpFields(writer);
      writer.append(';').append(m_subtag);
    }

    protected abstract boolean isValidSubtag(String subtag);
  }

  /**
   * Dili temsil eden bir kaydı temsil eden sınıf.
   */
  public final static class LanguageRecord extends SubtagRecord {
    /**
     * Empty when the language has no Suppress-Script; validateLanguages checks any non-empty value
     * against the script map.
     */
    private String m_suppressScript;

    LanguageRecord() {
      m_suppressScript = "";
    }

    /**
     * Stores the lower-case form, so "QAB" becomes "qab".
     */
    LanguageRecord(String privateUse) {
      super(canonicalize(privateUse));
      m_suppressScript = "";
    }

    /**
     * Reads the third column, after the preferred value and the subtag.
     */
    LanguageRecord(Iterator<String> fields) {
      super(fields);
      m_suppressScript = fields.next();
    }

    public String toString() {
      String result = super.toString();
      if (!m_suppressScript.isEmpty()) {
        result += "; Suppress-Script=" + m_suppressScript;
      }
      return result;
    }

    String getType() {
      return "language";
    }

    void set(CharacterSource source, String name, String body) throws IOException {
      if (name.equals("Suppress-Script")) {
        m_suppressScript = body;
      } else {
        super.set(source, name, body);
      }
    }

    /**
     * The length picks the map. The range entry "qaa..qtz" and a record that never received a
     * Subtag field both have key 0 and are skipped.
     */
    void addTo(LanguageSubtagRegistry registry) {
      String subtag = getSubtag();
      int key = getSubtagKey(subtag);
      if (key != 0 && !isPrivateUseLanguageSubtag(subtag)) {
        switch (subtag.length()) {
        case 2:
          registry.m_alpha2Languages.put(key, this);
          break;
        case 3:
          registry.m_alpha3Languages.put(key, this);
          break;
        default:
          throw new AssertionError(subtag.length());
        }
      }
    }

    /**
     * Bu dil için Suppress-Script alanında belirtilen yazı türünü
     * döndürür. Eğer bir yazı türü belirtilmemişse boş dize döndürür.
     * 
     * @return Suppress-Script alanındaki yazı türü.
     */
    public String getSuppressScript() {
      return m_suppressScript;
    }

    protected void dumpFields(BufferedWriter writer) throws IOException {
      super.dumpFields(writer);
      writer.append(';').append(m_suppressScript);
    }

    /**
     * Accepts two or three lower-case ASCII letters, or exactly the range literal. "EN" and "eng1"
     * fail.
     */
    protected boolean isValidSubtag(String subtag) {
      if (subtag.equals("qaa..qtz")) {
        return true;
      }
      int n;
      if ((n = subtag.length()) < 2 || n > 3) {
        return false;
      }
      for (int i = 0; i < n; ++i) {
        if (!isLower(subtag.charAt(i))) {
          return false;
        }
      }
      return true;
    }

    /**
     * Returns the argument itself when it is already lower case, otherwise a new lower-case
     * string.
     */
    private static String canonicalize(String subtag) {
      assert isPrivateUseLanguageSubtag(subtag);
      char c0 = subtag.charAt(0);
      char c1 = subtag.charAt(1);
      char c2 = subtag.charAt(2);
      if (isLower(c0) && isLower(c1) && isLower(c2)) {
        return subtag;
      }
      return new String(new char[] { toLower(c0), toLower(c1), toLower(c2) });
    }
  }

  /**
   * Yazı türünü destekleyen bir kaydı temsil eden sınıf.
   */
  public final static class ScriptRecord extends SubtagRecord {
    String getType() {
      return "script";
    }

    ScriptRecord() {
    }

    ScriptRecord(String privateUse) {
      super(canonicalize(privateUse));
    }

    ScriptRecord(Iterator<String> fields) {
      super(fields);
    }

    void addTo(LanguageSubtagRegistry registry) {
      String subtag = getSubtag();
      int key = getSubtagKey(subtag);
      if (key != 0 && !isPrivateUseScriptSubtag(subtag)) {
        registry.m_scripts.put(key, this);
      }
    }

    /**
     * Requires title case, so "Latn" passes while "latn" and "LATN" fail; the range literal is
     * accepted as written.
     */
    protected boolean isValidSubtag(String subtag) {
      if (subtag.equals("Qaaa..Qabx")) {
        return true;
      }
      if (subtag.length() != 4) {
        return false;
      }
      for (int i = 0; i < 4; ++i) {
        char ch = subtag.charAt(i);
        if (i == 0 ? !isUpper(ch) : !isLower(ch)) {
          return false;
        }
      }
      return true;
    }

    /**
     * Forces title case, so "qABX" becomes "Qabx".
     */
    private static String canonicalize(String subtag) {
      assert isPrivateUseScriptSubtag(subtag);
      char c0 = subtag.charAt(0);
      char c1 = subtag.charAt(1);
      char c2 = subtag.charAt(2);
      char c3 = subtag.charAt(3);
      if (isUpper(c0) && isLower(c1) && isLower(c2) && isLower(c3)) {
        return subtag;
      }
      return new String(new char[] {
        toUpper(c0), toLower(c1), toLower(c2), toLower(c3)
      });
    }
  }

  /**
   * Bölgeyi destekleyen bir kaydı temsil eden sınıf.
   */
  public final static class RegionRecord extends SubtagRecord {
    RegionRecord() {
    }

    RegionRecord(String privateUse) {
      super(canonicalize(privateUse));
    }

    RegionRecord(Iterator<String> fields) {
      super(fields);
    }

    /**
     * True only for two upper-case ASCII letters on a record that is not private use. Three-digit
     * area codes give false, and so do private use records even though they are stored in upper
     * case.
     */
    public boolean isISOCountryCode() {
      if (isPrivateUse()) {
        return false;
      }
      String code = getSubtag();
      return code.length() == 2
          && isAsciiUpper(code.charAt(0))
          && isAsciiUpper(code.charAt(1));
    }

    String getType() {
      return "region";
    }

    void addTo(LanguageSubtagRegistry registry) {
      String subtag = getSubtag();
      int key = getSubtagKey(subtag);
      if (key != 0 && !isPrivateUseRegionSubtag(subtag)) {
        registry.m_regions.put(key, this);
      }
    }

    /**
     * Accepts two upper-case letters, three digits, or one of the two range literals. "us" and
     * "4a2" fail.
     */
    protected boolean isValidSubtag(String subtag) {
      if (subtag.equals("QM..QZ") || subtag.equals("XA..XZ")) {
        return true;
      }
      switch (subtag.length()) {
      case 2:
        for (int i = 0; i < 2; ++i) {
          if (!isUpper(subtag.charAt(i))) {
            return false;
          }
        }
        break;
      case 3:
        for (int i = 0; i < 3; ++i) {
          if (!isDigit(subtag.charAt(i))) {
            return false;
          }
        }
        break;
      default:
        return false;
      }
      return true;
    }

    /**
     * Forces upper case, so "xq" becomes "XQ".
     */
    private static String canonicalize(String subtag) {
      assert isPrivateUseRegionSubtag(subtag);
      char c0 = subtag.charAt(0);
      char c1 = subtag.charAt(1);
      if (isUpper(c0) && isUpper(c1)) {
        return subtag;
      }
      return new String(new char[] { toUpper(c0), toUpper(c1) });
    }
  }

  /**
   * Record sınıfının ayrıştırma işlemi için geçici olarak ihtiyaç duyduğu
   * alanları içerir.
   */
  private static final class CharacterSource {
    /**
     * m_nextChar is the one-character lookahead and is -1 at end of input. m_builder collects the
     * consumed characters of the current token. m_mark is non-null only between mark and rewind.
     */
    private final LineNumberReader m_reader;
    private int m_nextChar;
    private final StringBuilder m_builder;
    private Mark m_mark;

    /**
     * Reads the first character immediately so that peek is valid before any other call.
     */
    CharacterSource(LineNumberReader reader) throws IOException {
      m_reader = reader;
      m_builder = new StringBuilder();
      readNextChar();
    }

    LineNumberReader getReader() {
      return m_reader;
    }

    int peek() {
      return m_nextChar;
    }

    /**
     * Moves past the current character without storing it, unlike consume.
     */
    void skip() throws IOException {
      readNextChar();
    }

    void consume() throws IOException {
      m_builder.appendCodePoint(m_nextChar);
      readNextChar();
    }

    void reset() {
      m_builder.setLength(0);
      m_mark = null;
    }

    String consumed() {
      return m_builder.toString();
    }

    void appendSpace(int num) {
      while (num-- > 0) {
        m_builder.append(' ');
      }
    }

    /**
     * The reader may be read up to 100 characters past this point before rewind; beyond that limit
     * its reset fails with IOException. Mark keeps the lookahead character and the builder length,
     * which the reader's own mark does not cover.
     */
    void mark() throws IOException {
      m_reader.mark(100);
      m_mark = new Mark(this);
    }

    /**
     * Restores the reader position, the lookahead character and the builder length, dropping
     * anything appended since. The mark is cleared, so each mark allows one rewind.
     */
    void rewind() throws IOException {
      if (m_mark != null) {
        m_reader.reset();
        m_nextChar = m_mark.nextChar;
        m_builder.setLength(m_mark.builderLength);
        m_mark = null;
      } else {
        throw newIOException(this, "not marked");
      }
    }

    /**
     * A CR must be followed by LF, and the pair is delivered as a single '\n', so callers test
     * only for '\n'. A CR followed by anything else throws IOException.
     */
    private void readNextChar() throws IOException {
      int c = m_reader.read();
      if (c == 13) {
        c = m_reader.read();
        if (c != 10) {
          throw newIOException(this, "LF expected after CR");
        }
      }
      m_nextChar = c;
    }

    /**
     * Snapshot of the lookahead character and builder length taken at mark time.
     */
    private static final class Mark {
      int nextChar;
      int builderLength;

      Mark(CharacterSource source) {
        nextChar = source.m_nextChar;
        builderLength = source.m_builder.length();
      }
    }
  }
}
