/*
 * Groups optional sections on the operating system, runtime, memory, application and server into
 * one XML and GDC record. Any section may be null, and each has its own GDC id from 1 to 5.
 */
package egr.eai.ws.session;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SystemInformation")
@GDCType(extensible = false)
public final class SystemInformation
{
	@XmlElement
	@GDCElement(id = 1)
	public @GDCNullable OperatingSystemInformation operatingSystem;

	@XmlElement
	@GDCElement(id = 2)
	public @GDCNullable RuntimeInformation runtime;

	@XmlElement
	@GDCElement(id = 3)
	public @GDCNullable MemoryInformation memory;

	@XmlElement
	@GDCElement(id = 4)
	public @GDCNullable ApplicationInformation application;

	@XmlElement
	@GDCElement(id = 5)
	public @GDCNullable ServerInformation server;
}
