/*
 * Binds one language-tagged text to XML and converts between lists of these and TranslationMap.
 * Converting a request list gives a map keyed by parsed tag and rejects repeated tags; converting
 * a map back leaves out the lang attribute for undetermined tags. The wrap helpers turn one
 * optional string into a list of zero or one untagged entry.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.exceptions.ArgumentException;
import egr.eai.util.TranslationMap;
import egr.epr.LanguageTag;
import egr.generic.Immutable;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Corresponds to a {@link TranslationMap} entry.
 */
@XmlType(name = "DisplayText")
public final class WSDisplayText
{
    @XmlAttribute
    public String lang; // if absent => undetermined
    
    @XmlValue
    public String text; 

    /**
     * No-argument constructor needed by JAXB to create instances when reading XML.
     */
    public WSDisplayText () {}
    
    WSDisplayText (String text)
    {
        assert (text != null);
        this.text = text;
    }
    
    WSDisplayText (Map.Entry<LanguageTag, String> mapEntry)
    {
        final LanguageTag tag = mapEntry.getKey();
        // Undetermined tags are written without a lang attribute rather than with a tag string.
        this.lang = tag.isUndetermined () ? null : tag.toString ();
        this.text = mapEntry.getValue ();
    }

    static TranslationMap convert (String fieldName, List<WSDisplayText> displayTexts)
        throws ArgumentException
    {
        // A null list yields null, not an empty map, so callers can tell an absent field from an
        // empty one.
        if (displayTexts == null)
        {
            return (null);
        }

        final TranslationMap map = new TranslationMap (displayTexts.size ());
        
        for (final WSDisplayText text : displayTexts)
        {
            try
            {
                // putIfAbsent returns the earlier text when the tag is already present, so a
                // repeated language fails the whole list.
                if (map.putIfAbsent (LanguageTag.getInstance (text.lang), text.text) != null)
                {
                    throw new ArgumentException (fieldName, "duplicate language tag");
                }
            }
            catch (final IllegalArgumentException e)
            {
                // Tag parse errors are reported against the given field name, reusing the parser's
                // message.
                throw (new ArgumentException (fieldName, e.getMessage ()));
            }
        }
        
        return (map);
    }

    static List<WSDisplayText> convert (TranslationMap map)
    {
        return (Immutable.map (map.entrySet (), WSDisplayText::new));
    }

    static List<WSDisplayText> wrap (String displayText)
    {
        // An empty string produces an empty list instead of an entry with empty text.
        return (displayText.isEmpty () ? Immutable.emptyList () : Immutable.singletonList (new WSDisplayText (displayText)));
    }
    
    static List<WSDisplayText> wrap (Optional<String> displayText)
    {
        return (displayText.isPresent () ? Immutable.singletonList (new WSDisplayText (displayText.get ())) 
                : Immutable.emptyList ());
    }
}
