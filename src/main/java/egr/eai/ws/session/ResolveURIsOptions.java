/*
 * Options for resolveURIs; its single field serverBase may be null and is bound as an XML
 * attribute and GDC element 1.
 */
package egr.eai.ws.session;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="ResolveURIsOptions")
@GDCType(extensible=false)
public final class ResolveURIsOptions
{
	@XmlAttribute
	@GDCElement(id=1)
	public @GDCNullable String serverBase;
}
