/*
 * Read-only currency provider built from one XML file: the constructor opens the file through a
 * config file set, parses it with an inner XMLCurrencyMap subclass, and keeps that map's rate
 * table and reference currency. Localized names found in "name" children of each currency element
 * are collected into m_currencyNames during that parse, and name lookups fall back to the
 * interface default when none is stored for the language. I/O failures surface from the
 * constructor as XMLStreamException, alongside parse errors.
 */
package egr.eai.impl.basket.currency;

import egr.eai.basket.currency.ICurrencyProvider;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IConfigFileSet;
import egr.eai.fw.ILogger;
import egr.eai.util.TrStrSet;
import egr.eai.util.xml.XML;
import egr.epr.ieee754.Decimal64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Implements a currency provider backed by an XML file. Currency information
 * loaded from the file is immune against any attempt from the user interface
 * to change it.
 *
 */
final class CurrencyFile implements ICurrencyProvider
{
    private final ILogger m_log;
    private final Path m_path;
    private final Map<Currency, Decimal64> m_convRates;
    private final Currency m_refCurrency;
    private final Map<Currency, TrStrSet> m_currencyNames;

    // ---- Ctor ------------------------------------------------------------

    CurrencyFile( ILogger log, Path relCurrencyFilePath ) throws XMLStreamException, XMLSchemaException
    {
        this( log, relCurrencyFilePath, IConfigFileSet.getDefault() );
    }

    CurrencyFile( ILogger log, Path relCurrencyFilePath, IConfigFileSet cfs ) throws XMLStreamException, XMLSchemaException
    {
        assert log != null;

        assert relCurrencyFilePath != null;

        m_log = log;
        m_path = relCurrencyFilePath;
        // m_path and m_currencyNames must be assigned before the inner map is built, because its
        // constructor opens the file at m_path and its parsing callback stores names here.
        m_currencyNames = new HashMap<Currency, TrStrSet>();

        XMLFileCurrencyMap xmlHelper = new XMLFileCurrencyMap( cfs );
        // Keeps the parsed map's own rate table; outside code sees its keys only through an
        // unmodifiable view.
        m_convRates = xmlHelper.getEditableConversionRates();
        m_refCurrency = xmlHelper.getReferenceCurrency();
    }


    @Override
    public boolean isImmutable()
    {
        return true;
    }

    @Override
    public Set<Currency> getKnownCurrencies()
    {
        return Collections.unmodifiableSet( m_convRates.keySet() );
    }

    @Override
    public Currency getReferenceCurrency()
    {
        return m_refCurrency;
    }

    @Override
    public Decimal64 getConversionRate( Currency currency, LocalDate convTime )
    {
        // NaN marks an unknown currency; convTime is ignored, so each currency has one rate
        // regardless of date.
        return m_convRates.getOrDefault( currency, Decimal64.NaN );
    }

    @Override
    public boolean isKnownCurrency( Currency currency )
    {
        return m_convRates.containsKey( currency );
    }

    @Override
    public String getCurrencyName( Currency currency, String lang )
    {
        TrStrSet trStrSet = m_currencyNames.get( currency );

        if( trStrSet != null )
        {
            String trStr = trStrSet.get( lang /* languageCode */, false /* mustExist */ );

            // An empty translation falls through to the interface default, as does a currency with
            // no stored names.
            if( !trStr.isEmpty() )
                return trStr;
        }

        return ICurrencyProvider.super.getCurrencyName( currency /* c */, lang /* languageCode */ );
    }


    Set<Path> getFileSet()
    {
        // The file set is just the single path given to the constructor, relative as passed.
        return Collections.singleton( m_path );
    }


    //--- Helper classes -----------------------------------------------------

    /**
     * Implements a currency map which can be used to load XML currency files.
     *
     */
    private final class XMLFileCurrencyMap extends XMLCurrencyMap
    {
        XMLFileCurrencyMap( IConfigFileSet cfs ) throws XMLStreamException, XMLSchemaException
        {
            super( CurrencyFile.this.m_log );

            // try-with-resources closes the stream after parsing; an IOException such as a missing
            // file is rethrown as XMLStreamException with the cause attached.
            try (InputStream istream = cfs.newInputStream( m_path ) )
            {
                XMLStreamReader reader;
                reader = XML.newXMLStreamReader( m_path.toString() /* sysId */, istream );

                loadDocument( reader );
            }
            catch( IOException ex ) // e.g. path not found
            {
                throw new XMLStreamException( "failed to open currency file", ex );
            }
        }


        @Override
        public boolean isImmutable()
        {
            return true;
        }


        // --- Protected ------------------------------------------------------

        @Override
        protected String getCurrenciesTag()
        {
            // This file format uses "currencies" and "currency" elements with "id" and "convRate"
            // attributes, unlike the basket format's convRates/convRate/currency/value.
            return "currencies";
        }

        @Override
        protected String getCurrencyTag()
        {
            return "currency";
        }

        @Override
        protected String getCurrencyIdAttrName()
        {
            return "id";
        }

        @Override
        protected String getConvRateAttrName()
        {
            return "convRate";
        }

        @Override
        protected void loadCurrencyContent( XMLStreamReader reader, Currency cy )
            throws XMLStreamException, XMLSchemaException
        {
            String tag;

            // Reads each child start element of the current currency element until
            // readNextStartElementTag returns null.
            while( (tag = XML.readNextStartElementTag( reader )) != null )
            {
                switch( tag )
                {
                    case "name":
                    {
                        String lang = XML.getAttribute( reader, "lang",
                                                        XML.isoLanguageCodeParser() );
                        String str = XML.readElementText( reader );

                        TrStrSet trStrSet = m_currencyNames.computeIfAbsent( cy, key -> new TrStrSet() );
                        // A non-null result from insert means the language already had a name, so
                        // a second name element with the same lang is a schema error.
                        if( trStrSet.insert( lang, str ) != null )
                            throw XML.newSchemaException( reader, "duplicate currency name for '%s'", lang );

                        break;
                    }
                    default:
                        // Unknown child elements are skipped whole, so extra content does not stop
                        // loading.
                        XML.skipElement( reader );
                        break;
                }
            }
        }
    }

}
