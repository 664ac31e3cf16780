/*
 * Models a hyperlink element: an href that must pass URL file-definition validation, plus optional
 * language, region and two-letter country code attributes. The values arrive in one of two ways.
 * decodeData reads them from a Decoder by position: href, language, region, countryCode, then the
 * base class's data. readAttributes takes them from XML by name, and writeAttributes emits them in
 * the same order. readAttributes does not check the href, so validate repeats the URL check for
 * links that came from XML. hasSimpleType answers false to the base class.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.gendefs.FileDefinition;
import egr.eai.impl.product.gldf.model.gendefs.FileType;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.eai.util.xml.XML;
import egr.epr.LanguageTag;
import egr.generic.CType;

import java.io.IOException;
import java.util.Optional;

public
final class Hyperlink
extends XMLStringElement
{

    public static final String TAG_NAME = "Hyperlink";


    private String m_href;
    private Optional<LanguageTag> m_language = Optional.empty();
    private Optional<String> m_region = Optional.empty();
    private Optional<String> m_countryCode = Optional.empty();


    @Override
    public
    void decodeData(final Decoder decoder)
    throws OFMLObjectIteratorException
    {
      // BEFORE:
      //   [string] - href         attribute value (string)
      //   [string] - language     (optional) attribute language (string)
      //   [string] - region       (optional) attribute region (string)
      //   [string] - countryCode  (optional) attribute countryCode (string)

      final String href = decoder.nextString();
      try
      {
        // The third argument is passed as true. A rejected href becomes an InvalidValue error that
        // names the href field and carries the validator's reason.
        FileDefinition.validate(FileType.URL, href, true);
      }
      catch (final ArgumentException ex)
      {
        throw new OFMLObjectIteratorException.InvalidValue("href", ex.getReason());
      }
      m_href = href;
      // Each optional read takes one decoder slot, in the fixed order language, region,
      // countryCode. Reordering these lines would put every value into the wrong field.
      m_language = decoder.nextOptionalValue("language", LanguageTag::getInstance);
      m_region = decoder.nextOptionalString();
      m_countryCode = decoder.nextOptionalValue("countryCode", Hyperlink::decodeCountryCode);
      // The base class decodes its data only after the four attribute values, so that data must
      // follow them in the decoder stream.
      super.decodeData(decoder);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected
    boolean hasSimpleType()
    {
        return false;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected
    void readAttributes(final GLDFReader xmlReader)
    throws XMLSchemaException
    {
        super.readAttributes(xmlReader);
        // No URL check happens here. A malformed href read from XML is reported only when validate
        // runs.
        m_href = xmlReader.getAttribute("href");
        m_language = xmlReader.getOptAttribute("language", XML.languageTagParser());
        m_region = xmlReader.getOptAttribute("region");
        m_countryCode = xmlReader.getOptAttribute("countryCode", Hyperlink::decodeCountryCode);
    }


    /**
     * @inheritDoc
     */
    @Override
    protected
    void writeAttributes(final GLDFWriter xmlWriter)
    throws IOException
    {
        super.writeAttributes(xmlWriter);
        xmlWriter.writeAttribute("href", m_href);
        xmlWriter.writeAttribute("language", m_language, LanguageTag::toString);
        xmlWriter.writeAttribute("region", m_region, String::toString);
        xmlWriter.writeAttribute("countryCode", m_countryCode, String::toString);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected
    void validate(final GLDFReader context)
    throws XMLSchemaException
    {
        super.validate(context);

        try
        {
            // This is the same check as in decodeData. Here the failure is raised as a schema
            // exception through the reader context, with an "href:" prefix.
            FileDefinition.validate(FileType.URL, m_href, true);
        }
        catch (final ArgumentException ex)
        {
            throw context.newSchemaException("href: %s", ex.getReason());
        }
    }

    private static
    String decodeCountryCode(final String str)
    throws IllegalArgumentException
    {
        // Accepts exactly two ASCII letters, such as "DE" or "de", and keeps the case as given.
        // "D1", "DEU" or "" throw IllegalArgumentException.
        if ((str.length() == 2) &&
            CType.isAsciiAlpha(str.charAt(0)) &&
            CType.isAsciiAlpha(str.charAt(1)))
        {
            return str;
        }
        throw new IllegalArgumentException("invalid country code");
    }

}  // class Hyperlink
