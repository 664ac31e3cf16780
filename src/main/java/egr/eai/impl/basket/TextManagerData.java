/*
 * Keeps per-application sets of translated texts for a basket, keyed by app key, where each set
 * holds text groups that map language tags to PML text. A set comes into being in one of two ways:
 * read parses an appTextSet element from a saved basket stream, or getTextSet builds it lazily
 * from a DOM configuration element the first time one is supplied. save writes the sets back in
 * the same element layout that read accepts. Changes go through the inner set, which checks
 * disposal first and notifies after each change; the concrete subclass supplies both checks and
 * the basket used to reach the project's languages.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ITextManagerData;
import egr.eai.basket.ITextSet;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.PlainText;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.epr.LanguageTag;
import egr.generic.LanguageList;
import egr.generic.SortedArrayMap;

import java.io.IOException;
import java.util.Map;
import java.util.SortedMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract
class TextManagerData implements ITextManagerData {
    /**
     * Sorted by app key, so save writes sets in key order; shared by lookup, lazy creation from
     * config and stream loading.
     */
    private final SortedMap<String,TextSet> m_textSets = new SortedArrayMap<>();
    
    
    protected TextManagerData() {
    }
    
    @Override
    public ITextSet getTextSet ( String appKey, Element config ) {
        // With a null config this is only a lookup, and an unknown key yields null instead of a
        // new set. With a config the set is built once per key; later calls with a different
        // config return the existing set unchanged.
        if ( config == null ) {
            return m_textSets.get( appKey );
        } else {
            return m_textSets.computeIfAbsent( appKey,
                ( k ) -> new TextSet( k, config ) );
        }
    }
    
    final void save ( BasketSaveContext ctx ) throws IOException {
        for ( TextSet ts : m_textSets.values() ) {
            ts.save( ctx );
        }
    }
    
    /**
     * Expects the reader on an appTextSet start element; a second set with the same app key in one
     * stream is a schema error, not an overwrite.
     */
    final void read ( XMLStreamReader reader )
        throws XMLStreamException, XMLSchemaException
    {
        assert reader.isStartElement() && reader.getLocalName().equals( "appTextSet" );
        
        final TextSet textSet = new TextSet( reader );
        final String key = textSet.getAppKey();
        
        if ( m_textSets.putIfAbsent( key, textSet ) != null ) {
            throw XML.newSchemaException( reader, "duplicate text set for app-key '%s'", key );
        }
    }
    
    
    protected abstract Basket getBasket ();
    protected abstract void checkDisposed ();
    protected abstract void notifyUpdate ();
    
    
    private final
    class TextSet implements ITextSet {
        private final String m_appKey;
        private final SortedMap<String,PMLTextMap> m_textGroups = new SortedArrayMap<>();
        
        /**
         * Shared by reading and saving, so both sides use the same text element layout for a
         * group's map.
         */
        private static final PMLTextXMLSupport s_xmlTextSupport =
            new PMLTextXMLSupport( "text", "", false );
        
        /**
         * Reads child start elements until XML.readNextStartElementTag returns null; only
         * textGroup children are kept, and any other element is skipped whole so unknown content
         * does not stop loading.
         */
        TextSet ( XMLStreamReader reader )
            throws XMLStreamException, XMLSchemaException
        {
            assert reader.isStartElement() && reader.getLocalName().equals( "appTextSet" );
            m_appKey = XML.getAttribute( reader, "appKey" );
            
            String tag;
            while ( (tag = XML.readNextStartElementTag( reader )) != null ) {
                switch ( tag ) {
                case "textGroup":
                    final String groupID = XML.getAttribute( reader, "id" );
                    final PMLTextMap textMap = s_xmlTextSupport.readTextMap( reader );
                    // A repeated group ID within one appTextSet is a schema error; the first group
                    // read is kept until the exception propagates.
                    if ( m_textGroups.putIfAbsent( groupID, textMap ) != null ) {
                        throw XML.newSchemaException( reader, "duplicate text group ID '%s'", groupID );
                    }
                    break;
                default:
                    XML.skipElement( reader );
                    break;
                }
            }
        }
        
        /**
         * Only direct textGroup element children of config are used; text nodes, comments and
         * other elements are ignored.
         */
        TextSet ( String appKey, Element config ) {
            m_appKey = appKey;
            
            for ( Node node = config.getFirstChild(); node != null; node = node.getNextSibling() ) {
                if ( node instanceof Element ) {
                    final Element e = (Element)node;
                    
                    if ( e.getTagName().equals( "textGroup" ) ) {
                        addTextGroup( e );
                    }
                }
            }
        }
        
        @Override
        public PMLText getText ( String groupID, LanguageList langs ) {
            // An unknown group yields PMLText.EMPTY; otherwise TranslatedText.lookup picks the
            // entry for the given language list.
            final PMLTextMap textMap = m_textGroups.get( groupID );
            if ( textMap == null ) {
                return PMLText.EMPTY;
            } else {
                return TranslatedText.lookup( textMap, langs );
            }
        }
        
        @Override
        public PMLTextMap getText ( String groupID ) {
            // computeIfPresent stores whatever asImmutableMap returns back under the group ID, so
            // the map handed out is the one kept; an absent group gives PMLTextMap.EMPTY and
            // inserts nothing.
            final PMLTextMap tm =
                m_textGroups.computeIfPresent( groupID, ( k, v ) -> v.asImmutableMap() );
            return ( (tm != null) ? tm : PMLTextMap.EMPTY );
        }
        
        @Override
        public void setText ( String groupID, LanguageTag lang, PMLText text ) {
            checkDisposed();
            
            // The current map, or EMPTY for a new group, goes to TranslatedText.set, which passes
            // the resulting map to the callback; an empty result removes the group, so save never
            // writes an empty textGroup.
            TranslatedText.set(
                lang,
                text,
                m_textGroups.getOrDefault( groupID, PMLTextMap.EMPTY ),
                ( map ) -> {
                    if ( map.isEmpty() ) {
                        m_textGroups.remove( groupID );
                    } else {
                        m_textGroups.put( groupID, map );
                    }
                }
            );
            notifyUpdate();
        }
        
        @Override
        public void setText ( String groupID, PMLTextMap texts ) throws ArgumentException {
            checkDisposed();
            
            // If checkTextMap throws ArgumentException, nothing is changed and no update is
            // notified.
            final var cleanTexts = TranslatedText.checkTextMap( texts, "texts" );
            if ( cleanTexts.isEmpty() ) {
                m_textGroups.remove( groupID );
            } else {
                m_textGroups.put( groupID, cleanTexts );
            }
            notifyUpdate();
        }
        
        
        String getAppKey () { return m_appKey; }
        
        /**
         * Writes exactly what the reading constructor parses: one appTextSet carrying appKey, then
         * one textGroup per group in ID order.
         */
        void save ( BasketSaveContext ctx ) throws IOException {
            ctx.startElement( "appTextSet", ElementFormat.MultiLine );
            ctx.attribute( "appKey", m_appKey );
            
            for ( Map.Entry<String,PMLTextMap> entry : m_textGroups.entrySet() ) {
                ctx.startElement( "textGroup", ElementFormat.MultiLine );
                ctx.attribute( "id", entry.getKey() );
                s_xmlTextSupport.writeTextMap( ctx, entry.getValue() );
                ctx.endElement();
            }
            
            ctx.endElement(); // </appTextSet>
        }
        
        
        private void addTextGroup ( Element groupConfig ) {
            final String groupID = groupConfig.getAttribute( "id" );
            // In DOM a missing id attribute reads as an empty string, so such groups are dropped.
            if ( groupID.isEmpty() ) return;
            
            final var textMap = new PMLTextMap();
            for (
                Node node = groupConfig.getFirstChild();
                node != null;
                node = node.getNextSibling()
            ) {
                if ( node instanceof Element ) {
                    final Element e = (Element)node;
                    final String tagName = e.getTagName();
                    
                    if ( tagName.equals( "text" ) || tagName.equals( "text.2" ) ) {
                        // An entry rejected with IllegalArgumentException, from its lang attribute
                        // or its content, is dropped alone; the other entries of the group still
                        // load.
                        try {
                            final var lang = LanguageTag.getInstance( e.getAttribute( "lang" ) );
                            final var text = PlainText.of( e.getTextContent() );
                            textMap.put( lang, text );
                        } catch ( IllegalArgumentException ex ) {
                            // skip invalid entries
                        }
                    }
                }
            }
            
            // Adds entries for parent languages the group lacks, based on the project's effective
            // languages, so the basket must already reach a project when a set is built from
            // config.
            final var textSet = TranslatedText.addMissingParentEntries(
                textMap,
                getBasket().getProject().getEffectiveLanguages()
            );
            
            // put, not putIfAbsent: a repeated id in the configuration replaces the earlier group.
            m_textGroups.put( groupID, textSet );
        }
    }
}
