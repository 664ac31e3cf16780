/*
 * Pairs the optional project data and customer data that setProjectSettings takes and
 * getProjectSettings returns; either part may be null.
 */
package egr.eai.ws.session;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="ProjectSettings")
@GDCType(extensible=false)
public final class ProjectSettings
{
	@GDCElement(id=1)
	public @GDCNullable ProjectData projectData;
	
	@GDCElement(id=2)
	public @GDCNullable CustomerData customerData;
}
