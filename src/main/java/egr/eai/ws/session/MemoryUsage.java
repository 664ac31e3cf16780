/*
 * Serializable copy of the four byte counts in a JVM memory usage sample, with a no-arg
 * constructor that leaves them all zero.
 */
package egr.eai.ws.session;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="MemoryUsage")
@GDCType(extensible=false)
public final class MemoryUsage
{
	public MemoryUsage()
	{	
	}
	
	public MemoryUsage(java.lang.management.MemoryUsage mu)
	{
		this.init = mu.getInit();
		this.used = mu.getUsed();
		this.committed = mu.getCommitted();
		this.max = mu.getMax();
	}
	
	@XmlAttribute
	@GDCElement(id=1)
	public long init;
	
	@XmlAttribute
	@GDCElement(id=2)
	public long used;
	
	@XmlAttribute
	@GDCElement(id=3)
	public long committed;
	
	/**
	 * Like the JDK values they copy, max and init are -1 when undefined.
	 */
	@XmlAttribute
	@GDCElement(id=4)
	public long max;
}
