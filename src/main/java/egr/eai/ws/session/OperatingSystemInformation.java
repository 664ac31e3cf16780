/*
 * Copies name, architecture, version, processor count and load average from the operating system
 * MXBean into fields bound for XML and GDC; the no-arg constructor leaves them null or zero.
 */
package egr.eai.ws.session;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.lang.management.OperatingSystemMXBean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="OperatingSystemInformation")
@GDCType(extensible=false)
public final class OperatingSystemInformation
{
	public OperatingSystemInformation()
	{	
	}
	
	public OperatingSystemInformation(OperatingSystemMXBean mxBean)
	{
		this.name = mxBean.getName();
		this.architecture = mxBean.getArch();
		this.version = mxBean.getVersion();
		this.availableProcessors = mxBean.getAvailableProcessors();
		this.systemLoadAverage = mxBean.getSystemLoadAverage();
	}
	
	/**
	 * The only XML element here; the other fields are attributes.
	 */
	@XmlElement(required=true)
	@GDCElement(id=1)
	public String name;
	
	@XmlAttribute(required=true)
	@GDCElement(id=2)
	public String architecture;
	
	@XmlAttribute(required=true)
	@GDCElement(id=3)
	public String version;
	
	@XmlAttribute
	@GDCElement(id=4)
	public int availableProcessors;
	
	/**
	 * Copied as the JDK reports it, which is a negative number when no load average is available.
	 */
	@XmlAttribute
	@GDCElement(id=5)
	public double systemLoadAverage;
}
