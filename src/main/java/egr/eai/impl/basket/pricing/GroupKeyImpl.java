/*
 * Serialises a group key as one single-line XML element, with the line key's level and counter as
 * attributes and the access key as text. It reads the key back by resolving the level and counter
 * against a pricing procedure and rejects values that do not fit it.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.GroupKey;
import egr.eai.basket.pricing.IPricingProcedure;
import egr.eai.basket.pricing.IPricingProcedureLevel;
import egr.eai.basket.pricing.IPricingProcedureLine;
import egr.eai.basket.pricing.LineKey;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class GroupKeyImpl
extends GroupKey
{
	public GroupKeyImpl(LineKey lineKey, String accessKey)
	{
		super(lineKey, accessKey);
	}
	
	
	void write(IXMLWriter xml, String elementName)
	throws IOException
	{
		xml.startElement(elementName, ElementFormat.SingleLine);
		{
			xml.attribute("level",		m_lineKey.getLevel());
			xml.attribute("counter",	m_lineKey.getCounter());
		}
		// An empty access key gives an element with no text content.
		if (!m_accessKey.isEmpty())
			xml.characters(m_accessKey);
		xml.endElement();
	}
	
	
	
	static GroupKeyImpl read(XMLStreamReader reader, IPricingProcedure procedure)
	throws XMLStreamException, XMLSchemaException
	{
		assert reader.isStartElement();
		
		int		level	= XML.getIntegerAttribute(reader, "level");
		int		counter	= XML.getIntegerAttribute(reader, "counter");
		
		IPricingProcedureLevel	procLevel	= procedure.getLevel(level);
		// A level number unknown to the procedure is reported as a schema error.
		if (procLevel == null)
			throw XML.newSchemaException(reader, "invalid level number", new Object[0]);
		
		LineKey		lineKey	= null;
		
		// The counter is matched to the first line of the level whose range from getCounter up to
		// getCounter plus getMaxOccurs, exclusive, contains it. For example, a line with counter 3
		// and max occurs 2 accepts 3 and 4, and the key becomes that line's key with the read
		// counter.
		for (IPricingProcedureLine procLine : (List<IPricingProcedureLine>)(List)procLevel.getLines()) {
			int		minCounter	= procLine.getCounter();
			
			if (counter >= minCounter && counter < (minCounter + procLine.getMaxOccurs())) {
				lineKey	= procLine.getKey().withCounter(counter);
				break;
			}
		}
		// A counter outside every line's range of the level is reported as a schema error.
		if (lineKey == null)
			throw XML.newSchemaException(reader, "invalid counter", new Object[0]);
		
		String	accKey	= XML.readElementText(reader);
		
		return	new GroupKeyImpl(lineKey, accKey);
	}
	
	
}
