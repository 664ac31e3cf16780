/*
 * Holds the locale state of either the whole application or one session: the Java locale, its
 * language tag, the product data and catalog language preferences, the UI language list derived
 * from the Java locale, and the default currency with its rounding mode. Each effective list is a
 * preference list with the UI language added when absent, so it is rebuilt whenever the Java
 * locale or that preference list changes, mostly through setJavaLocale. Changes are announced
 * through the session's or the application's event dispatcher. Only an instance built from an
 * application reads and writes the preferences in the current user's registry. write and read turn
 * the Java locale and both preference lists into XML and back.
 */
package egr.eai.fw.app;

import egr.eai.exceptions.LocaleInitializationException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.CatalogLanguageChangeEvent;
import egr.eai.fw.IApplication;
import egr.eai.fw.IEventDispatcher;
import egr.eai.fw.ILocale;
import egr.eai.fw.ILogger;
import egr.eai.fw.IRegNode;
import egr.eai.fw.ISession;
import egr.eai.fw.LocaleChangeEvent;
import egr.eai.fw.ProductDataLanguageChangeEvent;
import egr.eai.fw.RegistryException;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.LanguageTag;
import egr.generic.CType;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Strings;
import egr.generic.Triple;
import egr.generic.Tuple;

import java.io.IOException;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class Locale implements ILocale {
    /**
     * Set only by the application constructor; together with a null session it marks the one kind
     * of instance whose language preferences are loaded from and stored in the registry.
     */
    private final IApplication m_app;
    /**
     * When set, events go to this session's dispatcher and getLocaleRegNode returns null, so
     * nothing is persisted.
     */
    private final ISession m_session;
    private java.util.Locale m_javaLocale;
    private LanguageTag m_languageTag;
    private LanguageList m_pdLanguages;
    private LanguageList m_catLanguages;
    private LanguageList m_uiLanguages;
    private LanguageList m_effPDLanguages;                  // Note: Includes entry for UI locale language
    private LanguageList m_effCatLanguages;                 // Note: Includes entry for UI locale language
    private Currency m_defCurrency;
    /**
     * HALF_EVEN for a US country code and HALF_UP otherwise, recomputed by
     * updateDefaultCurrencyRoundingMode after each Java locale change.
     */
    private RoundingMode m_cyRoundMode;

    public Locale(IApplication app) {
        if (app == null)
            throw new NullArgumentException("app");
        m_app = app;
        m_session = null;
        java.util.Locale locale = java.util.Locale.getDefault();
        m_javaLocale = locale;
        m_languageTag = LanguageTag.getInstance(locale);
        m_pdLanguages = LanguageList.EMPTY;
        m_catLanguages = LanguageList.EMPTY;
        // Stored preferences replace the empty defaults; a registry failure or invalid stored
        // value is only logged at debug level, leaving whichever lists were not yet read empty.
        try (IRegNode regNode = getLocaleRegNode(true)) {
            m_pdLanguages = new LanguageList(regNode.get("PDLanguages", m_pdLanguages), false);
            m_catLanguages = new LanguageList(regNode.get("CatLanguages", m_catLanguages), false);
        }
        catch (RegistryException | IllegalArgumentException ex) {
            log().debug(ex);
        }
        // The UI list is just the Java locale's language, and the effective lists add it, e.g.
        // stored PDLanguages [de, fr] with an English default locale give [de, fr, en].
        m_uiLanguages = new LanguageList(m_javaLocale.getLanguage(), false);
        m_effPDLanguages = m_pdLanguages.addIfAbsent(m_uiLanguages);
        m_effCatLanguages = m_catLanguages.addIfAbsent(m_uiLanguages);
        m_defCurrency = Currency.getInstance(m_javaLocale);
        // Must run after m_javaLocale is assigned, since the rounding mode is derived from its
        // country.
        updateDefaultCurrencyRoundingMode();
    }

    public Locale(String name) throws LocaleInitializationException {
        // Bound to neither session nor application, so this instance posts no events and persists
        // nothing.
        this(null, name);
    }

    public Locale(ISession session, String name) throws LocaleInitializationException {
        // The name is parsed before any field is set, so an invalid name throws
        // LocaleInitializationException without a half-built object.
        java.util.Locale locale = getJavaLocale(name);
        m_app = null;
        m_session = session;
        m_pdLanguages = LanguageList.EMPTY;
        m_catLanguages = LanguageList.EMPTY;
        // The empty preference lists must already be assigned because setJavaLocale builds the
        // effective lists from them; the effective lists are still null, so only a
        // LocaleChangeEvent can be posted here.
        setJavaLocale(locale);
    }

    /**
     * Copies a locale's state for a session without parsing or events; the language lists are
     * assigned by reference from the source, and with no application the copy never writes the
     * registry.
     */
    public Locale(ISession session, Locale srcLocale) {
        m_app = null;
        m_session = session;
        java.util.Locale locale = srcLocale.m_javaLocale;
        m_javaLocale = locale;
        m_languageTag = LanguageTag.getInstance(locale);
        m_pdLanguages = srcLocale.m_pdLanguages;
        m_catLanguages = srcLocale.m_catLanguages;
        m_uiLanguages = srcLocale.m_uiLanguages;
        m_effPDLanguages = srcLocale.m_effPDLanguages;
        m_effCatLanguages = srcLocale.m_effCatLanguages;
        m_defCurrency = srcLocale.m_defCurrency;
        m_cyRoundMode = srcLocale.m_cyRoundMode;
    }

    public void setLocale(String localeName) throws LocaleInitializationException {
        // Accepts only names of the form ll_CC or ll_CC@variant; a rejected name or a locale
        // without a usable currency leaves the current state unchanged.
        setJavaLocale(getJavaLocale(localeName));
    }

    public final java.util.Locale getJavaLocale() {
        return m_javaLocale;
    }

    public final String getName() {
        // Turns Java's third underscore-separated part into the '@' form that splitLocaleName
        // accepts, so a name like en_US_POSIX comes back as en_US@POSIX and can be passed to
        // setLocale again.
        final String name = m_javaLocale.toString();               // en_US_POSIX
        int i1 = name.indexOf('_');                      // en| US_POSIX
        if (i1 != -1) {
            int i2 = name.indexOf('_', i1 + 1);          // en_US| POSIX
            if (i2 != -1) {
                return name.substring(0, i2) + "@" + name.substring(i2 + 1); // en_US@POSIX
            }
        }
        return name;
    }

    public final String getCountry() {
        return m_javaLocale.getCountry();
    }

    @Override
    public final String getLanguage() {
        return m_javaLocale.getLanguage();
    }

    public final String getVariant() {
        return m_javaLocale.getVariant();
    }

    public final LanguageTag getLanguageTag() {
        return m_languageTag;
    }

    public final String getDisplayName(final String displayLangCode) {
        String displaylangCode;
        String language = m_javaLocale.getLanguage();

        // When the requested display language equals the locale's own language, the locale itself
        // is used as display locale so its country context is kept, e.g. de_CH asked for 'de' is
        // named through de_CH instead of plain German.
        if (!Strings.gIsNullOrEmpty(displayLangCode)) {
            displaylangCode = (displayLangCode.equals(language)) ? null : displayLangCode;
        }
        else {
            // Without an explicit display language, the first UI language is used.
            String uiLanguage = getUILanguages().get(0);
            // The UI list is built from the Java locale's language, so this branch usually yields
            // null and the locale names itself.
            displaylangCode = (uiLanguage.equals(language)) ? null : uiLanguage;
        }

        if (displaylangCode == null)
            return m_javaLocale.getDisplayName(m_javaLocale);
        else
            return m_javaLocale.getDisplayName(java.util.Locale.of(displaylangCode));
    }

    /**
     * Gets a prioritized list of language codes representing the set of languages the UI is localized
     * with. The first one represents the main language while all others are in priority order of decreasing
     * priority.
     */
    @Override
    public final LanguageList getUILanguages() {
        return m_uiLanguages;
    }

    public final Currency getDefaultCurrency() {
        return m_defCurrency;
    }

    /**
     * Order in which languages appear in the list is significant. A language higher in the list has a higher priority than one with
     * a lower positioning. May be empty. The UI language is always appended to the end (if not already in the list). The position of
     * the UI language in the list may thus change.
     */
    public void setProductDataLanguages(List<String> langs) {
        // Throws IllegalArgumentException on the first invalid ISO 639 code before any state
        // changes; an equal list returns early, so no event is posted and nothing is written.
        validateLanguageCodes("pdLangs", langs);
        if (m_pdLanguages.equals(langs))
            return;
        m_pdLanguages = new LanguageList(langs);
        m_effPDLanguages = m_pdLanguages.addIfAbsent(m_uiLanguages);
        // The event is posted before the registry write, and a failed write is only logged, so
        // listeners see the new list even when it was not persisted.
        IEventDispatcher evtDisp = getEventDispatcher();
        if (evtDisp != null && evtDisp.isPostEventSupported())
            evtDisp.postEvent(new ProductDataLanguageChangeEvent());
        // For session-scoped or application-less instances the node is null and the list lives
        // only in memory.
        try (IRegNode localeRegNode = getLocaleRegNode(false)) {
            if (localeRegNode != null)
                localeRegNode.put("PDLanguages", m_pdLanguages);
        }
        catch (RegistryException ex) {
            log().errp(ex, "failed to store product data languages");
        }
    }

    /**
     * Returns list of product data languages as set by the last call to setProductDataLanguages().
     * Returns empty list if not set.
     */
    public final LanguageList getProductDataLanguages() {
        return m_pdLanguages;
    }

    /**
     * Returns list of product data languages, constructed from the list of languages returned by getProductDataLanguages()
     * with UI language appended, if not already in the list.
     */
    public final LanguageList getEffectiveProductDataLanguages() {
        return m_effPDLanguages;
    }

    /**
     * Order in which languages appear in the list is significant. A language higher in the list has a higher priority than one with
     * a lower positioning. May be empty. The UI language is always appended to the end (if not already in the list). The position of
     * the UI language in the list may thus change.
     */
    public void setCatalogLanguages(List<String> langs) {
        // Same flow as setProductDataLanguages: validate, return if unchanged, rebuild the
        // effective list, post a CatalogLanguageChangeEvent, then persist for the application
        // instance only.
        validateLanguageCodes("catLangs", langs);
        if (m_catLanguages.equals(langs))
            return;
        m_catLanguages = new LanguageList(langs);
        m_effCatLanguages = m_catLanguages.addIfAbsent(m_uiLanguages);
        IEventDispatcher evtDisp = getEventDispatcher();
        if (evtDisp != null && evtDisp.isPostEventSupported())
            evtDisp.postEvent(new CatalogLanguageChangeEvent());
        try (IRegNode localeRegNode = getLocaleRegNode(false)) {
            if (localeRegNode != null)
                localeRegNode.put("CatLanguages", m_catLanguages);
        }
        catch (RegistryException ex) {
            log().errp(ex, "failed to store catalog languages");
        }
    }

    /**
     * Returns list of catalog languages as set by the last call to setCatalogLanguages().
     * Returns empty list if not set.
     */
    public final LanguageList getCatalogLanguages() {
        return m_catLanguages;
    }

    /**
     * Returns list of catalog languages, constructed from the list of languages returned by getCatalogLanguages()
     * with UI language appended, if not already in the list.
     */
    public final LanguageList getEffectiveCatalogLanguages() {
        return m_effCatLanguages;
    }

    public final RoundingMode getDefaultCurrencyRoundingMode() {
        return m_cyRoundMode;
    }

    /**
     * Only the Java locale and the two preference lists are written; the UI and effective lists,
     * currency and rounding mode are derived again when read calls setJavaLocale.
     */
    public void write(IXMLWriter writer, String tagName) throws IOException {
        writer.startElement(tagName, ElementFormat.MultiLine);
        writer.startElement("javaLocale", ElementFormat.SingleLine);
        writer.attribute("language", m_javaLocale.getLanguage());
        writer.attribute("country", m_javaLocale.getCountry());
        writer.attribute("variant", m_javaLocale.getVariant());
        writer.endElement();
        writeLanguageList(writer, "pdLanguages", m_pdLanguages);
        writeLanguageList(writer, "catLanguages", m_catLanguages);
        writer.endElement();
    }

    public void read(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException, LocaleInitializationException {
        // Expects the reader on the start tag written by write; child elements other than the
        // three known ones are skipped.
        assert reader.isStartElement();

        java.util.Locale javaLocale = null;
        String tagName;
        while ((tagName = XML.readNextStartElementTag(reader)) != null) {
            switch (tagName) {
            case "javaLocale":
                javaLocale = readJavaLocale(reader);
                continue;
            case "pdLanguages":
                // Preference lists are replaced directly, without validation, events or registry
                // writes; their effective lists are rebuilt only by the setJavaLocale call below.
                m_pdLanguages = readLanguageList(reader);
                continue;
            case "catLanguages":
                m_catLanguages = readLanguageList(reader);
                continue;

            default:
                XML.skipElement(reader);
                continue;
            }
        }
        // Without a javaLocale element the locale and the effective lists keep their previous
        // values; otherwise setJavaLocale compares the old effective lists with ones built from
        // the newly read preferences, so a change in either read list posts its change event.
        if (javaLocale != null)
            setJavaLocale(javaLocale);
    }

    //----------------------------------------------------------- PRIVATE --------------------------------------------------------------------

    private ILogger log() {
        return Logger.get(m_app, LOG_FACILITY.get());
    }

    private IRegNode getLocaleRegNode(boolean readOnly) throws RegistryException {
        // Session-scoped and application-less instances keep no registry state, so callers must
        // handle a null node.
        if (m_session != null || m_app == null)
            return null;
        // The module node is closed on return while the returned Locale child is closed by the
        // caller's try-with-resources; reading opens the child, writing goes through create.
        try (IRegNode regNode = m_app.getRegistry().openCurrentUserAppModule("FW", readOnly)) {
            return (readOnly) ? regNode.open("Locale", true) : regNode.create("Locale");
        }
    }

    private void setJavaLocale(java.util.Locale javaLocale) throws LocaleInitializationException {
        // Every derived value, including the currency that may throw, is computed before any field
        // is assigned, so a failing locale leaves the object unchanged.
        LanguageList uiLanguages = new LanguageList(javaLocale.getLanguage());
        LanguageList effPDLanguages = m_pdLanguages.addIfAbsent(uiLanguages);
        LanguageList effCatLanguages = m_catLanguages.addIfAbsent(uiLanguages);
        Currency defCurrency = getCurrency(javaLocale);
        m_javaLocale = javaLocale;
        m_languageTag = LanguageTag.getInstance(javaLocale);
        // A null previous effective list means construction is still running, so no language
        // change event is raised then; e.g. switching from en_US to de_DE with product data
        // languages [fr] turns [fr, en] into [fr, de] and flags a product data change.
        boolean hasChangedPDLangs = m_effPDLanguages != null && !m_effPDLanguages.equals(effPDLanguages);
        boolean hasChangedCatLangs = m_effCatLanguages != null && !m_effCatLanguages.equals(effCatLanguages);
        m_uiLanguages = uiLanguages;
        m_effPDLanguages = effPDLanguages;
        m_effCatLanguages = effCatLanguages;
        m_defCurrency = defCurrency;
        // Must follow the m_javaLocale assignment, since the rounding mode reads the new country.
        updateDefaultCurrencyRoundingMode();
        IEventDispatcher evtDisp = getEventDispatcher();
        if (evtDisp != null && evtDisp.isPostEventSupported()) {
            // The LocaleChangeEvent comes first whenever posting is supported, followed by the
            // product data and then the catalog event for whichever effective list changed.
            evtDisp.postEvent(new LocaleChangeEvent());
            if (hasChangedPDLangs || hasChangedCatLangs) {
                if (hasChangedPDLangs)
                    evtDisp.postEvent(new ProductDataLanguageChangeEvent());
                if (hasChangedCatLangs)
                    evtDisp.postEvent(new CatalogLanguageChangeEvent());
            }
        }
    }

    private void updateDefaultCurrencyRoundingMode() {
        // E.g. en_US gets HALF_EVEN, so 2.345 rounds to 2.34 at two decimals, while de_DE gets
        // HALF_UP and 2.345 rounds to 2.35.
        if (getCountry().equals("US")) {
            m_cyRoundMode = RoundingMode.HALF_EVEN;
        }
        else {
            m_cyRoundMode = RoundingMode.HALF_UP;
        }
    }

    private IEventDispatcher getEventDispatcher() {
        // The session's dispatcher takes precedence; with neither session nor application the
        // result is null and all changes are silent.
        if (m_session != null)
            return m_session.getEventDispatcher();
        if (m_app != null)
            return m_app.getEventDispatcher();
        return null;
    }

    private static java.util.Locale getJavaLocale(String name) throws LocaleInitializationException {
        if (name == null)
            throw new NullArgumentException("name");
        Triple<String, String, String> langCountryVar = splitLocaleName(name);
        if (langCountryVar == null)
            throw new LocaleInitializationException("'%s' is not a valid locale name", name);
        // Only the strict form reaches this point, e.g. 'en_US@POSIX' gives Locale.of("en", "US",
        // "POSIX").
        return java.util.Locale.of(langCountryVar.getFirst(), langCountryVar.getSecond(), langCountryVar.getThird());
    }

    private static Currency getCurrency(java.util.Locale javaLocale) throws LocaleInitializationException {
        try {
            // Currency.getInstance returns null for a country without a currency and throws
            // IllegalArgumentException for an unsupported one; both cases become
            // LocaleInitializationException.
            Currency currency = Currency.getInstance(javaLocale);
            if (currency == null)
                throw new LocaleInitializationException("locale '%s' does not have a currency", javaLocale.getDisplayName(java.util.Locale.ROOT));
            return currency;
        }
        catch (IllegalArgumentException ex) {
            throw new LocaleInitializationException(ex,
                                                    "unable to determine currency for locale '%s' as the locale has no country code or the country code is not a supported ISO 3166 code",
                                                    javaLocale.getDisplayName(java.util.Locale.ROOT));
        }
    }

    //
    // Returns tuple containing the language, the country code and the variant (the variant not being
    //      preceeded by '@') if 'name' is a valid name, null otherwise
    //
    private static Triple<String, String, String> splitLocaleName(String name) {
        int nameLen = name.length();
        // The name must be exactly five characters, or longer with '@' at index 5: 'en_US' and
        // 'en_US@POSIX' pass, while 'en', 'en-US' and 'en_USX' fail.
        if (nameLen < 5 || name.charAt(2) != '_' || (nameLen > 5 && name.charAt(5) != '@'))
            return null;
        if (!(CType.isAsciiLower(name.charAt(0)) && CType.isAsciiLower(name.charAt(1))))
            return null;
        if (!(CType.isAsciiUpper(name.charAt(3)) && CType.isAsciiUpper(name.charAt(4))))
            return null;
        // 'en_US@' yields an empty variant, the same result as 'en_US'.
        return Tuple.create(name.substring(0, 2), name.substring(3, 5), (nameLen > 5) ? name.substring(6) : "");
    }

    private static void validateLanguageCodes(String paramName, List<String> langs) {
        // langs must not be null, or the loop throws NullPointerException; a single bad code
        // rejects the whole list.
        for (String lang : langs) {
            validateLanguageCode(paramName, lang);
        }
    }

    private static void validateLanguageCode(String paramName, String lang) {
        if (!IDCheck.isValidISOLanguageCode(lang)) {
            // Locale.ROOT keeps the message formatting independent of the default locale.
            String msg = String.format(java.util.Locale.ROOT, "parameter '%s': '%s' is not a valid ISO 639 language code", paramName, lang);
            throw new IllegalArgumentException(msg);
        }
    }

    private void writeLanguageList(IXMLWriter writer, String tagName, LanguageList langs) throws IOException {
        writer.startElement(tagName, ElementFormat.MultiLine);
        // The attribute is written only when true, matching readLanguageList's default of false,
        // so the flag round-trips.
        if (langs.isWithDefault())
            writer.attribute("withDefault", "true");
        for (String lang : langs) {
            writer.startElement("language", ElementFormat.SingleLine);
            writer.attribute("code", lang);
            writer.endElement();
        }
        writer.endElement();
    }

    private java.util.Locale readJavaLocale(XMLStreamReader reader) throws XMLStreamException {
        String language = XML.getAttribute(reader, "language", "");
        String country = XML.getAttribute(reader, "country", "");
        String variant = XML.getAttribute(reader, "variant", "");
        // Missing attributes become empty strings; the element is then skipped so the caller's
        // loop resumes at the next sibling.
        XML.skipElement(reader);
        return java.util.Locale.of(language, country, variant);
    }

    private LanguageList readLanguageList(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException {
        boolean withDefault = XML.getBooleanAttribute(reader, "withDefault", false);
        List<String> langs = new ArrayList<>();
        String tagName;
        while ((tagName = XML.readNextStartElementTag(reader)) != null) {
            if (tagName.equals("language")) {
                // Codes go through the ISO language code parser; children with other tags are
                // ignored.
                langs.add(XML.getAttribute(reader, "code", XML.isoLanguageCodeParser()));
            }
            // Skipping after the attributes are read moves the reader past each child, whether or
            // not it was a language entry.
            XML.skipElement(reader);
        }
        return new LanguageList(langs, withDefault);
    }
}
