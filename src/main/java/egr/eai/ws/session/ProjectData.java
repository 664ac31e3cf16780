/*
 * Six optional project description strings, mapped as GDC elements 1 to 6 in declaration order;
 * the fields carry no XmlElement or XmlAttribute annotation of their own.
 */
package egr.eai.ws.session;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="ProjectData")
@GDCType(extensible=false)
public final class ProjectData
{	
	@GDCElement(id=1)
	public @GDCNullable String number;
	
	@GDCElement(id=2)
	public @GDCNullable String name;
	
	@GDCElement(id=3)
	public @GDCNullable String description;
	
	@GDCElement(id=4)
	public @GDCNullable String personInCharge;
	
	@GDCElement(id=5)
	public @GDCNullable String extRefNr;
	
	@GDCElement(id=6)
	public @GDCNullable String extRefText;
}
