/*
 * Serializable description of a Throwable: its type name, message and optional stack trace as
 * CallSite records. It comes from two sources. A live Throwable keeps its Class and raw frames and
 * converts the frames on request. Deserialization through GDCFactory supplies a type string and a
 * ready CallSite list. withoutStackTrace gives a copy that drops the trace.
 */
package egr.eai.ws.session;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "FaultInfo")
@GDCType(extensible = false, factoryClass = FaultInfo.GDCFactory.class)
public final class FaultInfo
{
    //========================================================================
    // Instance Data
    //========================================================================

    private final Class<?> m_class;
    /**
     * Null for instances built from a Throwable; getType then uses m_class instead.
     */
    private final String m_type;
    private final String m_message;
    /**
     * Raw frames from the Throwable. They are converted to CallSite objects anew on each
     * getStackTrace call.
     */
    private final StackTraceElement[] m_stackTraceElems;
    /**
     * Set only by the deserialization constructor.
     */
    private final ImmutableList<CallSite> m_stackTrace;

    //========================================================================
    // Interface
    //========================================================================

    FaultInfo(Throwable t, boolean storeStackTrace)
    {
        m_class = t.getClass();
        m_type = null;
        m_message = t.getMessage();
        // When storeStackTrace is false, no frames are kept and getStackTrace returns an empty
        // list.
        m_stackTraceElems = storeStackTrace ? t.getStackTrace() : null;
        m_stackTrace = null;
    }

    /**
     * Builds a copy without any trace; used by withoutStackTrace.
     */
    private FaultInfo(Class<?> cls, String type, String message)
    {
        m_class = cls;
        m_type = type;
        m_message = message;
        m_stackTraceElems = null;
        m_stackTrace = null;
    }

    @SuppressWarnings("unused")
    private FaultInfo(GDCFactory factory)
    {
        // There is no Class here, so getType depends on factory.type.
        m_class = null;
        m_type = factory.type;
        m_message = factory.message;
        m_stackTraceElems = null;
        m_stackTrace = Immutable.copy(factory.stackTrace);
    }

    @XmlAttribute(required = true)
    @GDCElement(id = 1)
    public String getType()
    {
        // A stored type string wins over the class name.
        return m_type != null ? m_type : m_class.getName();
    }

    @XmlElement(required = true)
    @GDCElement(id = 2)
    public String getMessage()
    {
        return m_message;
    }

    @XmlElement
    @GDCElement(id = 3)
    public List<CallSite> getStackTrace()
    {
        if (m_stackTrace != null)
            return m_stackTrace;

        // A deserialized list is returned first. Otherwise no frames, or zero frames, give the
        // shared empty list.
        int len = m_stackTraceElems == null ? 0 : m_stackTraceElems.length;
        if (len == 0)
            return Immutable.emptyList();

        CallSite[] ary = new CallSite[len];
        for (int i = 0; i < len; ++i)
            ary[i] = new CallSite(m_stackTraceElems[i]);

        return Immutable.wrap(ary);
    }

    boolean hasStackTrace()
    {
        // This is true even when the trace is empty. For example, a Throwable whose getStackTrace
        // returns an empty array gives true here, while getStackTrace returns an empty list.
        return m_stackTraceElems != null || m_stackTrace != null;
    }

    FaultInfo withoutStackTrace()
    {
        // Returns this when there is no trace, so no object is allocated. Otherwise it returns a
        // copy that keeps the class, type and message.
        return m_stackTraceElems != null || m_stackTrace != null ? new FaultInfo(m_class, m_type, m_message) : this;
    }

    //========================================================================
    // Internal Data Types
    //========================================================================

    @SuppressWarnings("unused")
    static final class GDCFactory
    {
        public String type;
        public String message;
        public List<CallSite> stackTrace;

        GDCFactory()
        {
        }

        /**
         * Called with the deserialized type, message and stackTrace already set.
         */
        FaultInfo createInstance()
        {
            return new FaultInfo(this);
        }
    }
}
