/*
 * Locale settings that expose the Java locale and its parts, a language tag, a display name and
 * the UI language list. They also cover product-data and catalog language lists, each as a
 * configured and an effective list, plus a default currency with its rounding mode, and they
 * persist through XML write and read.
 */
package egr.eai.fw;

import egr.eai.exceptions.LocaleInitializationException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.xml.IXMLWriter;
import egr.epr.LanguageTag;
import egr.generic.LanguageList;

import java.io.IOException;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public interface ILocale
{
    void setLocale(final String name) throws LocaleInitializationException;
    Locale getJavaLocale();
    String getName();
    String getCountry();
    String getLanguage();
    String getVariant();
    LanguageTag getLanguageTag();
    String getDisplayName(final String alternateName);
    LanguageList getUILanguages();
    Currency getDefaultCurrency();
    void setProductDataLanguages(final List<String> langs);
    LanguageList getProductDataLanguages();
    LanguageList getEffectiveProductDataLanguages();

    void setCatalogLanguages(final List<String> langs);
    LanguageList getCatalogLanguages();
    LanguageList getEffectiveCatalogLanguages();

    RoundingMode getDefaultCurrencyRoundingMode();

    /**
     * write takes the element tag from the caller. read can fail for XML, schema or locale-setup
     * reasons, so a well-formed document may still be rejected.
     */
    void write(final IXMLWriter writer, final String tag) throws IOException;
    void read(final XMLStreamReader reader) throws XMLStreamException, XMLSchemaException, LocaleInitializationException;
}
