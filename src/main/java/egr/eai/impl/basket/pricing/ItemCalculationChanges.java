/*
 * Collects, in insertion order, the condition changes recorded for one item calculation identified
 * by a UUID. It writes them as an itemCalculationChanges element and parses such an element back.
 * Both apply overloads replay the changes in list order against a given item calculation: one
 * obtains a logger from the session, the other takes a logger directly. read recognises three
 * kinds of child element and skips any other, so an element with other children still parses.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.IItemCalculationChanges;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.util.Logger;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class ItemCalculationChanges
implements IItemCalculationChanges
{
	private final UUID						m_id;
	private final ArrayList<ConditionChange> m_condChanges;
	
	
	ItemCalculationChanges(UUID id)
	{
		// The identifier must be non-null because write calls toString on it.
		assert id != null;
		m_id		= id;
		m_condChanges	= new ArrayList<ConditionChange>(4);
	}
	
	
	public void write(IXMLWriter xml) throws IOException
	{
		xml.startElement("itemCalculationChanges", ElementFormat.MultiLine);
		{
			// The id is written as the UUID string form, which read parses back with
			// XML.uuidParser.
			xml.attribute("id", m_id.toString());
			
			for (ConditionChange condChange : m_condChanges)
				condChange.write(xml);
		}
		xml.endElement();
	}
	
	
	@Override
	public void apply(ISession session, IItemCalculation itemCalc)
	{
		// The logger is obtained for the session under LOG_FACILITY, then the same replay runs as
		// in the logger overload.
		Logger	logger	= Logger.get(session, LOG_FACILITY.get());
		
		for (ConditionChange condChange : m_condChanges)
			condChange.apply(logger, itemCalc);
	}
	
	
	void apply(ILogger logger, IItemCalculation itemCalc)
	{
		for (ConditionChange condChange : m_condChanges)
			condChange.apply(logger, itemCalc);
	}
	
	
	UUID getIdentifier()
	{
		return	m_id;
	}
	
	
	void add(ConditionChange condChange)
	{
		m_condChanges.add(condChange);
	}
	
	
	static ItemCalculationChanges read(XMLStreamReader reader)
	throws XMLStreamException, XMLSchemaException
	{
		assert reader.isStartElement() && reader.getLocalName().equals("itemCalculationChanges");
		
		UUID	id	= XML.getAttribute(reader, "id", XML.uuidParser());
		
		// The container is created from the id before any child is parsed, so each parsed change
		// can be added at once in document order.
		ItemCalculationChanges itemCalcChanges	= new ItemCalculationChanges(id);
		
		String	localName;
		
		// Child start tags are read one after another until the helper returns null, each known
		// tag producing one change object.
		while ((localName= XML.readNextStartElementTag(reader)) != null)
		{
			switch (localName)
			{
			case "addedManualCondition":
				{
					AddedManualCondition	change = new AddedManualCondition(reader);
					
					itemCalcChanges.add(change);
				}
				break;
				
			case "changedCondition":
				{
					ChangedCondition	change = new ChangedCondition(reader);
					
					itemCalcChanges.add(change);
				}
				break;
				
			case "removedCondition":
				{
					RemovedCondition	change = new RemovedCondition(reader);
					
					itemCalcChanges.add(change);
				}
				break;
				
			default:
				// Unknown child elements are skipped whole and add no change.
				XML.skipElement(reader);
				break;
			}
		}
		return	itemCalcChanges;
	}
	
	
}
