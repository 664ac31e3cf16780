/*
 * Serializable summary of one garbage collector: its name, collection count and accumulated
 * collection time. It is copied from a GarbageCollectorMXBean or left empty for deserialization.
 */
package egr.eai.ws.session;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.lang.management.GarbageCollectorMXBean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GarbageCollectorInformation")
@GDCType(extensible = false)
public final class GarbageCollectorInformation
{
    @XmlElement(required = true)
    @GDCElement(id = 1)
    public String name;

    @XmlAttribute
    @GDCElement(id = 2)
    public long collectionCount;

    @XmlAttribute
    @GDCElement(id = 3)
    public long collectionTime;

    //========================================================================
    // Interface
    //========================================================================

    public GarbageCollectorInformation()
    {
    }

    /**
     * The values are read once, at construction. The MXBean reports -1 for a count or time it does
     * not define, and the collection time is in milliseconds.
     */
    public GarbageCollectorInformation(GarbageCollectorMXBean coll)
    {
        this.name = coll.getName();
        this.collectionCount = coll.getCollectionCount();
        this.collectionTime = coll.getCollectionTime();
    }
}
