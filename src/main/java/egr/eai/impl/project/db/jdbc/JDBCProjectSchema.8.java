package egr.eai.impl.project.db.jdbc;

import egr.eai.exceptions.ArgumentException;
import egr.eai.impl.project.Keyword;
import egr.eai.impl.project.db.IndexStatData;
import egr.eai.impl.project.db.PRDBDataException;
import egr.eai.impl.project.db.PRDBUnspecifiedException;
import egr.eai.impl.project.db.ProjectData;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.ProjectSettingsData;
import egr.eai.impl.project.db.SettingsData;
import egr.eai.impl.project.db.VersionData;
import egr.eai.project.ProjectState;
import egr.eai.project.addr.AddressId;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.CommAddress;
import egr.eai.project.addr.ContactType;
import egr.eai.project.store.ListProjectsOptions;
import egr.eai.project.store.ProjectAttribute;
import egr.eai.project.store.ProjectSortSpec;
import egr.epr.LanguageTag;
import egr.epr.MurmurHash2A_64;
import egr.generic.CType;
import egr.generic.Immutable;
import egr.generic.LanguageMap;
import egr.generic.LongSet;
import egr.generic.Strings;
import egr.generic.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

final class JDBCProjectSchema extends Schema implements ProjectSchema {
  private static final Map<ProjectAttribute, String> s_attrColumnMap = buildAttributeColumnMap();

  /**
   * Replaces all texts of the group: old rows are deleted first, so an empty map leaves the group
   * with no texts. tableName is spliced into the statement text rather than bound as a parameter.
   */
  private void updateProjectGroupTexts(final String tableName, final short groupDbid, final LanguageMap<String> displayNames) throws SQLException {
    String stmt = "DELETE FROM project_store." + tableName + " WHERE pgrp_dbid = ?;";
    try (PreparedStatement s = m_conn.prepareStatement(stmt)) {
      s.setShort(1, groupDbid);
      s.executeUpdate();
    }

    if (displayNames.entrySet().isEmpty()) {
      return;
    }

    stmt = "INSERT INTO project_store." + tableName + " (pgrp_dbid, lang, display_name) VALUES (?, ?, ?);";
    try (PreparedStatement s = m_conn.prepareStatement(stmt)) {
      int batchSize = 0;
      for (Map.Entry<LanguageTag, String> e : displayNames.entrySet()) {
        int idx = 1;
        s.setShort(idx++, groupDbid);
        s.setString(idx++, e.getKey().toString());
        s.setString(idx++, e.getValue());
        s.addBatch();
        ++batchSize;
      }

      executeInsertBatch(s, batchSize);
    }
  }

  /**
   * An empty role set issues no statement. Roles come from a Set, so one call never inserts the
   * same role twice.
   */
  private void insertUserRoles(final int userDbid, final Set<String> roles) throws SQLException {
    if (roles.isEmpty()) {
      return;
    }

    final String stmt = "INSERT INTO project_store.user_role (user_dbid, user_role) VALUES (?, ?);";
    try (PreparedStatement s = m_conn.prepareStatement(stmt)) {
      int count = 0;
      for (String role : roles) {
        s.setInt(1, userDbid);
        s.setString(2, role);
        s.addBatch();
        ++count;
      }
      executeInsertBatch(s, count);
    }
  }

  // ---- NESTED TYPES ----

  // file-local
  // provides the means of parsing an array element and returning a strongly typed representation
  private interface ElementParser<T> {
    /**
     * Consumes exactly one element and leaves the iterator on the first character after it.
     */
    T parse(CharacterIterator iter) throws ParseException;
  }

  // file-local
  private abstract static class IndexStatBuilder<T extends Comparable<T>> {
    final IndexStats.Key key;
    long totalEntries;
    final LongSet distinctEntries;
    T min;
    T max;

    protected IndexStatBuilder(final IndexStats.Key key) {
      this.key = key;
      distinctEntries = new LongSet();
    }

    abstract void addValue(Object value);

    /**
     * min and max stay unset when no value was added. Otherwise they are stored as text.
     */
    final IndexStatData toData(final Instant tstamp) {
      IndexStatData d = new IndexStatData();
      d.attr_type = key.getAttribute();
      d.addr_type = key.getAddressType();
      d.contact_type = key.getContactType();
      d.ignore_case = key.getIgnoreCase();
      d.tstamp = tstamp;
      d.total_entries = totalEntries;
      d.distinct_entries = distinctEntries.size();
      if (min != null) {
        d.min_value = min.toString();
      }
      if (max != null) {
        d.max_value = max.toString();
      }
      return d;
    }

    protected abstract long getHash(T value);

    /**
     * Updates the count, the distinct hash set and the running min/max for one value. The first
     * value sets both min and max. Later values are compared against max first, since a value
     * above max cannot also be below min. Distinct entries are counted by 64-bit hash, so two
     * values with equal hashes count as one.
     */
    protected final void addValueImpl(final T value) {
      ++totalEntries;
      distinctEntries.add(getHash(value));
      if (max == null) {
        min = max = value;
      } else if (max.compareTo(value) < 0) {
        max = value;
      } else if (min.compareTo(value) > 0) {
        min = value;
      }
    }
  }

  // file-local
  private static final class NumIndexStatBuilder extends IndexStatBuilder<Long> {
    NumIndexStatBuilder(final IndexStats.Key key) {
      super(key);
    }

    @Override
    void addValue(final Object value) {
      super.addValueImpl((Long)value);
    }

    @Override
    protected long getHash(final Long value) {
      // The hash of a number is the number itself, so the distinct count for numeric keys is
      // exact.
      return value;
    }
  }

  // file-local
  private static final class TxtIndexStatBuilder extends IndexStatBuilder<String> {
    private final MurmurHash2A_64 m_hash;

    TxtIndexStatBuilder(final IndexStats.Key key) {
      super(key);
      m_hash = new MurmurHash2A_64();
    }

    @Override
    void addValue(final Object value) {
      super.addValueImpl((String)value);
    }

    @Override
    protected long getHash(final String value) {
      // One hasher is reused for every value. Without the reset, each hash would also depend on
      // all the values hashed before it.
      m_hash.reset();
      m_hash.updateUTF16(value);
      return m_hash.getValue();
    }
  }

  // ---- FILE-LOCAL STATIC FUNCTIONS ----

  private StmtBuilder newStmtBuilder() {
    return new StmtBuilder(m_projDb);
  }

  /**
   * Requires exactly one generated key, and it must be non-NULL. No row, a NULL value or a second
   * row raises PRDBUnspecifiedException.
   */
  private static <T> T getGeneratedKey(final Class<T> type, final Statement stmt) throws SQLException, PRDBUnspecifiedException {
    final ResultSet rs = stmt.getGeneratedKeys();
    if (!rs.next()) {
      throw new PRDBUnspecifiedException("no generated key");
    }
    final T genKey = rs.getObject(1, type);
    if (genKey == null) {
      throw new PRDBUnspecifiedException("generated key is NULL");
    } else if (rs.next()) {
      throw new PRDBUnspecifiedException("too many generated keys");
    }
    return genKey;
  }

  private static AddressId addressIdFromString(final String s) throws IllegalArgumentException {
    return s != null? AddressId.fromString(s) : null;
  }

  private static List<String> parseKeywords(final ResultSet rs, final int colIdx) throws SQLException, IllegalArgumentException {
    return parseArray(rs, colIdx, Keyword::parse, "keyword");
  }

  private static List<CommAddress> parseCommunicationAddresses(final ResultSet rs, final int colIdx) throws SQLException, IllegalArgumentException {
    return parseArray(rs, colIdx, CommAddress::parse, "communication address");
  }

  /**
   * Transforms the specified list into a textual format suitable for storing it in a single
   * string column in the DB.
   * @param list the list to format
   * @param formatter a method which formats an element of the list
   * @return the formatted list text or {@code null} if the specified list has no elements
   */
  private static <T> String formatArray(final List<T> list, final Function<T, String> formatter) {
    // An empty list is stored as NULL, and parseArray turns NULL back into an empty list. The
    // formatter's output must be text the matching ElementParser can read back.
    if (list.isEmpty()) {
      return null;
    }
    final StringBuilder b = new StringBuilder();
    for (T element : list) {
      // always use ", " as separator
      if (b.length() != 0) {
        b.append(", ");
      }
      b.append(formatter.apply(element));
    }
    return b.toString();
  }

  /**
   * Parses an array for which each element is to be represented by a strongly typed
   * representation.
   * <p>
   * The array elements must be delimited by ", " (comma followed by space). If the column value
   * is {@code null}, an empty, immutable list is returned.
   * @param rs the ResultSet from which to parse the array
   * @param colIdx the 1-based column index in {@code rs}
   * @param parser used to parse an individual array element
   * @param typename the type name of the array element (only used for exception message)
   * @return the parsed list
   * @throws SQLException in case of SQL errors
   * @throws IllegalArgumentException in case of parse errors
   */
  private static <T> List<T> parseArray(final ResultSet rs, final int colIdx, final ElementParser<T> parser, final String typename) throws SQLException, IllegalArgumentException {
    // Reads the "e1, e2, e3" format produced by formatArray. After each element the parser must
    // leave the iterator either at DONE, which ends the list, or on ", ", which starts another
    // element. Example: "a, b" yields two elements. "a,b" and a trailing ", " both fail, the first
    // at the missing space and the second when the parser is handed DONE.
    final String text = rs.getString(colIdx);
    if (text == null) {
      return  Immutable.emptyList();
    }

    final List<T> list = new ArrayList<>();
    try {
      final CharacterIterator iter = new StringCharacterIterator(text);
      while (true) {
        list.add(parser.parse(iter));

        char ch = iter.current();
        if (ch == CharacterIterator.DONE) {
          break;
        } else if (ch != ',' || iter.next() != ' ') {
          throw Util.gNewParseException(iter, "', ' expected");
        }
        // Skips the space, so the next parse starts on the first character of the element.
        iter.next();
      }
    } catch (ParseException ex) {
      throw new IllegalArgumentException(String.format(Locale.ROOT, "invalid %s array: %s", typename, ex.getMessage()));
    }
    return list;
  }

  private static String emptyToNull(final String s) {
    return s.isEmpty()? null : s;
  }

  private static String getOptionalString(final ResultSet rs, final int colIdx) throws SQLException {
    return Strings.gEnsureNonNull(rs.getString(colIdx));
  }

  /**
   * An empty set adds no restriction. One type gives "= ?". Several give an IN list; for three
   * types that is " AND xs.addr_type IN (?, ?, ?)". Arguments are added in placeholder order. The
   * clause refers to alias xs, which only exists after appendAddressContactJoins.
   */
  private static void appendAddrTypeSelection(final StmtBuilder b, final Set<AddressType> addrTypes) {
    final Iterator<AddressType> iter = addrTypes.iterator();
    if (iter.hasNext()) {
      b.append(" AND xs.addr_type");
      b.addArg(iter.next());
      if (!iter.hasNext()) {
        b.append(" = ?");
      } else {
        b.append(" IN (?");
        do {
          b.append(", ?");
          b.addArg(iter.next());
        } while (iter.hasNext());
        b.append(")");
      }
    }
  }

  private static void appendAddressContactJoins(final StmtBuilder b, final FilterBuilder fb) throws ArgumentException {
    final ListProjectsOptions options = fb.getOptions();
    appendAddressContactJoins(b, getReferencedAttributes(fb), options.getAddressType(), options.getContactType());
  }

  /**
   * The contact joins go through alias a, so a contact reference also needs the address join and
   * its address type. Each argument is added right after its placeholder is appended, so the call
   * must happen at the point where these joins belong in the statement. LEFT JOIN keeps projects
   * that have no matching address or contact.
   */
  private static void appendAddressContactJoins(final StmtBuilder b, final Set<ProjectAttribute> refAttrs, final AddressType aty, final ContactType cty) throws ArgumentException {
    boolean addrRef = false;
    boolean ctyRef = false;
    for (ProjectAttribute a : refAttrs) {
      if (a.isAddressAttribute()) {
        addrRef = true;
      } else if (a.isContactAttribute()) {
        ctyRef = true;
      }
    }
    // When no address or contact attribute is referenced, no join is added and no types are
    // required.
    if ((addrRef|ctyRef) == false) {
      return;
    } else if (aty == null) {
      throw new ArgumentException("options", "address or contact reference requires specification of address type");
    }
    b.append("  LEFT JOIN project_store.addr_set    AS xs\n"
      + "         ON (v.addr_set_id = xs.id AND xs.addr_type = ?)\n"
      + "  LEFT JOIN project_store.address     AS a\n"
      + "         ON (xs.addr_id = a.id)\n");
    b.addArg(aty);
    if (ctyRef) {
      if (cty == null) {
        throw new ArgumentException("options", "contact reference requires specification of address and contact types");
      }
      b.append("  LEFT JOIN project_store.contact_set AS cs\n"
        + "         ON (a.contact_set_id = cs.id AND cs.contact_type = ?)\n"
        + "  LEFT JOIN project_store.contact     AS c\n"
        + "         ON (cs.contact_id = c.id)\n");
      b.addArg(cty);
    }
  }

  /**
   * Returns the union of attributes used by the filter and by the sort specs, or an empty set if
   * there are neither. The filter's set is copied so that adding sort attributes never changes it.
   */
  private static Set<ProjectAttribute> getReferencedAttributes(final FilterBuilder fb) {
    Set<ProjectAttribute> attrs = null;
    FilterBuilder.FilterNode filter = fb.getFilter();
    if (filter != null) {
      attrs = filter.getReferencedAttributes();
    }
    List<ProjectSortSpec> orderBy = fb.getOptions().getOrderBy();
    if (orderBy.isEmpty() == false) {
      // EnumSet.copyOf rejects an empty collection that is not an EnumSet
      if (attrs == null || attrs.isEmpty()) {
        attrs = EnumSet.noneOf(ProjectAttribute.class);
      } else {
        attrs = EnumSet.copyOf(attrs);
      }
      for (ProjectSortSpec spec : orderBy) {
        attrs.add(spec.getAttribute());
      }
    }
    if (attrs == null) {
      attrs = Collections.emptySet();
    }
    return attrs;
  }

  private static void appendFilter(final StmtBuilder b, final FilterBuilder fb) throws ArgumentException {
    final FilterBuilder.FilterNode filter = fb.getFilter();
    if (filter != null) {
      b.append("    AND ");
      filter.append(b, 2);
      b.append("\n");
    }
  }

  /**
   * The suffix always comes last and so acts as the final sort key. Example: ProjectName, ignoring
   * case, ascending, undefined last, with suffix "p.dbid", gives "ORDER BY LOWER(s.proj_name)
   * NULLS LAST, p.dbid". With no specs only the suffix follows ORDER BY. LOWER is applied only to
   * String-typed attributes.
   */
  private static void appendOrderBy(final StmtBuilder b, final List<ProjectSortSpec> orderBySeq, final String suffix) {
    b.append("  ORDER BY ");
    boolean first = true;
    for (ProjectSortSpec ob : orderBySeq) {
      if (first) {
        first = false;
      } else {
        b.append(", ");
      }
      String colName = s_attrColumnMap.get(ob.getAttribute());
      if (ob.getIgnoreCase() && ob.getAttribute().getType() == String.class) {
        b.append("LOWER(").append(colName).append(")");
      } else {
        b.append(colName);
      }
      if (ob.isDescending()) {
        b.append(" DESC");
      }
      b.append(" NULLS ").append(ob.getUndefinedFirst()? "FIRST" : "LAST");
    }
    if (!first) {
      b.append(", ");
    }
    b.append(suffix);
  }

  /**
   * LIMIT must come before OFFSET in the SQL, and each argument is added right after its
   * placeholder.
   */
  private static void appendLimit(final StmtBuilder b, final ListProjectsOptions options) {
    if (options.hasLimit()) {
      b.append(" LIMIT ?");
      b.addArg(options.getLimit());
    }
    if (options.hasOffset()) {
      b.append(" OFFSET ?");
      b.addArg(options.getOffset());
    }
  }

  /**
   * Columns are read strictly by position: 1-11 are project, 12-20 are version, 21-34 are
   * settings, and 35 is the trailing plst dbid. Any change to the SELECT list must keep this
   * order. Nullable integer columns use getObject so that SQL NULL stays null instead of becoming
   * 0.
   */
  private static ProjectSettingsData decodeProjectSettingsData(final ResultSet rs) throws SQLException, PRDBDataException {
    // -- project table columns --
    int colIdx = 0;
    ProjectData pd = new ProjectData();
    try {
      pd.dbid = rs.getInt(++colIdx);
      pd.ddom_id = rs.getShort(++colIdx);
      pd.proj_group = rs.getString(++colIdx);
      pd.proj_id = rs.getObject(++colIdx, UUID.class);
      // ctime is stored as epoch milliseconds.
      pd.ctime = Instant.ofEpochMilli(rs.getLong(++colIdx));
      pd.curr_version = rs.getInt(++colIdx);
      pd.created_by = rs.getString(++colIdx);
      pd.lock_id = rs.getObject(++colIdx, UUID.class);
      pd.lock_user = rs.getString(++colIdx);
      pd.lock_time = rs.getObject(++colIdx, OffsetDateTime.class);
      pd.lock_valid = rs.getBoolean(++colIdx);
    } catch (DateTimeException ex) {
      throw new PRDBDataException("invalid project data: " + ex.getMessage());
    }

    VersionData vd = new VersionData();
    try {
      vd.proj_dbid = pd.dbid;
      vd.version = rs.getInt(++colIdx);
      vd.proj_state = ProjectState.fromDBValue(rs.getShort(++colIdx));
      vd.mtime = Instant.ofEpochMilli(rs.getLong(++colIdx));
      vd.settings_id = rs.getInt(++colIdx);
      vd.addr_set_id = rs.getObject(++colIdx, Integer.class);
      vd.obk_file_id = rs.getLong(++colIdx);
      vd.plst_dbid = rs.getObject(++colIdx, Integer.class);
      vd.modified_by = rs.getString(++colIdx);
      vd.auto_delete = rs.getBoolean(++colIdx);
    } catch (IllegalArgumentException | DateTimeException ex) {
      throw new PRDBDataException("invalid version data: " + ex.getMessage());
    }

    SettingsData sd = new SettingsData();
    try {
      sd.id = rs.getInt(++colIdx);
      sd.proj_dbid = pd.dbid;
      sd.proj_name = getOptionalString(rs, ++colIdx);
      sd.proj_number = getOptionalString(rs, ++colIdx);
      sd.description = getOptionalString(rs, ++colIdx);
      sd.ext_ref_number = getOptionalString(rs, ++colIdx);
      sd.ext_ref_text = getOptionalString(rs, ++colIdx);
      sd.cust_number = getOptionalString(rs, ++colIdx);
      sd.ext_cust_id = getOptionalString(rs, ++colIdx);
      sd.cust_remarks = getOptionalString(rs, ++colIdx);
      sd.company = getOptionalString(rs, ++colIdx);
      sd.gen_agrmt_no = getOptionalString(rs, ++colIdx);
      sd.keywords = parseKeywords(rs, ++colIdx);
      sd.proj_date = rs.getObject(++colIdx, LocalDate.class);
      sd.valid_to = rs.getObject(++colIdx, LocalDate.class);
    } catch (IllegalArgumentException ex) {
      throw new PRDBDataException("invalid settings: %s", ex.getMessage());
    }

    ++colIdx;
    Integer plstDbid = rs.getObject(colIdx, Integer.class);

    return new ProjectSettingsData(pd, vd, sd, plstDbid);
  }

  /**
   * Every ProjectAttribute needs a column here, because appendOrderBy would otherwise append a
   * null name. The assertion checks only the count, and only when assertions are enabled. The
   * aliases p, v, s, a and c must match those used in the statements; a and c come from
   * appendAddressContactJoins.
   */
  private static Map<ProjectAttribute, String> buildAttributeColumnMap() {
    final EnumMap<ProjectAttribute, String> map = new EnumMap<>(ProjectAttribute.class);

    // project and version
    map.put(ProjectAttribute.CreateTime, "p.ctime");
    map.put(ProjectAttribute.CreatedBy, "p.created_by");
    map.put(ProjectAttribute.LastModifiedTime, "v.mtime");
    map.put(ProjectAttribute.LastModifiedBy, "v.modified_by");
    map.put(ProjectAttribute.ProjectState, "v.proj_state");
    // settings
    map.put(ProjectAttribute.ProjectName, "s.proj_name");
    map.put(ProjectAttribute.ProjectNumber, "s.proj_number");
    map.put(ProjectAttribute.Description, "s.description");
    map.put(ProjectAttribute.ExternalReferenceNumber, "s.ext_ref_number");
    map.put(ProjectAttribute.ExternalReferenceText, "s.ext_ref_text");
    map.put(ProjectAttribute.CustomerNumber, "s.cust_number");
    map.put(ProjectAttribute.ExternalCustomerId, "s.ext_cust_id");
    map.put(ProjectAttribute.CustomerRelatedRemarks, "s.cust_remarks");
    map.put(ProjectAttribute.Company, "s.company");
    map.put(ProjectAttribute.GeneralAgreementNumber, "s.gen_agrmt_no");
    map.put(ProjectAttribute.Keywords, "s.keywords");
    map.put(ProjectAttribute.ProjectDate, "s.proj_date");
    map.put(ProjectAttribute.ValidToDate, "s.valid_to");
    // address
    map.put(ProjectAttribute.AddressNumber, "a.addr_number");
    map.put(ProjectAttribute.AddressId, "a.addr_id");
    map.put(ProjectAttribute.Title, "a.title");
    map.put(ProjectAttribute.Name1, "a.name1");
    map.put(ProjectAttribute.Name2, "a.name2");
    map.put(ProjectAttribute.Name3, "a.name3");
    map.put(ProjectAttribute.Name4, "a.name4");
    map.put(ProjectAttribute.Street, "a.street");
    map.put(ProjectAttribute.Street2, "a.street2");
    map.put(ProjectAttribute.CountryCode, "a.country_code");
    map.put(ProjectAttribute.PostalCode, "a.postal_code");
    map.put(ProjectAttribute.Location, "a.location");
    map.put(ProjectAttribute.District, "a.district");
    map.put(ProjectAttribute.RegionCode, "a.region_code");
    map.put(ProjectAttribute.PoBox, "a.po_box");
    map.put(ProjectAttribute.TaxCode, "a.tax_code");
    map.put(ProjectAttribute.TaxCodeEU, "a.tax_code_eu");
    map.put(ProjectAttribute.TaxCodeUSA, "a.tax_code_usa");
    // contact
    map.put(ProjectAttribute.ContactNumber, "c.contact_number");
    map.put(ProjectAttribute.ContactTitle, "c.contact_title");
    map.put(ProjectAttribute.ContactFirstName, "c.first_name");
    map.put(ProjectAttribute.ContactLastName, "c.last_name");

    assert map.size() == ProjectAttribute.getValues().size();

    return Collections.unmodifiableMap(map);
  }

  /**
   * "%%" is a literal percent sign, and digits after '%' are an optional width. The result is true
   * only if some conversion is 'y'. Examples: "%4y-%05n" gives true, while "100%%y" gives false
   * because that 'y' follows a literal percent.
   */
  private static boolean numberSchemeRequiresYear(final String scheme) {
    CharacterIterator iter = new StringCharacterIterator(scheme);
    for (char ch = iter.current(); ch != CharacterIterator.DONE; ch = iter.next()) {
      if (ch == '%') {
        ch = iter.next();
        if (ch != '%') {
          while (CType.isAsciiDigit(ch)) { // optional width
            ch = iter.next();
          }
          if (ch == 'y') {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * A stored code with no matching attribute raises PRDBDataException instead of
   * IllegalArgumentException.
   */
  private static ProjectAttribute getProjectAttribute(final ResultSet rs, final int colIdx) throws SQLException, PRDBDataException {
    final short attr = rs.getShort(colIdx);
    try {
      return ProjectAttribute.fromDBValue(attr);
    } catch (IllegalArgumentException ex) {
      throw new PRDBDataException("invalid project attribute: %s", ex.getMessage());
    }
  }

  /**
   * getObject is used so that a NULL column maps to null rather than to 0. Unknown codes raise
   * PRDBDataException.
   */
  private static AddressType getAddressTypeOrNull(final ResultSet rs, final int colIdx) throws SQLException, PRDBDataException {
    AddressType aty = null;
    final Short v = rs.getObject(colIdx, Short.class);
    try {
      if (v != null) {
        aty = AddressType.fromDBValue(v);
      }
    } catch (IllegalArgumentException ex) {
      throw new PRDBDataException("invalid address type: %s", ex.getMessage());
    }
    return aty;
  }

  private static ContactType getContactTypeOrNull(final ResultSet rs, final int colIdx) throws SQLException, PRDBDataException {
    ContactType cty = null;
    final Short v = rs.getObject(colIdx, Short.class);
    try {
      if (v != null) {
        cty = ContactType.fromDBValue(v);
      }
    } catch (IllegalArgumentException ex) {
      throw new PRDBDataException("invalid contact type: %s", ex.getMessage());
    }
    return cty;
  }

  /**
   * NULL maps to null. Malformed or unknown zone IDs raise PRDBDataException.
   */
  private static ZoneId getZoneIdOrNull(final ResultSet rs, final int colIdx) throws SQLException, PRDBDataException {
    ZoneId tz;
    final String zoneId = rs.getString(colIdx);
    try {
      tz = zoneId != null? ZoneId.of(zoneId) : null;
    } catch (DateTimeException ex) {
      throw new PRDBDataException("invalid or unknown time zone ID: %s", ex.getMessage());
    }
    return tz;
  }
}
