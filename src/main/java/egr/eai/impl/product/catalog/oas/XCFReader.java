/*
 * Common base for XCF catalog readers. It fixes ':' as the separator between node name parts and
 * turns language codes from the CSV data into language tags.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.dsr.IPackage;
import egr.eai.fw.IApplication;
import egr.epr.LanguageTag;

import java.nio.file.Path;

abstract class XCFReader extends CatalogReader
{
    XCFReader(final IApplication application, final IPackage productPackage,
        final Path productResourceRoot)
    {
        super(application, productPackage, productResourceRoot);
    }

    @Override
    final char getNodeNameDelimiter()
    {
        return ':';
    }

    /**
     * Accepts a code only if it parses and is either undetermined or has a two-character string
     * form. For example, "de" passes and "de-CH" fails. Both parse failures and a null result
     * become a data exception created by the CSV reader.
     */
    protected static LanguageTag getLanguageTag(final CSVReader csvReader, final String code)
        throws CatalogDataException
    {
        LanguageTag langTag;

        try
        {
            langTag = LanguageTag.getInstance(code);
        }
        catch (final IllegalArgumentException e)
        {
            langTag = null;
        }

        if (langTag == null || !langTag.isUndetermined() && langTag.toString().length() != 2)
            throw csvReader.newCatalogDataException("invalid language code");

        return langTag;
    }
}
