/*
 * One log filter criterion made of a level, a facility and an origin, each an optional string
 * bound as an XML attribute and as GDC elements 1 to 3.
 */
package egr.eai.ws.session;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="LogFilterSpec")
@GDCType(extensible=false)
public final class LogFilterSpec
{
	@XmlAttribute
	@GDCElement(id=1)
	public @GDCNullable String level;
	
	@XmlAttribute
	@GDCElement(id=2)
	public @GDCNullable String facility;
	
	@XmlAttribute
	@GDCElement(id=3)
	public @GDCNullable String origin;
}
