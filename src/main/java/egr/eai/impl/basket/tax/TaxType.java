/*
 * Represents one tax type: its id, rate unit, rounding position, translated abbreviation and name,
 * its own list of tax categories, and date-bounded category tables imported from the tax database.
 * Configuration code builds it through the package-private add and configure methods. createCopy
 * yields a copy whose categories are duplicated, while mutable translation maps stay shared until
 * either side writes, tracked by the shared flags. Category lookup tries the own list first and
 * then the imported table whose date range covers the requested date.
 */
package egr.eai.impl.basket.tax;

import egr.eai.basket.tax.ITaxCategory;
import egr.eai.basket.tax.ITaxType;
import egr.eai.basket.tax.OrderLevel;
import egr.eai.basket.tax.TaxRateUnit;
import egr.eai.basket.tax.UnknownTaxCategoryException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.TranslationMap;
import egr.eai.util.xml.XML;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.Strings;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import javax.xml.stream.XMLStreamReader;

final class TaxType implements ITaxType {
  private final XMLTaxConfiguration m_taxCfg;
  private final String m_id;
  private final TaxRateUnit m_unit;
  private OrderLevel m_rndPos;
  private TranslationMap m_abbreviation;
  /**
   * True while another TaxType copy references the same mutable abbreviation map, so
   * addAbbreviation must clone it before writing.
   */
  private boolean m_abbrShared;
  private TranslationMap m_name;
  private boolean m_nameShared;
  private ImmutableList<TaxCategory> m_taxCategories;
  /**
   * Ranges in this list never overlap, because addImportedTaxCategories rejects overlaps and the
   * copy constructor takes the list over unchanged.
   */
  private ImmutableList<ImportedCategories> m_importedCategories;
  /**
   * Both endpoints are inclusive: a range covers its first and last day, and coversDate returns
   * true for either.
   */
  record ImportedCategories(LocalDate from, LocalDate to, TaxDatabase.CategoriesTable table) {
    boolean coversDate(LocalDate date) {
      return !date.isBefore(from) && !date.isAfter(to);
    }
  }
  TaxType(XMLTaxConfiguration taxCfg,
      String id,
      TaxRateUnit unit,
      OrderLevel rndPos)
  {
    assert taxCfg != null;
    assert !Strings.gIsNullOrEmpty(id);
    assert unit != null;
    assert rndPos != null;
    m_taxCfg = taxCfg;
    m_id = id;
    m_unit = unit;
    m_rndPos = rndPos;
    m_abbreviation = TranslationMap.EMPTY;
    m_abbrShared = false;
    m_name = TranslationMap.EMPTY;
    m_nameShared = false;
    m_taxCategories = Immutable.emptyList();
    m_importedCategories = Immutable.emptyList();
  }
  /**
   * A mutable translation map is shared by marking both this copy and the source as shared, so
   * whichever of them writes first clones the map. An immutable map needs no flag.
   */
  private TaxType(TaxType type) {
    // used for updated copy construction
    m_taxCfg = type.m_taxCfg;
    m_id = type.m_id;
    m_unit = type.m_unit;
    m_rndPos = type.m_rndPos;
    m_abbreviation = type.m_abbreviation;
    if (m_abbreviation.isMutable()) {
      type.m_abbrShared = true;
      m_abbrShared = true;
    }
    m_name = type.m_name;
    if (m_name.isMutable()) {
      type.m_nameShared = true;
      m_nameShared = true;
    }

    // Copy tax category objects (do not share objects with base object).
    int size = type.m_taxCategories.size();
    // The categories are copied one by one so that configuring a category on the copy leaves the
    // source type unchanged.
    TaxCategory[] taxCategories = type.m_taxCategories.toArray(new TaxCategory[size]);
    for (int idx = 0; idx < size; idx++) {
      taxCategories[idx] = taxCategories[idx].createCopy();
    }
    m_taxCategories = Immutable.wrap(taxCategories);
    // The imported tables list is immutable, so both types can share it.
    m_importedCategories = type.m_importedCategories;
  }
  @Override
  public String getId() {
    return m_id;
  }
  @Override
  public TaxRateUnit getRateUnit() {
    return m_unit;
  }
  @Override
  public OrderLevel getRoundingPosition() {
    return m_rndPos;
  }
  @Override
  public String getAbbreviation(LanguageList languages) {
    return m_abbreviation.lookup(languages, "");
  }
  @Override
  public TranslationMap getAbbreviation() {
    // Freezing replaces the field with an immutable map, so the shared flag no longer applies. A
    // later addAbbreviation turns it mutable again through asMutableMap.
    TranslationMap tm = m_abbreviation;
    if (tm.isMutable()) {
      tm = tm.asImmutableMap();
      m_abbreviation = tm;
      m_abbrShared = false;
    }
    return tm;
  }
  @Override
  public String getName(LanguageList languages) {
    return m_name.lookup(languages, "");
  }
  @Override
  public TranslationMap getName() {
    TranslationMap tm = m_name;
    if (tm.isMutable()) {
      tm = tm.asImmutableMap();
      m_name = tm;
      m_nameShared = false;
    }
    return tm;
  }
  @Override
  public ITaxCategory getTaxCategory(String categoryId,
      Optional<LocalDate> validFrom)
        throws UnknownTaxCategoryException
  {
    // Own categories take precedence. Imported tables are searched only when a date is given, and
    // at most one table can cover it because ranges never overlap.
    ITaxCategory taxCategory = lookupTaxCategory(categoryId);
    if (taxCategory == null && validFrom.isPresent()) {
      for (ImportedCategories cats: m_importedCategories) {
        LocalDate from = validFrom.get();
        if (cats.coversDate(from)) {
          taxCategory = cats.table.lookup(categoryId);
        }
      }
    }
    if (taxCategory == null) {
      throw new UnknownTaxCategoryException("unknown tax category: %s",
          (Object)categoryId);
    }
    return taxCategory;
  }
  @Override
  public boolean hasEnumerableCategories() {
    // Categories count as enumerable only without imported tables, since getTaxCategories returns
    // the own list alone.
    return m_importedCategories.isEmpty();
  }
  @Override
  public List<? extends ITaxCategory> getTaxCategories() {
    return m_taxCategories;
  }
  void setRoundingPosition(OrderLevel position) {
    assert position != null && position != OrderLevel.Undef;
    m_rndPos = position;
  }
  TaxCategory lookupTaxCategory(String categoryId) {
    for (TaxCategory taxCat: m_taxCategories) {
      if (taxCat.getId().equals(categoryId)) {
        return taxCat;
      }
    }
    return null;
  }
  boolean importsTaxCategories() {
    return !m_importedCategories.isEmpty();
  }
  void addTaxCategory(TaxCategory tc) {
    String tcId = tc.getId();
    assert lookupTaxCategory(tcId)      == null;
    int size = m_taxCategories.size();
    // The target array is one element larger, so every existing category is copied and the last
    // slot is left free for the new one.
    TaxCategory[] taxCategories = m_taxCategories.toArray(new
      TaxCategory[size + 1]);
    taxCategories[size] = tc;
    m_taxCategories = Immutable.wrap(taxCategories);
  }
  void addImportedTaxCategories(XMLStreamReader in,
      Path file, LocalDate from, LocalDate to)
      throws XMLSchemaException {
    assert file != null;
    assert from != null && to != null && !from.isAfter(to);

    // Detect overlapping date ranges.
    for (ImportedCategories cats: m_importedCategories) {
      // Two inclusive ranges overlap unless one ends before the other begins. Ranges that share a
      // single boundary day are therefore rejected too.
      if (!from.isAfter(cats.to) && !to.isBefore(cats.from)) {
        throw XML.newSchemaException(in, "date range overlap");
      }
    }
    try {
      TaxDatabase db = m_taxCfg.getDatabase();
      TaxDatabase.CategoriesTable table = db.addCategoriesTable(file);
      ImportedCategories cats = new ImportedCategories(from, to, table);
      m_importedCategories = Immutable.addTo(m_importedCategories, cats);
    }
    catch (ArgumentException ex) {
      // Database argument errors become schema errors reported at the reader's current position.
      throw XML.newSchemaException(in, "%s", ex.getMessage());
    }
  }
  TaxType createCopy() {
    return new TaxType(this);
  }
  void addAbbreviation(LanguageTag lang, String abbr) {
    // Make the abbreviation map mutable (if necessary).
    if (m_abbreviation.isImmutable()) {
      m_abbreviation = m_abbreviation.asMutableMap();
      m_abbrShared = false;
    }
    else if (m_abbrShared) {
      m_abbreviation = m_abbreviation.clone();
      m_abbrShared = false;
    }

    // Then add the new translation.
    m_abbreviation.put(lang, abbr);
  }
  void addName(LanguageTag lang, String name) {
    // Make the name map mutable (if necessary).
    if (m_name.isImmutable()) {
      m_name = m_name.asMutableMap();
      m_nameShared = false;
    }
    else if (m_nameShared) {
      m_name = m_name.clone();
      m_nameShared = false;
    }

    // Then add the new translation.
    m_name.put(lang, name);
  }
  TaxCategory configureTaxCategory(String id,
      Decimal64 rate, Boolean readOnly)
  {
    // An existing category with this id is updated in place rather than duplicated, which keeps
    // ids unique as addTaxCategory requires.
    TaxCategory tc = lookupTaxCategory(id);
    if (tc != null) {
      // Merge rate and/or readOnly into existing category.
      tc.configureRate(rate);
      tc.configureReadOnly(readOnly);
    }
    else {
      // Add a new tax category to the tax type.
      tc = new TaxCategory(id, rate, readOnly);
      addTaxCategory(tc);
    }
    return tc;
  }
}
