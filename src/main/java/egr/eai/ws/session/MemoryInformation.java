/*
 * Snapshot of JVM memory state taken from the memory MXBean and the garbage collector beans: the
 * count of objects pending finalization, heap and non-heap usage, and one entry per collector.
 */
package egr.eai.ws.session;

import egr.generic.Immutable;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.MemoryMXBean;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="MemoryInformation")
@GDCType(extensible=false)
public final class MemoryInformation
{
	private static int getObjectPendingFinalizationCount(MemoryMXBean mem)
	{
		return mem.getObjectPendingFinalizationCount();
	}
	
	/**
	 * Leaves every field at its default, so heap, nonHeap and collectors are null.
	 */
	public MemoryInformation()
	{	
	}
	
	public MemoryInformation(MemoryMXBean mem, List<GarbageCollectorMXBean> colls)
	{
		this.objectPendingFinalizationCount = getObjectPendingFinalizationCount(mem);
		this.heap = new MemoryUsage(mem.getHeapMemoryUsage());
		this.nonHeap = new MemoryUsage(mem.getNonHeapMemoryUsage());
		// Each collector bean is turned into a GarbageCollectorInformation by that class's
		// constructor.
		this.collectors = Immutable.map(colls, GarbageCollectorInformation::new);
	}
	
	
	@XmlAttribute
	@GDCElement(id=1)
	public int objectPendingFinalizationCount;
	
	@XmlElement(required=true)
	@GDCElement(id=2)
	public MemoryUsage heap;
	
	@XmlElement(required=true)
	@GDCElement(id=3)
	public MemoryUsage nonHeap;
	
	@XmlElement
	@GDCElement(id=4)
	public List<GarbageCollectorInformation> collectors;
}
