/*
 * Holds tax schemes in a map sorted by scheme id and answers the queries of IXMLTaxConfiguration
 * from it. The nested Factory builds one of two kinds of instance. The default kind holds only the
 * built-in fallback scheme "ZZ" with a zero-rate VAT. The file kind is filled by a
 * TaxConfigurationReader that receives this instance, then opens the tax database and requires
 * "ZZ" to exist. Public queries check disposal first, while the underscore-prefixed lookups skip
 * that check. getCurrentTaxScheme chooses a scheme from the locale's country and falls back to
 * "ZZ".
 */
package egr.eai.impl.basket.tax;

import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.IXMLTaxConfiguration;
import egr.eai.basket.tax.OrderLevel;
import egr.eai.basket.tax.OrderedTax;
import egr.eai.basket.tax.TaxConfigurationException;
import egr.eai.basket.tax.TaxRateUnit;
import egr.eai.basket.tax.UnknownTaxSchemeException;
import egr.eai.basket.tax.XMLTaxConfigurationFactory;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IApplication;
import egr.eai.fw.IConfigFileSet;
import egr.eai.fw.ILocale;
import egr.eai.fw.ILogger;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Translator;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.DispRef;
import egr.generic.NullArgumentException;
import egr.generic.SortedArraySet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;

final class XMLTaxConfiguration extends TaxConfiguration implements IXMLTaxConfiguration {
  /**
   * Each instance is wrapped in a DispRef whose disposal action is TaxConfiguration::dispose.
   */
  public static final class Factory extends XMLTaxConfigurationFactory {
    @Override
    protected DispRef<IXMLTaxConfiguration> _newDefaultInstance(IApplication app) {
      XMLTaxConfiguration insn = new XMLTaxConfiguration(app);
      return DispRef.wrap(insn, TaxConfiguration::dispose);
    }
    @Override
    protected DispRef<IXMLTaxConfiguration> _newInstance(IApplication app, Path file, IConfigFileSet database)
      throws TaxConfigurationException
    {
      XMLTaxConfiguration insn = new XMLTaxConfiguration(app, file, database);
      return DispRef.wrap(insn, TaxConfiguration::dispose);
    }
  }
  private final IApplication m_app;
  /**
   * Sorted by id, so the tailMap scans below can stop at the first id that no longer matches the
   * requested country or prefix.
   */
  private final TreeMap<String, TaxScheme> m_taxSchemes = new TreeMap<>();
  /**
   * Null for the default instance, and getDatabase then returns null.
   */
  private final TaxDatabase m_database;

  private XMLTaxConfiguration(IApplication app) {
    super(getLogger(app));
    m_app = app;
    m_database = null;
    initializeFallbackConfiguration();
  }
  private XMLTaxConfiguration(IApplication app, Path file, IConfigFileSet database)
      throws TaxConfigurationException {
    super(getLogger(app));
    m_app = app;
    // The database exists before parsing starts, so it is reachable through getDatabase while the
    // file is read.
    m_database = new TaxDatabase(app, database, file);
    // The stream is closed by try-with-resources. Failures to open or close it are reported as a
    // TaxConfigurationException naming the file.
    try (InputStream in = database.newInputStream(file)) {
      initialize(file, in);
    }
    catch (IOException e) {
      throw new TaxConfigurationException(e, "can't open %s for reading: %s", file, e.getMessage());
    }
  }
  private void initialize(Path file, InputStream data) throws TaxConfigurationException {
    // Each read failure is wrapped in a TaxConfigurationException. Schema errors contribute their
    // reason rather than their message.
    try (TaxConfigurationReader reader = new TaxConfigurationReader(this, file, data)) {
      reader.read();
    }
    catch (IOException e) {
      throw new TaxConfigurationException(e, "i/o error reading %s: %s", file, e.getMessage());
    }
    catch (XMLStreamException e) {
      throw new TaxConfigurationException(e, "invalid XML stream read from %s: %s", file, e.getMessage());
    }
    catch (XMLSchemaException e) {
      throw new TaxConfigurationException(e, "invalid tax schema data read from %s: %s", file, e.getReason());
    }
    // The database is opened only after the whole file has been read.
    m_database.open();
    if (_lookupTaxScheme("ZZ") == null) {
      throw new TaxConfigurationException("fallback scheme (%s) missing in %s", "ZZ", file);
    }
  }
  private void initializeFallbackConfiguration() {
    // An existing "ZZ" scheme is reused. Otherwise a new one is created and registered under that
    // id.
    TaxScheme fallback = _lookupTaxScheme("ZZ");
    if (fallback != null) {
      log().debug("found fallback scheme after clear");
    }
    else {
      fallback = new TaxScheme(this, "ZZ");
      m_taxSchemes.put("ZZ", fallback);
    }
    LanguageTag language = m_app.getLocale().getLanguageTag().getLanguage();
    // VAT is measured in percent and rounded at header level. Its standard_rate category has a
    // zero rate and readOnly passed as null.
    TaxType vat = fallback.addTaxType("VAT", TaxRateUnit.PERCENT, OrderLevel.Header);
    TaxCategory standardRate = vat.configureTaxCategory("standard_rate", Decimal64.ZERO, null);
    // The scheme's tax list is reset so that it holds only the VAT entry added next.
    fallback.resetTaxes();
    fallback.addTax(new OrderedTax("VAT", 0));
    // i18n_noop returns its key unchanged. The English literals serve both as translation keys and
    // as the text for the undetermined language.
    final String abbr     = i18n_noop("VAT");
    final String name     = i18n_noop("Value Added Tax");
    final String standard = i18n_noop("Standard Rate");
    vat.addAbbreviation(LanguageTag.UNDETERMINED, abbr);
    vat.addName(LanguageTag.UNDETERMINED, name);
    standardRate.addName(LanguageTag.UNDETERMINED, standard);
    String trans;
    // A translation for the locale language is added only when it differs from the key, so an
    // untranslated text keeps only the undetermined entry.
    if (!(trans = i18n(abbr).toString()).equals(abbr)) { vat.addAbbreviation(language, trans); }
    if (!(trans = i18n(name).toString()).equals(name)) { vat.addName(language, trans); }
    if (!(trans = i18n(standard).toString()).equals(standard)) {
      standardRate.addName(language, trans);
    }
  }
  @Override
  public ITaxScheme getTaxScheme(String scheme)
    throws ArgumentException, UnknownTaxSchemeException
  {
    checkDisposed();
    String id = validateSchemeId(scheme);
    TaxScheme tss = lookupTaxScheme(id);
    if (tss == null) {
      throw new UnknownTaxSchemeException("unknown tax scheme: %s", id);
    }
    return tss;
  }
  @Override
  public ITaxScheme getCurrentTaxScheme() {
    checkDisposed();
    // This implementation has no tax region information so the tax
    // scheme is based on the user's country information only.
    String country = getUserCountry();
    // "ZZ" always exists and the built id comes from a valid country code, so argument or
    // unknown-scheme errors here signal a broken invariant and become an AssertionError.
    try {
      if (country.isEmpty()) {
        // Without any country information, use the fallback tax scheme.
        return getTaxScheme("ZZ");
      }
      if (!IDCheck.isValidISOCountryCode(country)) {
        throw new AssertionError("getUserCountry() returned invalid country code");
      }
      // Builds the country-only id, with empty second and third parts.
      String schemeId = buildSchemeId(country, "", "");
      try {
        return getTaxScheme(schemeId);
      }
      catch (UnknownTaxSchemeException ex) {
        // Use the fallback tax scheme as default if no default tax
        // scheme for the given country is configured.
        return getTaxScheme("ZZ");
      }
    }
    catch (ArgumentException | UnknownTaxSchemeException ex) {
      throw new AssertionError(ex);
    }
  }
  @Override
  public SortedSet<String> getKnownCountries() {
    checkDisposed();
    SortedArraySet countries = new
      SortedArraySet();
    // Abstract schemes are skipped, and the sorted set keeps each country once even when several
    // schemes share it.
    for (TaxScheme scheme: m_taxSchemes.values()) {
      if (!scheme.isAbstract()) {
        countries.add(scheme.getCountry());
      }
    }
    return countries;
  }
  @Override
  public SortedSet<String> getKnownRegions(String country) throws
    ArgumentException {
    checkDisposed();
    if (!IDCheck.isValidISOCountryCode(country)) {
      throw new ArgumentException("country", "invalid ISO country code");
    }
    SortedArraySet tss = new SortedArraySet(4);
    // The scan starts at the first id not less than the country code and stops at the first scheme
    // of another country.
    for (TaxScheme scheme: m_taxSchemes.tailMap(country).values()) {
      if (!scheme.getCountry().equals(country)) {
        break;
      }
      if (!scheme.isAbstract()) {
        tss.add(scheme.getRegion());
      }
    }
    return tss;
  }
  @Override
  public SortedSet<String> getKnownTaxSchemes(String country, String region)
    throws ArgumentException {
    checkDisposed();
    final String fixedSchemeId = makeSchemeId(country, region);
    final SortedArraySet res = new SortedArraySet(2);
    for (Map.Entry<String, TaxScheme> tss: m_taxSchemes.tailMap(fixedSchemeId).entrySet()) {
      final String schemeId = tss.getKey();
      // Discard all trailing schemes.
      if (!schemeId.startsWith(fixedSchemeId)) {
        break;
      }
      // Add only real tax schemes that have the exact country/region
      // combination specified.
      if (schemeId.equals(fixedSchemeId) || schemeId.charAt(fixedSchemeId.length()) == '@') {
        res.add(schemeId);
      }
    }
    return res;
  }
  @Override
  ILocale getLocale() {
    checkDisposed();
    return m_app.getLocale();
  }
  @Override
  TaxScheme lookupTaxScheme(String id) {
    assert id != null;
    checkDisposed();
    return m_taxSchemes.get(id);
  }
  /**
   * Skips the disposal check, so construction code can use it.
   */
  TaxScheme _lookupTaxScheme(String id) {
    assert id != null;
    return m_taxSchemes.get(id);
  }
  /**
   * Adds a tax scheme to the current tax scheme configuration. Only added if no
   * tax scheme with the same id already exists.
   * @param id Tax scheme id (normalized)
   * @param scheme Tax scheme to copy into the current configuration (or null for a new empty scheme)
   * @return The added tax scheme, or null if a tax scheme with the same id already exists.
   */
  TaxScheme _addScheme(String id, TaxScheme scheme) {
    if (_lookupTaxScheme(id) != null) {
      return null;
    }
    TaxScheme tss;
    if (scheme == null) {
      tss = new TaxScheme(this, id);
    }
    else {
      // The given scheme is copied under the new id, so later edits to the copy leave the source
      // scheme unchanged.
      tss = scheme.createCopy(id);
    }
    m_taxSchemes.put(id, tss);
    return tss;
  }
  TaxDatabase getDatabase() { return m_database; }

  @Override
  protected void clear() {
    // The finally block runs super.clear even if clearing the map throws.
    try {
      m_taxSchemes.clear();
    }
    finally {
      super.clear();
    }
  }

  private String getUserCountry() {
    return getLocale().getCountry();
  }
  private static ILogger getLogger(IApplication app) {
    // This runs as the super constructor argument, so a null app is rejected before any field is
    // assigned.
    if (app == null) { throw new NullArgumentException("app"); }
    return Logger.get(app, LOG_FACILITY.get());
  }
  private static String i18n_noop(String key) {
    return key;
  }
  private static MsgStr i18n(String key) {
    return Translator.i18n(XMLTaxConfiguration.class, key);
  }
}
