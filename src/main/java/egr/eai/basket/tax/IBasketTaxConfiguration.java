/*
 * Extends the tax configuration with basket schemes that can be selected as current per country,
 * reset, watched through change listeners and persisted: saveCurrentScheme writes through an XML
 * writer and loadProjectScheme reads from a StAX reader. The covariant overrides narrow results to
 * IBasketTaxScheme, while getDefaultTaxScheme still returns a plain ITaxScheme.
 */
package egr.eai.basket.tax;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.xml.IXMLWriter;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public interface IBasketTaxConfiguration extends ITaxConfiguration {

    @Override
    IBasketTaxScheme getTaxScheme(String country)
        throws ArgumentException, UnknownTaxSchemeException;

    @Override
    IBasketTaxScheme getCurrentTaxScheme();

    IBasketTaxScheme selectCurrentTaxScheme(String country)
        throws ArgumentException, UnknownTaxSchemeException;

    IBasketTaxScheme resetTaxScheme(String country)
        throws ArgumentException, UnknownTaxSchemeException;

    ITaxScheme getDefaultTaxScheme(String country)
        throws ArgumentException, UnknownTaxSchemeException;

    void addChangeListener(ITaxConfigChangeListener l);

    void removeChangeListener(ITaxConfigChangeListener l);

    void reset();

    IBasketTaxScheme getProjectTaxScheme();
    void setProjectFallbackTaxScheme();

    void saveCurrentScheme(IXMLWriter xmlWriter)
        throws IOException;
    void loadProjectScheme(XMLStreamReader xmlReader)
        throws XMLStreamException, XMLSchemaException;
}
