/*
 * Holds one text per language in a TranslationMap and maps it to a sequence of Locale child
 * elements, each with a language attribute. The map starts empty and is filled by decodeData from
 * positional language/text pairs or by readElement from XML. Alternatively, a constructor builds
 * it from target languages, either by picking matching translations or by repeating one string.
 * getContent calls freeze on the map, and both fill paths assert the map is still mutable, so
 * content should be read only after filling. An empty map makes the element invalid and reports
 * Locale as missing.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.eai.product.gldf.GLDFException;
import egr.eai.util.TranslationMap;
import egr.eai.util.xml.XML;
import egr.epr.LanguageTag;
import egr.generic.LanguageTags;

import java.io.IOException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Localizable text.
 *
 *
 **/
public abstract
class LocalizedText
extends XMLComplexElement
implements DecodableElement, SequenceElement
{

    /***************************************************************************
      MEMBERS
    ***************************************************************************/

    private TranslationMap m_translMap;


    /***************************************************************************
      METHODS
    ***************************************************************************/

    protected
    LocalizedText()
    {
        m_translMap = new TranslationMap();
        // will be filled later by either decodeData() or readElement()
    }

    /**
     * Keeps only the target languages for which strMap.lookup returns a string. For example,
     * targets de, en and fr with a strMap that yields only en give a map holding just en.
     */
    protected
    LocalizedText(final LanguageTags targetLangs, final TranslationMap strMap)
    throws GLDFException
    {
        // copy all matching languages
        final TranslationMap translMap = new TranslationMap();
        for (final LanguageTag lang : targetLangs)
        {
            final String repl = strMap.lookup(lang);
            if (repl != null)
            {
                translMap.put(lang, repl);
            }
        }
        // If no target language matched, the constructor fails at once and names the tag.
        // Otherwise an element would be created with no Locale children.
        if (translMap.isEmpty())
        {
            throw new GLDFException("no matching language found in translations for %s",
                                    getTagName());
        }

        m_translMap = translMap;
    }

    /**
     * Every target language maps to the same content string. With no target languages the map
     * stays empty, and isValid returns false.
     */
    protected
    LocalizedText(final LanguageTags targetLangs, final String content)
    {

        // create a translation map for all target languages all pointing to the
        // content string
        final TranslationMap translMap = new TranslationMap();
        for (final LanguageTag lang : targetLangs)
        {
            translMap.put(lang, content);
        }

        m_translMap = translMap;
    }


    @Override
    public final
    void decodeData(final Decoder decoder)
    throws OFMLObjectIteratorException
    {
        // Filling is only allowed while the map has not been frozen by getContent.
        assert m_translMap.isMutable();

        // The loop body runs before the end check, so at least one pair is read. For example,
        // [[de,"Leuchte"],[en,"Luminaire"]] makes two passes and stops when atEndOfList is true
        // after the second.
        for (;;)
        {
            decoder.beginOfList();
            final LanguageTag lang = decoder.nextValue("language", LanguageTag::getInstance);
            final String content = decoder.nextString();
            // putIfAbsent returns the existing text when a language repeats. A second de entry is
            // therefore rejected as a duplicate Locale rather than overwriting the first.
            if (m_translMap.putIfAbsent(lang, content) != null)
            {
                throw new OFMLObjectIteratorException.InvalidValue(TAG_Locale, "duplicate language");
            }
            decoder.endOfList();

            if (decoder.atEndOfList()) break;
        }
    }


    /**
     * Checks if the element has valid content.
     *
     * @return
     *   {@code true} if the element's content is valid; {@code false} otherwise.
     */
    @Override
    public
    boolean isValid()
    {
        return !m_translMap.isEmpty();
    }


    /**
     * Differs from isValid: a map that holds only empty strings is valid but has no content.
     */
    public
    boolean hasContent()
    {
        // at least one translation must be non-empty
        return m_translMap.values().stream().anyMatch(s -> !s.isEmpty());
    }

    public
    TranslationMap getContent()
    {
        return m_translMap.freeze();
    }


    /**
     * The localized text element tag.
     */
    private static final String TAG_Locale = "Locale";


    @Override
    protected final
    void readElement(final GLDFReader       xmlReader,
                     final String           elemName)
    throws XMLStreamException,
           XMLSchemaException
    {
        assert m_translMap.isMutable();

        switch (elemName)
        {

        case TAG_Locale:
            final LanguageTag lang
                = xmlReader.getAttribute("language", XML.languageTagParser());
            final String content = xmlReader.readElementText();
            // Unlike decodeData, put overwrites. If a language repeats in XML, the last Locale's
            // text is kept.
            m_translMap.put(lang, content);
            break;

        default:
            super.readElement(xmlReader, elemName);
            break;
        }
    }

    @Override
    protected final
    void writeElements(final GLDFWriter xmlWriter)
    throws IOException
    {
        // Writes one Locale element per map entry, in the map's iteration order.
        for (final Map.Entry<LanguageTag, String> trans : m_translMap.entrySet())
        {
            xmlWriter.startElement(TAG_Locale, true);
            xmlWriter.writeAttribute("language", trans.getKey());
            xmlWriter.characterContent(trans.getValue());
            xmlWriter.endElement();
        }
    }


    @Override
    protected final
    String findMissingElement()
    {
        // Missing elements found by the base class are reported first. Locale is reported only
        // when the base finds nothing and the map is empty.
        final String id = super.findMissingElement();
        if (id != null)
        {
          return id;
        }

        if (m_translMap.isEmpty())
        {
            return TAG_Locale;
        }

        return null;
    }

}  // class LocalizedText
