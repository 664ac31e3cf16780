/*
 * Snapshot of the running JVM drawn from three MXBeans: runtime identity and timing, the JIT
 * compiler and class loading. The three-argument constructor reads every field once; the no-arg
 * one leaves strings null and counts zero.
 */
package egr.eai.ws.session;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.RuntimeMXBean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="RuntimeInformation")
@GDCType(extensible=false)
public final class RuntimeInformation
{
	public RuntimeInformation()
	{	
	}
	
	public RuntimeInformation(RuntimeMXBean rt, CompilationMXBean comp, ClassLoadingMXBean clsld)
	{
		this.name = rt.getName();
		this.vmName = rt.getVmName();
		this.vmVendor = rt.getVmVendor();
		this.vmVersion = rt.getVmVersion();
		this.specName = rt.getSpecName();
		this.specVendor = rt.getSpecVendor();
		this.specVersion = rt.getSpecVersion();
		// Uptime is in milliseconds, and startTime is milliseconds since the epoch, as the runtime
		// MXBean reports them.
		this.uptime = rt.getUptime();
		this.startTime = rt.getStartTime();
		this.compilerName = comp.getName();
		// The JDK throws UnsupportedOperationException here when the VM does not support
		// compilation time monitoring, which aborts the constructor.
		this.totalCompilationTime = comp.getTotalCompilationTime();
		// The loaded count is the current number, widened from int; the total and unloaded counts
		// run from VM start.
		this.loadedClassCount = clsld.getLoadedClassCount();
		this.totalLoadedClassCount = clsld.getTotalLoadedClassCount();
		this.unloadedClassCount = clsld.getUnloadedClassCount();
	}
	
	@XmlElement(required=true)
	@GDCElement(id=1)
	public String name;
	
	@XmlElement(required=true)
	@GDCElement(id=2)
	public String vmName;
	
	@XmlElement(required=true)
	@GDCElement(id=3)
	public String vmVendor;
	
	/**
	 * vmVersion and specVersion are XML attributes, while the other strings are elements.
	 */
	@XmlAttribute(required=true)
	@GDCElement(id=4)
	public String vmVersion;
	
	@XmlElement(required=true)
	@GDCElement(id=5)
	public String specName;
	
	@XmlElement(required=true)
	@GDCElement(id=6)
	public String specVendor;
	
	@XmlAttribute(required=true)
	@GDCElement(id=7)
	public String specVersion;
	
	@XmlAttribute
	@GDCElement(id=8)
	public long uptime;
	
	@XmlAttribute
	@GDCElement(id=9)
	public long startTime;
	
	@XmlElement(required=true)
	@GDCElement(id=10)
	public String compilerName;
	
	@XmlAttribute
	@GDCElement(id=11)
	public long totalCompilationTime;
	
	@XmlAttribute
	@GDCElement(id=12)
	public long loadedClassCount;
	
	@XmlAttribute
	@GDCElement(id=13)
	public long totalLoadedClassCount;
	
	@XmlAttribute
	@GDCElement(id=14)
	public long unloadedClassCount;
}
