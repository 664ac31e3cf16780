/*
 * Collects per-item calculation changes under a pricing procedure name, reads them from and writes
 * them to a <docCalculationChanges> XML element, and applies them to a document calculation. Items
 * are added through add, either by read or by code in this package, and are kept in one list
 * shared by write and apply. The public Factory routes parsing to the private read method. Apply
 * looks up each item calculation by its identifier, optionally translated through an ID mapper,
 * and hands the item's changes to it.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.DocumentCalculationChangesFactory;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.IDocumentCalculationChanges;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogHandler;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.util.Logger;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.function.Function;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class DocumentCalculationChanges implements IDocumentCalculationChanges
{
    /**
     * Lets the public factory type reach the private read method below; it adds no behaviour of
     * its own.
     */
    public static final class Factory extends DocumentCalculationChangesFactory
    {
        protected IDocumentCalculationChanges _read(XMLStreamReader xsr) throws XMLStreamException, XMLSchemaException
        {
            return DocumentCalculationChanges.read(xsr);
        }
    }
    
    DocumentCalculationChanges(String ppName)
    {
        m_ppName = ppName;
        m_itemCalcChanges = new ArrayList<>(4);
    }
    
    @Override
    public void write(IXMLWriter xmlWriter) throws IOException
    {
        // Sorts the shared list in place, so written output is ordered by item UUID rather than by
        // insertion order, and any later apply call also runs in this sorted order.
        Collections.sort(m_itemCalcChanges, (c1, c2) -> c1.getIdentifier().compareTo(c2.getIdentifier()));
        
        xmlWriter.startElement("docCalculationChanges", ElementFormat.MultiLine);
        xmlWriter.attribute("ppName", m_ppName);
        
        for (ItemCalculationChanges itemCalcChanges : m_itemCalcChanges)
        {
            itemCalcChanges.write(xmlWriter);
        }

        xmlWriter.endElement();
    }
    
    @Override
    public String getPricingProcedureName()
    {
        return m_ppName;
    }
    
    @Override
    public void apply(ISession session, ILogHandler logHandler, IDocumentCalculation doCalc, Function<UUID, UUID> idMapper)
    {
        // A fresh logger is built for each call from the session's application and the given
        // handler.
        ILogger logger = Logger.get(session.getApplication(), logHandler, LOG_FACILITY.get());
        
        for (ItemCalculationChanges itemCalcChanges : m_itemCalcChanges)
        {
            UUID itemID = itemCalcChanges.getIdentifier();
            UUID docItemID;
            
            // A null mapper means the stored item IDs already match the document's item IDs.
            if (idMapper != null)
            {
                // Map item ID via ID mapper.
                
                docItemID = idMapper.apply(itemID);
            }
            else
            {
                // Use item ID as-is.
                
                docItemID = itemID;
            }
            
            // A nil UUID from the mapper counts as "no item" without querying the document
            // calculation, so it ends up in the debug log below.
            IItemCalculation itemCalc = egr.generic.Util.gIsNilUUID(docItemID) ? null : doCalc.getItemCalculation(docItemID);
            
            if (itemCalc == null)
            {
                // Missing items are skipped and logged at debug level only; the remaining changes
                // are still applied. The logged ID is the stored one, not the mapped one.
                logger.debug("no item calculation found for changes with ID %s", itemID);
            }
            else
            {
                itemCalcChanges.apply(logger, itemCalc);
            }
        }
    }
    
    /**
     * No duplicate check: two changes with the same identifier are both kept and both applied.
     */
    void add(ItemCalculationChanges itemCalcChanges)
    {
        m_itemCalcChanges.add(itemCalcChanges);
    }
    
    private static DocumentCalculationChanges read(XMLStreamReader xsr) throws XMLStreamException, XMLSchemaException
    {
        // The reader must be positioned on the start tag of the element; any other position is a
        // caller error and is reported as IllegalStateException rather than as a schema error.
        if (!(xsr.isStartElement() && xsr.getLocalName().equals("docCalculationChanges")))
        {
            throw new IllegalStateException("XML reader not at start of <calculationChanges> element");
        }
        
        String ppName = XML.getAttribute(xsr, "ppName", XML.unicodeIdentifierParser());
        DocumentCalculationChanges docCalcChanges = new DocumentCalculationChanges(ppName);
        String localName;
        
        while ((localName = XML.readNextStartElementTag(xsr)) != null)
        {
            switch (localName)
            {
            case "itemCalculationChanges":
                
                docCalcChanges.add(ItemCalculationChanges.read(xsr));
                break;

            // Unknown child elements are skipped whole, so extra content does not fail the read.
            default:
                XML.skipElement(xsr);
                break;
            }
        }
        
        return docCalcChanges;
    }
    
    private final String m_ppName;
    private final ArrayList<ItemCalculationChanges> m_itemCalcChanges;
}
