/*
 * Immutable result of a log query: two counts named discarded and suppressed, plus the list of
 * records. It is built from a collection in code, or by GDC deserialization through GDCFactory and
 * its createInstance.
 */
package egr.eai.ws.session;

import egr.generic.Immutable;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "LogData")
@GDCType(extensible = false, factoryClass = LogData.GDCFactory.class)
public final class LogData
{
    @XmlAttribute
    @GDCElement(id = 1)
    public final int discarded;

    @XmlAttribute
    @GDCElement(id = 2)
    public final int suppressed;

    @XmlElement
    @GDCElement(id = 3)
    public final List<LogRecord> data;

    //========================================================================
    // Interface
    //========================================================================

    public LogData(int discarded, int suppressed, Collection<LogRecord> data)
    {
        // The counts are stored as given, without range checks.
        this.discarded = discarded;
        this.suppressed = suppressed;
        // The records pass through Immutable.copy.
        this.data = Immutable.copy(data);
    }

    @SuppressWarnings("unused")
    private LogData(GDCFactory factory)
    {
        discarded = factory.discarded;
        suppressed = factory.suppressed;
        // The deserialization path stores factory.data as it is, without Immutable.copy.
        data = factory.data;
    }

    //========================================================================
    // Internal Data Types
    //========================================================================

    @SuppressWarnings("unused")
    static final class GDCFactory
    {
        public int discarded;
        public int suppressed;
        public List<LogRecord> data;

        LogData createInstance()
        {
            // Hands the filled factory to the private constructor.
            return new LogData(this);
        }
    }
}
